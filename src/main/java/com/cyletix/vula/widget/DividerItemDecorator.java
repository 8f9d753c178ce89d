/*
 * RecyclerView decoration that draws a divider under items. Positions listed in the constructor
 * get no divider. getItemOffsets reserves the divider's intrinsic height below each item, and
 * onDraw paints the drawable into that strip.
 */
package com.cyletix.vula.widget;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

public class DividerItemDecorator extends RecyclerView.ItemDecoration {

    private Drawable mDivider;
    /**
     * Adapter positions that get neither space nor a divider. A null list means every item gets
     * one.
     */
    private List<Integer> positions;

    private final Rect mBounds = new Rect();

    public DividerItemDecorator(Drawable divider, List<Integer> positions) {
        mDivider = divider;
        this.positions = positions;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // Reserves a strip as tall as the divider under each item except the excluded positions.
        final int index = parent.getChildAdapterPosition(view);
        if(positions != null && positions.contains(index))
            outRect.setEmpty();
        else
            outRect.set(0, 0, 0, mDivider.getIntrinsicHeight());

    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {

        c.save();
        int left = 0;
        int right = parent.getWidth();

        // When the list clips to padding, the divider spans only the inner width and drawing is
        // clipped to the padded area.
        if (parent.getClipToPadding()) {
            left = parent.getPaddingLeft();
            right = parent.getWidth() - parent.getPaddingRight();
            c.clipRect(left, parent.getPaddingTop(), right,
                    parent.getHeight() - parent.getPaddingBottom());
        }

        if(parent.getAdapter()!=null)
        {
            int size = parent.getAdapter().getItemCount();
            // Stops before the last adapter item, so no divider is drawn after the final row,
            // although space is still reserved for it. Only items currently laid out have a view
            // and get drawn.
            for (int i = 0; i < size - 1; i++) {

                if(parent.getLayoutManager()!=null) {
                    View child = parent.getLayoutManager().findViewByPosition(i);

                    if (child != null) {
                        if (positions == null || (!positions.contains(i))) {
                            parent.getDecoratedBoundsWithMargins(child, mBounds);
                            // The divider sits at the bottom of the item's decorated bounds,
                            // inside the reserved strip, and follows translationY so it moves with
                            // the item during animations.
                            final int bottom = mBounds.bottom + Math.round(child.getTranslationY());
                            final int top = bottom - mDivider.getIntrinsicHeight();
                            mDivider.setBounds(left, top, right, bottom);
                            mDivider.draw(c);
                        }
                    }
                }
            }
        }
        c.restore();
    }

}
