/*
 * Linear layout manager that calls back after each completed layout pass, so code that depends on
 * item positions can run once views are placed. It holds at most one listener.
 */
package com.cyletix.vula.util;

import android.content.Context;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class InfiniteRecyclerLinearLayoutManager extends LinearLayoutManager {

    /**
     * Stays null until a listener is set, and the null check then skips the callback.
     */
    private LayoutCompleteListener listener = null;

    public InfiniteRecyclerLinearLayoutManager(Context context) {
        super(context);
    }

    /**
     * The super call runs first, so the listener sees the finished layout.
     */
    @Override
    public void onLayoutCompleted(RecyclerView.State state) {
        super.onLayoutCompleted(state);

        if (listener != null) {
            listener.onLayoutCompleted();
        }
    }

    /**
     * Replaces any earlier listener; passing null turns the callback off.
     */
    public void setOnLayoutCompletedListener(LayoutCompleteListener listener) {
        this.listener = listener;
    }

    public interface LayoutCompleteListener {

        void onLayoutCompleted();
    }
}
