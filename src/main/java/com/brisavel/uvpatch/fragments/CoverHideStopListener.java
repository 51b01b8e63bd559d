/*
 * Animation stop callback that removes a cover image from the layout once its animation has
 * finished.
 */
package com.brisavel.uvpatch.fragments;

import android.view.View;
import android.widget.ImageView;

import com.github.florent37.viewanimator.AnimationListener;

class CoverHideStopListener implements AnimationListener.Stop {

    private final ProfileFragment profileFragment;
    private final ImageView cover_IV;

    CoverHideStopListener(ProfileFragment profileFragment, ImageView iv) {
        this.profileFragment = profileFragment;
        cover_IV = iv;
    }

    @Override
    public void onStop() {
        // GONE rather than INVISIBLE, so the image also stops taking up layout space.
        cover_IV.setVisibility(View.GONE);
    }
}
