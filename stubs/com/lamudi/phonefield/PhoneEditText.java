// Stand-in for the phone-field library: the ready-to-use phone field (country spinner and number
// field of PhoneField).
package com.lamudi.phonefield;

import android.content.Context;
import android.util.AttributeSet;

public class PhoneEditText extends PhoneField {

    public PhoneEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
