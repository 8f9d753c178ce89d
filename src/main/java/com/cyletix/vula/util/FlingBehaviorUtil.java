/*
 * Adjusts how an app bar reacts to flings coming from a nested scrolling view. onNestedPreScroll
 * records whether the latest pre-scroll had a positive dy, and onNestedFling uses that flag to set
 * the sign of the vertical velocity before handing it to the superclass. For a RecyclerView fling
 * whose velocity ends up negative, it also replaces the consumed flag based on how far down the
 * list the first attached child sits.
 */
package com.cyletix.vula.util;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.AppBarLayout;

public class FlingBehaviorUtil extends AppBarLayout.Behavior {
    /**
     * Adapter position of the first attached child above which a negative-velocity fling is marked
     * consumed: position 5 makes the flag true, position 2 makes it false.
     */
    private final static int TOP_CHILD_FLING_THRESHOLD = 3;
    private boolean isPositive;

    public FlingBehaviorUtil() {
        super();
    }

    public FlingBehaviorUtil(Context context, AttributeSet attrs){
        super(context, attrs);
    }

    @Override
    public boolean onNestedFling(
            CoordinatorLayout coordinatorLayout,
            AppBarLayout child,
            View target,
            float velocityX,
            float velocityY,
            boolean consumed) {
        boolean isConsumed = consumed;
        float newVelocity = velocityY;
        // Align the fling direction with the last pre-scroll direction
        if (velocityY > 0 && !this.isPositive || velocityY < 0 && this.isPositive) {
            newVelocity = velocityY * -1;
        }
        if (target instanceof RecyclerView && newVelocity < 0) {
            final RecyclerView recyclerView = (RecyclerView) target;
            final View firstChild = recyclerView.getChildAt(0);
            final int childAdapterPosition = recyclerView.getChildAdapterPosition(firstChild);
            isConsumed = childAdapterPosition > TOP_CHILD_FLING_THRESHOLD;
        }
        return super.onNestedFling(coordinatorLayout, child, target, velocityX, newVelocity, isConsumed);

    }

    @Override
    public void onNestedPreScroll(
            CoordinatorLayout coordinatorLayout,
            AppBarLayout child,
            View target,
            int dx,
            int dy,
            int[] consumed,
            int type) {
        super.onNestedPreScroll(coordinatorLayout, child, target, dx, dy, consumed, type);
        // Recorded after the superclass has handled the pre-scroll, and read by the next fling;
        // for example, a fling with velocity 1200 after a pre-scroll of dy -8 is passed on as
        // -1200.
        isPositive = (dy > 0);
    }
}
