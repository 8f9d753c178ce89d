package com.cyletix.vula.widget;

import android.content.Context;
import android.util.AttributeSet;

import com.lamudi.phonefield.PhoneEditText;

/**
 * The registration screen's phone field: a country spinner and number field from PhoneEditText.
 */
public class VulaPhoneEditText extends PhoneEditText {

    public VulaPhoneEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
