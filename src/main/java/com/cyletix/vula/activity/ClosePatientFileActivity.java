/*
 * Lets a user close a patient file with an optional comment: start() packs the patient and local
 * ids into the intent, onCreate reads them back, and the Close button opens a confirmation dialog
 * whose confirm action sends the close request through PatientApiController. The request lifecycle
 * then comes back through the overridden onRequestStarted, onRequestFailed and onRequestSuccess
 * hooks, which show and dismiss a cancellable progress dialog. Only a success whose method is
 * CLOSE_PATIENT leaves the screen, by returning to HomeActivity. The dialog fields are shared
 * between these callbacks, onCancel and onStop, so each one dismisses whatever dialog is current.
 */
package com.cyletix.vula.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.cyletix.vula.R;
import com.cyletix.vula.analytics.GenericAnalytics;
import com.cyletix.vula.main.DialogUtils;
import com.cyletix.vula.model.BaseResponse;
import com.cyletix.vula.model.RequestFailed;
import com.cyletix.vula.model.RequestStarted;
import com.cyletix.vula.model.patient.ClosePatient;
import com.cyletix.vula.model.patient.Patient;
import com.cyletix.vula.webservice.controller.BaseApiController;
import com.cyletix.vula.webservice.controller.PatientApiController;

public class ClosePatientFileActivity extends BaseActivity implements DialogInterface.OnCancelListener {


    public static String EXTRA_PATIENT_ID = "EXTRA_PATIENT_ID";
    public static String EXTRA_LOCAL_PATIENT_ID = "EXTRA_LOCAL_PATIENT_ID";

    /**
     * Both ids stay 0 when the launching intent lacks the matching extra.
     */
    private long patientId = 0;
    private long localPatientId = 0;

    private AlertDialog alertDialog;
    private ProgressDialog progressDialog;

    private EditText editTextCloseComment;


    /**
     * Reads the comment at confirm time, so the text sent is whatever is in the field when the
     * user taps the confirm button; an empty field sends an empty string.
     */
    private void closePatient() {

        String comment = editTextCloseComment.getText().toString();
        ClosePatient closePatient = new ClosePatient(comment);
        PatientApiController.closePatient(patientId, localPatientId, closePatient);
    }

    /**
     * FLAG_ACTIVITY_CLEAR_TOP removes activities stacked above an existing HomeActivity, and
     * finish() removes this screen, so Back cannot return to the closed file.
     */
    private void returnToHomeActivity() {

        Intent i = new Intent(ClosePatientFileActivity.this, HomeActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(i);
        finish();
    }

    //Methods exposed to other classes
    public static void start(Context context, Patient patient) { start(context, patient.getPatientId(), patient.getId()); }


    /**
     * Plays the reverse of the slide used in onCreate whenever this screen closes, including after
     * returnToHomeActivity.
     */
    @Override
    public void finish() {

        super.finish();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }


    /**
     * Runs when the user backs out of the progress dialog; clearing the field drops the reference
     * to the dismissed dialog.
     */
    @Override
    public void onCancel(DialogInterface dialogInterface) {

        BaseApiController.cancelAllCalls();
        DialogUtils.dismissProgressDialog(this, progressDialog);
        progressDialog = null;
    }


    //UI Handlers
    public void onClosePressed(View view) {

        GenericAnalytics.logEvent("evReferralArchiveConfirmSelected");

        // The first Runnable runs on the confirm button and the second on the keep button; nothing
        // is sent until the user confirms.
        alertDialog = DialogUtils.createAlertDialog(this, getString(R.string.message_title_close_patient), getString(R.string.message_text_close_patient), null , true, getString(R.string.close_patient), getString(R.string.keep_patient), new Runnable() {

            @Override
            public void run() {

                closePatient();
                GenericAnalytics.logEvent("evReferralArchiveCloseFileSelected");
            }
        }, new Runnable() {

            @Override
            public void run() {

                GenericAnalytics.logEvent("evReferralArchiveKeepFileSelected");
            }
        });
    }


    //Activity methods
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        setContentView(R.layout.activity_patient_close);

        patientId = getIntent().getLongExtra(EXTRA_PATIENT_ID, 0);
        localPatientId = getIntent().getLongExtra(EXTRA_LOCAL_PATIENT_ID, 0);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);

        toolbar.setTitle(getString(R.string.title_vula));
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        editTextCloseComment = (EditText) findViewById(R.id.edit_text_close_comment);

        GenericAnalytics.logEvent("evReferralArchivePageEnter");
    }


    @Override
    public void onRequestFailed(RequestFailed requestFailed) {

        super.onRequestFailed(requestFailed);
        DialogUtils.dismissProgressDialog(this, progressDialog);
    }


    @Override
    public void onRequestStarted(RequestStarted requestStarted) {

        super.onRequestStarted(requestStarted);
        // A new dialog replaces the field on every started request, and its cancel listener routes
        // a back press to onCancel.
        progressDialog = DialogUtils.createProgressDialog(this, null, getString(R.string.message_text_archiving_patient));
        progressDialog.setOnCancelListener(this);
    }


    @Override
    public void onRequestSuccess(BaseResponse response) {

        super.onRequestSuccess(response);
        DialogUtils.dismissProgressDialog(this, progressDialog);

        String method = response.getMethod();

        // Other response methods only dismiss the progress dialog and keep the user on this
        // screen.
        if ("CLOSE_PATIENT".equals(method)) {

            GenericAnalytics.logPageView("PatientClosed");
            returnToHomeActivity();
        }
    }


    @Override
    protected void onResume() {

        super.onResume();
        GenericAnalytics.logPageView("ClosePatientView");
    }


    /**
     * Dismisses both dialogs when the screen is no longer visible, so neither is left attached to
     * a stopped activity.
     */
    @Override
    protected void onStop() {

        super.onStop();
        DialogUtils.dismissAlertDialog(this, alertDialog);
        DialogUtils.dismissProgressDialog(this, progressDialog);
    }

    /**
     * Launch the patient close activity
     * @param context The context for this action
     * @param patientId The patient ID
     * @param localPatientId The local patient id
     */
    public static void start(Context context, long patientId, long localPatientId) {

        Intent intent = new Intent(context, ClosePatientFileActivity.class);
        intent.putExtra(EXTRA_PATIENT_ID, patientId);
        intent.putExtra(EXTRA_LOCAL_PATIENT_ID, localPatientId);
        context.startActivity(intent);
    }
}
