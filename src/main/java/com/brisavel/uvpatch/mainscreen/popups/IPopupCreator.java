/*
 * Contract for popup builders: start shows the popup, onFinished registers callbacks and returns
 * the builder for chaining.
 */
package com.brisavel.uvpatch.mainscreen.popups;

import com.brisavel.uvpatch.BaseActivity;

public interface IPopupCreator<T> {


    void start(BaseActivity context);
    T onFinished(OnFinishedListener onFinishedListener);
    boolean manualDismiss();

    public interface OnFinishedListener {
        void onFinishing(String tag);
        void onClosed(String tag);
    }
}
