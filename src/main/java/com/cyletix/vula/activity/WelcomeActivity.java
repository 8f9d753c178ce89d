/*
 * Runs the sign-in screen. It shows the terms page on first launch, checks and submits
 * credentials, handles password reset, and chains server requests until the push token,
 * specialisations and user details are in place before it opens the home screen. Requests go out
 * through the API controllers. Their outcomes come back as bus events (RequestStarted,
 * BaseResponse, RequestFailed) to the three subscriber methods, which choose the next step from
 * each event's method string. The activity receives events only between onResume and onPause,
 * while it is registered on the bus. setLoading and setViewEnabled together lock the form during a
 * request, and cancelling the progress dialog cancels all calls and unlocks the form.
 */
package com.cyletix.vula.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.cyletix.vula.R;
import com.cyletix.vula.analytics.GenericAnalytics;
import com.cyletix.vula.db.RealmDatabaseHelper;
import com.cyletix.vula.main.DialogUtils;
import com.cyletix.vula.main.VulaUtils;
import com.cyletix.vula.model.BaseResponse;
import com.cyletix.vula.model.RequestFailed;
import com.cyletix.vula.model.RequestStarted;
import com.cyletix.vula.model.auth.Login;
import com.cyletix.vula.model.specialisations.SpecialisationsResponse;
import com.cyletix.vula.model.user.SetToken;
import com.cyletix.vula.model.user.UserDetailsResponse;
import com.cyletix.vula.util.VulaPreferences;
import com.cyletix.vula.webservice.Reachability;
import com.cyletix.vula.webservice.controller.AuthApiController;
import com.cyletix.vula.webservice.controller.BaseApiController;
import com.cyletix.vula.webservice.controller.SpecialisationApiController;
import com.cyletix.vula.webservice.controller.UserApiController;
import com.cyletix.vula.widget.FormTextField;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;
import com.google.firebase.dynamiclinks.PendingDynamicLinkData;

import org.greenrobot.eventbus.ThreadMode;
import org.greenrobot.eventbus.Subscribe;

public class WelcomeActivity extends SuperBaseActivity implements TextView.OnEditorActionListener, DialogInterface.OnCancelListener {

    /**
     * Instance-state key for showTerms, so that a recreated activity does not open the terms page
     * a second time.
     */
    private static final String EXTRA_SHOW_TERMS = "EXTRA_SHOW_TERMS";

    private static final String TAG = WelcomeActivity.class.getSimpleName();
    /**
     * The one progress dialog on screen, or null; setLoading dismisses the current one before it
     * creates another.
     */
    private ProgressDialog mProgressDialog;

    /**
     * Cleared once the terms page has been opened, so appVersionValid opens it at most once per
     * activity instance, including across recreation.
     */
    private boolean showTerms = true;

    private FormTextField emailEditText;
    private FormTextField passwordEditText;
    private TextView loginButton;
    private TextView firstTimeHereLink;
    private TextView registerLink;

    /**
     * Because of short-circuit evaluation, nothing is requested unless the user is logged in. If
     * specialisations are missing, hasSpecialisations starts their download and hasUserDetails is
     * never reached, so the user details are checked later, in
     * handleGetDetailedSpecialisationsResponse.
     */
    private void autoLogin() {
        // Auto login if the user is logged in and specialisations and user details are available
        if (VulaPreferences.isLoggedIn(this) && hasSpecialisations() && hasUserDetails()) {
            goToHome();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRequestFailed(RequestFailed response) {
        // The progress dialog is dropped and the form unlocked first, so the user can retry after
        // any kind of failure.
        setLoading(0);
        setViewEnabled(true);

        if (Reachability.isNetworkAvailable()) {
            String method = response.getMethod();
            String errorMessage = response.getMessage();
            if (TextUtils.isEmpty(errorMessage)) { // Show generic message if it is not set
                errorMessage = getString(R.string.message_internet_connection_not_available);
            }

            // A failed password reset request still shows the password reset message
            if ("FORGOT_PASSWORD".equals(method)) {
                errorMessage = getString(R.string.message_text_password_reset);
            }

            showPopupMessage(null, errorMessage);
        } else { // It is a network error because there is no connection
            showPopupMessage(getString(R.string.error_offline_title), getString(R.string.error_offline_login));
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRequestStarted(RequestStarted requestStarted) {
        // The form stays locked until onRequestSuccess, onRequestFailed or onCancel unlocks it.
        setViewEnabled(false);

        String method = requestStarted.getMethod();

        // The dialog text depends on the request: a password reset shows "requesting",
        // specialisations show "loading", and every other method (login, token or user-detail
        // requests) shows "logging in".
        if ("FORGOT_PASSWORD".equals(method)) {
            setLoading(R.string.message_text_requesting);
        } else if ("GET_DETAILED_SPECIALISATIONS".equals(method)) {
            setLoading(R.string.message_text_loading);
        } else if (!"GET_DETAILED_SPECIALISATIONS".equals(method)) {
            setLoading(R.string.message_text_logging_in);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRequestSuccess(BaseResponse response) {
        // The views are unlocked before dispatch, but the progress dialog stays up until a handler
        // calls setLoading(0); a method string not listed here only unlocks the views.
        String method = response.getMethod();
        setViewEnabled(true);

        if ("LOGIN".equals(method)) {
            handleLoginResponse();
        } else if ("FORGOT_PASSWORD".equals(method)) {
            setLoading(0);
            showPopupMessage(null, getString(R.string.message_text_password_reset));
        } else if ("GET_DETAILED_SPECIALISATIONS".equals(method)) {
            // The casts rely on these method strings arriving only with that response subclass;
            // any other event type would throw a ClassCastException.
            handleGetDetailedSpecialisationsResponse((SpecialisationsResponse) response);
        } else if ("UPDATE_USER_TOKEN".equals(method)) {
            handleSetTokenResponse((UserDetailsResponse)response);
        } else if ("UPDATE_USER_DETAILS".equals(method)) {
            handleUserStatusResponse((UserDetailsResponse)response);
        }

    }

    private void handleGetDetailedSpecialisationsResponse(SpecialisationsResponse response) {
        // Save the specialisations
        VulaPreferences.setSpecialisations(this, response);

        // hasUserDetails may start the user-details request and return false. In that case the
        // dialog stays up, and the home screen opens from handleUserStatusResponse when that
        // response arrives.
        if (hasUserDetails()) {
            setLoading(0);
            goToHome();
        }
    }

    private void handleLoginResponse() {
        // Marks a full sync as needed. If a push token is stored, it is registered, and that
        // request's UPDATE_USER_TOKEN success continues in handleSetTokenResponse. With no token
        // the method calls that handler directly with null.
        GenericAnalytics.logPageView("Login");
        VulaPreferences.setFullSync(this, true);

        String pushToken = VulaPreferences.getPushToken(this);

        // Check if we have received a token
        if (pushToken != null) {
            String deviceId = VulaPreferences.getDeviceId(this);
            SetToken token = new SetToken(deviceId, pushToken);
            UserApiController.setDeviceToken(token);
        } else {
            handleSetTokenResponse(null);
        }
    }

    /**
     * Continues to the home screen once the push token was sent or skipped and the
     * specialisations are available.
     * @param response The response to last sent request, or null if nothing was sent
     */
    private void handleSetTokenResponse(UserDetailsResponse response) {
        // Token sent or token not sent
        if (hasSpecialisations()) {
            // If specialisations are missing, hasSpecialisations has just requested them, and the
            // chain continues in handleGetDetailedSpecialisationsResponse, which also waits for
            // the user details.
            setLoading(0);
            goToHome();
        }
    }

    /**
     * Handles the check user status response
     */
    private void handleUserStatusResponse(UserDetailsResponse response) {
        // getData() is dereferenced twice, so a response without data would throw here before the
        // user is stored and the home screen opens.
        VulaPreferences.setUserId(this, response.getData().getId());

        RealmDatabaseHelper.getInstance(this).addUser(response.getData());

        setLoading(0);
        goToHome();
    }

    /**
     * This method checks if the user details have been saved or not. If they have not been saved
     * it will then request the user details. These user details are then passed to a user status
     * handler.
     * @return true if the details have been saved and can proceed
     */
    private boolean hasUserDetails() {
        // This check has a side effect. When no user is stored it starts a request and returns
        // false, so callers must wait for the response event rather than call it again.
        if (VulaPreferences.getCurrentUser(this) == null) { // User details are not saved yet
            UserApiController.updateUserStatus();
            return false;
        }

        return true;
    }

    private boolean isValidUsernameAndPassword() {
        // Both fields are checked before anything is reported, so a single popup covers one or
        // both being blank.
        boolean valid = true;
        if (VulaUtils.isBlankOrNull(emailEditText.getText().toString())) {
            valid = false;
        }
        if (VulaUtils.isBlankOrNull(passwordEditText.getText().toString())) {
            valid = false;
        }

        if (! valid) {

            GenericAnalytics.logEvent("evIncompleteLoginSelected");
            showPopupMessage(getResources().getString(R.string.error_title_generic), getResources().getString(R.string.error_username_password));
        }

        return valid;
    }

    /**
     * This method sends the login credentials to the server
     */
    private void login() {
        // The keyboard is hidden before validation, so it is gone whether the attempt fails or
        // goes ahead.
        VulaUtils.hideSoftKeyboard(this, emailEditText);

        String email = emailEditText.getText().toString();
        String password = passwordEditText.getText().toString();

        // On failure the offending field gets focus and nothing is sent. For the password, "abcd"
        // (4 characters) is rejected and "abcde" (5) passes.
        if (!validateEmail(email)) { // Check if the email format is correct
            GenericAnalytics.logEvent("evIncompleteLoginSelected");
            Toast.makeText(this, R.string.error_invalid_email, Toast.LENGTH_SHORT).show();
            emailEditText.requestFocus();
            return;
        } else if (password.length() < 5) { // Check if password length is at least 5 chars. No format check
            GenericAnalytics.logEvent("evIncompleteLoginSelected");
            Toast.makeText(this, R.string.error_invalid_password, Toast.LENGTH_SHORT).show();
            passwordEditText.requestFocus();
            return;
        }


        // The views are locked before the call. The lock is lifted by the LOGIN success, by
        // onRequestFailed or by onCancel.
        setViewEnabled(false);

        Login login = new Login(email, password);
        AuthApiController.login(login);
    }

    private void showTermsAndConditions() {
        // The terms are shown only when the launched flag is unset and no one is logged in. The
        // result returns to onActivityResult, which either records acceptance or closes this
        // screen.
        if (!VulaPreferences.hasAppBeenLaunched(this) && !VulaPreferences.isLoggedIn(this)) {
            // The flag is cleared before the page launches, so resuming or recreating the activity
            // does not open the terms a second time.
            showTerms = false;
            String path = "file:///android_asset/terms.html";
            WebActivity.start(this, path, getString(R.string.terms_and_conditions), true);
        }
    }

    /**
     * This method goes to the Home Activity
     */
    private void goToHome() {
        // Go to the home screen
        Intent intent = new Intent(this, HomeActivity.class);
        // A tapped notification's patient is opened by Home, its chat for a chat message.
        Bundle fcmBundle = VulaPreferences.getFCMBundle(this);
        // The notification data saved in onCreate is passed on and then removed, so it opens its
        // patient only once. An FCM_TYPE of "chat", in any case, sets the chat flag.
        if (fcmBundle != null) {
            intent.putExtra(ChatActivity.EXTRA_PATIENT_REMOTE_ID, fcmBundle.getLong("FCM_PATIENT_ID"));
            intent.putExtra(HomeActivity.EXTRA_PATIENT_IS_CHAT, "chat".equalsIgnoreCase(fcmBundle.getString("FCM_TYPE")));
            VulaPreferences.removeFCMBundle(this);
        }
        startActivity(intent);
        // Finishing means Back from the home screen does not return to sign-in.
        finish();
    }

    @Override
    protected void appVersionValid() {
        // Show the terms and conditions as first step
        if (showTerms) {
            showTermsAndConditions();
        }
        autoLogin();
    }

    @Override
    protected void blockUI(boolean blockUI) {
        // Set loading screen
        int text = 0;
        // True shows the loading dialog and locks every view; false removes any dialog and unlocks
        // them.
        if (blockUI) {
            text = R.string.message_text_loading;
        }
        setLoading(text);
        setViewEnabled(!blockUI);
    }

    private boolean validateEmail(String email) {
        // Empty or null input is rejected before the Android email pattern is applied to the whole
        // string.
        if (TextUtils.isEmpty(email)) {
            return false;
        } else {
            return Patterns.EMAIL_ADDRESS.matcher(email).matches();
        }
    }

    public void forgotPassword(final View view) {
        GenericAnalytics.logEvent("evLoginResetPassword");
        final EditText input = getEditTextForDialog();
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        input.setBackgroundResource(R.drawable.vula_theme_edittext);
        // The dialog holds the email field; the OK action is the first Runnable and cancel is the
        // second.
        DialogUtils.createAlertDialog(this,
                getString(R.string.message_title_forgot_password_question),
                getString(R.string.message_text_forgot_password_question),
                null,
                false,
                input,
                getString(R.string.ok),
                getString(R.string.cancel),
                new Runnable() {
                    @Override
                    public void run() {
                        // The popup flag is set just after the dialog is created and cleared by
                        // both buttons, so it tracks whether this dialog is open.
                        showingPopup = false;
                        if (validateEmail(input.getText().toString())) {
                            AuthApiController.forgotPassword(input.getText().toString());
                        } else {
                            Toast.makeText(WelcomeActivity.this, R.string.error_invalid_email, Toast.LENGTH_SHORT).show();
                            // An invalid address reopens the same dialog by calling forgotPassword
                            // again with the original view, which also logs the reset event again.
                            forgotPassword(view);
                        }
                    }
                },
                new Runnable() {
                    @Override
                    public void run() {
                        showingPopup = false;
                    }
                });
        showingPopup = true;
    }

    /**
     * This check has a side effect. When nothing is stored it starts the specialisations download
     * and returns false, and the chain then continues from the GET_DETAILED_SPECIALISATIONS
     * response.
     */
    public boolean hasSpecialisations() {
        SpecialisationsResponse response = VulaPreferences.getSpecialisations(this);

        boolean hasSpecialisations = false;
        if (response != null) {
            hasSpecialisations = true;
        }

        // Get the specialisations
        if (!hasSpecialisations) {
            SpecialisationApiController.getDetailedSpecialisations();
        }

        return hasSpecialisations;
    }

    public void onStartPressed(View view) {
        GenericAnalytics.logEvent("evLoginSelected");
        // Validation happens in two stages: the blank check and its popup here, then the email
        // format and password length checks inside login.
        if (isValidUsernameAndPassword()) {
            login();
        }
    }

    public void register(View view) {
        RegisterActivity.start(this);
    }

    /**
     * A msgId of 0 means idle, with the fields and login button enabled and no dialog. Any other
     * value is a string resource shown in a new dialog whose cancel calls onCancel. Each call
     * removes the previous dialog first, so at most one is on screen. The register and first-time
     * links are left to setViewEnabled.
     */
    public void setLoading(int msgId) {
        emailEditText.setEnabled(msgId == 0);
        passwordEditText.setEnabled(msgId == 0);
        loginButton.setEnabled(msgId == 0);
        if (mProgressDialog != null) {
            DialogUtils.dismissProgressDialog(this, mProgressDialog);
            mProgressDialog = null;
        }

        if (msgId != 0) {
            mProgressDialog = DialogUtils.createProgressDialog(this, null, getString(msgId));
            mProgressDialog.setOnCancelListener(this);
        }

    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Pressing Done on the password keyboard goes straight to login, which runs its own email
        // and length checks but skips the blank-field popup and the evLoginSelected event.
        if(actionId == EditorInfo.IME_ACTION_DONE) {
            login();
        }
        return false;
    }

    protected void setViewEnabled(boolean enabled) {
        loginButton.setEnabled(enabled);
        firstTimeHereLink.setEnabled(enabled);
        registerLink.setEnabled(enabled);
        emailEditText.setEnabled(enabled);
        passwordEditText.setEnabled(enabled);
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Cancelling the dialog aborts every in-flight call through the base controller, not just
        // the current request, and then unlocks the form.
        BaseApiController.cancelAllCalls();
        setLoading(0);
        setViewEnabled(true);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // RC_WEB_ACTIVITY is the request code of the terms and conditions page
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == WebActivity.RC_WEB_ACTIVITY) {
                // Set that we have seen terms and conditions
                VulaPreferences.setAppHasBeenLaunched(this, true);
            }
        } else if (resultCode == Activity.RESULT_CANCELED) {
            if (requestCode == WebActivity.RC_WEB_ACTIVITY) {
                // Set that we have not seen terms and conditions
                VulaPreferences.setAppHasBeenLaunched(this, false);
                finish();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setThemeColour(R.color.background_white);

        Intent intent = getIntent();
        String type = intent.getStringExtra("type");
        // 0L is passed as the fallback when the patient_id extra is missing or not a number.
        long patientId = VulaUtils.parseLong(intent.getStringExtra("patient_id"), 0L);

        // Save the notification type and patient in preferences for later use
        if (type != null && (intent.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) == 0) {
            Bundle bundle = new Bundle();
            bundle.putString("FCM_TYPE", type);
            bundle.putLong("FCM_PATIENT_ID", patientId);
            VulaPreferences.setFCMBundle(this, bundle);
        }

        //Check to prevent two root activities for task, flag prevent reopening of welcome page when
        // revisiting vula using launcher icon.
        if (!isTaskRoot()
                && getIntent().hasCategory(Intent.CATEGORY_LAUNCHER)
                && getIntent().getAction() != null
                && getIntent().getAction().equals(Intent.ACTION_MAIN)) {

            // finish() runs before setContentView, and the return skips all remaining setup, so
            // the view fields stay null for this instance.
            finish();
            return;
        }

        setContentView(R.layout.activity_welcome);

        // These casts depend on the layout's view types; a mismatch throws a ClassCastException at
        // startup.
        emailEditText = (FormTextField)findViewById(R.id.emailEditText);
        passwordEditText = (FormTextField)findViewById(R.id.passwordEditText);
        loginButton = (TextView)findViewById(R.id.loginButton);
        firstTimeHereLink = (TextView)findViewById(R.id.firstTimeHere);
        registerLink = (TextView)findViewById(R.id.already_registered_title);

        emailEditText.setDefaultValidatedBackgroundColour(R.color.base_background);
        passwordEditText.setDefaultValidatedBackgroundColour(R.color.base_background);

        passwordEditText.setOnEditorActionListener(this);

        if (savedInstanceState != null) {
            // showTerms is restored only when the key was saved, and otherwise keeps its default
            // of true.
            if (savedInstanceState.containsKey(EXTRA_SHOW_TERMS)) {
                showTerms = savedInstanceState.getBoolean(EXTRA_SHOW_TERMS);
            }
        }

        // The listeners are bound to this activity, and the Play services Task removes
        // activity-scoped listeners when the activity stops.
        Task<PendingDynamicLinkData> dynamicLinkTask = FirebaseDynamicLinks.getInstance().getDynamicLink(getIntent());
        dynamicLinkTask.addOnSuccessListener(this, new OnSuccessListener<PendingDynamicLinkData>() {
                    @Override
                    public void onSuccess(PendingDynamicLinkData pendingDynamicLinkData) {
                        if (pendingDynamicLinkData != null) {
                            pendingDynamicLinkData.getLink();
                        }

                    }
                });
        dynamicLinkTask.addOnFailureListener(this, new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        // Dynamic link failures are ignored
                    }
                });


        GenericAnalytics.onStart(this);
        GenericAnalytics.logEvent("evLoginPageEnter");
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // The flag is written before super, so it is part of the state that onCreate reads back.
        outState.putBoolean(EXTRA_SHOW_TERMS, showTerms);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Unregistering here pairs with registering in onResume, so request events posted while
        // the activity is paused are not delivered to it.
        org.greenrobot.eventbus.EventBus.getDefault().unregister(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The activity registers on every resume, so request events posted from here on reach the
        // subscriber methods on the main thread.
        org.greenrobot.eventbus.EventBus.getDefault().register(this);

        GenericAnalytics.logPageView("WelcomeView");
        initFirebaseRemoteConfig();
        checkPushToken();
    }

    @Override
    protected void onStart() {
        super.onStart();
        GenericAnalytics.onStart(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        GenericAnalytics.onStop(this);
    }
}
