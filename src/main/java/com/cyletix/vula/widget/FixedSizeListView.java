/*
 * ListView that records its first laid-out size and treats a shrink of more than 20% of that
 * height as a keyboard resize. Only when that state flips does it pass a size on to the
 * superclass.
 */
package com.cyletix.vula.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

public class FixedSizeListView extends ListView {

	boolean resizedForKeyboard = false;
	int fullWidth = 0, fullHeight = 0;
	
	public FixedSizeListView(Context context) {
		super(context, null);
	}

	public FixedSizeListView(Context context, AttributeSet attrs) {
	    super(context, attrs);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {

		if (oldw==0 && oldh==0) {
			fullWidth = w;
			fullHeight = h;
		}

		// With a full height of 1000, h = 700 counts as resized (300 > 200). That passes 500 up,
		// because half the full height is below 700; h = 400 passes 400.
		boolean temp = (fullHeight - h) > (fullHeight * 20 / 100);
		
		if (temp != resizedForKeyboard) {
			
			int newH = fullHeight/2;
			
			if (!temp || newH >= h) {
				super.onSizeChanged(w, h, oldw, oldh);
			} else {
				super.onSizeChanged(w, newH, oldw, oldh);
			}
		}
		
		resizedForKeyboard = temp;

	}
	
}
