/*
 * A bar of positive, neutral and negative buttons whose visibility is set from a bit mask. After
 * inflation it finds its six child views, applies the stored type, and disables the buttons for
 * 100 ms, during which presses are ignored; the text setters also make their button visible.
 */
package com.cyletix.vula.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyletix.vula.R;

public class ButtonBarYesNo extends RelativeLayout {

    /**
     * Bit flags tested by setType; combine them with | to show several buttons.
     */
    public static final int BUTTON_POSITIVE = 0x1;
    public static final int BUTTON_NEUTRAL = 0x2;
    public static final int BUTTON_NEGATIVE = 0x4;

    /**
     * Preset types: CONTINUE has only the neutral bit and YES_NO only the negative bit, so each
     * shows exactly one button.
     */
    public static final int CONTINUE = 0x2;
    public static final int YES_NO = 0x4;

    private RelativeLayout buttonPositive;
    private TextView buttonPositiveText;

    private RelativeLayout buttonNegative;
    private TextView buttonNegativeText;

    private RelativeLayout buttonNeutral;
    private TextView buttonNeutralText;


    /**
     * Type applied by onFinishInflate unless setType changes it.
     */
    int type = CONTINUE;

    public ButtonBarYesNo(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Needs child views with the six ids inside this layout; the fields stay null until this runs,
     * so the setters must be called after inflation.
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        this.buttonPositive = findViewById(R.id.button_positive);
        this.buttonPositiveText = findViewById(R.id.button_positive_text);

        this.buttonNegative = findViewById(R.id.button_negative);
        this.buttonNegativeText = findViewById(R.id.button_negative_text);

        this.buttonNeutral = findViewById(R.id.button_neutral);
        this.buttonNeutralText = findViewById(R.id.button_neutral_text);

        setType(this.type);

        setButtonsEnabled(false);

        postDelayed(new Runnable() {
            @Override
            public void run() {
                setButtonsEnabled(true);
            }
        }, 100);

    }

    public void setButtonsEnabled(boolean enabled) {
        this.buttonPositive.setEnabled(enabled);
        this.buttonNegative.setEnabled(enabled);
        this.buttonNeutral.setEnabled(enabled);
    }

    /**
     * Shows the button whatever the current type.
     */
    public void setNegativeButton(String text) {
        this.buttonNegative.setVisibility(View.VISIBLE);
        this.buttonNegativeText.setText(text);
    }

    public void setNeutralButton(String text) {
        this.buttonNeutral.setVisibility(View.VISIBLE);
        this.buttonNeutralText.setText(text);
    }

    public void setPositiveButton(String text) {
        this.buttonPositive.setVisibility(View.VISIBLE);
        this.buttonPositiveText.setText(text);
    }

    /**
     * Hides all three buttons, then shows each one whose bit is set. Example: BUTTON_POSITIVE |
     * BUTTON_NEGATIVE (5) shows positive and negative.
     */
    public void setType(int type) {
        this.type = type;

        this.buttonPositive.setVisibility(View.GONE);
        this.buttonNegative.setVisibility(View.GONE);
        this.buttonNeutral.setVisibility(View.GONE);

        if ((type & BUTTON_POSITIVE) != 0) {
            this.buttonPositive.setVisibility(View.VISIBLE);
        }
        if ((type & BUTTON_NEUTRAL) != 0) {
            this.buttonNeutral.setVisibility(View.VISIBLE);
        }
        if ((type & BUTTON_NEGATIVE) != 0) {
            this.buttonNegative.setVisibility(View.VISIBLE);
        }
    }

}
