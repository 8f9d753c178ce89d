package com.cyletix.vula.activity;

/**
 * Base of the eye test screens, which are started for one eye at a time.
 */
public abstract class BaseEyeTestActivity extends BaseActivity {

    /**
     * The int extra EXTRA_EYE_CURRENT is 2 for the right eye and 4 for the left.
     */
    protected boolean isLeftEye() {
        return getIntent().getIntExtra("EXTRA_EYE_CURRENT", 2) == 4;
    }
}
