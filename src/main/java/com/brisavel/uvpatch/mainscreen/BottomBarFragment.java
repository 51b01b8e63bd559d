/*
 * Runs the bottom navigation bar. When the view is built, each child of the bar layout gets this
 * click listener, its position as a tag and an entry in the id-to-index map. A click tells the
 * attached host which item was chosen and blocks further taps on the bar for a short time. It then
 * shows the arrow at the same position in a parallel row of arrows, except for the scan button.
 * Callers can also move the arrow by view id.
 */
package com.brisavel.uvpatch.mainscreen;

import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.brisavel.uvpatch.R;

import java.util.HashMap;
import java.util.Map;

public class BottomBarFragment extends Fragment implements View.OnClickListener {

    private View scanButton;
    private ViewGroup bottomBarArrows;
    private ViewGroup bottomBarParent;

    /**
     * Filled in onCreateView so that showArrowById can turn a bar child's view id into the
     * position of its arrow.
     */
    private Map<Integer,Integer> viewIdToIndex = new HashMap<>();

    public interface BottomBarFragmentInterface {
        void onAlarmClicked();

        void onGraphClicked();

        void onProfileClicked();

        void onProductClicked();

        void onScanClicked();
    }

    /**
     * Set only when the attaching context implements the interface; cleared on detach.
     */
    private BottomBarFragmentInterface bottomBarInterface;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof BottomBarFragmentInterface) {
            bottomBarInterface = (BottomBarFragmentInterface) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        bottomBarInterface = null;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.bottom_bar, container, false);
        scanButton = v.findViewById(R.id.scan_button);
        bottomBarParent = (ViewGroup) v.findViewById(R.id.bottom_bar_parent_ll);
        bottomBarArrows = (ViewGroup) v.findViewById(R.id.bottom_bar_parent_ll_tabs);
        // Child i is paired with arrow i in the arrow row, so both layouts must list their items
        // in the same order.
        for(int i=0;i<bottomBarParent.getChildCount();i++){
            View bottomBarView = bottomBarParent.getChildAt(i);
            viewIdToIndex.put(bottomBarView.getId(),i);
            bottomBarView.setTag(i);
            bottomBarView.setOnClickListener(this);
        }
        return v;
    }

    /**
     * Fills the rectangle with the scan button's visible area in screen coordinates.
     */
    public Rect getScanButtonRect(){
        Rect r = new Rect();
        scanButton.getGlobalVisibleRect(r);
        return r;
    }

    /**
     * Shows only the arrow at the given position. INVISIBLE keeps the other arrows' space so the
     * row does not shift. A position outside the row hides every arrow.
     */
    private void showArrow(int index){
        for(int i=0;i<bottomBarArrows.getChildCount();i++){
            if(i==index){
                bottomBarArrows.getChildAt(i).setVisibility(View.VISIBLE);
            }else{
                bottomBarArrows.getChildAt(i).setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Ids that are not bar children are ignored and the arrows stay as they are.
     */
    public void showArrowById(int id){
        Integer index = viewIdToIndex.get(id);
        if(index!=null){
            showArrow(index);
        }
    }

    @Override
    public void onClick(View v) {

        final boolean moveArrow;
        switch (v.getId()) {
            case R.id.bar_product:
                bottomBarInterface.onProductClicked();
                moveArrow = true;
                break;
            case R.id.bar_alarms:
                bottomBarInterface.onAlarmClicked();
                moveArrow = true;
                break;
            case R.id.bar_curve:
                bottomBarInterface.onGraphClicked();
                moveArrow = true;
                break;
            case R.id.bar_profile:
                bottomBarInterface.onProfileClicked();
                moveArrow = true;
                break;
            case R.id.scan_button:
                bottomBarInterface.onScanClicked();
                moveArrow = false;
                break;
            // Any other bar child moves the arrow without notifying the host.
            default:
                moveArrow=true;
                break;
        }

        // Runs for every click, the scan button included, so every bar item ignores taps for 500
        // ms.
        temporaryDisableBottomBarAndReenable();

        if(moveArrow){
            showArrow((Integer) v.getTag());
        }
    }

    /**
     * Each child gets its own delayed task that makes it clickable again after 500 ms. The Handler
     * is created on the calling thread, which for a click is the main thread, so the tasks run
     * there.
     */
    private void temporaryDisableBottomBarAndReenable() {
        for(int i=0;i<bottomBarParent.getChildCount();i++){
            bottomBarParent.getChildAt(i).setClickable(false);
            final int finalI = i;
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    bottomBarParent.getChildAt(finalI).setClickable(true);
                }
            },500);
        }
    }
}
