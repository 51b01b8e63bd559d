/*
 * Shows a fading popup that explains either the user's phototype or skin type, chosen by the type
 * given to build. At setupView time the anonymous dialog reads profileInfoType and userProfile
 * from the outer object to fill a title and description, so build must run before start. Tapping
 * the close icon dismisses it. That sends onFinishing at once, and onClosed follows when the
 * fade-out ends.
 */
package com.brisavel.uvpatch.mainscreen.popups;

import android.view.View;
import android.view.ViewPropertyAnimator;
import android.widget.TextView;

import com.brisavel.uvpatch.BaseActivity;
import com.brisavel.uvpatch.R;
import com.brisavel.uvpatch.UVApplication;
import com.brisavel.uvpatch.objects.UserProfile;

public class ProfileInfoPopup implements IPopupCreator<ProfileInfoPopup> {

    private IPopupCreator.OnFinishedListener onFinishedListener;
    private UserProfile userProfile;

    @Override
    public void start(final BaseActivity context) {
        AMainScreenDialog aMainScreenDialog = new AMainScreenDialog() {

            public TextView title;
            public TextView desc;

            @Override
            public boolean setupView(View v) {
                super.setupView(v);

                title = (TextView) v.findViewById(R.id.title);
                desc = (TextView) v.findViewById(R.id.desc);

                UVApplication uvApplication = (UVApplication) getActivity().getApplication();
                UserProfile.ItemDefinition itemDefinition;

                // A null type throws here, because switching on a null enum fails in Java.
                switch (profileInfoType) {

                    case PHOTOTYPE:
                        // The phototype is treated as 1-based and the definitions as 0-based, so
                        // phototype 3 reads entry 2.
                        itemDefinition = UserProfile.getDefinitionForSkinItem(context,userProfile.getPhototype() - 1);
                        title.setText(itemDefinition.title);
                        // Joins the translations of the first two description keys with a newline,
                        // so descriptionArr must hold at least two entries.
                        desc.setText(uvApplication.getTranslationObject().getTranslationFor(itemDefinition.descriptionArr[0])+"\n"+
                                uvApplication.getTranslationObject().getTranslationFor(itemDefinition.descriptionArr[1]));
                        break;

                    case SKINTYPE:
                        // The skin type is passed unchanged, with none of the minus-one shift used
                        // for the phototype.
                        String skinTypeStr = UserProfile.getDefinitionForSkinTypeItem(context,userProfile.getSkinType());
                        title.setText(R.string.about_your_skintype);
                        desc.setText(skinTypeStr);
                        break;
                }

                v.findViewById(R.id.close_IV).setOnClickListener(
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dismissAllowingStateLoss();
                            }
                        }
                );

                return true;
            }

            @Override
            public int getLayoutID() {
                return R.layout.profile_info_popup;
            }
            @Override
            public int getPopupContainer() {
                return R.id.popup_container;
            }

            @Override
            public ViewPropertyAnimator animateIn(View view){
                // Alpha is reset to zero first, so the fade always starts from fully transparent.
                view.setAlpha(0f);
                return view.animate().alpha(1.0f);
            }

            @Override
            public ViewPropertyAnimator animateOut(View view) {
                // Forced to fully opaque first, so the fade-out covers the whole range from one to
                // zero.
                view.setAlpha(1f);
                return view.animate().alpha(0f);
            }

            @Override
            public void dismissAllowingStateLoss() {
                // The listener hears onFinishing before the superclass handles the dismissal.
                if (onFinishedListener != null) {
                    onFinishedListener.onFinishing(getTag());
                }
                super.dismissAllowingStateLoss();
            }

            @Override
            public void onAnimateOutFinished() {
                super.onAnimateOutFinished();
                if (onFinishedListener != null) {
                    onFinishedListener.onClosed(getTag());
                }
            }
        };

        context.showDialogFragment(aMainScreenDialog,"PROFILE_INFO");
    }

    @Override
    public ProfileInfoPopup onFinished(IPopupCreator.OnFinishedListener onFinishedListener) {
        this.onFinishedListener = onFinishedListener;
        return this;
    }

    private ProfileInfoType profileInfoType;

    public static enum ProfileInfoType {
        PHOTOTYPE,SKINTYPE
    }

    /**
     * Both values are read lazily in setupView, so they must be set before start.
     */
    public ProfileInfoPopup build(ProfileInfoType profileInfoType,UserProfile userProfile){
        this.profileInfoType = profileInfoType;
        this.userProfile = userProfile;
        return this;
    }

    @Override
    public boolean manualDismiss() {
        return false;
    }
}
