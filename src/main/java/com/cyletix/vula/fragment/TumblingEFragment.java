/*
 * A tumbling-E step that shows the letter at fixed physical sizes, from largest to smallest. It
 * converts millimetres to pixels with the display metrics and turns the letter by a random
 * multiple of 90 degrees at each size. The host moves between sizes with goToNextSize and
 * goToPreviousSize and reads the result with getScore; back and up navigation step to the larger
 * size before leaving. currentLevel is saved under LAST_SIZE so the step resumes at the same size
 * after the fragment is recreated.
 */
package com.cyletix.vula.fragment;

import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;

import com.cyletix.vula.R;
import com.cyletix.vula.widget.ButtonBarYesNo;

import java.util.Random;

public class TumblingEFragment extends EyeTestFragment {

    /**
     * -1 until the first size is applied; otherwise an index into sizes_mm.
     */
    int currentLevel = -1;
    /**
     * Running total that is never reset; each size change adds 90, 180 or 270 degrees.
     */
    int currentRotation = 0;
    private ImageView tumblingEImageView;
    private ViewGroup rootViewGroup;
    /**
     * Five sizes in millimetres, with index 0 the largest.
     */
    private static final float[] sizes_mm = new float[]{29.3f, 17.7f, 8.8f, 5.9f, 2.6f};


    private void readBundle(Bundle bundle) {
        if (bundle != null) {
            setTitle(bundle.getString(TITLE_BUNDLE_KEY));
        }
    }

    private void resizeViewToPixels(View view, int size) {
        ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
        layoutParams.height = size;
        layoutParams.width = size;
        view.setLayoutParams(layoutParams);
    }

    private void rotateView(View view) {

        // nextInt(3) + 1 gives 1 to 3, so the turn is never 0 and the E always points a new way.
        // For example, with a running total of 90 and a draw of 2, the total becomes 270.
        int id = new Random().nextInt(3) + 1;

        int degree = 90 * id;

        currentRotation += degree;

        view.clearAnimation();
        // A zero-duration animation with fill-after holds the view at the absolute total angle
        // around its centre, starting from 0 each time.
        Animation animation = new RotateAnimation(0, currentRotation, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        animation.setDuration(0);
        animation.setFillAfter(true);
        view.setAnimation(animation);
        animation.start();
    }

    private void setSize(int level) {
        // An out-of-range level is ignored and leaves currentLevel unchanged; onBackPressed relies
        // on this to detect a step that did not move.
        if (level >= sizes_mm.length || level < 0)
            return;

        currentLevel = level;

        float sizeInMillimeter = sizes_mm[level];

        DisplayMetrics metrics = getResources().getDisplayMetrics();

        // TypedValue converts millimetres using the display's xdpi. For example, 29.3 mm at an
        // xdpi of 160 gives 29.3 / 25.4 × 160 ≈ 184.6, rounded to 185 px.
        int size = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_MM, sizeInMillimeter, metrics));

        // Skip sizes that don't fit on the screen
        if (size >= Math.min(metrics.widthPixels, metrics.heightPixels)) {
            // Recurses toward smaller sizes until one fits. If none fits, level 5 returns without
            // drawing, and currentLevel stays at the last level tried.
            setSize(level + 1);
            return;
        }

        resizeViewToPixels(tumblingEImageView, size);
        rotateView(tumblingEImageView);
        rootViewGroup.invalidate();
    }

    public int getCurrentLevel() {
        return currentLevel;
    }

    public String getScore() {
        // Scores the level before the current one, which is the last size shown. For example,
        // currentLevel 3 gives level 2 and results[2]; currentLevel 0 gives -1 and returns null.
        return getScoreForLevel(currentLevel - 1);
    }

    public String getScoreForLevel(int level) {
        String[] arrayResults = getResources().getStringArray(R.array.eye_test_results);
        // The mapping is reversed, so the largest size (level 0) takes the last array entry and
        // the smallest takes the first.
        switch (level) {
            case 0:
                return arrayResults[4];
            case 1:
                return arrayResults[3];
            case 2:
                return arrayResults[2];
            case 3:
                return arrayResults[1];
            case 4:
                return arrayResults[0];
            default:
                return null;
        }
    }

    public void goToNextSize() {
        setSize(currentLevel + 1);
    }

    public void goToPreviousSize() {
        setSize(currentLevel - 1);
    }

    public boolean isSmallestSize() {
        // True at the last index, 4, and at any level past it.
        return currentLevel >= sizes_mm.length - 1;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);
        // With no saved state the test starts at the largest size; a saved level resumes there.
        setSize((savedInstanceState != null) ? savedInstanceState.getInt("LAST_SIZE", 0) : 0);
    }

    @Override
    public boolean onBackPressed() {
        // Back steps to the larger size and only leaves the test from the largest size that fits.
        if (currentLevel > 0) {
            // The before-and-after comparison catches a step that bounced back. For example, at
            // level 2 with level 1 too big for the screen, setSize(1) recurses to setSize(2),
            // currentLevel is 2 again, and back falls through to super.
            int level = currentLevel;
            goToPreviousSize();
            if (currentLevel < level)
                return true;
        }
        return super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        readBundle(getArguments());
        // Unlike the base constructor, this step is not retained, so recreation depends on the
        // LAST_SIZE value saved below.
        setRetainInstance(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_tumbling_e, container, false);
        tumblingEImageView = (ImageView) rootView.findViewById(R.id.tumblingEImageView);
        rootViewGroup = (ViewGroup) rootView.findViewById(R.id.rootViewGroup);

        buttonBar = (ButtonBarYesNo) rootView.findViewById(R.id.buttonBar);
        // Uses a fixed bar type of 5 rather than the stored buttonBarType.
        buttonBar.setType(5);

        return rootView;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Up steps back at any level above 0 without the bounce check that onBackPressed
            // makes.
            if (currentLevel > 0) {
                goToPreviousSize();
                return true;
            }
            return super.onOptionsItemSelected(item);
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("LAST_SIZE", currentLevel);
    }
}
