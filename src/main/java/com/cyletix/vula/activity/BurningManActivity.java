/*
 * An Android screen where the user paints burn depth onto a BurningManView body outline. Four ring
 * indicators show the coverage percentages, and two dropdowns set the patient's age and weight; on
 * save, the results go into the shared FormModel. start() packs age, weight and the front and back
 * image references into the Intent. onCreate reads them back and builds the controls, and every
 * onResume hands age and references to the view and registers this activity as its observer. The
 * view then reports coverage, first interaction and save outcome through the observer callbacks. A
 * save starts from the Save menu item or from onPause, and isPausing makes the callbacks skip UI
 * and form updates for a pause-time save.
 */
package com.cyletix.vula.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.ListPopupWindow;
import androidx.appcompat.widget.Toolbar;

import com.cyletix.vula.R;
import com.cyletix.vula.analytics.GenericAnalytics;
import com.cyletix.vula.controller.adapters.BurningManDropdownAdapter;
import com.cyletix.vula.main.FormModel;
import com.cyletix.vula.main.ImageUtils;
import com.cyletix.vula.model.patient.PatientImage;
import com.cyletix.vula.widget.BurningManView;
import com.cyletix.vula.widget.RingIndicator;

/**
 * Implements the observer interface so the view can push coverage, interaction and save results
 * back to this screen.
 */
public class BurningManActivity extends BaseActivity implements BurningManView.BurningManViewObserver {

    private BurningManView burningMan;
    private ListPopupWindow selectAgePopupWindow;
    private ListPopupWindow selectWeightPopupWindow;
    private RingIndicator fullIndicator;
    private RingIndicator partialIndicator;
    private RingIndicator indeterminateIndicator;
    private RingIndicator totalIndicator;
    /**
     * Age and weight equal the chosen dropdown position, so position n means a value of n; both
     * default to 0 when the Intent lacks them.
     */
    private int patientAge;
    private int patientWeight;
    /**
     * References to the saved front and back images, passed to the view on every resume and
     * replaced after each successful save.
     */
    private String frontReference;
    private String backReference;
    /**
     * Null until the first coverage callback; index 0 is full, 1 partial, 2 indeterminate and 3
     * total.
     */
    private float[] percentages = null;
    /**
     * True from an onPause-triggered save until the next onStart or onResume; save callbacks
     * return early while it is set.
     */
    private boolean isPausing = false;

    private Button selectAgeButton;
    private Button selectWeightButton;

    private ProgressBar loadingProgressBar;

    /**
     * Set to null after the first interaction, so the hint is hidden only once.
     */
    private TextView hint;

    /**
     * Assigned in onPrepareOptionsMenu, so it can still be null when the first coverage callback
     * arrives.
     */
    private MenuItem saveMenuItem;

    public static final String EXTRA_PATIENT_AGE = "EXTRA_PATIENT_AGE";
    public static final String EXTRA_PATIENT_WEIGHT = "EXTRA_PATIENT_WEIGHT";
    public static final String EXTRA_FRONT_REFERENCE = "EXTRA_FRONT_REFERENCE";
    public static final String EXTRA_BACK_REFERENCE = "EXTRA_BACK_REFERENCE";
    private static final String TAG = "BurningManActivity";

    /**
     * Runs on every onResume, so after a pause-time save the view is reloaded with the references
     * that save returned.
     */
    private void initialiseBurningMan() {
        burningMan.observer = this;
        burningMan.initialiseBurningMan(patientAge, frontReference, backReference);
    }

    private void initialiseDropdowns() {
        selectAgePopupWindow = new ListPopupWindow(this);
        selectAgePopupWindow.setAnchorView(findViewById(R.id.select_age_button));
        selectAgePopupWindow.setModal(true);
        selectAgePopupWindow.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position is used as the age itself, so the button text, the view and the
                // form field "age" all get the same number.
                patientAge = position;
                setAgeButtonText(patientAge);
                selectAgePopupWindow.dismiss();
                burningMan.setPatientAge(patientAge);

                FormModel.getInstance().setFieldValue("age", String.valueOf(patientAge), null);

            }

        });

        selectWeightPopupWindow = new ListPopupWindow(this);
        selectWeightPopupWindow.setAnchorView(findViewById(R.id.select_weight_button));
        selectWeightPopupWindow.setModal(true);
        selectWeightPopupWindow.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Unlike age, weight goes only to the button and the form; the body view never
                // receives it.
                patientWeight = position;
                setWeightButtonText(patientWeight);
                selectWeightPopupWindow.dismiss();

                FormModel.getInstance().setFieldValue("weight_in_kg", String.valueOf(patientWeight), null);
            }

        });

        // Each popup gets its own adapter instance, built by the same factory call.
        BurningManDropdownAdapter adapter = BurningManDropdownAdapter.build(this);
        selectAgePopupWindow.setAdapter(adapter);

        adapter = BurningManDropdownAdapter.build(this);
        selectWeightPopupWindow.setAdapter(adapter);
    }

    private void initialiseRingIndicators() {
        fullIndicator = findViewById(R.id.full_summary);
        partialIndicator = findViewById(R.id.partial_summary);
        indeterminateIndicator = findViewById(R.id.indeterminate_summary);
        totalIndicator = findViewById(R.id.total_summary);

        // Every ring starts at 0 and changes only when burningManCoverageUpdated runs.
        fullIndicator.setProgress(0);
        fullIndicator.setProgressDrawable(R.drawable.shape_ring_red);
        fullIndicator.setSubtitle(getString(R.string.burns_button_full));

        partialIndicator.setProgress(0);
        partialIndicator.setProgressDrawable(R.drawable.shape_ring_orange);
        partialIndicator.setSubtitle(getString(R.string.burns_button_partial));

        indeterminateIndicator.setProgress(0);
        indeterminateIndicator.setProgressDrawable(R.drawable.shape_ring_yellow);
        // Removes a hyphen-plus-newline break from the label so it reads on one line, e.g.
        // "ab-\ncd" becomes "abcd".
        indeterminateIndicator.setSubtitle(getString(R.string.burns_button_indeterminate).replace("-\n", ""));

        totalIndicator.setProgress(0);
        totalIndicator.setProgressDrawable(R.drawable.shape_ring_blue);
        totalIndicator.setSubtitle(getString(R.string.burns_summary_total));
    }

    private void savePressed() {
        // Save and Up stay disabled while saving, so the user cannot start a second save or leave
        // mid-save; the save callbacks restore them.
        saveMenuItem.setEnabled(false);

        getSupportActionBar().setDisplayHomeAsUpEnabled(false);

        loadingProgressBar.setVisibility(View.VISIBLE);
        burningMan.save();
    }

    // Shows the selection markers of the tapped layout only and returns the id of its button.
    private int selectButton(View currentButton) {
        // These are the buttons inside the four clickable layouts; each button's parent is
        // compared with the tapped layout.
        int[] ids = {
                R.id.full_thickness_button, R.id.partial_thickness_button, R.id.indeterminate_button, R.id.erase_button
        };

        // Stays 0 when the tapped view is none of the four parents, and 0 matches no case in
        // paintbrushColourSelected.
        int selectedID = 0;

        for (int id : ids) {
            Button b = findViewById(id);
            RelativeLayout relativeLayout = (RelativeLayout) b.getParent();
            for (int k = 0; k < relativeLayout.getChildCount(); k++) {
                View child = relativeLayout.getChildAt(k);
                if (!(child instanceof Button)) {
                    // Non-button children act as selection markers: they are shown only in the
                    // tapped layout and hidden in the other three.
                    child.setVisibility(relativeLayout == currentButton ? View.VISIBLE : View.INVISIBLE);
                }

                if (relativeLayout == currentButton) {
                    selectedID = id;

                }
            }
        }

        return selectedID;
    }

    private void setAgeButtonText(int age) {
        String text = "";

        // Ages below 10 get the child label, 10 and above the adult label; age 9 yields the child
        // label, then " - 9 " and the years label.
        text += getString(age < 10 ? R.string.burns_child : R.string.burns_adult);
        text += " - ";
        text += age;
        text += " ";
        text += getString(R.string.burns_years);

        selectAgeButton.setText(text);
    }

    private void setWeightButtonText(int weight) {
        String text = "";

        text += getString(R.string.burns_weight);
        text += " ";
        text += weight;
        text += " kg";

        selectWeightButton.setText(text);
    }

    /**
     * Entry point for callers; the four values travel as Intent extras and are read back in
     * onCreate.
     */
    public static void start(Context context, int age, int weight, String frontRef, String backRef) {
        final Intent intent = new Intent(context, BurningManActivity.class);
        intent.putExtra(EXTRA_PATIENT_AGE, age);
        intent.putExtra(EXTRA_PATIENT_WEIGHT, weight);
        intent.putExtra(EXTRA_FRONT_REFERENCE, frontRef);
        intent.putExtra(EXTRA_BACK_REFERENCE, backRef);
        context.startActivity(intent);
    }

    @Override
    public void burningManCoverageUpdated(float[] newPercentages) {
        // Save stays hidden from onPrepareOptionsMenu until coverage is first reported, so it
        // appears only once there is something to save.
        if (saveMenuItem != null) {
            saveMenuItem.setVisible(true);
        }

        // The int cast truncates, so 12.7 percent shows as 12.
        fullIndicator.setProgress((int) newPercentages[0]);
        partialIndicator.setProgress((int) newPercentages[1]);
        indeterminateIndicator.setProgress((int) newPercentages[2]);
        totalIndicator.setProgress((int) newPercentages[3]);

        percentages = newPercentages;
    }

    @Override
    public void burningManInteractionPerformed() {
        // Clearing the field makes later interactions skip this block.
        if (hint != null) {
            hint.setVisibility(View.GONE);
            hint = null;
        }
    }

    @Override
    public void burningManSaveFailed() {
        // Nothing was saved, so the screen stays open with Save and Up given back.
        saveMenuItem.setEnabled(true);
        // For a pause-time save, the spinner, Up button and error popup are all left untouched.
        if (isPausing) return;

        loadingProgressBar.setVisibility(View.GONE);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        showPopupMessage(getString(R.string.error_title_generic), getString(R.string.error_general));
    }

    @Override
    public void burningManSaved(String frontRef, String backRef) {
        // The references are stored before the isPausing check, so a pause-time save still hands
        // the new images to the view on the next resume.
        frontReference = frontRef;
        backReference = backRef;

        saveMenuItem.setEnabled(true);

        if (isPausing) return;

        loadingProgressBar.setVisibility(View.GONE);

        // Marks the burn area as calculated, whether or not any coverage was reported.
        FormModel.getInstance().setFieldValue("calculate_burn_area", true, null);

        if (percentages != null) {
            // Total coverage is stored truncated, e.g. 23.9 becomes "23"; each depth flag is true
            // only when its percentage is above 0.
            FormModel.getInstance().setFieldValue("percentage_of_body_burned", "" + (int) percentages[3], null);
            FormModel.getInstance().setFieldValue("burn_depth_full_thickness", percentages[0] > 0, null);
            FormModel.getInstance().setFieldValue("burn_depth_partial_thickness", percentages[1] > 0, null);
            FormModel.getInstance().setFieldValue("burn_depth_indeterminate", percentages[2] > 0, null);

            // Joins all four values in index order, so {5.0, 2.5, 0.0, 7.5} becomes "5.0, 2.5,
            // 0.0, 7.5"; it fills slot 0 of burns_summary, and the images fill slots 1 and 2.
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < 4; i++) {
                if (i > 0) sb.append(", ");
                sb.append(percentages[i]);
            }

            FormModel.getInstance().setFieldValue("burns_summary", sb.toString(), 0);
        }

        String directory = ImageUtils.getImagesDir().getPath();

        PatientImage frontImage = new PatientImage();
        // Image paths are the images directory, the reference and ".png", e.g. directory "/d" and
        // reference "r1" give "/d/r1.png".
        frontImage.url = directory + "/" + frontRef + ".png";
        frontImage.reference = frontRef;
        this.frontReference = frontRef;
        FormModel.getInstance().setFieldValue("burns_summary", frontImage, 1);

        PatientImage backImage = new PatientImage();
        backImage.url = directory + "/" + backRef + ".png";
        backImage.reference = backRef;
        this.backReference = backRef;
        FormModel.getInstance().setFieldValue("burns_summary", backImage, 2);

        // Together with the isFinishing() check in onPause, this keeps the pause that follows
        // finish() from starting another save.
        burningMan = null;

        finish();
    }

    @Override
    public void finish() {
        super.finish();
        // Slides out the opposite way to the entry animation set in onCreate.
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    void flipPressed(View v) {
        // Toggles which side of the body the view shows and edits.
        burningMan.setFront(!burningMan.isFront());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The entry animation is applied before layout so the screen slides in from the right.
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        setContentView(R.layout.activity_burning_man);

        Toolbar myToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(myToolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.calculate_burn_area);

        burningMan = findViewById(R.id.burning_man);

        selectAgeButton = findViewById(R.id.select_age_button);
        selectWeightButton = findViewById(R.id.select_weight_button);

        loadingProgressBar = findViewById(R.id.loadingProgressBar);

        hint = findViewById(R.id.burning_man_hint);

        findViewById(R.id.full_thickness_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                paintbrushColourSelected(view);
            }
        });
        findViewById(R.id.partial_thickness_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                paintbrushColourSelected(view);
            }
        });
        findViewById(R.id.indeterminate_button_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                paintbrushColourSelected(view);
            }
        });
        findViewById(R.id.erase_button_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                paintbrushColourSelected(view);
            }
        });

        findViewById(R.id.flip_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                flipPressed(v);
            }
        });

        // Missing extras give age and weight 0 and null references.
        patientAge = getIntent().getIntExtra(EXTRA_PATIENT_AGE, 0);
        setAgeButtonText(patientAge);

        patientWeight = getIntent().getIntExtra(EXTRA_PATIENT_WEIGHT, 0);
        setWeightButtonText(patientWeight);

        frontReference = getIntent().getStringExtra(EXTRA_FRONT_REFERENCE);
        backReference = getIntent().getStringExtra(EXTRA_BACK_REFERENCE);

        // The body view itself is not initialised here but in onResume, after the references are
        // loaded.
        initialiseRingIndicators();

        initialiseDropdowns();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Clearing first keeps the menu items from doubling if the menu is created again.
        menu.clear();
        getMenuInflater().inflate(R.menu.burning_man_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_save:
                savePressed();
                break;
            case android.R.id.home:
                onBackPressed();
        }

        // Returns false even for items handled above.
        return false;
    }

    @Override
    protected void onPause() {
        // Saves the drawing when the screen is left without finishing, e.g. when another app comes
        // to the front; isPausing is set first so the save callbacks skip UI work.
        if (!isFinishing() && burningMan != null) {
            isPausing = true;
            burningMan.save();
        }
        super.onPause();

    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        saveMenuItem = menu.findItem(R.id.action_save);
        // Save is hidden again each time the menu is prepared; the next coverage callback shows
        // it.
        saveMenuItem.setVisible(false);

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Resetting the flag before reinitialising lets later menu saves update the UI and form
        // again.
        isPausing = false;
        initialiseBurningMan();
    }

    @Override
    protected void onStart() {
        super.onStart();

        isPausing = false;

        GenericAnalytics.onStart(this);
        GenericAnalytics.logPageView("BurningManView");
    }

    @Override
    protected void onStop() {
        super.onStop();
        GenericAnalytics.onStop(this);
    }


    protected void paintbrushColourSelected(View currentButton) {
        // Maps the selected button to a paint colour; erase uses its own colour, and 0 leaves the
        // current colour unchanged.
        switch (selectButton(currentButton)) {
            case R.id.full_thickness_button:
                burningMan.setBurnDepthColour(R.color.vula_burns_red);
                break;
            case R.id.partial_thickness_button:
                burningMan.setBurnDepthColour(R.color.vula_burns_orange);
                break;
            case R.id.indeterminate_button:
                burningMan.setBurnDepthColour(R.color.vula_burns_yellow);
                break;
            case R.id.erase_button:
                burningMan.setBurnDepthColour(R.color.vula_burns_erase);
                break;
        }
    }

    public void selectAgePressed(View view) {
        selectAgePopupWindow.show();
        // The selection is set after show() so the list opens at the current age; the weight popup
        // below does the same.
        selectAgePopupWindow.setSelection(patientAge);
    }

    public void selectWeightPressed(View view) {
        selectWeightPopupWindow.show();
        selectWeightPopupWindow.setSelection(patientWeight);
    }

}
