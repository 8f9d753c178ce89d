/*
 * Shows and edits a patient referral form, or one of its subforms, as a RecyclerView list whose
 * fields come from the process-wide FormModel and SubformModel singletons that every lifecycle
 * step and callback reads and writes. Each onResume rebuilds the form model, subform model, list,
 * header and footer in that order, and the header and footer chosen depend on the patient's record
 * status. Footer buttons validate, back up the burns drawings on a background task, then save
 * locally or upload and refer through the API controllers. Their results return as events
 * dispatched on the method name; an ADD_PATIENT success while referring chains into REFER_PATIENT.
 */
package com.cyletix.vula.activity;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.databinding.DataBindingUtil;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cyletix.vula.R;
import com.cyletix.vula.analytics.GenericAnalytics;
import com.cyletix.vula.controller.adapters.FormEditorAdapter;
import com.cyletix.vula.databinding.ActivityFormEditorBinding;
import com.cyletix.vula.db.RealmDatabaseHelper;
import com.cyletix.vula.fcm.MyFirebaseMessagingService;
import com.cyletix.vula.main.DialogUtils;
import com.cyletix.vula.main.FormModel;
import com.cyletix.vula.main.SubformModel;
import com.cyletix.vula.main.VulaUtils;
import com.cyletix.vula.model.BaseResponse;
import com.cyletix.vula.model.RequestFailed;
import com.cyletix.vula.model.RequestStarted;
import com.cyletix.vula.model.advert.AdvertInfo;
import com.cyletix.vula.model.patient.AddPatientResponse;
import com.cyletix.vula.model.patient.HandoverPatientResponse;
import com.cyletix.vula.model.patient.Patient;
import com.cyletix.vula.model.patient.PatientImage;
import com.cyletix.vula.model.patient.ReferPatientResponse;
import com.cyletix.vula.model.patient.UpdatePatientInfo;
import com.cyletix.vula.model.practice.Practice;
import com.cyletix.vula.model.practice.PracticeResponse;
import com.cyletix.vula.model.practice.PreferredPractice;
import com.cyletix.vula.model.specialisations.Field;
import com.cyletix.vula.model.specialisations.Form;
import com.cyletix.vula.model.specialisations.FormData;
import com.cyletix.vula.model.user.User;
import com.cyletix.vula.util.BurningManHelper;
import com.cyletix.vula.util.CameraGalleryHelper;
import com.cyletix.vula.util.VulaPreferences;
import com.cyletix.vula.webcache.VulaWebCache;
import com.cyletix.vula.webcache.VulaWebCacheCallback;
import com.cyletix.vula.webservice.Reachability;
import com.cyletix.vula.webservice.controller.BaseApiController;
import com.cyletix.vula.webservice.controller.PatientApiController;
import com.cyletix.vula.webservice.controller.PracticeApiController;
import com.cyletix.vula.widget.FormEditorFooter;
import com.cyletix.vula.widget.FormHeader;
import com.cyletix.vula.widget.FormViewerFooter;
import com.cyletix.vula.widget.RecyclerViewWithTouch;
import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.google.gson.Gson;

import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * The activity observes the camera/gallery helper for returned photos, receives field clicks from
 * the form adapter, and acts as the cancel listener of every progress dialog it creates, so
 * cancelling one also stops network calls and the background task.
 */
public class FormEditorActivity extends BaseActivity implements CameraGalleryHelper.CameraGalleryHelperObserver,
        FormEditorAdapter.OnFormItemClickListener, DialogInterface.OnCancelListener {

    /**
     * Chooses which advert key getScreenKey returns after a successful referral; onActivityResult
     * switches it to FORWARD or HANDOVER before the matching request is sent.
     */
    private enum ReferralType {
        NORMAL,
        FORWARD,
        HANDOVER
    }

    private static final String TAG = FormEditorActivity.class.getSimpleName();
    /**
     * Defaults used when neither the intent nor the saved bundle carries a value: editing on, no
     * subform entry, and not a burns advice form.
     */
    private static final boolean DEFAULT_IS_EDITING = true;
    /**
     * A subform position of -1 means a new entry: on save, BackUpBurningManTask appends the
     * subform with addFieldValue instead of replacing an existing entry with editFieldValue.
     */
    private static final int DEFAULT_SUBFORM_ITEM_POSITION = -1;
    private static final boolean DEFAULT_IS_BURNS_ADVICE = false;
    /**
     * These keys serve both as intent extras read in onCreate and as keys in the saved-instance
     * bundle, so a value keeps the same key across recreation.
     */
    public static final String EXTRA_SUBFORM_FIELD_ID = "EXTRA_SUBFORM_FIELD_ID";
    public static final String EXTRA_SUBFORM_ITEM_POSITION = "EXTRA_SUBFORM_ITEM_POSITION";
    /**
     * Determine if the patient information should be editable
     */
    public static final String EXTRA_IS_EDITING = "EXTRA_IS_EDITING";
    public static final String EXTRA_IS_NATIONAL = "EXTRA_IS_NATIONAL";
    public static final String EXTRA_SHOW_AD = "EXTRA_SHOW_AD";
    public static final String EXTRA_SHOW_AD_TAG = "EXTRA_SHOW_AD_TAG";
    public static final String EXTRA_IS_BURNS_ADVICE ="EXTRA_IS_BURNS_ADVICE";
    public static final String EXTRA_SPECIFIC_REFEREE = "EXTRA_SPECIFIC_REFEREE";
    public static final String EXTRA_PATIENT_REMOTE_ID = "EXTRA_PATIENT_REMOTE_ID";

    /**
     * These keys are only written to and read from the saved-instance bundle, never to the
     * launching intent.
     */
    public static final String EXTRA_IMAGEFIELD = "EXTRA_IMAGEFIELD";
    public static final String EXTRA_SHOULD_RESTORE_ID = "EXTRA_SHOULD_RESTORE_ID";
    public static final String EXTRA_LIST_FIRST_VISIBLE_INDEX = "EXTRA_LIST_FIRST_VISIBLE_INDEX";
    public static final String EXTRA_LIST_TOP_ITEM_OFFSET = "EXTRA_LIST_TOP_ITEM_OFFSET";

    /**
     * Starting minimum in findFirstVisibleItem, so any child whose top offset is smaller than a
     * million pixels can replace it.
     */
    private final int MAX_DIST = 1000000; // for caching list item position
    /**
     * For example, a visible window frame of 1,300 px on a 1,920 px root view gives 67 percent,
     * which is under 80, so the keyboard counts as shown.
     */
    private final int KEYBOARD_DISPLAY_PERCENTAGE = 80; // below this visible percentage the keyboard is considered shown

    /**
     * Both point to singletons shared with other screens; a non-empty subformModel means this
     * instance edits a subform, which changes the fields, title, footer, validation and save path.
     */
    private FormModel formModel;
    private SubformModel subformModel;

    private RecyclerViewWithTouch recyclerView;
    private FormEditorAdapter formEditorAdapter;

    /**
     * Header and footer views are kept so initListView can drop the old ones and add rebuilt ones
     * on every onResume; formFooter is also re-enabled after failures.
     */
    private View formFooter;
    private View floatingButtonSpace;
    private View formHeader;

    /**
     * Both use -1 for no ID; localPatientId is set when an upload starts, and a remotePatientId
     * above zero makes initFormModel reload the patient and form from the local database.
     */
    private long localPatientId = -1;
    private long remotePatientId = -1;
    // The values of subformFieldId and subformItemPosition are passed to this
    // activity through the intent when it is started.
    private String subformFieldId;
    private int subformItemPosition;
    /**
     * Set only when completeAllSubforms is true; it names the subform opened after this one is
     * saved, and null makes the footer button read Save.
     */
    private String nextSubformFieldId;
    /**
     * Remembered when the photo dialog opens or a delete is asked, because the photo result and
     * the delete confirmation arrive later; it survives recreation as JSON.
     */
    private Field imagesField;

    /**
     * True when the form's subform completion setting equals "All", which makes saving one subform
     * open the next.
     */
    private boolean completeAllSubforms;
    private boolean isEditing = true;
    private boolean isNationalHelpLine;
    /**
     * Passed to referPatient, and when false checkOnCall first asks the server for the practice's
     * on-call user before uploading.
     */
    private boolean sendToSpecificReferee;
    /**
     * Set by uploadPatient; after ADD_PATIENT it decides whether success shows the saved dialog or
     * continues to refer, and it picks the progress dialog text.
     */
    private boolean isReferring;
    private boolean isBurnsAdvice;
    private ReferralType referralType = ReferralType.NORMAL;

    /**
     * The same progressDialog and backgroundTask fields are reused by both background tasks and by
     * onCancel, so only one of each is tracked at a time.
     */
    private ProgressDialog progressDialog;
    private AlertDialog alertDialog;

    private AsyncTask backgroundTask;

    //for caching list item position and restore it to list view
    private int mTopItemPosition;
    private int mTopItemOffset;

    /**
     * Restored from the saved bundle; when true onCreate reopens the advert, and back press leaves
     * without the discard prompt.
     */
    private boolean mShowAd;
    private String currentAdTag;
    private PublisherAdView mAdView;

    /**
     * When editing, the backed-up burns drawings are restored once on the first onResume; the flag
     * is cleared afterwards and saved so recreation does not repeat it, and view mode turns it
     * off.
     */
    private boolean shouldBackUpBurningMan = true;
    private boolean shouldRestoreBurningManChanges = true;

    private ActivityFormEditorBinding mBinding;

    /**
     * Field that receives the vision test score; onEyeTestClick sets it and the eye test result
     * overwrites it with the ID the test returns.
     */
    private String eyeTestScoreFieldId;

    private Button chatButton;

    private CameraGalleryHelper mCameraGalleryHelper;

    /**
     * Kept so initListView can remove the previous listener before adding a new one; otherwise
     * each onResume would stack another listener on the same list.
     */
    private RecyclerView.OnScrollListener keyboardScrollListener;

    /**
     * Each of the three referral types maps to its own advert key, which showAdvert passes to
     * AdvertActivity.
     */
    private String getScreenKey() {
        switch (referralType) {
            case NORMAL:
                return AdvertInfo.KEY_POST_REFERRAL;
            case FORWARD:
                return AdvertInfo.KEY_POST_FORWARD;
            case HANDOVER:
                return AdvertInfo.KEY_POST_HANDOVER;
            default:
                return null;
        }
    }

    /**
     * Starts the activity for an existing patient.
     *
     * @param context         The context.
     * @param isEditing       Determine if the patient information should be editable
     * @param isChat          Whether the chat should be opened on launch
     * @param remotePatientId The remote ID of the patient
     */
    public static void start(Context context, boolean isEditing, boolean isChat, long remotePatientId) {
        // No national or subform extras are set, so onCreate uses their defaults; the chat flag is
        // read once in onCreate to open ChatActivity straight away.
        Intent intent = new Intent(context, FormEditorActivity.class);
        intent.putExtra(EXTRA_IS_EDITING, isEditing);
        intent.putExtra("EXTRA_PATIENT_IS_CHAT", isChat);
        intent.putExtra(EXTRA_PATIENT_REMOTE_ID, remotePatientId);
        intent.putExtra(EXTRA_SPECIFIC_REFEREE, false);
        context.startActivity(intent);
    }

    /**
     * Starts the activity to edit a new patient.
     *
     * @param context The context.
     * @param isEditing Determine if the patient information should be editable
     * @param isNationalHelpline indicates if this is a national helpline referral
     */
    public static void start(Context context, boolean isEditing, boolean isNationalHelpline) {
        // No remote patient ID is passed, so onCreate falls back to the ID of the patient already
        // held by FormModel, or keeps -1.
        Intent intent = new Intent(context, FormEditorActivity.class);
        intent.putExtra(EXTRA_IS_EDITING, isEditing);
        intent.putExtra(EXTRA_IS_EDITING, isEditing);
        intent.putExtra(EXTRA_IS_NATIONAL, isNationalHelpline);
        intent.putExtra(EXTRA_SPECIFIC_REFEREE, false);
        context.startActivity(intent);
    }

    /**
     * Same as the new-patient launch, but the caller decides whether the referral goes to a
     * specific referee instead of the practice's on-call user.
     */
    public static void start(Context context, boolean isEditing, boolean isNationalHelpline, boolean isSpecifierReferee) {
        Intent intent = new Intent(context, FormEditorActivity.class);
        intent.putExtra(EXTRA_IS_EDITING, isEditing);
        intent.putExtra(EXTRA_IS_EDITING, isEditing);
        intent.putExtra(EXTRA_IS_NATIONAL, isNationalHelpline);
        intent.putExtra(EXTRA_SPECIFIC_REFEREE, isSpecifierReferee);
        context.startActivity(intent);
    }

    /**
     * Starts the activity to edit the form for the given subform.
     *
     * @param context The context.
     * @param subformFieldId  The ID of the subform whose form is required.
     * @param subformItemPosition The position of the form items for the field.
     */
    public static void start(Activity context, String subformFieldId, int subformItemPosition) {
        // No editing flag is passed, so the subform opens editable by default.
        Intent intent = new Intent(context, FormEditorActivity.class);
        intent.putExtra(EXTRA_SUBFORM_FIELD_ID, subformFieldId);
        intent.putExtra(EXTRA_SUBFORM_ITEM_POSITION, subformItemPosition);

        // check if this is burnsAdvice
        boolean burnsAdvice = "burns_advice".equals(subformFieldId);
        intent.putExtra(EXTRA_IS_BURNS_ADVICE, burnsAdvice);

        intent.putExtra(EXTRA_SPECIFIC_REFEREE, false);
        context.startActivity(intent);
    }

    @Override
    public void finish() {
        // The reverse slide pairs with the slide-in set in onCreate, so leaving animates opposite
        // to entering.
        super.finish();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    /**
     * Only handleBitmapReturned is used from the camera/gallery callbacks; the resized-bytes,
     * failure and delete callbacks do nothing here.
     */
    @Override
    public void handleResizedBitmapBytes(byte[] bitmapBytes) {
        // Nothing to do here
    }

    @Override
    public void handleResizedBitmapFailed(Exception e) {
        // Nothing to do here
    }

    @Override
    public void handleDeletePicture() {
        // Nothing to do here
    }

    @Override
    public void handleBitmapReturned(String imageUrl) {
        addNewImage(imageUrl);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (resultCode != RESULT_OK) {
            return;
        } else if (formModel == null) {
            formModel = FormModel.getInstance();
        }
        // The camera/gallery helper gets the result first; if it recognises the request code it
        // consumes it and the switch below is skipped.
        if (mCameraGalleryHelper.handleOnActivityResult(requestCode, resultCode, intent)) {
            return;
        }

        switch (RequestCode.fromInteger(requestCode)) {
            // After a new referee is picked: a patient already on the server gets its preferred
            // practice sent as JSON, then the header is rebuilt to show the new referee.
            case REQUEST_CODE_CHANGE_REFEREE:
                Patient mPatient = formModel.getPatient();
                sendToSpecificReferee = true;
                if (formModel.getPatientRecordStatus() == Patient.PATIENT_STATUS_SAVED_REMOTE) {
                    UpdatePatientInfo updatePatientInfo = new UpdatePatientInfo();
                    PreferredPractice preferredPractice = new PreferredPractice(formModel.getReferralPractice());
                    updatePatientInfo.addPatientInfo("preferred_practice", new Gson().toJson(preferredPractice));
                    PatientApiController.updatePatientInfo(updatePatientInfo, formModel.getPatient().getPatientId());
                }
                if (formModel.isData() && subformModel.isEmpty() && isEditing) {
                    mPatient = formModel.createPatient();
                }
                this.resetFormHeader();
                break;
            // The chosen user arrives as a parcelable extra and the handover request goes out
            // straight away; success and failure come back through the request event handlers.
            case REQUEST_CODE_HANDOVER_PATIENT:
                referralType = ReferralType.HANDOVER;
                handoverPatient(formModel.getPatient(), intent.<User>getParcelableExtra("com.cyletix.vula.activity.SELECTED_USER"));
                break;
            // Forwarding reuses the referral request with the practice the referees screen stored
            // in FormModel, forced to a specific referee.
            case REQUEST_CODE_FORWARD_REFEREES:
                referralType = ReferralType.FORWARD;
                sendToSpecificReferee = true;
                referPatient(formModel.getReferralPractice(), formModel.getPatient());
                break;
            // The returned field ID replaces the one set in onEyeTestClick, and the score is
            // written to that field.
            case REQUEST_CODE_EYE_TEST:
                String eyeTestScoreValue = intent.getStringExtra("EXTRA_EYE_SCORE");
                eyeTestScoreFieldId = intent.getStringExtra("EXTRA_EYE_CURRENT");
                formModel.setFieldValue(eyeTestScoreFieldId, eyeTestScoreValue, null);
                break;
            default:
                break;
        }
    }

    /**
     * Each image gets a random UUID as its reference so images with the same URL stay distinct
     * entries on the field.
     */
    private void addNewImage(String imageUrl) {
        PatientImage patientImage = new PatientImage();
        patientImage.url = imageUrl;
        patientImage.reference = UUID.randomUUID().toString();
        formModel.addFieldValue(imagesField.getId(), patientImage);
    }

    @Override
    public void onAddPhotoClick(Field imagesField) {
        this.imagesField = imagesField;
        mCameraGalleryHelper.createAddPhotoDialog(false, 1 == formModel
                .getSpecialisationId());
        HashMap<String, Object> analyticsInfo = new HashMap<>();
        analyticsInfo.put("facilityid", formModel.getReferralPractice().getFacilityId());
        analyticsInfo.put("facility", formModel.getReferralPractice().getFacilityName());
        if (isNationalHelpLine) {
            analyticsInfo.put("nationalService", true);
        } else {
            analyticsInfo.put("nationalService", false);
        }
        GenericAnalytics.logEvent("evRBHReferralFormAddPhotoSelected", analyticsInfo);
    }

    @Override
    public void onBackPressed() {
        VulaUtils.hideSoftKeyboard(this);
        if (mShowAd) {
            super.onBackPressed();
            // Clearing after super.onBackPressed leaves the shared subform empty for the next
            // screen that reads it.
            subformModel.clearForm();
        } else if (formModel.isData() && subformModel.isEmpty() && isEditing) {
            createDiscardFormDialog();

            HashMap<String, Object> analyticsInfo = new HashMap<>();
            analyticsInfo.put("facilityid", formModel.getReferralPractice().getFacilityId());
            analyticsInfo.put("facility", formModel.getReferralPractice().getFacilityName());
            if (isNationalHelpLine) {
                analyticsInfo.put("nationalService", true);
            } else {
                analyticsInfo.put("nationalService", false);
            }
            GenericAnalytics.logEvent("evRBHReferralFormBackSelected", analyticsInfo);
            GenericAnalytics.logEvent("evReferralBackSelected");
        } else {
            super.onBackPressed();
            subformModel.clearForm();
            GenericAnalytics.logEvent("evReferralBackSelected");
        }
    }

    @Override
    public void onBurnAreaClick(String fieldId) {

        // Weight is parsed as a decimal and truncated, so "72.9" becomes 72; a missing value gives
        // 0.
        String wtValue = (String) formModel.getFieldValue("weight_in_kg");
        int wtInKg = 0;
        if (wtValue != null) {
            wtInKg = (int) Double.parseDouble(wtValue);
        }
        String ageValue = (String) formModel.getFieldValue("age");
        int age = 0;
        if (ageValue != null) {
            // Whole numbers parse directly; a decimal such as "7.6" throws, falls back to float
            // parsing and rounds to 8; a missing age stays 0.
            try {
                age = Integer.parseInt(ageValue);
            } catch (NumberFormatException e) {
                float ageFloat = Float.parseFloat(ageValue);
                age = Math.round(ageFloat);
            }
        }
        // Slots 1 and 2 of the "burns_summary" field hold the two drawing images, and slot 3 holds
        // the age used last time.
        PatientImage temp = (PatientImage) formModel.getFieldValueForType("burns_summary", PatientImage.class, 1);
        String fileRef1 = null, fileRef2 = null;
        if (temp != null) {
            fileRef1 = temp.getReference();
        }
        temp = (PatientImage) formModel.getFieldValueForType("burns_summary", PatientImage.class, 2);
        if (temp != null) {
            fileRef2 = temp.getReference();
        }

        int previousAge = 0;
        boolean temp1, temp2;
        Integer previousAge1 = (Integer) formModel.getFieldValue("burns_summary", 3);
        if (previousAge1 != null) {
            previousAge = previousAge1.intValue();
        }

        // Drop the stored drawings when the patient moves between child and adult age groups
        temp1 = age < 10;
        // A missing or zero age counts as under 10.
        temp2 = previousAge < 10;
        // Nothing is deleted on the first visit, when slot 3 is empty; for example a previous age
        // of 9 and a new age of 12 fall in different groups, so both drawings, their temp copies
        // and slots 1 and 2 are cleared.
        if (previousAge1 != null && (temp1 != temp2)) {
            if (fileRef1 != null) {
                BurningManHelper.deleteBitmapFromFile(fileRef1);
                BurningManHelper.deleteBitmapFromFile("temp_" + fileRef1);
            }
            if (fileRef2 != null) {
                BurningManHelper.deleteBitmapFromFile(fileRef2);
                BurningManHelper.deleteBitmapFromFile("temp_" + fileRef2);
            }
            formModel.setFieldValue("burns_summary", null, 1);
            formModel.setFieldValue("burns_summary", null, 2);
            fileRef1 = null;
            fileRef2 = null;
        }

        // The current age is stored so the next visit can compare against it.
        formModel.setFieldValue("burns_summary", new Integer(age), 3);
        BurningManActivity.start(this, age, wtInKg, fileRef1, fileRef2);
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        BaseApiController.cancelAllCalls();
        DialogUtils.dismissProgressDialog(this, progressDialog);
        progressDialog = null;
        if (backgroundTask != null &&
                backgroundTask.getStatus() != AsyncTask.Status.FINISHED &&
                !backgroundTask.isCancelled()) {
            backgroundTask.cancel(false);
        }
        backgroundTask = null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        mBinding = DataBindingUtil.setContentView(this, R.layout.activity_form_editor);
        setSupportActionBar(mBinding.toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        mCameraGalleryHelper = new CameraGalleryHelper(this, this);
        if (savedInstanceState == null) {
            subformFieldId = getIntent().getStringExtra(EXTRA_SUBFORM_FIELD_ID);
            subformItemPosition = getIntent().getIntExtra(EXTRA_SUBFORM_ITEM_POSITION, DEFAULT_SUBFORM_ITEM_POSITION);
            isEditing = getIntent().getBooleanExtra(EXTRA_IS_EDITING, DEFAULT_IS_EDITING);
            // In view mode the burns drawings are neither backed up nor restored.
            if (!isEditing) {
                shouldRestoreBurningManChanges = false;
                shouldBackUpBurningMan = false;
            }
            isNationalHelpLine = getIntent().getBooleanExtra(EXTRA_IS_NATIONAL, false);
            sendToSpecificReferee = getIntent().getBooleanExtra(FormEditorActivity.EXTRA_SPECIFIC_REFEREE, false);
            remotePatientId = getIntent().getLongExtra(EXTRA_PATIENT_REMOTE_ID, -1);
            isBurnsAdvice = getIntent().getBooleanExtra(EXTRA_IS_BURNS_ADVICE, DEFAULT_IS_BURNS_ADVICE);
            // Without a remote ID in the intent, the patient already held by FormModel supplies
            // it, which lets onResume clear that patient's notification and reload it.
            if (remotePatientId == -1 && FormModel.getInstance().getPatient() != null) {
                remotePatientId = FormModel.getInstance().getPatient().getPatientId();
            }


            mTopItemPosition = 0;
            mTopItemOffset = 0;
            if (getIntent().getExtras() != null) {
                // The chat flag is read before the extras are cleared; when set, ChatActivity
                // opens on top of this screen with the remote patient ID.
                boolean chatOnLaunch = getIntent().getBooleanExtra("EXTRA_PATIENT_IS_CHAT", false);

                getIntent().getExtras().clear();
                if (chatOnLaunch) {
                    ChatActivity.start(this, remotePatientId);
                }
            }
        } else {
            // The shared models are restored before anything else, because onResume reads them to
            // rebuild the list.
            FormModel.restore(savedInstanceState);
            SubformModel.restore(savedInstanceState);
            shouldRestoreBurningManChanges = savedInstanceState.getBoolean(EXTRA_SHOULD_RESTORE_ID);

            if (savedInstanceState.containsKey(EXTRA_IMAGEFIELD)) {
                imagesField = new Gson().fromJson(savedInstanceState
                        .getString(EXTRA_IMAGEFIELD), Field.class);
            }

            if (savedInstanceState.containsKey(EXTRA_SUBFORM_FIELD_ID)) {
                subformFieldId = savedInstanceState.getString(EXTRA_SUBFORM_FIELD_ID);
            }
            isNationalHelpLine = savedInstanceState.getBoolean(EXTRA_IS_NATIONAL, false);
            subformItemPosition = savedInstanceState
                    .getInt(EXTRA_SUBFORM_ITEM_POSITION, DEFAULT_SUBFORM_ITEM_POSITION);
            isEditing = savedInstanceState.getBoolean(EXTRA_IS_EDITING, DEFAULT_IS_EDITING);
            remotePatientId = savedInstanceState
                    .getLong(FormEditorActivity.EXTRA_PATIENT_REMOTE_ID, -1);
            isBurnsAdvice = savedInstanceState.getBoolean(EXTRA_IS_BURNS_ADVICE, DEFAULT_IS_BURNS_ADVICE);

            mTopItemPosition = savedInstanceState.getInt(EXTRA_LIST_FIRST_VISIBLE_INDEX);
            mTopItemOffset = savedInstanceState.getInt(EXTRA_LIST_TOP_ITEM_OFFSET);

            mShowAd = savedInstanceState.getBoolean(EXTRA_SHOW_AD);
            currentAdTag = savedInstanceState.getString(EXTRA_SHOW_AD_TAG);
            sendToSpecificReferee = savedInstanceState.getBoolean(FormEditorActivity.EXTRA_SPECIFIC_REFEREE);
            mCameraGalleryHelper.restoreInstanceState(savedInstanceState);
        }
        // Reopening the advert happens on both the first launch and a recreation when the flag is
        // set.
        if (mShowAd) {
            showAdvert();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.clear();
        getMenuInflater().inflate(R.menu.form_menu, menu);
        return true;
    }

    @Override
    public void onEyeTestClick(String eyeTestScoreFieldId) {
        // test type 2 is the right eye, 4 the left eye
        int testType = 4;
        if ("vision_test_right_eye".equals(eyeTestScoreFieldId)) {
            this.eyeTestScoreFieldId = "score_right";
            testType = 2;
        } else {
            this.eyeTestScoreFieldId = "score_left";
            testType = 4;
        }
        VisionTestActivity.startTest(this,
                RequestCode.REQUEST_CODE_EYE_TEST.getIntegerCode(), testType);

    }

    @Override
    public void onMobileNumberClicked(String mobileNumber) {

        HashMap<String, Object> analyticsInfo = new HashMap<>();
        analyticsInfo.put("facilityid", formModel.getReferralPractice().getFacilityId());
        analyticsInfo.put("facility", formModel.getReferralPractice().getFacilityName());
        if (isNationalHelpLine) {
            analyticsInfo.put("nationalService", true);
        } else {
            analyticsInfo.put("nationalService", false);
        }
        GenericAnalytics.logEvent("evRBHReferralFormDoctorPhoneSelected", analyticsInfo);
        Intent intent = new Intent(Intent.ACTION_DIAL);
        intent.setData(Uri.parse("tel:" + mobileNumber));
        if (intent.resolveActivity(getPackageManager()) != null) {
            startActivity(intent);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
            case R.id.action_archive:
                handleArchiveButtonClick();
                break;
            case R.id.action_delete:
                createDeletePatientDialog();
                break;
        }
        return false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        mCameraGalleryHelper.dismissDialog();
    }

    @Override
    public void onPhotoClick(String url) {
        FullScreenImageActivity.start(this, url, getString(R.string.photo));
    }

    @Override
    public void onPhotoDeleteClick(Field imagesField, final int index) {
        int recordStatus = formModel.getPatientRecordStatus();
        if (Patient.PATIENT_STATUS_NEW == recordStatus || Patient.PATIENT_STATUS_SAVED_LOCAL == recordStatus) {
            this.imagesField = imagesField;
            String title = getString(R.string.message_title_delete_photo);
            String message = getString(R.string.message_text_delete_photo);
            String yesCaption = getString(R.string.yes);
            String noCaption = getString(R.string.no);
            final Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    formModel.removeFieldValue(FormEditorActivity.this.imagesField.getId(), index);
                    formEditorAdapter.setImageDeleted(true);
                    formEditorAdapter.notifyDataSetChanged();
                }
            };
            if (!isFinishing()) {
                alertDialog = DialogUtils.createAlertDialog(this, title, message, null, true,
                        yesCaption, noCaption, runnable, null);
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem deleteItem = menu.findItem(R.id.action_delete);
        MenuItem archiveItem = menu.findItem(R.id.action_archive);
        int status = formModel.getPatientRecordStatus();
        deleteItem.setVisible(Patient.PATIENT_STATUS_SAVED_LOCAL == status);
        archiveItem.setVisible(Patient.PATIENT_STATUS_SAVED_REMOTE == status);

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestFailed(RequestFailed response) {
        final String errorMessage = response.getMessage();
        response.setMessage(null);
        super.onRequestFailed(response);
        DialogUtils.dismissProgressDialog(this, progressDialog);
        String method = response.getMethod();
        if ("ADD_PATIENT".equals(method)) {
            // A failed plain save still leaves the patient in the local database, since
            // savePatient ran before the upload.
            if (!isReferring) {
                // Don't ask to save it because it has already been saved.
                createReferralSavedLocallyDialog();
            } else {
                createReferLaterDialog();
            }
        } else if ("REFER_PATIENT".equals(method)) {
            // Only the refer-to-self error gets its own text appended to the saved notice; any
            // other referral error shows the generic refer-later message.
            if (!VulaUtils.isBlankOrNull(errorMessage) &&
                    errorMessage.equals(getString(R.string.message_text_error_refer_to_self))) {
                createReferralDialog(getString(R.string.message_title_error_referring_patient),
                        errorMessage + " " + getString(R.string.message_text_referral_saved));
            } else {
                createReferralErrorDialog();
            }
        } else if ("HANDOVER_PATIENT".equals(method)) {
            createReferralDialog(getString(R.string.message_title_error_handover_patient), errorMessage);
        } else if ("GET_FAVOURITE_REFEREES".equals(method)) {
            createReferralErrorDialog();
        } else if ("GET_PRACTICE_ON_CALL".equals(method)) {
            // When the on-call lookup fails, the patient is stored locally and the user is told to
            // refer later.
            savePatient();
            createReferLaterDialog();
        }
        if (formFooter instanceof FormEditorFooter) {
            ((FormEditorFooter) formFooter).setButtonsEnabled(true);
        }
    }

    @Override
    public void onRequestStarted(RequestStarted response) {
        String method = response.getMethod();
        if ("REFER_PATIENT".equals(method) ||
                "ADD_PATIENT".equals(method) ||
                "GET_FAVOURITE_REFEREES".equals(method)) {
            if (progressDialog == null || !progressDialog.isShowing()) {
                int messageID = isReferring ? R.string.message_text_referring_patient :
                        R.string.message_text_uploading_patient;
                progressDialog = DialogUtils.createProgressDialog(this, null, getString(messageID));
                progressDialog.setOnCancelListener(this);
            }
        }
    }

    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRequestSuccess(BaseResponse response) {
        super.onRequestSuccess(response);
        if (!isReferring && !"GET_PATIENTS".equals(response.getMethod())) {
            DialogUtils.dismissProgressDialog(this, progressDialog);
        }
        String method = response.getMethod();
        // During a referral the server's patient ID is copied onto the local patient before
        // referring, because referPatient sends that ID.
        if ("ADD_PATIENT".equals(method)) {
            if (!isReferring) {
                createReferralSavedDialog();
            } else {
                AddPatientResponse addPatientResponse = (AddPatientResponse) response;
                long patientId = addPatientResponse.getData().getPatientId();
                Patient patient = formModel.getPatient();
                Practice referralPractice = formModel.getReferralPractice();
                // A legacy referral that is not a legacy user referral is sent to the practice
                // rather than a specific referee.
                if (patient.isPatientInfoALegacyReferral() && !patient.isPatientInfoALegacyUserReferral()) {
                    sendToSpecificReferee = false;
                }
                patient.setPatientId(patientId);
                referPatient(referralPractice, patient);
            }
        } else if ("REFER_PATIENT".equals(method)) {
            // After a referral or handover, the returned user is stored on the patient, the advert
            // opens and the header is refreshed from the database.
            ReferPatientResponse refer = (ReferPatientResponse) response;
            Patient patient = formModel.getPatient();
            patient.setAssigneeId(refer.getData().getToUserId());

            showAdvert();

            checkUpdateParticipants();

        } else if ("HANDOVER_PATIENT".equals(method)) {
            HandoverPatientResponse handover = (HandoverPatientResponse) response;
            Patient patient = formModel.getPatient();
            patient.setCurrentReferrerId(handover.getData().getToUserId());

            showAdvert();

            checkUpdateParticipants();

        } else if ("GET_PATIENTS".equals(method)) {

            checkUpdateUnreadCount();

            checkUpdateParticipants();

        } else if ("GET_MESSAGES_FOR_PATIENT".equals(method)) {
            checkUpdateUnreadCount();
        } else if ("GET_PRACTICE_ON_CALL".equals(method)) {
            validateOnCall((PracticeResponse) response);

        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (formFooter instanceof FormEditorFooter) {
            ((FormEditorFooter) formFooter).setButtonsEnabled(true);
        }
        // A flag set elsewhere after a photo is added clears the shared form before it is rebuilt
        // here.
        if (VulaPreferences.isPhotoAdded(this)) {
            FormModel.getInstance().clearForm();
            VulaPreferences.setPhotoAdded(this, false);
        }

        GenericAnalytics.logPageView(isEditing ? "PatientCaptureView" : "PatientInfoView");

        initFormModel();
        logFormEntered();
        initSubformModel();
        initListView();
        // The one-time restore of backed-up drawings shows its own progress dialog and does not
        // close the screen.
        if (shouldRestoreBurningManChanges) {
            restoreBackedUpBurningManFiles(false);
            shouldRestoreBurningManChanges = false;
        }
        String formTitle = getFormTitle();
        getSupportActionBar().setTitle(formTitle);

        checkUpdateUnreadCount();
        boolean isAdviceSent = FormModel.getInstance().isAdviceSent();
        // specialisation 3 is burns
        if (3L == formModel.getSpecialisationId() && isAdviceSent) {
            if (formFooter != null && formFooter instanceof FormViewerFooter) {
                FormViewerFooter footer = (FormViewerFooter) formFooter;
                footer.setSendAdviceButtonIsVisible(false);
            }
        }

        // Removes the system notification for this patient, using the ID derived from the
        // "referral" type and the remote patient ID.
        NotificationManager nManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (nManager != null) {
            int notificationId = MyFirebaseMessagingService.getNotificationId("referral", remotePatientId);

            nManager.cancel(notificationId);

        }
        // The chat button is set up after initListView because it adds its spacer footer to the
        // newly built adapter.
        setupChatButton();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        FormModel.save(outState);
        SubformModel.save(outState);
        outState.putBoolean(EXTRA_SHOULD_RESTORE_ID, shouldRestoreBurningManChanges);
        if (subformFieldId != null) {
            outState.putString(EXTRA_SUBFORM_FIELD_ID, subformFieldId);
        }
        outState.putInt(EXTRA_SUBFORM_ITEM_POSITION, subformItemPosition);
        outState.putBoolean(EXTRA_IS_EDITING, isEditing);
        outState.putBoolean(FormEditorActivity.EXTRA_SPECIFIC_REFEREE, sendToSpecificReferee);
        outState.putLong(FormEditorActivity.EXTRA_PATIENT_REMOTE_ID, remotePatientId);
        outState.putBoolean(EXTRA_IS_BURNS_ADVICE, isBurnsAdvice);
        outState.putBoolean(EXTRA_IS_NATIONAL, isNationalHelpLine);


        if (imagesField != null) {
            outState.putString(EXTRA_IMAGEFIELD, new Gson().toJson(imagesField));
        }

        // The position is taken from the child found by findFirstVisibleItem, and the offset is 0
        // when no child qualifies.
        View currentFirstVisibleItem = findFirstVisibleItem(recyclerView);
        mTopItemPosition = recyclerView.getChildAdapterPosition(currentFirstVisibleItem);
        mTopItemOffset = (currentFirstVisibleItem == null) ? 0 :
                currentFirstVisibleItem.getTop() - recyclerView.getPaddingTop();

        outState.putInt(EXTRA_LIST_FIRST_VISIBLE_INDEX, mTopItemPosition);
        outState.putInt(EXTRA_LIST_TOP_ITEM_OFFSET, mTopItemOffset);

        outState.putBoolean(EXTRA_SHOW_AD, mShowAd);
        outState.putString(EXTRA_SHOW_AD_TAG, currentAdTag);
        mCameraGalleryHelper.saveInstanceState(outState);
    }

    @Override
    protected void onStop() {
        super.onStop();
        DialogUtils.dismissAlertDialog(this, alertDialog);
        DialogUtils.dismissProgressDialog(this, progressDialog);
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    @Override
    public void onSubformClick(String subformFieldId, int subformItemPosition) {
        start(this, subformFieldId, subformItemPosition);
    }

    @Override
    public void onSubformItemDeleteClick(String subformFieldId, int subformItemPosition) {
        // Deletion waits for the user's confirmation in a dialog.
        createDeleteSubformDialog(subformFieldId, subformItemPosition);
    }

    /**
     * Initialises the form model.
     */
    private void initFormModel() {
        formModel = FormModel.getInstance();
        if (remotePatientId > 0) {
            //make sure we have latest patient and its form data
            Patient patient = RealmDatabaseHelper.getInstance(this).getPatientWithRemoteId(remotePatientId);
            FormData data = RealmDatabaseHelper.getInstance(this).getPracticeForm(patient.getReferralPracticeId());
            setFormData(patient, data);
        }
        completeAllSubforms = "All".equals(formModel.getSubformCompletion());
        // In view mode the patient is recorded as viewed by its server ID.
        if (!isEditing && formModel != null && formModel.getPatient() != null) {
            VulaPreferences.setPatientViewed(this, formModel.getPatient().getPatientId());
        }
    }

    /**
     * Initialises the subform model.
     */
    private void initSubformModel() {
        subformModel = SubformModel.getInstance();
        Form subform = formModel.getSubform(subformFieldId, subformItemPosition);
        if (subform != null) {
            subformModel.setForm(subform);
        }
        nextSubformFieldId = completeAllSubforms ? formModel.getNextFieldId(subformFieldId, "Subform") : null;
    }

    /**
     * Initialises the list view.
     */
    private void initListView() {
        List<Field> fields;
        // The main form shows editor or viewer fields by mode; a subform always shows its editor
        // fields.
        if (subformModel.isEmpty()) {
            fields = isEditing ? formModel.getEditorFormFields() : formModel.getViewerFormFields();
        } else {
            fields = subformModel.getEditorFormFields();
        }

        formEditorAdapter = new FormEditorAdapter(this, fields);
        formEditorAdapter.setIsEditing(isEditing);
        formEditorAdapter.setOnFormItemClickListener(this);
        recyclerView = mBinding.listView;

        // Header and footer are recomputed because the patient status or referee may have changed
        // since the last resume.
        if ((formEditorAdapter.getHeaderViewsCount() > 0) && formHeader != null) {
            formEditorAdapter.removeHeaderView(formHeader);
            formHeader = null;
        }
        formHeader = getFormHeader();
        if (formHeader != null && formEditorAdapter.getHeaderViewsCount() == 0) {
            formEditorAdapter.addHeaderView(formHeader);
        }

        if (formEditorAdapter.getFooterViewsCount() > 0 && floatingButtonSpace != null) {
            formEditorAdapter.removeFooterView(floatingButtonSpace);
        }

        if ((formEditorAdapter.getFooterViewsCount() > 0) && formFooter != null) {
            formEditorAdapter.removeFooterView(formFooter);
            formFooter = null;
        }
        formFooter = getFormFooter();
        if (formFooter != null && formEditorAdapter.getFooterViewsCount() == 0) {
            formEditorAdapter.addFooterView(formFooter);
        }

        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        formEditorAdapter.setUnlimitedViewItems(recyclerView.getRecycledViewPool());
        recyclerView.setAdapter(formEditorAdapter);
        // Toggle the keyboard when the user drags the list while the keyboard covers part of the screen
        if (isEditing) {
            if (keyboardScrollListener != null) {
                recyclerView.removeOnScrollListener(keyboardScrollListener);
            }
            keyboardScrollListener = new RecyclerView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                    // Reacts only to scroll changes made while the list is being touched, not to
                    // programmatic scrolls.
                    if (FormEditorActivity.this.recyclerView.isTouched()) {
                        // Focus is cleared only on API levels above 25.
                        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) {
                            recyclerView.clearFocus();
                        }
                        Rect r = new Rect();
                        View rootView = getWindow().getDecorView().getRootView();
                        rootView.getWindowVisibleDisplayFrame(r);

                        // The visible frame height is taken as a percentage of the root view; a
                        // drag while under 80 percent toggles the soft keyboard, and only when the
                        // input method is active.
                        int heightDiff = r.bottom - r.top;
                        int percentDisplayed = (heightDiff * 100 / rootView.getHeight());
                        if (newState == RecyclerView.SCROLL_STATE_DRAGGING && percentDisplayed < KEYBOARD_DISPLAY_PERCENTAGE) {
                            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                            if (imm.isActive()) {
                                imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, InputMethodManager.HIDE_NOT_ALWAYS);
                            }
                        }
                        // The burns summary is reconfigured on each touched scroll change while
                        // editing; in view mode it is configured once below.
                        formEditorAdapter.configureBurnsSummary();
                    }

                }

                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {

                }
            };
            recyclerView.addOnScrollListener(keyboardScrollListener);
        }

        formEditorAdapter.notifyDataSetChanged();
        // Restores only the item position, not the pixel offset.
        recyclerView.scrollToPosition(mTopItemPosition);
        if (!isEditing) {
            formEditorAdapter.configureBurnsSummary();
        }
    }

    /**
     * Shows the floating chat button with the unread count when the status shares any set bit with
     * 0x38, otherwise hides it.
     */
    private void setupChatButton() {
        FormModel formModel = FormModel.getInstance();
        chatButton = (Button) findViewById(R.id.chat_button);
        int patientState = formModel.getPatientRecordStatus();
        long numberOfUnreadMessages = formModel.getPatient() != null ?
                formModel.getPatient().getUnreadMessages() : 0;
        boolean patientIsAssignedToReferrerOrReferree =
                (patientState & 0x38) != 0;
        if (patientIsAssignedToReferrerOrReferree) {
            chatButton.setVisibility(View.VISIBLE);
            setMessageCount(numberOfUnreadMessages);
            chatButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Patient patient = FormModel.getInstance().getPatient();
                    logChatEvent(patient);
                    ChatActivity.start(FormEditorActivity.this, patient);
                }
            });
            // An existing spacer is removed before it is added again, so the list ends with one
            // spacer tall enough for the floating button.
            if (floatingButtonSpace != null) {
                formEditorAdapter.removeFooterView(floatingButtonSpace);
            } else {
                floatingButtonSpace = new View(this);
                int color = ContextCompat.getColor(this, R.color.background_form_footer);
                floatingButtonSpace.setBackgroundColor(color);
            }
            // Leave room below the list for the floating chat button
            formEditorAdapter.addFooterView(floatingButtonSpace);
            floatingButtonSpace.setMinimumHeight((int) getResources().getDimension(R.dimen.floating_button_space));
        } else {
            chatButton.setVisibility(View.GONE);
        }
    }

    /**
     * Logs which kind of referral the chat was opened from: locally saved, referred, referred to
     * self, or any other status as "Other".
     */
    private void logChatEvent(Patient patient) {
        int state = patient.getPatientRecordStatus();
        String referralType;
        switch (state) {
            case Patient.PATIENT_STATUS_SAVED_LOCAL:
                referralType = "saved";
                break;
            case Patient.PATIENT_STATUS_REFERRED:
                referralType = "sent";
                break;
            case Patient.PATIENT_STATUS_REFERRED_TO_SELF:
                referralType = "received";
                break;
            default:
                referralType = "Other";
                break;
        }
        HashMap<String, Object> analyticsInfo = new HashMap<>();
        analyticsInfo.put("referralType", referralType);
        GenericAnalytics.logEvent("evReferralChatSelected", analyticsInfo);
    }

    /**
     * For example 0 unread shows the no-new-messages text, 1 the single-message text, 5 the
     * formatted plural with 5, and 12 the many-messages text.
     */
    private void setMessageCount(long numUnreadMessages) {
        if (chatButton == null) {
            return;
        }
        String messageCount;
        if (numUnreadMessages <= 0) {
            messageCount = getString(R.string.chat_no_new_messages);
        } else if (numUnreadMessages == 1) {
            messageCount = getString(R.string.chat_new_message);
        } else if (numUnreadMessages > 9) {
            messageCount = getString(R.string.chat_many_new_messages);
        } else {
            messageCount = getString(R.string.chat_new_messages, numUnreadMessages);
        }
        // The chat icon is a square 1.5 times the button's text size, so 28 px text gives a 42 px
        // icon on the right.
        Drawable d = getResources().getDrawable(R.drawable.chat_circle);
        int textSize = (int) (chatButton.getTextSize() * 1.5f);
        d.setBounds(0, 0, textSize, textSize);
        chatButton.setText(messageCount);
        chatButton.setCompoundDrawables(null, null, d, null);
    }


    /**
     * Picks the visible child whose top, less the list's top padding, is the smallest value not
     * below zero; items scrolled partly off the top are skipped, and null is returned when none
     * qualifies.
     */
    private View findFirstVisibleItem(RecyclerView listView) {
        View firstListItem = null;
        int minPosition = MAX_DIST;
        for (int i = 0; i < listView.getChildCount(); i++) {
            View listItem = listView.getChildAt(i);
            if (listItem != null && listItem.getVisibility() == View.VISIBLE) {
                int top = listItem.getTop() - listView.getPaddingTop();
                if (top >= 0 && top < minPosition) {
                    firstListItem = listItem;
                    minPosition = top;
                }
            }
        }

        return firstListItem;
    }


    /**
     * Gets the title for the form.
     *
     * @return The form title.
     */
    private String getFormTitle() {
        return (subformModel.isEmpty() ? formModel : subformModel).getTitle();
    }

    /**
     * Gets the list header view.
     *
     * @return The HeaderListView to allow selection of a referree and to view practice details.
     */
    private View getFormHeader() {
        FormHeader formHeader = null;
        if (subformModel.isEmpty()) {
            Practice referralPractice = formModel.getReferralPractice();
            int status = formModel.getPatientRecordStatus();
            if (Patient.PATIENT_STATUS_NEW == status ||
                    Patient.PATIENT_STATUS_SAVED_LOCAL == status ||
                    Patient.PATIENT_STATUS_SAVED_REMOTE == status) {
                if (referralPractice != null) {
                    formHeader = new FormHeader(this);
                    formHeader.setReferralPractice(referralPractice);
                    formHeader.setOnChangeRefereeClicked(onChangeRefereeClicked);
                    formHeader.setPatient(formModel.getPatient());
                }
            } else if (Patient.PATIENT_STATUS_REFERRED == status
                    || Patient.PATIENT_STATUS_REFERRED_BACK == status
                    || Patient.PATIENT_STATUS_REFERRED_TO_SELF == status) {
                formHeader = new FormHeader(this);
                formHeader.setReferralPractice(referralPractice);
                formHeader.setOnChangeRefereeClicked(onForwardClicked);
                formHeader.setOnChangeReferrerClicked(onHandoverClicked);
                formHeader.setPatient(formModel.getPatient());
            }
            if (formHeader != null) {
                formHeader.setOnMobileNumberClickListener(this);
            }
        }
        return formHeader;
    }

    /**
     * With a network, a new form with data builds its patient first so the referees screen
     * receives current data; offline, an alert is shown, and the analytics event is logged either
     * way.
     */
    View.OnClickListener onChangeRefereeClicked = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (Reachability.isNetworkAvailable()) {
                Patient patient = formModel.getPatient();
                if (formModel.isData() && subformModel.isEmpty() && isEditing) {
                    patient = formModel.createPatient();
                }
                Practice practice = formModel.getReferralPractice();
                startRefereesActivity(practice, patient, RequestCode.REQUEST_CODE_CHANGE_REFEREE.getIntegerCode());
            } else {
                DialogUtils.createAlertDialog(FormEditorActivity.this,
                        getString(R.string.error_offline_title),
                        getString(R.string.error_offline_refer),
                        null, false, getString(android.R.string.ok), null);
            }
            HashMap<String, Object> analyticsInfo = new HashMap<>();
            analyticsInfo.put("facilityid", formModel.getReferralPractice().getFacilityId());
            analyticsInfo.put("facility", formModel.getReferralPractice().getFacilityName());
            if (isNationalHelpLine) {
                analyticsInfo.put("nationalService", true);
            } else {
                analyticsInfo.put("nationalService", false);
            }
            GenericAnalytics.logEvent("evRBHReferralFormReferPatientChange", analyticsInfo);
        }
    };

    View.OnClickListener onForwardClicked = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            handleForwardButtonClick();
        }
    };

    /**
     * Offline shows the same alert as changing the referee; online the referees screen opens and
     * its result goes to the forward branch of onActivityResult.
     */
    private void handleForwardButtonClick() {
        if (Reachability.isNetworkAvailable()) {
            GenericAnalytics.logEvent("evReferralForwardSelected");
            Patient patient = formModel.getPatient();
            Practice practice = formModel.getReferralPractice();
            startRefereesActivity(practice, patient, RequestCode.REQUEST_CODE_FORWARD_REFEREES.getIntegerCode());

        } else {
            DialogUtils.createAlertDialog(FormEditorActivity.this,
                    getString(R.string.error_offline_title),
                    getString(R.string.error_offline_refer),
                    null, false, getString(android.R.string.ok), null);
        }
    }

    View.OnClickListener onHandoverClicked = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            handleHandoverButtonClick();
        }
    };

    /**
     * Opens the user picker for this patient with no network check; the chosen user comes back
     * through the handover branch of onActivityResult.
     */
    private void handleHandoverButtonClick() {
        GenericAnalytics.logEvent("evReferralHandoverSelected");
        UserFromPracticeSelectorActivity.start(this,
                formModel.getPatient(), getFormTitle(),
                RequestCode.REQUEST_CODE_HANDOVER_PATIENT.getIntegerCode());
    }

    /**
     * The burns advice footer has only the send button, with the disclaimer and the save-later
     * link hidden.
     */
    private FormEditorFooter getBurnsAdviceFooter() {
        String buttonText = getString(R.string.button_send_advice);
        FormEditorFooter footer = new FormEditorFooter(this);
        footer.setButtonText(buttonText);
        footer.setDisclaimerIsVisible(false);
        footer.setLinkIsVisible(false);
        footer.setOnButtonClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                handleSendAdviceButtonClick();
            }
        });
        return footer;
    }

    /**
     * A valid advice subform is turned into text and sent to the chat for the patient's local ID;
     * the subform is cleared and this screen closes.
     */
    private void handleSendAdviceButtonClick() {
        if (!isValid()) {
            return;
        }
        final String advice = subformModel.createBurnsAdvice();
        ChatActivity.start(this, formModel.getPatient().getId(), advice);
        subformModel.clearForm();
        finish();
    }

    /**
     * Gets the footer for the form.
     *
     * @return The footer.
     */
    private View getFormFooter() {
        if (isBurnsAdvice) {
            return getBurnsAdviceFooter();
        }
        int status = formModel.getPatientRecordStatus();
        if (Patient.PATIENT_STATUS_NEW == status ||
                Patient.PATIENT_STATUS_SAVED_LOCAL == status ||
                Patient.PATIENT_STATUS_SAVED_REMOTE == status) {
            return getFormEditorFooter();
        } else if (Patient.PATIENT_STATUS_REFERRED_BACK == status ||
                Patient.PATIENT_STATUS_REFERRED_TO_SELF == status) {
            return getFormViewerFooter();
        } else {
            return null;
        }
    }

    /**
     * Gets the footer for the form editor.
     *
     * @return The footer.
     */
    private FormEditorFooter getFormEditorFooter() {
        boolean isSubform = !subformModel.isEmpty();
        String buttonText;
        if (!isSubform) {
            buttonText = getString(R.string.button_refer_patient);
        } else {
            buttonText = getString(R.string.button_save);
            if (completeAllSubforms) {
                // The last subform, if any, always gets a Save button.
                buttonText = nextSubformFieldId == null ?
                        getString(R.string.button_save) :
                        getString(R.string.button_next);
            }
        }

        FormEditorFooter footer = new FormEditorFooter(this);
        footer.setDisclaimerText(getString(R.string.message_form_footer));
        footer.setLinkText(getString(R.string.button_save_and_refer_later));
        footer.setButtonText(buttonText);

        // The disclaimer and the save-and-refer-later link appear only on the main form.
        footer.setDisclaimerIsVisible(!isSubform);
        footer.setLinkIsVisible(!isSubform);

        footer.setOnLinkClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                handleLinkClick();
                HashMap<String, Object> analyticsInfo = new HashMap<>();
                analyticsInfo.put("facilityid", formModel.getReferralPractice().getFacilityId());
                analyticsInfo.put("facility", formModel.getReferralPractice().getFacilityName());
                if (isNationalHelpLine) {
                    analyticsInfo.put("nationalService", true);
                } else {
                    analyticsInfo.put("nationalService", false);
                }
                GenericAnalytics.logEvent("evRBHReferralFormSaveLaterSelected", analyticsInfo);
                GenericAnalytics.logEvent("evReferralSaveForLater");
            }
        });
        footer.setOnButtonClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                handleButtonClick();
                HashMap<String, Object> analyticsInfo = new HashMap<>();
                analyticsInfo.put("facilityid", formModel.getReferralPractice().getFacilityId());
                analyticsInfo.put("facility", formModel.getReferralPractice().getFacilityName());
                if (isNationalHelpLine) {
                    analyticsInfo.put("nationalService", true);
                } else {
                    analyticsInfo.put("nationalService", false);
                }
                GenericAnalytics.logEvent("evRBHReferralFormReferPatientSelected", analyticsInfo);
            }
        });

        return footer;
    }

    /**
     * Save for later: after validation the buttons are disabled and the background task runs with
     * FALSE, which saves and uploads without referring.
     */
    private void handleLinkClick() {

        if (!isValid()) {
            return;
        }
        if (formFooter instanceof FormEditorFooter) {
            ((FormEditorFooter) formFooter).setButtonsEnabled(false);
        }
        progressDialog = DialogUtils.createProgressDialog(this, null, "Saving data...");
        progressDialog.setOnCancelListener(this);
        backgroundTask = new BackUpBurningManTask();
        backgroundTask.execute(new Boolean[]{Boolean.FALSE});
    }


    private void handleArchiveButtonClick() {
        GenericAnalytics.logEvent("evReferralArchiveSelected");
        ClosePatientFileActivity.start(this, formModel.getPatient());
    }

    /**
     * Refer: saved patients are logged first; an invalid form logs an incomplete event and stops,
     * otherwise the task runs with TRUE, which saves a subform or refers the patient.
     */
    private void handleButtonClick() {
        if (formModel.getPatient() != null) {
            int status = formModel.getPatient().getPatientRecordStatus();
            switch (status) {
                case Patient.PATIENT_STATUS_SAVED_LOCAL:
                case Patient.PATIENT_STATUS_SAVED_REMOTE:
                    GenericAnalytics.logEvent("evReferralReferSavedPatient");
                    break;
            }
        }

        if (!isValid()) {
            HashMap<String, Object> analyticsInfo = new HashMap<>();
            analyticsInfo.put("facilityid", formModel.getReferralPractice().getFacilityId());
            analyticsInfo.put("facility", formModel.getReferralPractice().getFacilityName());
            if (isNationalHelpLine) {
                analyticsInfo.put("nationalService", true);
            } else {
                analyticsInfo.put("nationalService", false);
            }
            GenericAnalytics.logEvent("evRBHReferralFormReferPatientIncomplete", analyticsInfo);
            return;
        }
        if (formFooter instanceof FormEditorFooter) {
            ((FormEditorFooter) formFooter).setButtonsEnabled(false);
        }
        progressDialog = DialogUtils.createProgressDialog(this, null, "Saving data...");
        progressDialog.setOnCancelListener(this);
        backgroundTask = new BackUpBurningManTask();
        backgroundTask.execute(new Boolean[]{Boolean.TRUE});
    }

    /**
     * Backs up the burning man files of the burns summary.
     */
    private void backupBurningManFiles() {
        if (formModel != null) {
            PatientImage temp = (PatientImage) formModel.getFieldValueForType("burns_summary", PatientImage.class, 1);
            String fileRef1 = null, fileRef2 = null;
            if (temp != null) {
                fileRef1 = temp.getReference();
            }
            temp = (PatientImage) formModel.getFieldValueForType("burns_summary", PatientImage.class, 2);
            if (temp != null) {
                fileRef2 = temp.getReference();
            }

            if (fileRef1 != null && fileRef2 != null) {
                new BurningManHelper(this, null).backupBurningManFiles(fileRef1, fileRef2);
            }
        }
    }

    /**
     * Starts the restore on a background task; with true, the screen closes once the drawings are
     * back.
     */
    private void restoreBackedUpBurningManFiles(boolean needToUploadPatient) {
        progressDialog = DialogUtils.createProgressDialog(this, null, "Restoring previous data...");
        progressDialog.setOnCancelListener(this);
        backgroundTask = new GetImageTask();
        backgroundTask.execute(needToUploadPatient, formModel);
    }

    /**
     * Validates the form.
     *
     * @return {@code true} if the form details are valid and {@code false} otherwise.
     */
    private boolean isValid() {
        List<String> invalidFieldIds;
        if (subformModel.isEmpty()) {
            invalidFieldIds = formModel.validate();
        } else {
            invalidFieldIds = subformModel.validate();
        }
        if (invalidFieldIds != null && invalidFieldIds.size() > 0) {
            formEditorAdapter.setIncompleteFieldsIds(invalidFieldIds);
            int viewPosition = formEditorAdapter.getHeaderViewsCount()
                    + formEditorAdapter.getFieldPosition(invalidFieldIds.get(0));
            recyclerView.smoothScrollToPosition(viewPosition);
            return false;
        }
        return true;
    }

    /**
     * Gets the footer for the form viewer.
     *
     * @return The footer.
     */
    private FormViewerFooter getFormViewerFooter() {
        FormViewerFooter footer = new FormViewerFooter(this);
        long specialisationId = formModel.getSpecialisationId();
        boolean isAdviceSent = FormModel.getInstance().isAdviceSent();
        // specialisation 3 is burns
        if (3L == specialisationId && !isAdviceSent) {
            footer.setSendAdviceButtonIsVisible(true);
            footer.setOnSendAdviceButtonClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onSubformClick("burns_advice", -1);
                }
            });
        }

        footer.setOnArchiveClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                handleArchiveButtonClick();
            }
        });
        return footer;
    }

    /**
     * The national branch reads the referral practice directly; otherwise, when no referral
     * practice is set, the patient's assigned practice is reported instead.
     */
    private void logFormEntered() {
        HashMap<String, Object> analyticsInfo = new HashMap<>();
        if (isNationalHelpLine) {
            analyticsInfo.put("facilityid", formModel.getReferralPractice().getFacilityId());
            analyticsInfo.put("facility", formModel.getReferralPractice().getFacilityName());
            GenericAnalytics.logEvent("evNationalFormEntered", analyticsInfo);
        } else {
            if (formModel.getReferralPractice() != null) {
                analyticsInfo.put("practiceId", formModel.getReferralPractice().getId());
                analyticsInfo.put("practiceName", formModel.getReferralPractice().getName());
                analyticsInfo.put("specialisationId", formModel.getSpecialisationId());
            } else { // either previous saved or received
                analyticsInfo.put("practiceId", formModel.getPatient().getAssignedAtId());
                analyticsInfo.put("practiceName", formModel.getPatient().getAssignedAtName());
                analyticsInfo.put("specialisationId", formModel.getSpecialisationId());
            }

            GenericAnalytics.logEvent("evRBHReferralFormEnter", analyticsInfo);
        }
    }

    /**
     * Builds the patient from the current form data, stores it in the local database, and returns
     * the patient that was stored.
     */
    private Patient savePatient() {
        Patient patient = formModel.createPatient();
        RealmDatabaseHelper.getInstance(this).addOrUpdatePatient(patient);
        return patient;
    }

    /**
     * Replaces the header with one built for the current status and referee, and re-enables the
     * footer buttons, expecting the footer to be a FormEditorFooter.
     */
    private void resetFormHeader() {

        formEditorAdapter.removeHeaderView(formHeader);
        formHeader = getFormHeader();
        formEditorAdapter.addHeaderView(formHeader);
        ((FormEditorFooter) formFooter).setButtonsEnabled(true);
    }

    /**
     * Returns values of a specified field type, if they were added.
     *
     * @param fieldId The ID for the field.
     * @return The values.
     */
    private List<Object> getFieldValues(String fieldId) {
        return subformModel.isEmpty() ? formModel.getFieldValues(fieldId) : subformModel.getFieldValues(fieldId);
    }

    /**
     * Closes the progress dialog and opens the advert screen with the key for the current referral
     * type and the patient's server ID.
     */
    private void showAdvert() {
        DialogUtils.dismissProgressDialog(this, progressDialog);
        AdvertActivity.start(FormEditorActivity.this, getScreenKey(), formModel.getPatient().getPatientId());
    }

    /**
     * Returns true if the list contains some values.
     *
     * @param values a list of values
     */
    private boolean isValues(List<Object> values) {
        return (values == null || values.isEmpty()) ? false : true;
    }

    /**
     * Yes logs the choice and restores the backed-up drawings with true, which closes the screen
     * after the restore; No only logs, leaving the user on the form.
     */
    private void createDiscardFormDialog() {
        String title = getString(R.string.message_title_discard_changes);
        String message = getString(R.string.message_text_discard_changes);
        String yesCaption = getString(R.string.yes);
        String noCaption = getString(R.string.no);
        final Runnable runnable = new Runnable() {
            @Override
            public void run() {
                HashMap<String, Object> analyticsInfo = new HashMap<>();
                analyticsInfo.put("facilityid", formModel.getReferralPractice().getFacilityId());
                analyticsInfo.put("facility", formModel.getReferralPractice().getFacilityName());
                if (isNationalHelpLine) {
                    analyticsInfo.put("nationalService", true);
                } else {
                    analyticsInfo.put("nationalService", false);
                }
                analyticsInfo.put("action", "YES");
                GenericAnalytics.logEvent("evRBHReferralFormBackSaveChangesSelected", analyticsInfo);
                restoreBackedUpBurningManFiles(true);
            }
        };
        final Runnable runnableNo = new Runnable() {
            @Override
            public void run() {
                HashMap<String, Object> analyticsInfo = new HashMap<>();
                analyticsInfo.put("facilityid", formModel.getReferralPractice().getFacilityId());
                analyticsInfo.put("facility", formModel.getReferralPractice().getFacilityName());
                if (isNationalHelpLine) {
                    analyticsInfo.put("nationalService", true);
                } else {
                    analyticsInfo.put("nationalService", false);
                }

                analyticsInfo.put("action", "NO");
                GenericAnalytics.logEvent("evRBHReferralFormBackSaveChangesSelected", analyticsInfo);
            }
        };

        if (!isFinishing()) {
            alertDialog = DialogUtils.createAlertDialog(this, title, message, null, true,
                    yesCaption, noCaption, runnable, runnableNo);
        }
    }


    /**
     * On confirmation, the patient is deleted from the local database by its local ID and the
     * screen closes.
     */
    private void createDeletePatientDialog() {
        String title = getString(R.string.message_title_delete_patient);
        String message = getString(R.string.message_text_delete_patient);
        String yesCaption = getString(R.string.yes);
        String noCaption = getString(R.string.no);
        final Runnable runnable = new Runnable() {
            @Override
            public void run() {
                GenericAnalytics.logEvent("evReferralDeleteSelected");
                Patient patient = formModel.getPatient();
                RealmDatabaseHelper.getInstance(FormEditorActivity.this)
                        .deletePatient(patient.getId(), true);
                finish();
            }
        };
        if (!isFinishing()) {
            alertDialog = DialogUtils.createAlertDialog(this, title, message, null, true,
                    yesCaption, noCaption, runnable, null);
        }
    }

    /**
     * Shows a one-button dialog that cannot be cancelled and, once acknowledged, returns to the
     * home screen.
     */
    private void createReferralDialog(String title, String message) {
        String caption = getString(R.string.ok);
        final Runnable runnable = new Runnable() {
            @Override
            public void run() {
                returnToHomeActivity();
            }
        };
        if (!isFinishing()) {
            alertDialog = DialogUtils.createAlertDialog(this, title, message, null, false, caption, runnable);
        }
    }

    /**
     * CLEAR_TOP brings an existing home screen to the front and removes screens above it, then
     * this one closes.
     */
    private void returnToHomeActivity() {
        Intent returnIntent = new Intent(this, HomeActivity.class);
        returnIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(returnIntent);
        finish();
    }

    /**
     * Each of these wrappers shows createReferralDialog with a fixed title and message pair.
     */
    private void createReferralSavedDialog() {
        createReferralDialog(getString(R.string.message_title_referral_saved),
                getString(R.string.message_text_referral_saved));
    }

    private void createReferralSavedLocallyDialog() {
        createReferralDialog(getString(R.string.message_title_referral_saved),
                getString(R.string.message_text_referral_saved));
    }

    private void createReferLaterDialog() {
        createReferralDialog(getString(R.string.message_title_referral_saved),
                getString(R.string.message_text_referral_saved_locally_refer_later));
    }

    private void createReferralErrorDialog() {
        createReferralDialog(getString(R.string.message_title_error_referring_patient),
                getString(R.string.message_text_referral_saved_locally_refer_later));
    }

    /**
     * Copies the stored unread count onto the form's patient and the chat button, only when a
     * header exists and both patients are found.
     */
    private void checkUpdateUnreadCount() {
        if (formHeader != null && formHeader instanceof FormHeader) {
            Patient model = formModel.getPatient();
            Patient updated = getUpdatedFormPatient();
            if (updated != null && model != null) {
                model.setUnreadMessages(updated.getUnreadMessages());
                setMessageCount(updated.getUnreadMessages());
            }
        }
    }


    /**
     * Refreshes the header with the stored patient and hides a viewer footer.
     */
    private void checkUpdateParticipants() {
        if (formHeader != null && formHeader instanceof FormHeader) {
            FormHeader newHeader = (FormHeader) formHeader;
            Patient patient = getUpdatedFormPatient();
            if (patient != null) {
                newHeader.setPatient(patient);
            }
        }
        if (formFooter != null && formFooter instanceof FormViewerFooter) {
            formFooter.setVisibility(View.GONE);
        }
    }

    /**
     * Looks up the stored patient by local ID first and, when that fails and a server ID exists,
     * by server ID; returns null when neither finds one.
     */
    private Patient getUpdatedFormPatient() {
        Patient model = formModel.getPatient();
        if (model == null) {
            return null;
        }

        Patient updated = RealmDatabaseHelper.getInstance(this).getPatient(model.getId());

        if (updated == null && model.getPatientId() > 0) {
            updated = RealmDatabaseHelper.getInstance(this).getPatientWithRemoteId(model.getPatientId());
        }

        return updated;
    }

    /**
     * The subform ID and position are captured for the confirmation runnable, which removes that
     * entry and refreshes the list.
     */
    private void createDeleteSubformDialog(final String subformFieldId, final int subformItemPosition) {
        String title = getString(R.string.message_title_delete);
        String message = getString(R.string.message_text_delete_subform);
        String yesCaption = getString(R.string.yes);
        String noCaption = getString(R.string.no);
        final Runnable runnable = new Runnable() {
            @Override
            public void run() {
                formModel.removeFieldValue(subformFieldId, subformItemPosition);
                formEditorAdapter.notifyDataSetChanged();
            }
        };
        if (!isFinishing()) {
            alertDialog = DialogUtils.createAlertDialog(this, title, message, null, true,
                    yesCaption, noCaption, runnable, null);
        }
    }

    /**
     * Records whether this upload is part of a referral and the local ID, then sends the
     * add-patient request, whose result arrives as an ADD_PATIENT event.
     */
    private void uploadPatient(Patient patient, boolean isReferring) {
        this.isReferring = isReferring;
        localPatientId = patient.getId();
        PatientApiController.addPatient(patient);
    }

    /**
     * The referee counts as changed unless the chosen referee and the on-call user are both
     * present with equal IDs; for example, a chosen referee with ID 12 and an on-call user with ID
     * 15 changes the referee and shows a notice whose OK starts the upload.
     */
    private void validateOnCall(PracticeResponse response) {
        User onCallUser = response.getData().getOnCallUser();
        boolean isReferralPracticeChanged = true;
        Practice mPractice = formModel.getReferralPractice();

        if (mPractice != null) {
            User refUser = mPractice.getChosenReferee();
            if (refUser != null && onCallUser != null && refUser.getId() == onCallUser.getId()) {
                isReferralPracticeChanged = false;
            }
        }

        if (!sendToSpecificReferee && isReferralPracticeChanged) {
            //make on call user as current selected referee
            Practice onCallPractice = formModel.getReferralPractice();
            onCallPractice.setDisplayUser(onCallUser);
            onCallPractice.setChosenReferee(onCallUser);
            formModel.setReferralPractice(onCallPractice);

            resetFormHeader();
            String caption = getString(R.string.ok);
            Runnable run = new Runnable() {
                @Override
                public void run() {
                    uploadPatient();
                }
            };
            DialogUtils.createAlertDialog(FormEditorActivity.this,
                    getString(R.string.referral_changed_title), getString(R.string.referral_changed_note),
                    null, false, caption, run);
        } else {
            uploadPatient();
        }
    }

    /**
     * The patient is stored locally first so it is kept even offline, where the refer-later dialog
     * is shown instead of uploading.
     */
    private void uploadPatient() {
        Patient patient = savePatient();
        if (Reachability.isNetworkAvailable()) {
            uploadPatient(patient, true);
        } else {
            createReferLaterDialog();
        }
    }

    /**
     * Offline, the patient is saved and the user told to refer later; online, a specific referee
     * uploads at once, otherwise the on-call lookup runs first and validateOnCall continues.
     */
    private void checkOnCall() {
        if (Reachability.isNetworkAvailable()) {
            if (sendToSpecificReferee) {
                uploadPatient();
            } else {
                PracticeApiController.getOnCallForPractice(formModel.getReferralPractice().getId());
            }
        } else {
            savePatient();
            createReferLaterDialog();
        }
    }

    /**
     * Uses the given patient, or the one stored with the remote ID; when neither exists it fetches
     * the patient from the server and opens the screen only if that fetch succeeds.
     */
    public static void initFormModelAndStart(final Context context, Patient patient, final boolean isEditing,
                                             final boolean isChat, final long remotePatientId) {
        if (patient == null) {
            patient = RealmDatabaseHelper.getInstance(context).getPatientWithRemoteId(remotePatientId);
        }
        if (patient == null) {
            if (remotePatientId > 0) {
                // fetch patient from server
                VulaWebCache.getPatient(remotePatientId, new VulaWebCacheCallback<Patient>() {
                    @Override
                    public void onSuccess(Patient fetchedPatient, boolean fromCache, long requestId, long timestamp) {
                        initFormModel(context, fetchedPatient, new Runnable() {
                            @Override
                            public void run() {
                                FormEditorActivity.start(context, isEditing, isChat, remotePatientId);
                            }
                        });
                    }

                    @Override
                    public void onFailure(Throwable throwable, boolean fromCache, long requestId, long timestamp) {

                    }
                });
            }
            return;
        }
        FormModel.getInstance().clearForm();
        initFormModel(context, patient, new Runnable() {
            @Override
            public void run() {
                FormEditorActivity.start(context, isEditing, isChat, remotePatientId);
            }
        });
    }

    /**
     * Does nothing when the patient is null or already held by the shared model with the same
     * server ID; otherwise it loads the practice form with a progress dialog and runs the callback
     * only when that load succeeds.
     */
    static public void initFormModel(final Context context, Patient patient, final Runnable runnable) {
        if (patient == null) {
            return;
        }
        if (FormModel.getInstance().getPatient() != null && FormModel.getInstance().getPatient().getPatientId() == patient.getPatientId()) {
            return;
        }
        final FormModel model = FormModel.getInstance();
        model.clearForm();
        model.setSpecialisationId(patient.getSpecialisationId());
        if (patient.getReferralPractice() != null) {
            model.setReferralPractice(patient.getReferralPractice());
        }

        final Patient finalPatient = patient;
        final ProgressDialog progressDialog = DialogUtils.createProgressDialog(context, null, context.getString(R.string.message_text_loading));
        VulaWebCache.getPracticeForm(patient.getReferralPracticeId(), new VulaWebCacheCallback<FormData>() {
            @Override
            public void onSuccess(FormData practice, boolean fromCache, long requestId, long timestamp) {
                setFormData(finalPatient, practice);
                progressDialog.dismiss();
                runnable.run();
            }

            @Override
            public void onFailure(Throwable throwable, boolean fromCache, long requestId, long timestamp) {
                // On failure the form stored locally for the patient's assigned practice is used,
                // and the callback does not run, so the screen is not opened.
                FormData form = RealmDatabaseHelper.getInstance(context).getPracticeForm(finalPatient.getAssignedAtId());
                setFormData(finalPatient, form);
                progressDialog.dismiss();
            }
        });
    }

    /**
     * A null form leaves the shared model unchanged; otherwise the form is replaced and filled
     * from the patient, and the referral practice set before clearing is put back.
     */
    public static void setFormData(Patient patient, FormData formData) {
        if (formData == null) {
            return;
        }
        FormModel model = FormModel.getInstance();
        Form form = formData.getData();
        Practice practice = model.getReferralPractice();
        model.clearForm();
        model.setForm(form);
        model.setSpecialisationId(patient.getSpecialisationId());
        model.populateForm(patient);
        if (practice != null) {
            model.setReferralPractice(practice);
        }
    }

    /**
     * Starts the referees activity for this patient.
     *
     * @param practice the referral practice
     * @param patient  the patient requiring referral
     */
    private void startRefereesActivity(Practice practice, Patient patient, int requestCode) {
        long practiceId = practice.isService() ? practice.getPracticeForServiceId() : practice.getId();
        User referralUser = practice.getReferralContact(practice.getChosenReferee(), patient);
        long specialisationId = patient != null ? patient.getSpecialisationId() : practice.getSpecialisationId();
        RefereesActivity.start(this, practice.getId(), practiceId, referralUser.getId(), patient, requestCode,
                practice.isService(), practice.isNationalService(), specialisationId);
    }

    /**
     * Sends both the server and local patient IDs with the practice and the specific-referee flag;
     * the result arrives as a REFER_PATIENT event.
     */
    private void referPatient(Practice practice, Patient patient) {
        PatientApiController.referPatient(patient.getPatientId(), patient.getId(), practice, sendToSpecificReferee);
    }

    private void handoverPatient(Patient patient, User receiver) {
        PatientApiController.handoverPatient(patient.getPatientId(), patient.getId(), receiver);
    }

    // Backs up the burning man files off the UI thread, then saves or refers the patient
    private class BackUpBurningManTask extends AsyncTask<Boolean, Void, Boolean> {

        /**
         * Backs up the drawings off the UI thread and passes through its single argument, which
         * says whether to refer or only save.
         */
        @Override
        protected Boolean doInBackground(Boolean... booleans) {
            FormEditorActivity.this.backupBurningManFiles();
            return booleans[0];
        }

        @Override
        protected void onCancelled(Boolean booleans) {

            int status = formModel.getPatientRecordStatus();
            if (Patient.PATIENT_STATUS_NEW == status || Patient.PATIENT_STATUS_SAVED_LOCAL == status) {
                savePatient();
            }
            resetFormHeader();
        }

        @Override
        protected void onPostExecute(Boolean needToUploadPatient) {
            super.onPostExecute(needToUploadPatient);
            if (needToUploadPatient) {
                DialogUtils.dismissProgressDialog(FormEditorActivity.this, progressDialog);
                progressDialog = null;
                if (!subformModel.isEmpty()) {
                    Form form = subformModel.getForm();
                    // Position -1 appends the subform as a new entry; any other position replaces
                    // the entry at that index.
                    if (subformItemPosition == DEFAULT_SUBFORM_ITEM_POSITION) {
                        formModel.addFieldValue(subformFieldId, form);
                    } else {
                        formModel.editFieldValue(subformFieldId, form, subformItemPosition);
                    }
                    subformModel.clearForm();
                    // The next subform opens as a new entry when it generates subforms or has no
                    // values yet, otherwise at its first entry; without a next subform, RESULT_OK
                    // is set before closing.
                    if (nextSubformFieldId != null) {
                        Form nextForm = formModel.getSubform(nextSubformFieldId, 0);
                        List<Object> values = getFieldValues(nextSubformFieldId);
                        boolean hasValues = FormEditorActivity.this.isValues(values);
                        boolean canBeEdited = nextForm != null && nextForm.generatesSubforms();
                        int index = canBeEdited || !hasValues ? DEFAULT_SUBFORM_ITEM_POSITION : 0;
                        FormEditorActivity.start(FormEditorActivity.this, nextSubformFieldId, index);
                    } else {
                        FormEditorActivity.this.setResult(RESULT_OK);
                    }
                    FormEditorActivity.this.finish();
                } else {
                    int recordStatus = formModel.getPatientRecordStatus();
                    if (Patient.PATIENT_STATUS_NEW == recordStatus || Patient.PATIENT_STATUS_SAVED_LOCAL == recordStatus) {
                        // Services skip the on-call check and upload directly.
                        if (formModel.getReferralPractice().isService()) {
                            uploadPatient();
                        } else {
                            // check whether the on-call referee has changed
                            checkOnCall();
                        }
                    } else if (Patient.PATIENT_STATUS_SAVED_REMOTE == recordStatus) {
                        // A patient already on the server is referred without uploading it again.
                        Patient patient = formModel.getPatient();
                        if (patient.isPatientInfoALegacyReferral() && !patient.isPatientInfoALegacyUserReferral()) {
                            sendToSpecificReferee = false;
                        }
                        Practice referralPractice = formModel.getReferralPractice();
                        referPatient(referralPractice, patient);
                    }
                }
            } else {
                // Save for later: a new or locally saved patient is stored and uploaded, leaving
                // the dialog open until the ADD_PATIENT result; a patient already on the server
                // only gets the saved notice.
                int recordStatus = formModel.getPatientRecordStatus();
                if (Patient.PATIENT_STATUS_NEW == recordStatus || Patient.PATIENT_STATUS_SAVED_LOCAL == recordStatus) {
                    Patient patient = savePatient();
                    uploadPatient(patient, false);
                } else if (Patient.PATIENT_STATUS_SAVED_REMOTE == recordStatus) {
                    DialogUtils.dismissProgressDialog(FormEditorActivity.this, progressDialog);
                    progressDialog = null;
                    createReferralSavedLocallyDialog();
                }
            }
        }
    }

    // Restores the backed up burning man files off the UI thread
    private class GetImageTask extends AsyncTask<Object, Void, Boolean> {

        /**
         * The form model is passed as an argument and the drawings are restored only when both
         * references exist; the flag is returned unchanged for onPostExecute.
         */
        @Override
        protected Boolean doInBackground(Object... objects) {
            boolean needToUploadPatient = (boolean) objects[0];
            FormModel formModel = (FormModel) objects[1];
            if (formModel != null) {
                PatientImage temp = (PatientImage) formModel.getFieldValueForType("burns_summary",
                        PatientImage.class, 1);
                String fileRef1 = null, fileRef2 = null;
                if (temp != null) {
                    fileRef1 = temp.getReference();
                }
                temp = (PatientImage) formModel.getFieldValueForType("burns_summary", PatientImage.class, 2);
                if (temp != null) {
                    fileRef2 = temp.getReference();
                }

                if (fileRef1 != null && fileRef2 != null) {
                    new BurningManHelper(FormEditorActivity.this, null)
                            .restoreBurningManFiles(fileRef1, fileRef2);
                }
            }
            return needToUploadPatient;
        }

        @Override
        protected void onPostExecute(Boolean needToUploadPatient) {
            super.onPostExecute(needToUploadPatient);
            DialogUtils.dismissProgressDialog(FormEditorActivity.this, progressDialog);
            if (needToUploadPatient) {
                finish();
            }
        }
    }
}
