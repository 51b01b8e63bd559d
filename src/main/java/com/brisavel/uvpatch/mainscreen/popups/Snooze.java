/*
 * Shows a snooze picker. The user scrolls a wrapping pager of hour choices and confirms, which
 * sets a reminder alarm that many hours ahead. The pager wraps a DialogReminder.Adapter of 8 pages
 * in an InfinitePagerAdapter. Positions are reduced modulo the real count both when updating the
 * hour label and when reading the choice. A page transformer shrinks and fades neighbouring pages
 * into a carousel. The snooze and close buttons share one click listener, and both end by
 * dismissing, which notifies the finished listener.
 */
package com.brisavel.uvpatch.mainscreen.popups;

import android.support.v4.view.ViewPager;
import android.view.View;

import com.antonyt.infiniteviewpager.InfinitePagerAdapter;
import com.brisavel.uvpatch.BaseActivity;
import com.brisavel.uvpatch.R;
import com.brisavel.uvpatch.dialogs.DialogReminder;
import com.brisavel.uvpatch.objects.UserProfile;
import com.brisavel.uvpatch.utils.Utils;
import com.brisavel.uvpatch.widget.CustomTextView;

public class Snooze implements IPopupCreator<Snooze> {

    private IPopupCreator.OnFinishedListener onFinishedListener;
    private UserProfile userProfile;


    public Snooze build(UserProfile userProfile){
        this.userProfile = userProfile;
        return this;
    }

    @Override
    public void start(final BaseActivity context) {

        AMainScreenDialog dialog = new AMainScreenDialog(){

            @Override
            public void dismissAllowingStateLoss() {
                if(onFinishedListener!=null){
                    onFinishedListener.onFinishing(getTag());
                }
                super.dismissAllowingStateLoss();
            }



            @Override
            public int getLayoutID() {
                return R.layout.snooze_2;
            }

            @Override
            public int getPopupContainer() {
                return R.id.popup_container;
            }


            @Override
            public boolean setupView(View v) {
                super.setupView(v);
                final CustomTextView hours_indicator = (CustomTextView) v.findViewById(R.id.hours_indicator);
                final ViewPager pager_hours = (ViewPager) v.findViewById(R.id.pager_minutes);
                // A limit of 8 matches the adapter's real page count, so pages on either side of
                // the current one stay created.
                pager_hours.setOffscreenPageLimit(8);
                int MARGIN = -140;
                // -140 is scaled by screen density, so at density 2 the margin is -280 pixels and
                // neighbouring pages overlap the centre one.
                pager_hours.setPageMargin((int) (MARGIN * context.getResources().getDisplayMetrics().density));


                final InfinitePagerAdapter infinitePagerAdapter = new InfinitePagerAdapter(
                        new DialogReminder.Adapter(context,8));

                pager_hours.setAdapter(infinitePagerAdapter);
                pager_hours.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                    @Override
                    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                    }

                    @Override
                    public void onPageSelected(int position) {
                        // Only a position that reduces to zero, the one-hour page, gets the
                        // singular label. With a real count of 8, position 16 is singular and
                        // position 17 is plural.
                        if (position % infinitePagerAdapter.getRealCount() == 0)
                            hours_indicator.setLocalisedText(context.getString(R.string.hours_singular));
                        else
                            hours_indicator.setLocalisedText(context.getString(R.string.hours_plural));

                    }

                    @Override
                    public void onPageScrollStateChanged(int state) {

                    }
                });

                ViewPager.PageTransformer pageTransformer = new ViewPager.PageTransformer() {

                    private final float MIN_SCALE = 0.6f;
                    private final float MIN_ALPHA = 0.5f;



                    @Override
                    public void transformPage(View view, float position) {
                        // Java's float % keeps the sign, so a position of -0.5 stays -0.5, and any
                        // value smaller than the real count in magnitude passes through unchanged.
                        float virtualPosition = position%infinitePagerAdapter.getRealCount();
                        int pageWidth = view.getWidth();
                        int pageHeight = view.getHeight();

                        if (virtualPosition < -1) { // [-Infinity,-1)
                            // This page is way off-screen to the left.
                            view.setAlpha(0);

                        } else if (virtualPosition <= 1) { // [-1,1]
                            // Scale is 1 at the centre and shrinks linearly, then stops at 0.6
                            // once the page is 0.4 or more away. A position of 0.25 gives 0.75.
                            float scaleFactor = Math.max(MIN_SCALE, 1 - Math.abs(virtualPosition));
                            float vertMargin = pageHeight * (1 - scaleFactor) / 2;
                            // With a 300 by 400 page at scale 0.75, vertMargin is 50 and
                            // horzMargin is 37.5.
                            float horzMargin = pageWidth * (1 - scaleFactor) / 2;

                            // The shrunken page is shifted toward the centre. With those numbers,
                            // a left-hand page moves by 37.5 - 25 = 12.5 pixels.
                            if (virtualPosition < 0) {
                                view.setTranslationX(horzMargin - vertMargin / 2);
                            } else {
                                view.setTranslationX(-horzMargin + vertMargin / 2);
                            }

                            // Scale the page down (between MIN_SCALE and 1)
                            view.setScaleX(scaleFactor);
                            view.setScaleY(scaleFactor);

                            // Fade the page relative to its size.
                            float valueToScale = (scaleFactor - MIN_SCALE) / (1 - MIN_SCALE);
                            // The scale range 0.6 to 1 maps onto alpha 0.5 to 1. Scale 0.75 gives
                            // valueToScale 0.375 and alpha 0.6875.
                            view.setAlpha(MIN_ALPHA + (valueToScale) * (1 - MIN_ALPHA));

                        } else { // (1,+Infinity]
                            // This page is way off-screen to the right.
                            view.setAlpha(0);

                        }
                    }

                };




                View.OnClickListener clickListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        int index;
                        switch (v.getId()){
                            case R.id.snooze_hours:
                                // The reduced position plus one gives hours 1 to 8, so the first
                                // page means one hour.
                                index = pager_hours.getCurrentItem() % infinitePagerAdapter.getRealCount() + 1;
                                // The product is computed in int before widening to long. The
                                // largest value, 8 hours, is 28,800,000 ms, which fits in an int.
                                long millisOfHours =  index* 60 * 60 * 1000;
                                // The alarm time is now plus the chosen hours, for example now
                                // plus 10,800,000 ms for three hours.
                                Utils.setAlarmTo(System.currentTimeMillis()+millisOfHours, context, userProfile);
                                Utils.toggleReminder(false, context, userProfile);
                                break;
                        }
                        // The close button matches no case, so it only dismisses, and no alarm is
                        // set.
                        dismissAllowingStateLoss();
                    }
                };

                v.findViewById(R.id.snooze_hours).setOnClickListener(clickListener);
                v.findViewById(R.id.close).setOnClickListener(clickListener);
                // Passing false keeps the normal drawing order of the pages while the transformer
                // runs.
                pager_hours.setPageTransformer(false, pageTransformer);
                return true;
            }

            @Override
            public void onAnimateOutFinished() {
                super.onAnimateOutFinished();
                if(onFinishedListener!=null){
                    onFinishedListener.onClosed(getTag());
                }
            }
        };

        context.showDialogFragment(dialog,"snooze");
    }

    @Override
    public Snooze onFinished(IPopupCreator.OnFinishedListener onFinishedListener) {
        this.onFinishedListener = onFinishedListener;
        return this;
    }

    @Override
    public boolean manualDismiss() {
        return false;
    }

}
