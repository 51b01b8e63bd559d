/*
 * Shows the connect_to_network layout as a sliding popup, with a button that opens the system
 * wireless settings. start adds an anonymous AMainScreenDialog as a plain fragment into the
 * activity's fake_popup_container, so its popup_container slides in and dismissal removes it
 * through a fragment transaction.
 */
package com.brisavel.uvpatch.mainscreen.popups;

import android.content.Intent;
import android.provider.Settings;
import android.view.View;

import com.brisavel.uvpatch.BaseActivity;
import com.brisavel.uvpatch.R;

public class ConnectToNetworkPopup implements IPopupCreator<ConnectToNetworkPopup>
{
    public final static String TAG = "CONNECT_TO_NETWORK_POPUP";


    @Override
    public void start(BaseActivity context)
    {
        // commitAllowingStateLoss lets start run even after the activity has saved its state.
        context.getFragmentManager().beginTransaction().add(R.id.fake_popup_container, new AMainScreenDialog()
                {
                    @Override
                    public int getLayoutID()
                    {
                        return R.layout.connect_to_network;
                    }

                    @Override
                    public boolean useAsStandardFragment()
                    {
                        return true;
                    }

                    @Override
                    public int getPopupContainer()
                    {
                        return R.id.popup_container;
                    }

                    @Override
                    public boolean setupView(View v)
                    {
                        // The super call wires the slide-in of popup_container.
                        super.setupView(v);
                        v.findViewById(R.id.network_settings).setOnClickListener(new View.OnClickListener()
                        {
                            @Override
                            public void onClick(View v)
                            {
                                Intent intent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
                                startActivity(intent);
                            }
                        });
                        return true;
                    }
                },
                ConnectToNetworkPopup.TAG).commitAllowingStateLoss();
    }

    /**
     * Holds no configuration, so it returns the same instance.
     */
    public ConnectToNetworkPopup build()
    {
        return this;
    }

    /**
     * The listener is not stored, and null is returned rather than this instance.
     */
    @Override
    public ConnectToNetworkPopup onFinished(OnFinishedListener onFinishedListener)
    {
        return null;
    }

    @Override
    public boolean manualDismiss()
    {
        return false;
    }
}
