package com.github.florent37.viewanimator;

/**
 * Stand-in for ViewAnimator's AnimationListener (com.github.florent37:viewanimator, not served):
 * the callbacks a ViewAnimator step calls when it starts and when it ends.
 */
public interface AnimationListener {

    interface Start {
        void onStart();
    }

    interface Stop {
        void onStop();
    }
}
