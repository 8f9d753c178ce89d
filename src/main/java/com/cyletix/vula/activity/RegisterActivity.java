/*
 * Runs a sign-up form for a new user, validates it, and sends it to the server as a Register
 * request. Picker fields (country, region, practice, facility, user type, specialisation) open
 * search activities. Their results come back through onActivityResult, which fills the shared id
 * and name fields and clears fields that depend on them. Server calls run through the API
 * controllers, and their outcomes arrive as EventBus events, which are handled only between
 * onResume and onPause. Those events are routed by method name to progress dialogs, stored data,
 * alerts or closing the screen. A profile picture is picked through CameraGalleryHelper, resized,
 * and kept as Base64 text to send with the form.
 */
package com.cyletix.vula.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Base64;
import android.util.Patterns;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityOptionsCompat;

import com.cyletix.vula.R;
import com.cyletix.vula.analytics.GenericAnalytics;
import com.cyletix.vula.main.DialogUtils;
import com.cyletix.vula.main.VulaUtils;
import com.cyletix.vula.model.BaseResponse;
import com.cyletix.vula.model.RequestFailed;
import com.cyletix.vula.model.RequestStarted;
import com.cyletix.vula.model.auth.Register;
import com.cyletix.vula.model.country.CountryResponse;
import com.cyletix.vula.model.specialisations.Specialisation;
import com.cyletix.vula.model.specialisations.SpecialisationsResponse;
import com.cyletix.vula.util.CameraGalleryHelper;
import com.cyletix.vula.util.VulaPreferences;
import com.cyletix.vula.webservice.Reachability;
import com.cyletix.vula.webservice.controller.AuthApiController;
import com.cyletix.vula.webservice.controller.BaseApiController;
import com.cyletix.vula.webservice.controller.CountriesApiController;
import com.cyletix.vula.webservice.controller.SpecialisationApiController;
import com.cyletix.vula.widget.FormEditorFooter;
import com.cyletix.vula.widget.FormTextField;
import com.cyletix.vula.widget.VulaPhoneEditText;
import com.lamudi.phonefield.Countries;
import com.lamudi.phonefield.Country;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * The activity is its own click listener for the picture and the footer button. It is the
 * camera/gallery observer that gets picked and resized images, and it is the cancel listener of
 * the progress dialog, where cancelling aborts every running API call.
 */
public class RegisterActivity extends SuperBaseActivity
        implements View.OnClickListener,
        CameraGalleryHelper.CameraGalleryHelperObserver, DialogInterface.OnCancelListener {

    /**
     * The EXTRA_ keys name values in the saved-instance Bundle. The public RESULT_ keys are the
     * Intent extras that the picker activities put in their result for onActivityResult to read.
     */
    private static final String EXTRA_CELL_NUMBER = "EXTRA_CELL_NUMBER";
    private static final String EXTRA_EMAIL_ADDRESS = "EXTRA_EMAIL_ADDRESS";
    private static final String EXTRA_FACILITY = "EXTRA_FACILITY";
    private static final String EXTRA_MP_NUMBER = "EXTRA_MP_NUMBER";
    private static final String EXTRA_NAME = "EXTRA_NAME";
    public static final String RESULT_REGISTER_FACILITY_ID = "RESULT_REGISTER_FACILITY_ID";
    public static final String RESULT_REGISTER_FACILITY_NAME = "RESULT_REGISTER_FACILITY_NAME";
    public static final String RESULT_REGISTER_ITEM_ID = "RESULT_REGISTER_ITEM_ID";
    public static final String RESULT_REGISTER_ITEM_NAME = "RESULT_REGISTER_ITEM_NAME";
    public static final String RESULT_REGISTER_SPECIALITY_ID = "RESULT_REGISTER_SPECIALITY_ID";
    public static final String RESULT_REGISTER_SPECIALITY_NAME = "RESULT_REGISTER_SPECIALITY_NAME";
    private static final String EXTRA_SURNAME = "EXTRA_SURNAME";
    private static final String EXTRA_USER_TYPE = "EXTRA_USER_TYPE";
    private static final String EXTRA_PROFILE_PIC = "EXTRA_PROFILE_PIC";
    /**
     * Target size in pixels that a picked profile image is resized to before it is Base64-encoded.
     */
    public static final int PROFILE_PICTURE_WIDTH = 150;
    public static final int PROFILE_PICTURE_HEIGHT = 150;

    /**
     * Base64 text of the resized profile image, or null when no picture was picked or resizing
     * failed. It is sent as is with the Register request.
     */
    private String profilePicBase64;
    /**
     * Ids and names chosen in the pickers. The long ids start at 0, and some pickers set them to 0
     * again when a parent choice changes. The region, practice and facility pickers treat 0 as
     * "not chosen". register() leaves an id out only when it is -1.
     */
    private long practiceId;
    private String practiceName;
    private long specialisationId;
    private String specialisationName;
    private long userTypeId;
    private String userTypeName;
    private long facilityId;
    private String facilityLocatedAt;
    /**
     * Set either by the country-code lookup started from setCountryName or by the country picker.
     * The region picker opens only once it is non-zero.
     */
    private long countryId;
    private long regionId;
    private static final Boolean GOING_GLOBAL = true; //set to FALSE if you don't want it country or region specific
    private FormEditorFooter registerFooter;
    private FormTextField emailAddress;
    private VulaPhoneEditText cellphoneNumber;
    private FormTextField name;
    private FormTextField surname;
    private FormTextField userTypeField;
    private FormTextField mpNumber;
    private FormTextField facilityField;
    private FormTextField practiceNameField;
    private FormTextField specialisationField;
    private FormTextField countryTextField;
    private FormTextField regionTextField;
    private ProgressDialog progressDialog;
    private ImageView profilePicture;
    private TextView profilePictureText;
    private ScrollView scrollView;

    /**
     * False until the phone spinner reports its first selection. That first callback comes from
     * the field's own set-up, so it must not overwrite the number.
     */
    private boolean mobileNumberSetUp = false;

    /**
     * Fields that isValid checks in this order, so the first invalid one found here is the one
     * scrolled to. The specialisation field is not in this list, so an empty specialisation never
     * blocks submission.
     */
    private List<FormTextField> formTextFields = new ArrayList<>();

    private CameraGalleryHelper mCameraGalleryHelper;

    /**
     * Specialisation list from the GET_BASIC_SPECIALISATIONS response. It stays null until that
     * response arrives, and while it is null a practice pick cannot fill in the specialisation.
     */
    private List<Specialisation> specialisations = null;

    /**
     * Starts the screen with a plain Intent. No extras are needed, because every field starts
     * empty or comes from the device locale.
     */
    public static void start(Context context) {
        Intent starter = new Intent(context, RegisterActivity.class);
        context.startActivity(starter);
    }

    /**
     * Two-letter country code taken from the device locale. It is used for the country-id lookup
     * and as the starting filter of the country picker.
     */
    private String countryCode;
    private int selectedUserTypeId = -1;
    /**
     * Blocks a second picker from opening while one is already showing. It is cleared in
     * onActivityResult and in each startSearchActivity branch that does not launch anything.
     */
    private boolean inSubActivity = false;

    /**
     * Builds the form, prefills the country from the locale, and restores typed values after
     * recreation. It also starts loading the specialisation list, which later practice picks need.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setThemeColour(R.color.vula_dark_turquoise);
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        setContentView(R.layout.activity_register);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.title_activity_register);
        // The helper is created before any state is restored, because restoreInstanceState below
        // hands the helper its own saved state.
        mCameraGalleryHelper = new CameraGalleryHelper(this, this);

        scrollView = (ScrollView) findViewById(R.id.scroll_view);
        emailAddress = (FormTextField) findViewById(R.id.email_address);
        cellphoneNumber = (VulaPhoneEditText) findViewById(R.id.cellphone_number);
        name = (FormTextField) findViewById(R.id.name);
        surname = (FormTextField) findViewById(R.id.surname);
        mpNumber = (FormTextField) findViewById(R.id.mp_number);
        facilityField = (FormTextField) findViewById(R.id.located_facility);
        practiceNameField = (FormTextField) findViewById(R.id.practice_name);
        specialisationField = (FormTextField) findViewById(R.id.specialisation);
        userTypeField = (FormTextField) findViewById(R.id.health_worker_type);
        registerFooter = (FormEditorFooter) findViewById(R.id.register_footer);
        profilePicture = (ImageView) findViewById(R.id.profile_picture);
        profilePictureText = (TextView) findViewById(R.id.profile_picture_text);
        countryTextField = (FormTextField) findViewById(R.id.country);
        regionTextField = (FormTextField) findViewById(R.id.region);
        LocationText = (TextView) findViewById(R.id.locationHeading);

        // Click and text listeners must be attached before configurePhoneNumber and setCountryName
        // run. Otherwise the prefilled text would not pass through the field's text watcher.
        initFields();

        configurePhoneNumber();

        // GOING_GLOBAL is a true constant, so the else branch always runs and the location fields
        // stay visible.
        if (!GOING_GLOBAL) {
            countryTextField.setVisibility(View.GONE);
            regionTextField.setVisibility(View.GONE);
            LocationText.setVisibility(View.GONE);
        } else {
            setCountryName();
        }

        // Only typed text, the user-type id and the picture are restored. Picker ids such as
        // countryId or practiceId are not in the Bundle, so after recreation they are 0 again.
        if (savedInstanceState != null) {
            emailAddress.setText(savedInstanceState.getString(EXTRA_EMAIL_ADDRESS));
            cellphoneNumber.setPhoneNumber(savedInstanceState.getString(EXTRA_CELL_NUMBER));
            name.setText(savedInstanceState.getString(EXTRA_NAME));
            surname.setText(savedInstanceState.getString(EXTRA_SURNAME));
            mpNumber.setText(savedInstanceState.getString(EXTRA_MP_NUMBER));
            facilityField.setText(savedInstanceState.getString(EXTRA_FACILITY));
            // Reset to -1 first, so a Bundle without the key leaves "no user type" rather than a
            // stale value.
            selectedUserTypeId = -1;
            if (savedInstanceState.containsKey(EXTRA_USER_TYPE)) {
                selectedUserTypeId = savedInstanceState.getInt(EXTRA_USER_TYPE);
            }
            if (savedInstanceState.containsKey(EXTRA_PROFILE_PIC)) {
                profilePicBase64 = savedInstanceState.getString(EXTRA_PROFILE_PIC);
            }
            mCameraGalleryHelper.restoreInstanceState(savedInstanceState);
        }
        // The reply comes back as an EventBus event, which reaches onRequestSuccess only once
        // onResume has registered this activity.
        SpecialisationApiController.getBasicSpecialisations();

        GenericAnalytics.logEvent("evRegisterStartPageEnter");
    }

    /**
     * Shows the locale's display country (for example "South Africa" with country code "ZA") and
     * sets the phone field's default country to the same code. It then asks the server for that
     * country's id, which onRequestSuccess stores in countryId.
     */
    private void setCountryName() {
        Locale l = Locale.getDefault();
        String countryName = l.getDisplayCountry();
        countryTextField.setText(countryName);
        String country = l.getCountry();
        cellphoneNumber.setDefaultCountry(country);
        countryCode = country;

        countryTextField.setBackgroundColor(getResources().getColor(R.color.background_white));
        // Runs only after countryCode has been set above, because the lookup reads that field.
        fetchAutoCompleteCountry();
    }

    /**
     * A locale without a country gives an empty code. In that case no lookup is sent and countryId
     * stays 0 until the user picks a country.
     */
    public void fetchAutoCompleteCountry() {
        if (VulaUtils.isNonBlankString(countryCode)) {
            CountriesApiController.getCountryWithCode(countryCode);
        }
    }

    /**
     * Adds up each ancestor's top offset until it reaches the scroll view's direct child. The
     * result is the view's y position inside the scrolled content. For example, a field 40px down
     * inside a group that is 200px down gives 240. A view whose parent is the scroll view gives 0.
     */
    private int getViewTop(View view) {
        int result = 0;
        View parent = view;
        while (parent.getParent() != scrollView) {
            result += parent.getTop();
            parent = (View) parent.getParent();
        }
        return result;
    }


    /**
     * Saves the typed text of each field, and the picture only when there is one. The camera
     * helper saves its own pending state so an in-progress capture survives recreation.
     */
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(EXTRA_EMAIL_ADDRESS, emailAddress.getText().toString());
        outState.putString(EXTRA_CELL_NUMBER, cellphoneNumber.getPhoneNumber().toString());
        outState.putString(EXTRA_NAME, name.getText().toString());
        outState.putString(EXTRA_SURNAME, surname.getText().toString());
        outState.putString(EXTRA_MP_NUMBER, mpNumber.getText().toString());
        outState.putString(EXTRA_FACILITY, facilityField.getText().toString());
        if (!TextUtils.isEmpty(profilePicBase64)) {
            outState.putString(EXTRA_PROFILE_PIC, profilePicBase64);
        }
        mCameraGalleryHelper.saveInstanceState(outState);
    }

    /**
     * With animate false nothing happens at all. This is not an instant jump.
     */
    private void smoothScrollTo(final boolean animate, final int y) {
        if (animate) {
            scrollView.smoothScrollTo(0, y);
        }
    }


    /**
     * Unregistering first stops events from reaching a paused screen. Events posted while paused
     * are not delivered to this activity. Both dialogs are dismissed and nulled, so
     * onRequestStarted builds a new progress dialog next time.
     */
    @Override
    protected void onPause() {
        EventBus.getDefault().unregister(this);
        super.onPause();
        DialogUtils.dismissAlertDialog(this, mAlertDialog);
        DialogUtils.dismissProgressDialog(this, progressDialog);
        mAlertDialog = null;
        progressDialog = null;
    }

    @Override
    protected void onResume() {
        super.onResume();
        EventBus.getDefault().register(this);
    }


    /**
     * Keeps the number's dialling prefix in step with the country spinner, and prefills the prefix
     * when an empty number field gains focus.
     */
    private void configurePhoneNumber() {
        cellphoneNumber.setHint(R.string.cellphone_number);
        cellphoneNumber.getSpinner().setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The first selection comes from the initial set-up, not from the user
                if (mobileNumberSetUp) {
                    GenericAnalytics.logEvent("evRBHCountryCodeSelected");
                    // The spinner position is used as an index into a copy of Countries.list. This
                    // relies on the spinner's items being in the same order as that list.
                    List<Country> cList = Countries.list;
                    Country c = new ArrayList<>(cList).get(position);
                    String countryCode = "+" + c.getDialCode();

                    // The number is replaced with just the new prefix only when it does not
                    // already start with it. For example, choosing dial code 27 turns "+4420..."
                    // into "+27" with the cursor after the 3 characters. Switching to the country
                    // the number already uses leaves it as it is.
                    if (!cellphoneNumber.getPhoneNumber().startsWith(countryCode)) {
                        cellphoneNumber.setPhoneNumber(countryCode);
                        cellphoneNumber.getEditText().setText(countryCode);
                        cellphoneNumber.getEditText().setSelection(countryCode.length());
                    }
                } else {
                    mobileNumberSetUp = true;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }

        });

        cellphoneNumber.getEditText().setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                String number = cellphoneNumber.getPhoneNumber();
                // The prefix is added only when the field is completely empty, so an existing
                // number is never changed just by focusing it.
                if (hasFocus && number.length() == 0) {
                    Country c = (Country) cellphoneNumber.getSpinner().getSelectedItem();
                    String countryCode = "+" + c.getDialCode();
                    cellphoneNumber.setPhoneNumber(countryCode);
                    cellphoneNumber.getEditText().setText(countryCode);
                    cellphoneNumber.getEditText().setSelection(countryCode.length());
                }
            }
        });
    }


    private TextView LocationText;

    /**
     * isRegion true asks for both country and region (practice, facility). False asks only for the
     * country (region picker). The title and message are fixed English text, not resources.
     */
    private void showCountryAlert(Boolean isRegion) {
        String title;
        String message;

        if (isRegion) {
            title = "Country and Region required";
            message = "Please select your country and region before continuing.";
        } else {
            title = "Country required";
            message = "Please enter your country name before continuing.";
        }
        showPopupMessage(title, message);
    }

    /**
     * inSubActivity is cleared before any other step, so a cancelled picker or an image result
     * also unlocks the pickers again. The camera helper consumes its own request codes first.
     * Everything else is handled only on RESULT_OK.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        inSubActivity = false;
        super.onActivityResult(requestCode, resultCode, data);

        if (mCameraGalleryHelper.handleOnActivityResult(requestCode, resultCode, data)) return;

        // Missing extras keep the defaults of -1 for ids and "" for names. Later steps use these
        // defaults to tell "nothing chosen" apart from a real pick.
        if (resultCode == Activity.RESULT_OK) {
            long selectedId = -1;
            long selectedFacilityId = -1;
            long selectedSpecialisationId = -1;

            String selectedName = "";
            String selectedFacilityName = "";
            String selectedSpecialisationName = "";

            if (data.hasExtra(RESULT_REGISTER_ITEM_ID)) {
                selectedId = data.getLongExtra(RESULT_REGISTER_ITEM_ID, -1);
            }

            if (data.hasExtra(RESULT_REGISTER_FACILITY_ID)) {
                selectedFacilityId = data.getLongExtra(RESULT_REGISTER_FACILITY_ID, -1);
            }

            if (data.hasExtra(RESULT_REGISTER_SPECIALITY_ID)) {
                selectedSpecialisationId = data.getLongExtra(RESULT_REGISTER_SPECIALITY_ID, -1);
            }

            if (data.hasExtra(RESULT_REGISTER_ITEM_NAME)) {
                selectedName = data.getStringExtra(RESULT_REGISTER_ITEM_NAME);
            }

            if (data.hasExtra(RESULT_REGISTER_FACILITY_NAME)) {
                selectedFacilityName = data.getStringExtra(RESULT_REGISTER_FACILITY_NAME);
            }

            if (data.hasExtra(RESULT_REGISTER_SPECIALITY_NAME)) {
                selectedSpecialisationName = data.getStringExtra(RESULT_REGISTER_SPECIALITY_NAME);
            }

            // Maps the raw request code back to the picker that was opened in startSearchActivity.
            switch (RequestCode.fromInteger(requestCode)) {
                case REQUEST_CODE_PRACTICE:
                    // Clears the facility field before the new practice is applied, so a facility
                    // from an earlier practice never stays shown.
                    facilityField.setText("");
                    practiceNameField.setText("");
                    practiceId = selectedId;
                    practiceName = selectedName;
                    practiceNameField.setText(selectedName);
                    // An id of -1 means the picker returned no known practice. The facility and
                    // specialisation pickers are reopened, and their values are reset to 0 and
                    // blank so the user must choose them.
                    if (selectedId == -1) {
                        enableFacilityInputs(true);
                        enableSpecialisationInput(true);
                        facilityField.setDefaultValidatedBackgroundColour(R.color.background_white);
                        specialisationField.setDefaultValidatedBackgroundColour(R.color.background_white);
                        facilityId = 0;
                        facilityLocatedAt = "";
                        facilityField.setText("");
                        specialisationId = 0;
                        specialisationName = "";
                        specialisationField.setText("");
                    } else {
                        // A known practice with a facility attached fills and locks the facility
                        // field with the yellow autocomplete colour. Without one, the field is
                        // cleared and unlocked.
                        if (selectedFacilityId != -1 && !TextUtils.isEmpty(selectedFacilityName)) {
                            facilityId = selectedFacilityId;
                            facilityLocatedAt = selectedFacilityName;
                            facilityField.setText(facilityLocatedAt);
                            facilityField.setDefaultValidatedBackgroundColour(R.color.autocomplete_yellow);
                            enableFacilityInputs(false);
                        } else {
                            facilityField.setDefaultValidatedBackgroundColour(R.color.background_white);
                            facilityId = 0;
                            facilityLocatedAt = "";
                            facilityField.setText("");
                            enableFacilityInputs(true);
                        }
                        // The specialisation name is taken from the loaded list only
                        if (specialisations != null) {
                            selectedSpecialisationName = null;
                            for (Specialisation specialisation : specialisations) {
                                if (specialisation.getId() == selectedSpecialisationId) {
                                    selectedSpecialisationName = specialisation.getSpecialisationName();
                                    if (selectedSpecialisationName == null) {
                                        selectedSpecialisationName = specialisation.getName();
                                    }
                                }
                            }
                            if (VulaUtils.isBlankOrNull(selectedSpecialisationName)) {
                                selectedSpecialisationName = "";
                                selectedSpecialisationId = -1;
                            }
                        } else {
                            selectedSpecialisationName = "";
                            selectedSpecialisationId = -1;
                        }

                        // A matched specialisation is filled in and locked in yellow like the
                        // facility. Otherwise the field is cleared and left open for the
                        // specialisation picker.
                        if (selectedSpecialisationId != -1 && !TextUtils.isEmpty(selectedSpecialisationName)) {
                            specialisationId = selectedSpecialisationId;
                            specialisationName = selectedSpecialisationName;
                            specialisationField.setText(selectedSpecialisationName);
                            specialisationField.setDefaultValidatedBackgroundColour(R.color.autocomplete_yellow);
                            enableSpecialisationInput(false);
                        } else {
                            specialisationField.setDefaultValidatedBackgroundColour(R.color.background_white);
                            specialisationId = 0;
                            specialisationName = "";
                            specialisationField.setText("");
                            enableSpecialisationInput(true);
                        }
                    }
                    break;
                case REQUEST_CODE_SPECIALISATION:
                    specialisationId = selectedId;
                    specialisationName = selectedName;
                    specialisationField.setText(specialisationName);
                    specialisationField.setDefaultValidatedBackgroundColour(R.color.background_white);
                    break;
                case REQUEST_CODE_RANK:
                    userTypeId = selectedId;
                    userTypeName = selectedName;
                    userTypeField.setText(userTypeName);
                    break;
                case REQUEST_CODE_FACILITY:
                    facilityField.setText("");
                    facilityId = selectedId;
                    facilityLocatedAt = selectedName;
                    facilityField.setText(facilityLocatedAt);
                    facilityField.setDefaultValidatedBackgroundColour(R.color.background_white);
                    break;
                // Dependent fields are reset only when the country really changes. Picking the
                // same country again keeps the region, practice and facility. The specialisation
                // and user type are kept either way.
                case REQUEST_CODE_COUNTRY:
                    if (countryId != selectedId) {
                        GenericAnalytics.logEvent("evRBHCountryChangeSelected");
                        countryId = selectedId;
                        countryTextField.setText(selectedName);
                        regionId = 0;
                        regionTextField.setText("");
                        practiceId = 0;
                        practiceName = "";
                        practiceNameField.setText("");
                        facilityId = 0;
                        facilityField.setText("");
                        facilityLocatedAt = "";
                    }
                    break;
                // Any region pick, even the same one, clears the practice and facility, because
                // both are searched within a region.
                case REQUEST_CODE_REGION:
                    regionId = selectedId;
                    regionTextField.setText(selectedName);
                    practiceId = 0;
                    practiceName = "";
                    practiceNameField.setText("");
                    facilityId = 0;
                    facilityField.setText("");
                    facilityLocatedAt = "";
                    break;
            }
        }
    }

    /**
     * Disabling removes both kinds of click listener, and also disables the field, so a value
     * filled from a practice cannot be changed by reopening the picker.
     */
    private void enableFacilityInputs(boolean isEnabled) {
        if (isEnabled) {
            facilityField.setOnClickListener(onStartSearchActivity);
            facilityField.setCustomClickListener(onStartSearchActivity);
            facilityField.setEnabled(true);
        } else {
            facilityField.setOnClickListener(null);
            facilityField.setCustomClickListener(null);
            facilityField.setEnabled(false);
        }
    }

    private void enableSpecialisationInput(boolean isEnabled) {
        if (isEnabled) {
            specialisationField.setOnClickListener(onStartSearchActivity);
            specialisationField.setCustomClickListener(onStartSearchActivity);
            specialisationField.setEnabled(true);
        } else {
            specialisationField.setOnClickListener(null);
            specialisationField.setCustomClickListener(null);
            specialisationField.setEnabled(false);
        }
    }

    /**
     * Plays the reverse of the slide animation set in onCreate.
     */
    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    /**
     * The toolbar's up arrow hides the keyboard and then acts like back. The item is still passed
     * to the superclass afterwards.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            VulaUtils.hideSoftKeyboard(this);
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Shows a rounded preview at once and starts resizing to 150x150. The outcome arrives in
     * handleResizedBitmapBytes or handleResizedBitmapFailed.
     */
    @Override
    public void handleBitmapReturned(String filePath) {
        mCameraGalleryHelper.processFileImageIntoRoundedImageView(filePath, profilePicture);
        mCameraGalleryHelper.processImageFileToResizedImageBytes(filePath, PROFILE_PICTURE_WIDTH, PROFILE_PICTURE_HEIGHT);
    }

    @Override
    public void handleDeletePicture() {

    }

    /**
     * Base64.DEFAULT inserts a line break every 76 characters, so the stored string has newlines
     * in it.
     */
    @Override
    public void handleResizedBitmapBytes(byte[] bytes) {

        //Convert bytes to Base64 format.
        profilePicBase64 = Base64.encodeToString(bytes, Base64.DEFAULT);
    }


    /**
     * Clears any earlier picture so a failed resize is never sent with the form.
     */
    @Override
    public void handleResizedBitmapFailed(Exception e) {
        profilePicBase64 = null;
        showPopupMessage(getString(R.string.error_title_generic), getString(R.string.error_general));
    }


    /**
     * Tapping the picture or its caption opens the add-photo dialog. The footer's button submits
     * the form.
     */
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.profile_picture:
            case R.id.profile_picture_text: {
                mCameraGalleryHelper.createAddPhotoDialog(false, false);
                break;
            }

            case R.id.button:
                register();
                break;
        }
    }

    private boolean isFormTextFieldValid(final FormTextField formTextField) {
        String value = formTextField.getText().toString();

        boolean isEmpty = TextUtils.isEmpty(value);

        if (formTextField == emailAddress && !isEmpty) {
            isEmpty = !Patterns.EMAIL_ADDRESS.matcher(value).matches();
        }

        if (!GOING_GLOBAL && (formTextField == countryTextField || formTextField == regionTextField))
            return true;

        formTextField.setIsValidated(!isEmpty);

        return !isEmpty;
    }

    /**
     * A null field counts as invalid and its colour is left unchanged. A valid number resets the
     * background to white, which clears any earlier error colour.
     */
    private boolean isPhoneNumberTextFieldValid(VulaPhoneEditText phoneField){
        if (phoneField != null && phoneField.isValid()){
            phoneField.setBackgroundColor(getResources().getColor(android.R.color.white));
            return true;
        } else {
            if (phoneField != null) {
                phoneField.setBackgroundColor(getResources().getColor(R.color.background_field_validation_error));
            }
            return false;
        }
    }

    /**
     * Every picker field goes through onStartSearchActivity. Only the fields in formTextFields get
     * the watcher that clears the error mark when the text is edited.
     */
    private void initFields() {
        practiceNameField.setCustomClickListener(onStartSearchActivity);
        userTypeField.setCustomClickListener(onStartSearchActivity);
        facilityField.setCustomClickListener(onStartSearchActivity);
        specialisationField.setCustomClickListener(onStartSearchActivity);
        countryTextField.setCustomClickListener(onStartSearchActivity);
        regionTextField.setCustomClickListener(onStartSearchActivity);

        formTextFields.add(emailAddress);
        formTextFields.add(name);
        formTextFields.add(surname);
        formTextFields.add(countryTextField);
        formTextFields.add(regionTextField);
        formTextFields.add(userTypeField);
        formTextFields.add(mpNumber);
        formTextFields.add(practiceNameField);
        formTextFields.add(facilityField);

        for (final FormTextField formTextField : formTextFields) {
            addTextChangedListener(formTextField);
        }
        profilePicture.setOnClickListener(this);
        profilePictureText.setOnClickListener(this);
        registerFooter.setOnButtonClickListener(this);
    }

    private View.OnClickListener onStartSearchActivity = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            startSearchActivity(v);
        }
    };

    /**
     * Any change to the text marks the field valid again, so an error highlight disappears as soon
     * as the user edits it.
     */
    private void addTextChangedListener(final FormTextField formTextField) {
        formTextField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                formTextField.setIsValidated(true);
            }
        });
    }

    /**
     * Submits only after validation passes. The reply arrives through EventBus as a "REGISTER"
     * success or failure, and onRequestStarted shows the registering dialog meanwhile.
     */
    private void register() {
        if (isValid()) {
            Register register = new Register();
            // Each id is left out only when it is -1. Ids that were never picked still hold 0 and
            // are sent as 0.
            if (practiceId != -1) {
                register.setPracticeId(practiceId);
            }
            if (specialisationId != -1) {
                register.setSpecialisationId(specialisationId);
            }
            if (userTypeId != -1) {
                register.setUserTypeId(userTypeId);
            }
            if (facilityId != -1) {
                register.setFacilityId(String.valueOf(facilityId));
            }
            if (countryId != -1) {
                register.setCountryId(countryId);
            }
            if (regionId != -1) {
                register.setProvinceId(regionId);
            }

            String email = emailAddress.getText().toString();
            String phone = cellphoneNumber.getPhoneNumber().toString();
            String userName = name.getText().toString();
            String userSurname = surname.getText().toString();
            String userMPNumber = mpNumber.getText().toString();
            String selectedPractice = practiceNameField.getText().toString();
            String selectedSpecialisation = specialisationField.getText().toString();
            String uType = userTypeField.getText().toString();
            String locatedFacility = facilityField.getText().toString();

            // The specialisation field is not validated, so a blank one is replaced here with
            // default text from resources.
            if (VulaUtils.isBlankOrNull(selectedSpecialisation)) {
                selectedSpecialisation = getString(R.string.default_specialisation_text);
            }

            register.setPracticeText(selectedPractice);
            register.setSpecialisationText(selectedSpecialisation);
            register.setUserTypeText(uType);
            register.setLocatedFacility(locatedFacility);

            register.setEmail(email);
            register.setFirstName(userName);
            register.setSurname(userSurname);
            register.setMobileNumber(phone);
            register.setMpNumber(userMPNumber);
            register.setProfilePic(profilePicBase64);

            GenericAnalytics.logEvent("evRegisterSubmitFormSelected");

            AuthApiController.register(register);
        } else {
            GenericAnalytics.logEvent("evRegisterSubmitIncompleteSelected");
        }
    }

    /**
     * Checks every field, not just up to the first failure, so all errors are highlighted
     * together. It then scrolls to the first one: the phone field first, then the formTextFields
     * order. When valid is false, firstInvalidView is always non-null, because each failure sets
     * it if it is still empty.
     */
    private boolean isValid() {
        boolean valid = true;
        View firstInvalidView = null;

        if (GOING_GLOBAL) {
            if (!isPhoneNumberTextFieldValid(cellphoneNumber)) {
                valid = false;
                firstInvalidView = cellphoneNumber;
            }
        }

        for (FormTextField formTextField : formTextFields) {
            if (!isFormTextFieldValid(formTextField)) {
                valid = false;
                if (firstInvalidView == null) {
                    firstInvalidView = formTextField;
                }
            }
        }

        if (!valid) {
            smoothScrollTo(true, getViewTop(firstInvalidView));
        }

        return valid;
    }

    /**
     * The view's tag must be an Integer equal to one of the field ids. The switch reads that tag,
     * not v.getId(). The shared element name "etSearch" drives the scene transition into the
     * search screen.
     */
    public void startSearchActivity(View v) {
        if (inSubActivity)
            return;

        inSubActivity = true;

        ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(this, v, "etSearch");
        int tag = ((Integer) v.getTag()).intValue();
        switch (tag) {

            case R.id.practice_name: {
                // Practice and facility searches need a chosen region. Otherwise the guard is
                // released and the country-and-region alert is shown instead.
                if (regionId != 0 && GOING_GLOBAL) {
                    String countryName = regionTextField.getText().toString();
                    // The text passed in the country-name position is read from the region field.
                    RegistrationPracticeSearchActivity.start(this, options.toBundle(), countryId, regionId, countryName, RequestCode.REQUEST_CODE_PRACTICE.getIntegerCode());
                } else {
                    inSubActivity = false;
                    showCountryAlert(Boolean.TRUE);
                }
                break;
            }
            case R.id.health_worker_type: {
                RegistrationUserTypeSearchActivity.start(this, options.toBundle(), RequestCode.REQUEST_CODE_RANK.getIntegerCode(), false);
                break;
            }
            case R.id.specialisation: {
                RegistrationSpecialisationSearchActivity.start(this, options.toBundle(), RequestCode.REQUEST_CODE_SPECIALISATION.getIntegerCode());
                break;
            }
            case R.id.located_facility: {
                if (regionId != 0 && GOING_GLOBAL) {
                    RegistrationFacilitySearchActivity.start(this, options.toBundle(), regionId, RequestCode.REQUEST_CODE_FACILITY.getIntegerCode());
                } else {
                    inSubActivity = false;
                    showCountryAlert(Boolean.TRUE);
                }
                break;
            }
            case R.id.country: {

                RegistrationCountrySearchActivity.start(this, options.toBundle(), countryCode, RequestCode.REQUEST_CODE_COUNTRY.getIntegerCode());

                break;
            }

            case R.id.region: {
                // The region search needs a country id. Focus is cleared so the region field does
                // not stay active behind the alert.
                if (countryId != 0 && GOING_GLOBAL) {
                    RegistrationsRegionSearchActivity.start(this, options.toBundle(), countryId, RequestCode.REQUEST_CODE_REGION.getIntegerCode());
                } else {
                    inSubActivity = false;
                    showCountryAlert(Boolean.FALSE);
                    regionTextField.clearFocus();
                }
                break;
            }
            default: {
                inSubActivity = false;
            }
        }
    }

    /**
     * Online, the server's failure message is shown in an alert that stays open. Offline, a fixed
     * offline message is shown instead.
     */
    private void handleRegisterFailed(RequestFailed requestFailed) {
        if (Reachability.isNetworkAvailable()) {
            mAlertDialog = DialogUtils.createAlertDialog(this,
                    getString(R.string.error_title_generic),
                    requestFailed.getMessage(),
                    null,
                    false);
        } else {
            showPopupMessage(getString(R.string.error_offline_title), getString(R.string.error_offline_register));
        }
    }

    /**
     * The alert's OK button closes the whole screen. onRequestFailed uses this both for the
     * user-type request and for the country-code lookup.
     */
    private void handleGetUserTypesFailed() {
        String title, message;
        if (Reachability.isNetworkAvailable()) {
            title = getString(R.string.error_title_generic);
            message = getString(R.string.message_text_generic_web);
        } else {
            title = getString(R.string.error_offline_title);
            message = getString(R.string.error_offline_register);
        }
        mAlertDialog = DialogUtils.createAlertDialog(this,
                title,
                message,
                null,
                false,
                getString(android.R.string.ok),
                new Runnable() {
                    @Override
                    public void run() {
                        finish();
                    }
                });
    }

    /**
     * After a successful registration, OK closes the screen.
     */
    private void handleRegisterSuccess() {
        mAlertDialog = DialogUtils.createAlertDialog(this,
                getString(R.string.message_title_registered),
                getString(R.string.message_text_registered),
                null,
                false,
                getString(android.R.string.ok),
                new Runnable() {
                    @Override
                    public void run() {
                        finish();
                    }
                });
    }

    /**
     * Runs when the user cancels the progress dialog. Every running API call is cancelled, not
     * just the registration.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        BaseApiController.cancelAllCalls();
        DialogUtils.dismissProgressDialog(this, progressDialog);
        progressDialog = null;
    }

    /**
     * Every success closes the progress dialog first. The response is then handled by its method
     * name: registering shows the success alert, specialisations are cached in preferences and in
     * memory, and the country lookup stores countryId. A country response with no data leaves
     * countryId unchanged.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRequestSuccess(BaseResponse response) {
        DialogUtils.dismissProgressDialog(this, progressDialog);
        progressDialog = null;
        String method = response.getMethod();

        if ("REGISTER".equals(method)) {
            handleRegisterSuccess();
        } else if ("GET_BASIC_SPECIALISATIONS".equals(method)) {
            SpecialisationsResponse specialisationsResponse = (SpecialisationsResponse) response;
            if (specialisationsResponse != null) {
                VulaPreferences.setSpecialisations(this, specialisationsResponse);
                specialisations = specialisationsResponse.getData();
            }
        } else if ("GET_COUNTRY_WITH_CODE".equals(method)) {
            CountryResponse countryAutoComplete = (CountryResponse) response;
            if (countryAutoComplete.getData() != null) {
                countryId = countryAutoComplete.getData().getCountryId();
            }
        }
    }

    /**
     * The progress dialog is closed first. Method names not listed here get a generic error popup.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRequestFailed(RequestFailed requestFailed) {
        DialogUtils.dismissProgressDialog(this, progressDialog);
        progressDialog = null;
        String method = requestFailed.getMethod();
        if ("REGISTER".equals(method)) {
            handleRegisterFailed(requestFailed);
        } else if ("GET_USER_TYPES".equals(method)) {
            handleGetUserTypesFailed();
        } else if ("GET_COUNTRY_WITH_CODE".equals(method)) {
            handleGetUserTypesFailed();
        } else {
            showPopupMessage(getString(R.string.error_title_generic), getString(R.string.error_general));
        }
    }

    /**
     * Only one progress dialog is kept. While one is showing, further request starts reuse it. Its
     * text says "registering" only for the REGISTER call, and "loading" for all others.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRequestStarted(RequestStarted requestStarted) {
        if (progressDialog == null) {
            progressDialog = DialogUtils.createProgressDialog(this,
                    null,
                    getString("REGISTER".equals(requestStarted.getMethod()) ? R.string.message_text_registering : R.string.message_text_loading));
            progressDialog.setOnCancelListener(this);
        }
    }
}
