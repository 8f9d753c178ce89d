/*
 * Footer bar holding an archive control and a send-advice button. init inflates the layout and
 * hides the send-advice button; callers attach click listeners and show the button with
 * setSendAdviceButtonIsVisible.
 */
package com.cyletix.vula.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.cyletix.vula.R;

public class FormViewerFooter extends RelativeLayout {
    /**
     * Declared as a TextView, so any clickable view in the layout with this id works as the
     * archive control.
     */
    private TextView mArchiveButton;
    private Button mSendAdviceButton;

    public FormViewerFooter(Context context) {
        super(context);
        init();
    }

    public FormViewerFooter(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public FormViewerFooter(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        // Inflate
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.widget_form_viewer_footer, this, true);

        // Style
        setBackgroundColor(ContextCompat.getColor(getContext(), R.color.background_form_footer));

        // Get components
        mSendAdviceButton = (Button) findViewById(R.id.send_advice_button);
        // Both views must exist in the inflated layout, or the later setter calls dereference
        // null.
        mArchiveButton = (TextView) findViewById(R.id.archive_button);
        // Hide
        mSendAdviceButton.setVisibility(GONE);
    }

    public void setOnArchiveClickListener(View.OnClickListener aListener) {
        mArchiveButton.setOnClickListener(aListener);
    }

    public void setOnSendAdviceButtonClickListener(View.OnClickListener aListener) {
        mSendAdviceButton.setOnClickListener(aListener);
    }

    public void setSendAdviceButtonIsVisible(boolean aVisible) {
        // GONE rather than INVISIBLE, so the hidden button takes no room in the RelativeLayout.
        mSendAdviceButton.setVisibility(aVisible ? VISIBLE : GONE);
    }

}
