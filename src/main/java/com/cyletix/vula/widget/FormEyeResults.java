/*
 * Shows a read-only summary of eye answers for the left and right eye in ten TextViews, which are
 * found after the layout is inflated into this view. Each public setter takes LEFT or RIGHT and a
 * raw string. It runs the string through getValue and writes the result to the TextView for that
 * side. getValue turns missing values into "n/a" and boolean strings into "yes" or "no", and
 * passes anything else through unchanged.
 */
package com.cyletix.vula.widget;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.cyletix.vula.R;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class FormEyeResults extends RelativeLayout {

    public static final int LEFT = 0;
    public static final int RIGHT = 1;

    /**
     * Text shown when a value is null or empty.
     */
    private static final String NA = "n/a";

    private TextView mLeftDuration;
    private TextView mLeftEyePain;
    private TextView mLeftLooksUnusual;
    private TextView mLeftLostVision;
    private TextView mLeftVision;
    private TextView mRightDuration;
    private TextView mRightEyePain;
    private TextView mRightLooksUnusual;
    private TextView mRightLostVision;
    private TextView mRightVision;

    public FormEyeResults(Context context) {
        super(context);
        init();
    }

    public FormEyeResults(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public FormEyeResults(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * Turns a raw answer into display text. Null or "" gives "n/a", exactly "true" gives "yes",
     * exactly "false" gives "no", and anything else appears unchanged, so "TRUE" or "3 days" is
     * shown as given.
     */
    private String getValue(String text) {
        // TextUtils.isEmpty also catches null, so the switch below never gets null; a String
        // switch on null would throw NullPointerException.
        if (TextUtils.isEmpty(text)) {
            return NA;
        }

        String string;

        switch (text) {
            case "true":
                string = "yes";
                break;

            case "false":
                string = "no";
                break;

            default:
                string = text;
                break;
        }

        return string;
    }

    private void init() {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        // Attaching to this layout makes the inflated views children of this view, so the
        // findViewById calls below can find them.
        inflater.inflate(R.layout.widget_form_eye_results, this, true);

        int backgroundColor = ContextCompat.getColor(getContext(), android.R.color.white);
        // The same resource value pads the top and bottom; no horizontal padding is set.
        int paddingDp = getResources().getDimensionPixelSize(R.dimen.activity_vertical_margin);

        setBackgroundColor(backgroundColor);
        setPadding(0, paddingDp, 0, paddingDp);

        mRightVision = findViewById(R.id.right_vision);
        mLeftVision = findViewById(R.id.left_vision);
        mRightEyePain = findViewById(R.id.right_eye_pain);
        mLeftEyePain = findViewById(R.id.left_eye_pain);
        mRightLostVision = findViewById(R.id.right_lost_vision);
        mLeftLostVision = findViewById(R.id.left_lost_vision);
        mRightLooksUnusual = findViewById(R.id.right_looks_unusual);
        mLeftLooksUnusual = findViewById(R.id.left_looks_unusual);
        mRightDuration = findViewById(R.id.right_duration);
        mLeftDuration = findViewById(R.id.left_duration);
    }

    /**
     * Normalises the text first. A position other than LEFT or RIGHT changes nothing, and the same
     * holds for the other four setters.
     */
    public void setDuration(@Position int position, String text) {
        String string = getValue(text);

        switch (position) {
            case LEFT:
                mLeftDuration.setText(string);
                break;

            case RIGHT:
                mRightDuration.setText(string);
                break;
        }
    }

    public void setEyePain(@Position int position, String text) {
        String string = getValue(text);

        switch (position) {
            case LEFT:
                mLeftEyePain.setText(string);
                break;

            case RIGHT:
                mRightEyePain.setText(string);
                break;
        }
    }

    public void setLooksUnusual(@Position int position, String text) {
        String string = getValue(text);

        switch (position) {
            case LEFT:
                mLeftLooksUnusual.setText(string);
                break;

            case RIGHT:
                mRightLooksUnusual.setText(string);
                break;
        }
    }

    public void setLostVision(@Position int position, String text) {
        String string = getValue(text);

        switch (position) {
            case LEFT:
                mLeftLostVision.setText(string);
                break;

            case RIGHT:
                mRightLostVision.setText(string);
                break;
        }
    }

    public void setVision(@Position int position, String text) {
        String string = getValue(text);

        switch (position) {
            case LEFT:
                mLeftVision.setText(string);
                break;

            case RIGHT:
                mRightVision.setText(string);
                break;
        }
    }

    @Retention(RetentionPolicy.SOURCE)
    @interface Position {}
}
