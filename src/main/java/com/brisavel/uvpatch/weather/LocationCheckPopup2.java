/*
 * Shows a location-check screen as a popup fragment added to the activity's fake_popup_container,
 * with a button that opens the system location settings. The settings screen is started by the
 * activity with request code LOCATION_SETTINGS, so the activity sees the return in its own result
 * handling. Callers chain build() and onFinished() and then call start().
 */
package com.brisavel.uvpatch.weather;

import android.content.Intent;
import android.view.View;

import com.brisavel.uvpatch.BaseActivity;
import com.brisavel.uvpatch.R;
import com.brisavel.uvpatch.mainscreen.popups.AMainScreenDialog;
import com.brisavel.uvpatch.mainscreen.popups.IPopupCreator;

public class LocationCheckPopup2 implements IPopupCreator<LocationCheckPopup2>
{
    public static final String TAG = "LOCATION_CHECK_POPUP";
    /**
     * Request code for startActivityForResult, letting the activity recognise the return from
     * location settings.
     */
    public static final int LOCATION_SETTINGS = 555;

    private IPopupCreator.OnFinishedListener onFinishedListener;

    @Override
    public void start(final BaseActivity context)
    {
        // commitAllowingStateLoss lets the popup be added even after the activity has saved its
        // state, at the cost that the transaction may be lost if the activity is restored.
        context
                .getFragmentManager()
                .beginTransaction()
                .add(R.id.fake_popup_container, new AMainScreenDialog()
                {
                    @Override
                    public int getLayoutID()
                    {
                        return R.layout.location_check;
                    }

                    @Override
                    public boolean useAsStandardFragment() { return true; }

                    @Override
                    public int getPopupContainer()
                    {
                        return R.id.popup_container;
                    }

                    @Override
                    public boolean setupView(View v)
                    {
                        // Base setup runs first, then the settings button is wired on the inflated
                        // view.
                        super.setupView(v);
                        v.findViewById(R.id.location_settings).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Started from the activity rather than the fragment, so the
                                // result is delivered to the activity.
                                context.startActivityForResult(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS), LOCATION_SETTINGS);
                            }
                        });
                        return true;
                    }
                }, LocationCheckPopup2.TAG)
                .commitAllowingStateLoss();
    }

    public LocationCheckPopup2 build()
    {
        return this;
    }

    @Override
    public LocationCheckPopup2 onFinished(IPopupCreator.OnFinishedListener onFinishedListener)
    {
        this.onFinishedListener = onFinishedListener;
        return this;
    }

    @Override
    public boolean manualDismiss()
    {
        return false;
    }

    public void dismiss()
    {}
}
