/*
 * Shows a dialog listing every user profile, with the current one highlighted. The user can switch
 * to another profile, ask to create one, or swipe a non-selected row to reveal a delete strip.
 * start loads the profiles and the current index, then builds a dialog whose setupView wires the
 * adapter, the row spacing, a touch interceptor, a scroll listener and a swipe callback. The swipe
 * callback only records the swiped row in swipedViewHolder; the interceptor then turns a press and
 * release inside swipeBg into a deletion and reloads the list. Row taps are found by hit-testing
 * the visible item views, not by per-row click listeners.
 */
package com.brisavel.uvpatch.mainscreen.popups;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.support.v7.widget.helper.SwipeRemoveItemTouchHelper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brisavel.uvpatch.BaseActivity;
import com.brisavel.uvpatch.R;
import com.brisavel.uvpatch.objects.UserProfile;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ManageProfilePopup implements IPopupCreator<ManageProfilePopup> {

    private AMainScreenDialog dialog;
    private List<UserProfile> profiles;
    /**
     * Holds a profile's getIndex value, not a list position; bind compares each profile against
     * it.
     */
    private int selectedIndex;
    private ManageProfileListener manageProfileListener;
    private IPopupCreator.OnFinishedListener onFinishedListener;
    /**
     * The delete strip shown behind a swiped row; its bounds are the hit area that triggers
     * deletion.
     */
    private View swipeBg;
    /**
     * Measured height of a non-selected row, 0 until the first such row has laid out; bind then
     * copies it to swipeBg.
     */
    private int viewHolderHeight;
    /**
     * Set once a different profile is chosen, so onUserClicked fires at most once for this popup;
     * nothing in this class resets it.
     */
    private boolean firedTouch = false;
    /**
     * True while animateOutSlideView slides a row back; onChildDraw ignores drag frames during
     * that time.
     */
    boolean isAnimating = false;
    /**
     * The row currently swiped open, or null if none; onSwiped sets it, and a deletion or
     * animateOutSlideView clears it.
     */
    RecyclerView.ViewHolder swipedViewHolder;

    /**
     * onClicked serves the create-profile button; onUserClicked receives the tapped profile's
     * getIndex value, not its adapter position.
     */
    public interface ManageProfileListener {
        void onClicked();
        void onUserClicked(int index);
    }

    /**
     * build must have supplied the listener before any tap, because the click handlers call it
     * without a null check.
     */
    @Override
    public void start(BaseActivity context) {
        profiles = UserProfile.getAllProfiles(context);
        selectedIndex = UserProfile.getCurrentUserProfileIndex(context);
        dialog = new AMainScreenDialog() {

            @Override
            public int getLayoutID() {
                return R.layout.manage_profile;
            }

            @Override
            public int getPopupContainer() {
                return R.id.popup_container;
            }

            @Override
            public boolean setupView(View v) {
                super.setupView(v);
                swipeBg = v.findViewById(R.id.swipe_view);

                v.findViewById(R.id.create_profile).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        manageProfileListener.onClicked();
                    }
                });

                final RecyclerView recyclerView = (RecyclerView) v.findViewById(R.id.recycler);
                recyclerView.setAdapter(new RecyclerView.Adapter<ProfileViewHolder>() {
                    @Override
                    public ProfileViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                        return new ProfileViewHolder(context.getLayoutInflater().inflate(R.layout.manage_profile_item, parent, false));
                    }

                    @Override
                    public void onBindViewHolder(ProfileViewHolder holder, int position) {
                        holder.bind(position);
                    }

                    @Override
                    public int getItemCount() {
                        return profiles.size();
                    }
                });
                recyclerView.setLayoutManager(new LinearLayoutManager(context));
                // Adds 10dp below every row except the last. For example, at a density of 2.0 the
                // bottom offset is 20px.
                recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
                    @Override
                    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                        final float scale = context.getResources().getDisplayMetrics().density;
                        if (parent.getChildAdapterPosition(view) != parent.getAdapter().getItemCount() -1){
                            outRect.bottom = (int) (10f * scale);
                        }
                    }
                });

                // Observes DOWN/UP pairs only and always returns false, so the RecyclerView still
                // scrolls and swipes normally.
                recyclerView.addOnItemTouchListener(new RecyclerView.SimpleOnItemTouchListener() {

                    // A release deletes only if the same gesture also went down inside the strip;
                    // leaving the strip resets this.
                    boolean pressedDownOnDelete = false;

                    // Keyed by adapter position; a tap counts only when DOWN and UP both land on
                    // the same row.
                    Map<Integer,Boolean> pressedDownOnItem = new HashMap<>();

                    @Override
                    public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
                        synchronized (this) {
                            // The strip bounds use strict comparisons, so a touch exactly on its
                            // edge does not count as inside.
                            if (swipedViewHolder != null) {
                                //1. delete slide clicks
                                if (e.getX() > swipeBg.getX() && e.getX() < swipeBg.getX() + swipeBg.getWidth()
                                        && e.getY() > swipeBg.getY() && e.getY() < swipeBg.getY() + swipeBg.getHeight()) {
                                    if (e.getAction() == MotionEvent.ACTION_DOWN){
                                        pressedDownOnDelete = true;
                                    } else if (e.getAction() == MotionEvent.ACTION_UP && pressedDownOnDelete) {
                                        // Deletes the profile under the open row, then reloads the
                                        // whole list instead of removing a single entry.
                                        final UserProfile userProfile = profiles.get(swipedViewHolder.getAdapterPosition());
                                        userProfile.deleteProfile(context);
                                        profiles = UserProfile.getAllProfiles(context);
                                        recyclerView.getAdapter().notifyDataSetChanged();
                                        swipedViewHolder = null;
                                        pressedDownOnDelete = false;
                                    }
                                } else {
                                    //no more delete slide clicks
                                    pressedDownOnDelete = false;
                                }
                            }
                            final LinearLayoutManager linearLayoutManager = (LinearLayoutManager)rv.getLayoutManager();
                            // Checks every visible position. For example, if the first visible row
                            // is 2 and the last is 5, four holders are tested.
                            for (int i = linearLayoutManager.findFirstVisibleItemPosition(); i <= linearLayoutManager.findLastVisibleItemPosition(); i++) {
                                final ProfileViewHolder profileViewHolder = (ProfileViewHolder) recyclerView.findViewHolderForAdapterPosition(i);
                                if (profileViewHolder != null) {
                                    final View v = profileViewHolder.itemView;
                                    // A horizontal miss clears the press for that row, but a
                                    // vertical miss leaves it set.
                                    if (e.getX() >= v.getX() && e.getX() <= v.getX() + v.getWidth() ){
                                        if (e.getY() >= v.getY() && e.getY() <= v.getY() + v.getHeight()){
                                            if (e.getAction() == MotionEvent.ACTION_DOWN){
                                                pressedDownOnItem.put(i, true);
                                            } else if (e.getAction() == MotionEvent.ACTION_UP && pressedDownOnItem.get(i) != null && pressedDownOnItem.get(i)) {
                                                // Tapping the profile that is already current just
                                                // closes the dialog without notifying the listener.
                                                if (profileViewHolder.isSelected){
                                                    dismissAllowingStateLoss();
                                                } else {
                                                    // This lock is re-entrant on the same listener
                                                    // object, so the nested block cannot deadlock.
                                                    synchronized (this) {
                                                        if (!firedTouch){
                                                            firedTouch = true;
                                                            manageProfileListener.onUserClicked(profiles.get(i).getIndex());
                                                        }
                                                    }
                                                }
                                                pressedDownOnItem.put(i, false);
                                            }
                                        }
                                    } else {
                                        pressedDownOnItem.put(i, false);
                                    }
                                }
                            }
                        }
                        return false;
                    }

                });

                // While a row is open, the strip is shifted by -dy to stay aligned with the row.
                // For example, scrolling with dy=30 moves it up 30px. With no open row the strip
                // is hidden.
                recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                    @Override
                    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                        super.onScrolled(recyclerView, dx, dy);
                        if (swipedViewHolder != null) {
                            swipeBg.setTranslationY(swipeBg.getTranslationY() - dy);
                        } else {
                            swipeBg.setVisibility(View.INVISIBLE);
                        }
                    }
                });

                SwipeRemoveItemTouchHelper.SimpleCallback simpleItemTouchCallback =
                        new SwipeRemoveItemTouchHelper.SimpleCallback(ItemTouchHelper.ACTION_STATE_IDLE, ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT) {

                            @Override
                            public int getSwipeDirs(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
                                ProfileViewHolder profileViewHolder = (ProfileViewHolder) viewHolder;
                                // Returning 0 disables swiping, so the only remaining profile and
                                // the active profile can never be swiped into deletion.
                                return profiles.size() > 1 && !profileViewHolder.isSelected ? super.getSwipeDirs(recyclerView, viewHolder) : 0;
                            }

                            @Override
                            public synchronized void onChildDraw(Canvas c, RecyclerView recyclerView,
                                                    RecyclerView.ViewHolder viewHolder,
                                                    float dX, float dY, int actionState,
                                                    boolean isCurrentlyActive) {

                                // A rightward drag with no open row does nothing, and a rightward
                                // drag with an open row closes that row. animateOutSlideView nulls
                                // swipedViewHolder, so the check below does not run the animation
                                // a second time in the same frame.
                                if (!isAnimating){
                                    if (dX > 0){
                                        if (swipedViewHolder == null){
                                            return;
                                        }
                                        animateOutSlideView();
                                    }
                                    View itemView = viewHolder.itemView;
                                    if (swipedViewHolder != null){
                                        animateOutSlideView();
                                    }
                                    if (isCurrentlyActive){
                                        if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE){
                                            swipeBg.setVisibility(View.VISIBLE);
                                            swipeBg.setTag("IS OUT");
                                            // Aligns the strip vertically with the dragged row so
                                            // the delete area sits behind it.
                                            swipeBg.setTop(itemView.getTop());
                                            swipeBg.setBottom(swipeBg.getTop() + itemView.getHeight());
                                            // Caps the leftward slide at the strip's width. For
                                            // example, dX=-300 with a 200px strip gives a
                                            // translation of -200, while dX=-120 gives -120.
                                            float translationX = Math.min(-dX, swipeBg.getMeasuredWidth());
                                            viewHolder.itemView.setTranslationX(-translationX);
                                        }
                                    }
                                }
                            }

                            @Override
                            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder,
                                                  RecyclerView.ViewHolder target) {
                                // Returning false rejects every move, so rows cannot be reordered.
                                return false;
                            }
                            @Override
                            public void onSwiped(RecyclerView.ViewHolder viewHolder, int swipeDir) {

                                // Only records the row; nothing is deleted until the user taps the
                                // revealed strip.
                                swipedViewHolder = viewHolder;

                            }

                        };

                SwipeRemoveItemTouchHelper itemTouchHelper = new SwipeRemoveItemTouchHelper(simpleItemTouchCallback);
                itemTouchHelper.attachToRecyclerView(recyclerView);

                return true;
            }

        };

        context.showDialogFragment(dialog, "MANAGE_PROFILE");
    }

    @Override
    public ManageProfilePopup onFinished(IPopupCreator.OnFinishedListener onFinishedListener) {
        this.onFinishedListener = onFinishedListener;
        return this;
    }

    /**
     * Returns this so it can be chained with onFinished before start.
     */
    public ManageProfilePopup build(ManageProfileListener manageProfileListener) {
        this.manageProfileListener = manageProfileListener;
        return this;
    }

    @Override
    public boolean manualDismiss() {
        return false;
    }

    /**
     * isSelected is recomputed on each bind, so a recycled holder never keeps a stale selection.
     */
    private class ProfileViewHolder extends RecyclerView.ViewHolder {

        private final TextView name;
        private final View tick;
        private final View bottomLine;
        private boolean isSelected;
        private int boundPosition;

        public ProfileViewHolder(View itemView) {
            super(itemView);
            name = (TextView) itemView.findViewById(R.id.username);
            tick = itemView.findViewById(R.id.tick);
            bottomLine = itemView.findViewById(R.id.bottom_line);
        }

        private void bind(int i) {
            this.boundPosition = i;
            isSelected = profiles.get(i).getIndex() == selectedIndex;
            final UserProfile userProfile = profiles.get(i);
            name.setText(profiles.get(i).getName());
            if (userProfile.getIndex() == selectedIndex){
                // The current profile gets the inverted colour scheme with the tick shown and the
                // divider hidden.
                itemView.setBackgroundColor(Color.parseColor("#0093dd"));
                name.setTextColor(Color.WHITE);
                tick.setVisibility(View.VISIBLE);
                bottomLine.setVisibility(View.GONE);
            } else {
                itemView.setBackgroundColor(Color.WHITE);
                name.setTextColor(Color.parseColor("#0093dd"));
                tick.setVisibility(View.INVISIBLE);
                bottomLine.setVisibility(View.VISIBLE);
                // Until a height is known, each non-selected row bound registers a one-shot
                // listener. The listener removes itself after the first layout and sizes swipeBg
                // to the measured row height.
                if (viewHolderHeight == 0){
                    //layout is asynch
                    itemView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                        @Override
                        public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                            v.removeOnLayoutChangeListener(this);
                            viewHolderHeight = v.getHeight();
                            swipeBg.getLayoutParams().height = viewHolderHeight;
                            swipeBg.requestLayout();
                        }
                    });
                }
            }

        }

    }

    /**
     * Requires swipedViewHolder to be non-null. It slides that row back to translationX 0 over
     * 400ms, and at the end resets the strip's vertical offset and clears isAnimating.
     * swipedViewHolder is cleared immediately rather than when the animation ends, while the
     * captured view keeps animating.
     */
    private void animateOutSlideView() {
        isAnimating = true;
        final View v = swipedViewHolder.itemView;
        v.animate().translationX(0).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                v.setTranslationX(0);
                swipeBg.setTranslationY(0);
                isAnimating = false;
            }
        }).setDuration(400);
        swipedViewHolder = null;
    }


}
