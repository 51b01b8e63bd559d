/*
 * Runs one registration step as a horizontal carousel of circular choices: skin colour, eye
 * colour, hair colour, favourite protection texture or skin type. The RegistrationPage stored in
 * the arguments selects the step. onCreateView reads that page, binds the views and sets the back
 * arrow. It then calls showPage, which fills the carousel through the matching setup method and
 * shows the title and description for item 0. A scroll listener refreshes those texts whenever the
 * carousel reports a new position. A tapped item calls userSelectedOption, which logs a tracker
 * event and passes the position to the host activity through UserChoiceFragmentInterface.
 */
package com.brisavel.uvpatch.register;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.brisavel.uvpatch.R;
import com.brisavel.uvpatch.UVApplication;
import com.brisavel.uvpatch.eventtracker.PritatixTracker;
import com.brisavel.uvpatch.objects.UserProfile;
import com.brisavel.uvpatch.widget.ClickToPlaceRecyclerViewListener;
import com.brisavel.uvpatch.widget.CustomTextView;

import java.util.ArrayList;

/**
 * Implements RegisterInterface so that every CircleViewHolderItem, which receives this fragment in
 * onCreateViewHolder, can report a pick back through userSelectedOption.
 */
public class UserChoiceFragment extends Fragment implements CircleViewHolderItem.RegisterInterface {

    /**
     * Set in onAttach only when the host implements the interface, and cleared in onDetach. The
     * back arrow and userSelectedOption both call it directly, so they rely on an attached host
     * that implements it.
     */
    private UserChoiceFragmentInterface userChoiceFragmentInterface;

    private CustomTextView item_title_TV;
    private CustomTextView item_description_TV;

    private CustomTextView step_TV;
    private RecyclerView recyclerView;

    private ImageView back_IV;

    /**
     * Chooses the items, the texts and the tracker event names. It must be non-null before
     * showPage runs, because every switch on it would throw on null.
     */
    private RegistrationPage registrationPage;

    /**
     * Always create it through this method: readArguments() reads the "reg_page" argument, and any
     * other instance has no arguments to read.
     */
    public static UserChoiceFragment newInstance(RegistrationPage registrationPage) {
        UserChoiceFragment f = new UserChoiceFragment();

        Bundle args = new Bundle();
        args.putSerializable("reg_page", registrationPage);
        f.setArguments(args);

        return f;
    }

    private void readArguments() {
        registrationPage = (RegistrationPage) getArguments().getSerializable("reg_page");
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // A host that does not implement the interface is accepted silently and leaves the
        // callback null.
        if (context instanceof UserChoiceFragmentInterface) {
            userChoiceFragmentInterface = (UserChoiceFragmentInterface) context;
        }

    }

    @Override
    public void onDetach() {
        super.onDetach();
        userChoiceFragmentInterface = null;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Must come first, since the back-arrow test and showPage both read registrationPage.
        readArguments();

        View v = inflater.inflate(R.layout.profile_step, container, false);

        item_title_TV = v.findViewById(R.id.item_title_TV);
        item_description_TV = v.findViewById(R.id.item_description_TV);

        step_TV = v.findViewById(R.id.step_TV);
        recyclerView = v.findViewById(R.id.recyclerView);

        back_IV = v.findViewById(R.id.back_IV);

        // ARROW BACK
        if (!registrationPage.equals(RegistrationPage.values()[0]) && registrationPage != RegistrationPage.PAGE_PHOTOTYPE_DESCRIPTION) {
            back_IV.setVisibility(View.VISIBLE);
        } else {
            back_IV.setVisibility(View.INVISIBLE);
        }

        back_IV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                userChoiceFragmentInterface.onBackButtonPressed();
            }
        });
        // END ARROW BACK


        showPage();
        return v;
    }


    /**
     * Each call adds a further scroll listener, because addOnScrollListener keeps the listeners
     * already registered. Here it runs once, from onCreateView.
     */
    public void showPage() {

        // Returning false leaves the touch unconsumed, so the RecyclerView still handles scrolling
        // and item clicks itself.
        recyclerView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return false;
            }
        });

        // When the carousel settles on a new position, this callback looks up that position's
        // definition for the current page and rewrites the title and description.
        recyclerView.addOnScrollListener(new ClickToPlaceRecyclerViewListener() {
            @Override
            public void changedToPosition(int position) {

                UserProfile.ItemDefinition itemDefinition = null;

                // Only the five carousel pages are handled. itemDefinition is dereferenced below
                // without a check, so this listener relies on the page being one of them.
                switch (registrationPage) {
                    case PAGE_SKIN:
                        itemDefinition = UserProfile.getDefinitionForSkinItem(getActivity(), position);
                        break;
                    case PAGE_EYES:
                        itemDefinition = UserProfile.getDefinitionForEyesItem(getActivity(), position);
                        break;
                    case PAGE_HAIR:
                        itemDefinition = UserProfile.getDefinitionForHairItem(getActivity(), position);
                        break;
                    case PAGE_FAVOURITE_PROTECTION:
                        itemDefinition = UserProfile.getDefinitionForFavouriteProtection(getActivity(), position);
                        break;
                    case PAGE_SKINTYPE:
                        // Skin type yields a single string, which is wrapped into an
                        // ItemDefinition with an empty string as the other constructor argument.
                        itemDefinition = new UserProfile.ItemDefinition("", UserProfile.getDefinitionForSkinTypeItem(getActivity(), position));
                        break;

                }

                item_title_TV.setLocalisedText(itemDefinition.title);

                UVApplication uvApplication = (UVApplication) getActivity().getApplication();
                // The skin description joins two translation keys. For example, descriptionArr {a,
                // b} becomes translate(a) + "\n" + translate(b), so the array needs at least two
                // entries. Every other page uses its single description string through
                // setLocalisedText.
                if (registrationPage == RegistrationPage.PAGE_SKIN) {

                    String skinDescription = uvApplication.getTranslationObject().getTranslationFor(itemDefinition.descriptionArr[0]) + "\n" + uvApplication.getTranslationObject().getTranslationFor(itemDefinition.descriptionArr[1]);
                    item_description_TV.setText(skinDescription);
                } else {
                    item_description_TV.setLocalisedText(itemDefinition.description);
                }
                // Asks for a new layout pass so the description view is measured again for the
                // changed text.
                item_description_TV.requestLayout();
            }
        });

        // The carousel starts at item 0, so that item's texts are filled in here directly. This
        // block also runs the setup method that builds the adapter.
        UserProfile.ItemDefinition itemDefinition = null;

        switch (registrationPage) {
            case PAGE_SKIN:
                itemDefinition = UserProfile.getDefinitionForSkinItem(getActivity(), 0);
                setupSkinColor();
                break;
            case PAGE_EYES:
                itemDefinition = UserProfile.getDefinitionForEyesItem(getActivity(), 0);
                setupEyesColor();
                break;
            case PAGE_HAIR:
                itemDefinition = UserProfile.getDefinitionForHairItem(getActivity(), 0);
                setupHairColor();
                break;
            case PAGE_FAVOURITE_PROTECTION:
                itemDefinition = UserProfile.getDefinitionForFavouriteProtection(getActivity(), 0);
                setupFavouriteProtection();
                break;
            case PAGE_SKINTYPE:
                itemDefinition = new UserProfile.ItemDefinition("", UserProfile.getDefinitionForSkinTypeItem(getActivity(), 0));
                setupSkintype();
                break;
        }

        // Stays null for a page outside the five cases, such as PAGE_PHOTOTYPE_DESCRIPTION. In
        // that case no adapter is set and the texts keep their layout defaults.
        if (itemDefinition != null) {

            item_title_TV.setLocalisedText(itemDefinition.title);
            UVApplication uvApplication = (UVApplication) getActivity().getApplication();
            if (registrationPage == RegistrationPage.PAGE_SKIN) {

                String skinDescription = uvApplication.getTranslationObject().getTranslationFor(itemDefinition.descriptionArr[0]) + "\n" + uvApplication.getTranslationObject().getTranslationFor(itemDefinition.descriptionArr[1]);
                item_description_TV.setText(skinDescription);
            } else {
                item_description_TV.setLocalisedText(itemDefinition.description);
            }

            item_description_TV.requestLayout();
        }
    }


    /**
     * Items are laid out horizontally. Each holder receives the whole items list, the page and
     * this fragment, then binds by adapter position, so the list index is the position that the
     * callbacks report.
     */
    private void setAdapterOnRecyclerView(RecyclerView recyclerView, final ArrayList<CircleViewHolderItem.CircleItem> items, final RegistrationPage page) {
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false));
        recyclerView.setAdapter(new RecyclerView.Adapter<CircleViewHolderItem>() {
            @Override
            public CircleViewHolderItem onCreateViewHolder(ViewGroup viewGroup, int viewType) {
                View view = getActivity().getLayoutInflater().inflate(R.layout.item_circle_choice, viewGroup, false);
                // Each item takes half the screen width, so about two show at once. For example, a
                // 1080 px wide display gives 540 px items. The inflation passes the parent with
                // attachToRoot false, so layout params exist to be changed.
                view.getLayoutParams().width = getResources().getDisplayMetrics().widthPixels / 2;
                return new CircleViewHolderItem(view, items, page, UserChoiceFragment.this);
            }

            @Override
            public void onBindViewHolder(CircleViewHolderItem viewHolder, int position) {
                viewHolder.bind(position);
            }

            @Override
            public int getItemCount() {
                // A null list counts as empty rather than throwing.
                return items == null ? 0 : items.size();
            }
        });
    }

    //region creates
    public void setupSkinColor() {

        // Six swatches for indices 0 to 5. List index n must match getDefinitionForSkinItem(n),
        // because the scroll listener and the tracker look texts up by this same position.
        // Color.parseColor throws IllegalArgumentException on a string it cannot parse.
        ArrayList<CircleViewHolderItem.CircleItem> items = new ArrayList<>();

        items.add(new CircleViewHolderItem.CircleItem(Color.parseColor(UserProfile.getSkinColor(0))));
        items.add(new CircleViewHolderItem.CircleItem(Color.parseColor(UserProfile.getSkinColor(1))));
        items.add(new CircleViewHolderItem.CircleItem(Color.parseColor(UserProfile.getSkinColor(2))));
        items.add(new CircleViewHolderItem.CircleItem(Color.parseColor(UserProfile.getSkinColor(3))));
        items.add(new CircleViewHolderItem.CircleItem(Color.parseColor(UserProfile.getSkinColor(4))));
        items.add(new CircleViewHolderItem.CircleItem(Color.parseColor(UserProfile.getSkinColor(5))));

        setAdapterOnRecyclerView(recyclerView, items, RegistrationPage.PAGE_SKIN);

        step_TV.setLocalisedText(getString(R.string.your_skin_color));
    }

    /**
     * Three eye colours, indices 0 to 2, in the same order as getDefinitionForEyesItem.
     */
    private void setupEyesColor() {

        ArrayList<CircleViewHolderItem.CircleItem> items = new ArrayList<>();

        items.add(new CircleViewHolderItem.CircleItem(Color.parseColor(UserProfile.getEyesColor(0))));
        items.add(new CircleViewHolderItem.CircleItem(Color.parseColor(UserProfile.getEyesColor(1))));
        items.add(new CircleViewHolderItem.CircleItem(Color.parseColor(UserProfile.getEyesColor(2))));

        setAdapterOnRecyclerView(recyclerView, items, RegistrationPage.PAGE_EYES);

        step_TV.setLocalisedText(getString(R.string.your_eyes_color));
    }

    /**
     * Five hair colours, indices 0 to 4, in the same order as getDefinitionForHairItem.
     */
    private void setupHairColor() {

        ArrayList<CircleViewHolderItem.CircleItem> items = new ArrayList<>();

        items.add(new CircleViewHolderItem.CircleItem(Color.parseColor(UserProfile.getHairColor(0))));
        items.add(new CircleViewHolderItem.CircleItem(Color.parseColor(UserProfile.getHairColor(1))));
        items.add(new CircleViewHolderItem.CircleItem(Color.parseColor(UserProfile.getHairColor(2))));
        items.add(new CircleViewHolderItem.CircleItem(Color.parseColor(UserProfile.getHairColor(3))));
        items.add(new CircleViewHolderItem.CircleItem(Color.parseColor(UserProfile.getHairColor(4))));

        setAdapterOnRecyclerView(recyclerView, items, RegistrationPage.PAGE_HAIR);

        step_TV.setLocalisedText(getString(R.string.your_hair_color));
    }

    private void setupFavouriteProtection() {
        ArrayList<CircleViewHolderItem.CircleItem> items = new ArrayList<>();

        // Four texture icons share one background colour and have empty labels. Their order gives
        // the positions passed to getFavouriteProtectionStringForEventTracker and
        // getDefinitionForFavouriteProtection.
        items.add(new CircleViewHolderItem.CircleItem("", R.mipmap.cream, Color.parseColor("#f0c757")));
        items.add(new CircleViewHolderItem.CircleItem("", R.mipmap.spray, Color.parseColor("#f0c757")));
        items.add(new CircleViewHolderItem.CircleItem("", R.mipmap.oil, Color.parseColor("#f0c757")));
        items.add(new CircleViewHolderItem.CircleItem("", R.mipmap.profile_lotion, Color.parseColor("#f0c757")));

        setAdapterOnRecyclerView(recyclerView, items, RegistrationPage.PAGE_FAVOURITE_PROTECTION);

        step_TV.setLocalisedText(getString(R.string.favorite_protection_texture));
    }

    private void setupSkintype() {

        // Passed where an image resource id goes. 0 is never a valid Android resource id, so these
        // circles show only the label on a colour.
        int NO_IMAGE = 0;

        ArrayList<CircleViewHolderItem.CircleItem> items = new ArrayList<>();

        items.add(new CircleViewHolderItem.CircleItem(getString(R.string.DRY), NO_IMAGE, Color.parseColor("#d1d1cd")));
        items.add(new CircleViewHolderItem.CircleItem(getString(R.string.NORMAL), NO_IMAGE, Color.parseColor("#90c0f2")));
        items.add(new CircleViewHolderItem.CircleItem(getString(R.string.MIXED), NO_IMAGE, Color.parseColor("#bee0e4")));
        // The fourth label is a literal string, while the first three come from string resources.
        items.add(new CircleViewHolderItem.CircleItem("OILY", NO_IMAGE, Color.parseColor("#E4B9A2")));

        setAdapterOnRecyclerView(recyclerView, items, RegistrationPage.PAGE_SKINTYPE);

        step_TV.setLocalisedText(getString(R.string.about_your_skintype));
    }

    //endregion

    @Override
    public void userSelectedOption(int position) {

        // Builds the tracker path from the page and the picked position. If the page matches no
        // case, eventName stays null and the concatenation below sends "/null".
        String eventName = null;

        switch (registrationPage) {
            case PAGE_SKIN:
                // Colour pages reuse the displayed title in lower case, so the event name follows
                // the title text.
                eventName = UserProfile.getDefinitionForSkinItem(getActivity(), position).title.toLowerCase();
                break;
            case PAGE_EYES:
                eventName = UserProfile.getDefinitionForEyesItem(getActivity(), position).title.toLowerCase();
                break;
            case PAGE_HAIR:
                eventName = UserProfile.getDefinitionForHairItem(getActivity(), position).title.toLowerCase();
                break;
            case PAGE_FAVOURITE_PROTECTION:
                eventName = UserProfile.getFavouriteProtectionStringForEventTracker(position);

                // Renames one tracker value. For example, a position mapped to "oil" is logged as
                // "/fluid".
                if (eventName.equals("oil")) {
                    eventName = "fluid";
                }

                break;
            case PAGE_SKINTYPE:
                eventName = UserProfile.getSkinTypeStringForEventTracker(position).toLowerCase();

                // The skin-type name is lower-cased before this test, so a mapping of
                // "Combination" also becomes "/mixed".
                if (eventName.equals("combination")) {
                    eventName = "mixed";
                }

                break;
        }

        // The event is logged before the host is told, so the tracking call happens even if the
        // host then changes pages.
        PritatixTracker.trackEvent(getActivity(),"/" + eventName);
        userChoiceFragmentInterface.selectedOption(position);


    }

    /**
     * Implemented by the host activity, and picked up in onAttach. onBackButtonPressed is called
     * from the back arrow. selectedOption receives the carousel position of the tapped item, using
     * the same index as the lists built in the setup methods.
     */
    public interface UserChoiceFragmentInterface {

        void onBackButtonPressed();

        void selectedOption(int position);

    }
}
