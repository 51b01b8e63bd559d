/*
 * Contract the host implements so home fragments can open fragments and dialogs and read values
 * from the screen.
 */
package com.brisavel.uvpatch.mainscreen;

import android.app.Fragment;
import android.view.View;

public interface BaseHomeFragmentInterface {


    void showFragment(Fragment fragment);

    View getBubbleParent();

    void showItsNewScanDialog(boolean showSnooze);

    int getUvIndex();


    int getStatusBarHeight();
}
