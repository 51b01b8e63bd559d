/*
 * Shows the result page for the profile's phototype: a title, two translated description lines and
 * the phototype number, with a continue button that reports to the host activity. The profile
 * arrives as a Serializable argument set by newInstance and is read back in onCreateView.
 */
package com.brisavel.uvpatch.register;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.brisavel.uvpatch.R;
import com.brisavel.uvpatch.UVApplication;
import com.brisavel.uvpatch.objects.UserProfile;
import com.brisavel.uvpatch.widget.CustomTextView;

public class PhototypeDescriptionFragment extends Fragment {
    /**
     * Storing the profile in the arguments Bundle lets it be read again when the fragment is
     * recreated.
     */
    public static PhototypeDescriptionFragment newInstance(UserProfile userProfile) {
        PhototypeDescriptionFragment f = new PhototypeDescriptionFragment();

        Bundle args = new Bundle();
        args.putSerializable("profile", userProfile);
        f.setArguments(args);

        return f;
    }

    private PhototypeDescriptionInterface phototypeDescriptionInterface;
    private  UserProfile userProfile;
    /**
     * The fragment must have been built through newInstance, because otherwise there are no
     * arguments to read.
     */
    private void readArguments(){
        userProfile = (UserProfile) getArguments().getSerializable("profile");
    }
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        readArguments();
        View v = inflater.inflate(R.layout.view_final_phototype, container, false);
        // The press is forwarded to the host that onAttach stored.
        v.findViewById(R.id.continue_TV).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                phototypeDescriptionInterface.onContinuePressed();
            }
        });

        // getPhototype is 1-based but definitions are looked up by 0-based index, so phototype 3
        // reads definition 2.
        UserProfile.ItemDefinition itemDefinition = UserProfile.getDefinitionForSkinItem(getActivity(), userProfile.getPhototype() - 1);

        ((CustomTextView) v.findViewById(R.id.phototype_title)).setLocalisedText(itemDefinition.title);

        // The description is the first two descriptionArr keys, each translated and joined by a
        // newline, so the array needs at least two entries.
        UVApplication uvApplication = (UVApplication) getActivity().getApplication();

        ((CustomTextView) v.findViewById(R.id.phototype_description)).
                setLocalisedText(uvApplication.getTranslationObject().getTranslationFor(itemDefinition.descriptionArr[0])
                        + "\n" +uvApplication.getTranslationObject().getTranslationFor(itemDefinition.descriptionArr[1]));

        ((CustomTextView) v.findViewById(R.id.phototype_TV)).setLocalisedText(String.valueOf(userProfile.getPhototype()));

        return v;
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The callback is set only when the host activity implements the interface.
        if (context instanceof PhototypeDescriptionInterface) {
            phototypeDescriptionInterface = (PhototypeDescriptionInterface) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Clearing the callback on detach drops the reference to the old activity.
        phototypeDescriptionInterface = null;
    }

    public interface PhototypeDescriptionInterface{
        void onContinuePressed();
    }
}
