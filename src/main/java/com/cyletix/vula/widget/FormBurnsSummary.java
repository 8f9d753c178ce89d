/*
 * RelativeLayout with a white background that inflates its summary layout into itself from every
 * constructor. It then shows three formatted values: the first and next surface/depth pairs, and a
 * total.
 */
package com.cyletix.vula.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.cyletix.vula.R;

import java.util.Locale;

public class FormBurnsSummary extends RelativeLayout {

    private TextView firstValue;
    private TextView nextValue;
    private TextView totalValue;

    public FormBurnsSummary(Context context) {
        super(context);
        init();
    }

    public FormBurnsSummary(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public FormBurnsSummary(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        LayoutInflater inflater = (LayoutInflater)getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Attaches the inflated layout to this view, so the findViewById calls below find its
        // children.
        inflater.inflate(R.layout.widget_form_burns_summary, this, true);

        setBackgroundColor(ContextCompat.getColor(getContext(), android.R.color.white));

        firstValue = (TextView)findViewById(R.id.first_value);
        nextValue = (TextView)findViewById(R.id.next_value);
        totalValue = (TextView)findViewById(R.id.total_value);
    }

    public void setFirstValue(double aSurface, double aDepth) {
        String unformatted = getContext().getString(R.string.format_first_value);
        // Locale.ENGLISH keeps a dot decimal separator whatever the device locale. The format
        // string takes surface, then depth, as two numeric arguments.
        String formatted = String.format(Locale.ENGLISH, unformatted, aSurface, aDepth);
        firstValue.setText(formatted);
    }

    public void setNextValue(double aSurface, double aDepth) {
        // Uses the same format resource as the first value, so both rows are laid out identically.
        String unformatted = getContext().getString(R.string.format_first_value);
        String formatted = String.format(Locale.ENGLISH, unformatted, aSurface, aDepth);
        nextValue.setText(formatted);
    }

    public void setTotalValue(double aTotal) {
        String unformatted = getContext().getString(R.string.format_total_value);
        // The total format takes a single numeric argument, also formatted with English
        // conventions.
        String formatted = String.format(Locale.ENGLISH, unformatted, aTotal);
        totalValue.setText(formatted);
    }

}
