/*
 * Terms page: tapping the terms text opens the translated LEGAL_URL in WebActivity. The validate
 * button moves on only when the terms box is checked; it then records the data-sharing choice in
 * the profile and reports to the host, and otherwise it shows a translated dialog. The profile is
 * supplied through setUserProfile, and the activity calls it again for restored instances.
 */
package com.brisavel.uvpatch.register;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.brisavel.uvpatch.R;
import com.brisavel.uvpatch.UVApplication;
import com.brisavel.uvpatch.WebActivity;
import com.brisavel.uvpatch.objects.UserProfile;
import com.rey.material.widget.CheckBox;

import jack.advancedwidgets.AdvancedHelper;

public class TAndCfragment extends Fragment {

    private TextView tandcTextView;
    private TAndCInterface tAndCInterface;
    private CheckBox tandC;
    private CheckBox dataUsage;
    private UserProfile userProfile;

    public interface TAndCInterface{
        void onContinuePressed();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof TAndCInterface) {
            tAndCInterface = (TAndCInterface) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        tAndCInterface = null;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.tandc, container, false);

        tandcTextView = (TextView) v.findViewById(R.id.tandc_text);

        tandC = (CheckBox) v.findViewById(R.id.tandc_accept);
        dataUsage = (CheckBox) v.findViewById(R.id.accept_data_usage);
        TextView dataUsageText = (TextView) v.findViewById(R.id.data_usage_text);
        // Asterisks are stripped from the data-usage label as inflated.
        dataUsageText.setText(dataUsageText.getText().toString().replace("*", ""));


        // One translation lookup serves the legal URL key and both dialog strings.
        final AdvancedHelper.TranslationObject translationObject = ((UVApplication) getActivity().getApplication()).getTranslationObject();

        tandcTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WebActivity.start(getActivity(), translationObject.getTranslationFor("LEGAL_URL"));
            }
        });
        v.findViewById(R.id.validate_data_TV).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the terms box gates continuing; the data-usage box just sets the sharing
                // flag.
                if (tandC.isChecked()) {
                    // setUserProfile must have been called before this tap.
                    userProfile.setAllowDataShare(dataUsage.isChecked());
                    // The null check covers a host that does not implement TAndCInterface, because
                    // onAttach leaves the callback unset then.
                    if (tAndCInterface != null)
                        tAndCInterface.onContinuePressed();
                } else {
                    new MaterialDialog.Builder(getActivity())
                            .content(translationObject.getTranslationFor("Please accept the terms and conditions of the app."))
                            .positiveText(translationObject.getTranslationFor("OK"))
                            .show();
                }
            }
        });

        return v;

    }

    /**
     * Returns this so it can be chained onto the constructor, as the activity's getItem does.
     */
    public TAndCfragment setUserProfile(UserProfile userProfile){
        this.userProfile = userProfile;
        return this;
    }
}
