package android.support.v7.widget.helper;

import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * An ItemTouchHelper whose swiped rows stay where the callback's onChildDraw left them, so the
 * delete area behind a swiped row stays revealed. ItemTouchHelper keeps a finished swipe's
 * animation until the row leaves the list and draws it on every frame, handing onChildDraw the
 * row's off-screen end position; this helper ends those finished animations instead. The row is
 * still cleaned up (its translation cleared) when it leaves the list.
 */
public class SwipeRemoveItemTouchHelper extends ItemTouchHelper {

    public SwipeRemoveItemTouchHelper(Callback callback) {
        super(callback);
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        // Swiped rows wait in mPendingCleanup once their animation has finished.
        if (!hasRunningRecoverAnim())
            for (View view : mPendingCleanup)
                endRecoverAnimation(parent.findContainingViewHolder(view), false);
        super.onDraw(c, parent, state);
    }
}
