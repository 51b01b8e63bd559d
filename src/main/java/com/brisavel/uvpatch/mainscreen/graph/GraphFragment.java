/*
 * Builds a GraphView from the current UserProfile, starting at hourly resolution, and lets the
 * zoom button switch between hourly and daily views. On a visit where the profile says the graph
 * tutorial has not been seen, it waits for the root view's first layout. After an optional
 * card-flip delay, it opens a dialog that cuts a circle around the home screen's bubble area and
 * points an arrow at it. The profile is saved only once that dialog has been shown.
 */
package com.brisavel.uvpatch.mainscreen.graph;

import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.crashlytics.android.Crashlytics;
import com.brisavel.uvpatch.R;
import com.brisavel.uvpatch.UserActivity;
import com.brisavel.uvpatch.dialogs.StandardDialogNonSupport;
import com.brisavel.uvpatch.eventtracker.PritatixTracker;
import com.brisavel.uvpatch.mainscreen.BaseHomeFragment;
import com.brisavel.uvpatch.mainscreen.popups.ArrowPositonLayoutChangeListener;
import com.brisavel.uvpatch.objects.UserProfile;
import com.brisavel.uvpatch.widget.CutOutCircleView;
import com.brisavel.uvpatch.widget.GraphView;

public class GraphFragment extends BaseHomeFragment
{
    private GraphView graph;
    private ImageView zoom;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View v = inflater.inflate(R.layout.view_graph, container, false);

        final UserProfile userProfile = UserProfile.getCurrentUserProfile(getActivity());

        // The graph is created in code and added to the inflated frame layout, so the layout file
        // only supplies its container.
        graph = new GraphView(getActivity());

        graph.showGraph(userProfile, GraphView.Unit.HOUR);
        final ViewGroup fLayout = (ViewGroup)v.findViewById(R.id.frameLayout);
        fLayout.addView(graph);

        // Read once here and captured by the dialog code below, where it shifts the bubble's
        // global Y coordinate.
        final int statusBarHeight = getBaseHomeFragmentInterface().getStatusBarHeight();

        if (!userProfile.hasSeenGraphTutorial())
        {
            // Marked in memory at once; the profile is written to storage only at the end of the
            // runnable, after the dialog has been shown.
            userProfile.setHasSeenGraphTutorial(true);

            // When the fragment arrived through the card-flip animation, the dialog waits the full
            // flip time; otherwise it is posted with no delay.
            final boolean hasAnimated = getArguments().getBoolean(UserActivity.HAS_ANIMATED_FRAGMENT, false);

            v.addOnLayoutChangeListener(new View.OnLayoutChangeListener()
            {
                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom)
                {
                    // The listener removes itself first, so only the first layout triggers the
                    // tutorial. Waiting for layout means the bubble parent has real bounds when it
                    // is measured below.
                    v.removeOnLayoutChangeListener(this);
                    new Handler().postDelayed(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            // Left before the delay ran out: the tutorial waits for the next visit.
                            if (!isAdded())
                            {
                                return;
                            }
                            try
                            {
                                new StandardDialogNonSupport()
                                {

                                    @Override
                                    public int getLayoutID()
                                    {
                                        return R.layout.graph_tuto;
                                    }

                                    @Override
                                    public boolean setupView(View v)
                                    {
                                        Rect r = new Rect();
                                        // getGlobalVisibleRect fills r in screen coordinates,
                                        // which is why the status bar height is subtracted two
                                        // lines down.
                                        getBaseHomeFragmentInterface().getBubbleParent().getGlobalVisibleRect(r);

                                        CutOutCircleView cutoutView = (CutOutCircleView)v.findViewById(R.id.cutout);
                                        cutoutView.setCutoutBackgroundColor(ContextCompat.getColor(getActivity(), R.color.dialog_background));
                                        // Integer halving happens before the float scaling. A 101
                                        // px tall bubble gives 50, then 60.0, truncated to 60, so
                                        // the circle is 20% larger than half the bubble.
                                        int circleRadius = (int)(r.height() / 2 * 1.2f);
                                        // For that 101 px bubble the call receives 80, then the
                                        // bubble's centre Y minus the status bar height, then 60.
                                        cutoutView.setCutOutCircle(circleRadius + 20, r.centerY() - statusBarHeight, circleRadius);

                                        // Once laid out, the arrow is placed right of and above
                                        // the circle and shifted left by half the radius the
                                        // cut-out now holds; the true flag adds the angled
                                        // offsets.
                                        v.findViewById(R.id.arrow_tr_to_bl).addOnLayoutChangeListener(new ArrowPositonLayoutChangeListener(cutoutView, -cutoutView.getRadius() / 2, 0,
                                                                                                                                          ArrowPositonLayoutChangeListener.ArrowPos.RIGHT,
                                                                                                                                          ArrowPositonLayoutChangeListener.ArrowPos.TOP,
                                                                                                                                          true));

                                        v.findViewById(R.id.dismiss).setOnClickListener(new View.OnClickListener()
                                        {
                                            @Override
                                            public void onClick(View v)
                                            {
                                                // State loss is allowed so the dismiss button still
                                                // works if the activity has already saved its state.
                                                dismissAllowingStateLoss();
                                            }
                                        });
                                        PritatixTracker.trackPage(v.getContext(), "/tutorial_track_your_sunrisk");
                                        return true;
                                    }

                                }.show(getFragmentManager(), "TUTO_GRAPH");

                            }
                            catch (IllegalStateException e)
                            {
                                // show can throw once the fragment manager has saved state. The
                                // exception is reported to Crashlytics, and the method returns
                                // before saving, so the seen flag is not persisted.
                                e.printStackTrace();
                                Crashlytics.logException(e);
                                return;
                            }

                            userProfile.setHasSeenGraphTutorial(true);
                            userProfile.saveProfile(getActivity());

                        }
                    }, hasAnimated ? getResources().getInteger(R.integer.card_flip_time_full) : 0L);
                }
            });
        }

        zoom = (ImageView)v.findViewById(R.id.zoom);

        zoom.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                swapGraphUnit();
            }
        });
        PritatixTracker.trackPage(v.getContext(), "/graph");

        return v;
    }

    public void swapGraphUnit()
    {
        // Only DAY switches back to HOUR; any other unit, including the starting HOUR, switches to
        // DAY. The icon shows zoom out in the hourly view and zoom in in the daily view.
        if (graph.getUnit() == GraphView.Unit.DAY)
        {
            // The profile is fetched afresh on each toggle rather than reusing the one read in
            // onCreateView.
            graph.showGraph(UserProfile.getCurrentUserProfile(getActivity()), GraphView.Unit.HOUR);
            zoom.setImageResource(R.mipmap.graph_zoom_out);
        }
        else
        {
            graph.showGraph(UserProfile.getCurrentUserProfile(getActivity()), GraphView.Unit.DAY);
            zoom.setImageResource(R.mipmap.graph_zoom_in);
        }
    }
}
