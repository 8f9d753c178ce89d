package com.cyletix.vula.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.recyclerview.widget.RecyclerView;

public class RecyclerViewWithTouch extends RecyclerView {

    public RecyclerViewWithTouch(Context context) {
        super(context);
    }

    public RecyclerViewWithTouch(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RecyclerViewWithTouch(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    private boolean screenIsTouched = false;

    /**
     * Records whether a finger is down, for callers polling isTouched.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent e) {
        switch (e.getAction()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
            case MotionEvent.ACTION_MOVE:
                // The flag is set before super runs and cleared only after it, so it reads true
                // throughout super's handling of the same gesture.
                screenIsTouched = true;
                break;
        }
        boolean res = super.onInterceptTouchEvent(e);
        switch (e.getAction()) {
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_CANCEL:
                screenIsTouched = false;
                break;
        }
        return res;
    }

    /**
     * Once the list takes over a gesture, as it does for a drag, its later events come here and no
     * longer pass through onInterceptTouchEvent. As there, the flag is cleared after super runs.
     */
    @Override
    public boolean onTouchEvent(MotionEvent e) {
        boolean res = super.onTouchEvent(e);
        if (e.getAction() == MotionEvent.ACTION_UP || e.getAction() == MotionEvent.ACTION_CANCEL) {
            screenIsTouched = false;
        }
        return res;
    }

    public boolean isTouched() {
        return screenIsTouched;
    }
}
