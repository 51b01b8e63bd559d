/*
 * Animation start callback that shows one heart image as soon as its animation begins.
 */
package com.brisavel.uvpatch.fragments;

import android.view.View;
import android.widget.ImageView;

import com.github.florent37.viewanimator.AnimationListener;

class HeartShowStart2Listener implements AnimationListener.Start {

    private final ProfileFragment profileFragment;
    private final ImageView heart2;

    HeartShowStart2Listener(ProfileFragment profileFragment, ImageView iv){
        this.profileFragment = profileFragment;
        heart2 = iv;
    }

    @Override
    public void onStart() {
        // Visibility changes only in onStart, so the image appears exactly when the animation
        // actually starts running.
        heart2.setVisibility(View.VISIBLE);
    }
}
