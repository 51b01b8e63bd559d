/*
 * Animation start callback that makes one heart image visible at the moment its animation begins.
 */
package com.brisavel.uvpatch.fragments;

import android.view.View;
import android.widget.ImageView;

import com.github.florent37.viewanimator.AnimationListener;

class HeartShowAltStart1Listener implements AnimationListener.Start {

    private final ProfileFragment profileFragment;
    private final ImageView heart1;

    HeartShowAltStart1Listener(ProfileFragment profileFragment, ImageView iv){
        this.profileFragment = profileFragment;
        heart1 = iv;
    }

    @Override
    public void onStart() {
        // Showing the image in onStart ties its appearance to when the animation runs, not to when
        // this listener is created.
        heart1.setVisibility(View.VISIBLE);
    }
}
