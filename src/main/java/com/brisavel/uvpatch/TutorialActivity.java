/*
 * Shows a five-page swipeable tutorial. Scrolling fades a shared image and switches its picture by
 * page, reveals a scan button only on the last page and highlights the matching dot. The continue
 * control on the fifth page returns RESULT_OK to the caller and closes the screen.
 */
package com.brisavel.uvpatch;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.github.florent37.viewanimator.AnimationListener;
import com.github.florent37.viewanimator.ViewAnimator;

import de.hdodenhof.circleimageview.CircleImageView;

public class TutorialActivity extends Activity {

    ViewPager pager;
    ImageView changing_IV;
    LinearLayout balls_LL;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tutorial);
        pager = (ViewPager) findViewById(R.id.pager);
        changing_IV = (ImageView) findViewById(R.id.changing_IV);
        balls_LL = (LinearLayout) findViewById(R.id.balls_LL);
        pager.setAdapter(new Adapter());
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(final int position, float positionOffset, int positionOffsetPixels) {
                ViewAnimator.animate(changing_IV)
                        .alpha(0.2f, 1)
                        .duration(400)
                        .onStart(new AnimationListener.Start() {
                            @Override
                            public void onStart() {
                                // Pages 0 and 1 share the first picture, page 2 has the second,
                                // and pages 3 and 4 share the third.
                                switch (position) {
                                    case 0:
                                    case 1:
                                        changing_IV.setImageResource(R.mipmap.tuto1);
                                        break;
                                    case 2:
                                        changing_IV.setImageResource(R.mipmap.tuto2);
                                        break;
                                    case 3:
                                    case 4:
                                        changing_IV.setImageResource(R.mipmap.tuto3);
                                        changing_IV.setImageResource(R.mipmap.tuto3);

                                }
                            }
                        })
                        .start();

                if (position == 4) {
                    findViewById(R.id.scan_button_tutorial).setVisibility(View.VISIBLE);
                } else findViewById(R.id.scan_button_tutorial).setVisibility(View.GONE);


                // Every dot is greyed and then the one at position is tinted. This assumes
                // balls_LL holds only CircleImageView children, at least one per page.
                for (int i = 0; i < balls_LL.getChildCount(); i++) {
                    ((CircleImageView) balls_LL.getChildAt(i)).setColorFilter(getResources().getColor(R.color.gray1));
                }
                ((CircleImageView) balls_LL.getChildAt(position)).setColorFilter(getResources().getColor(R.color.blueFont1));
            }

            @Override
            public void onPageSelected(int position) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    /**
     * Has a fixed count of five pages, each inflated from its own layout.
     */
    public class Adapter extends PagerAdapter {
        @Override
        public int getCount() {
            return 5;
        }

        @Override
        public Object instantiateItem(ViewGroup collection, int position) {
            System.out.println("position: " + position);
            View view = null;
            switch (position) {
                case 0:
                    view = getLayoutInflater().inflate(R.layout.tutorial1, collection, false);
                    break;
                case 1:
                    view = getLayoutInflater().inflate(R.layout.tutorial2, collection, false);
                    break;
                case 2:
                    view = getLayoutInflater().inflate(R.layout.tutorial3, collection, false);
                    break;
                case 3:
                    view = getLayoutInflater().inflate(R.layout.tutorial4, collection, false);
                    break;
                case 4:
                    view = getLayoutInflater().inflate(R.layout.tutorial5, collection, false);
                    // Only the last page has a continue control, so finishing with RESULT_OK
                    // happens from page 4 alone.
                    view.findViewById(R.id.continue_TV).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            setResult(RESULT_OK);
                            finish();
                        }
                    });
                    break;
                // Positions outside 0 to 4 reuse the tutorial4 layout.
                default:
                    view = getLayoutInflater().inflate(R.layout.tutorial4, collection, false);
                    break;
            }
            collection.addView(view);
            return view;
        }

        @Override
        public void destroyItem(ViewGroup collection, int position, Object view) {
            // The key returned by instantiateItem is the view, so it can be removed directly.
            collection.removeView((View) view);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

    }

}
