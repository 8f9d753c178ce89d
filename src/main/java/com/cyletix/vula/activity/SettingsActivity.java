/*
 * Lets the signed-in user edit their name, surname, mobile number and email, change their user
 * type, replace or delete their profile picture, choose an image size, and see the practices they
 * can accept referrals for. Edits in the text fields and a returned user type are compared with
 * the stored User in mUser to show or hide a save footer. Saving sends only the changed fields
 * through UserApiController. Results arrive later in onRequestStarted, onRequestSuccess and
 * onRequestFailed, and are told apart by the response's method string. mPendingBackPressed links
 * the save-before-leaving dialog to the later success callback, so the screen closes only after
 * the details update succeeds.
 */
package com.cyletix.vula.activity;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityOptionsCompat;
import androidx.databinding.DataBindingUtil;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.cyletix.vula.R;
import com.cyletix.vula.adapter.PracticesAdapter;
import com.cyletix.vula.analytics.GenericAnalytics;
import com.cyletix.vula.app.VulaApplication;
import com.cyletix.vula.controller.adapters.FormDropdownAdapter;
import com.cyletix.vula.databinding.ActivitySettingsBinding;
import com.cyletix.vula.db.RealmDatabaseHelper;
import com.cyletix.vula.main.VulaUtils;
import com.cyletix.vula.model.BaseResponse;
import com.cyletix.vula.model.RequestFailed;
import com.cyletix.vula.model.RequestStarted;
import com.cyletix.vula.model.practice.Practice;
import com.cyletix.vula.model.user.UpdateUserDetails;
import com.cyletix.vula.model.user.UpdateUserProfilePictureResponse;
import com.cyletix.vula.model.user.User;
import com.cyletix.vula.model.user.UserDetailsResponse;
import com.cyletix.vula.model.user.UserPracticeServiceResponse;
import com.cyletix.vula.model.user.UserType;
import com.cyletix.vula.util.CameraGalleryHelper;
import com.cyletix.vula.util.OnRecyclerviewItemClickListener;
import com.cyletix.vula.util.OnStatusChangedListener;
import com.cyletix.vula.util.VulaPreferences;
import com.cyletix.vula.webservice.Reachability;
import com.cyletix.vula.webservice.controller.UserApiController;

import java.util.Arrays;
import java.util.List;

/**
 * The Settings activity allows the user to alter the user profile details.
 */
public class SettingsActivity extends BaseActivity
        implements CameraGalleryHelper.CameraGalleryHelperObserver,
        TextWatcher, OnRecyclerviewItemClickListener, OnStatusChangedListener {

    /**
     * Bundle key under which mUser is saved in onSaveInstanceState and read back in onCreate.
     */
    private static final String EXTRA_USER = "EXTRA_USER";

    private static final String TAG = SettingsActivity.class.getSimpleName();

    /**
     * The binding.
     */
    private ActivitySettingsBinding mBinding;

    /**
     * The DB user.
     */
    private User mUser;

    /**
     * Flag to detect when a back button press is pending.
     */
    private boolean mPendingBackPressed = false;

    /**
     * The CameraGalleryHelper.
     */
    private CameraGalleryHelper mCameraGalleryHelper;
    private PracticesAdapter practicesAdapter;
    /**
     * Position of the last practice that is not a service in the list built by
     * setupUserPracticeServices, or -1 when there is none; onItemClick treats every position at or
     * below it as one whose status can be toggled.
     */
    private int canGoOnCallIndex;
    private Practice currentPractice;

    /**
     * User type picked in the search screen but not yet saved; null means no type change, which is
     * all haveUserTypeChanged tests. It is cleared when the pick matches the current type, after a
     * successful update and after a failed update.
     */
    private UserType newUserType = null;

    /**
     * Opens the app's store listing through the market scheme; when no activity handles that
     * scheme, startActivity throws ActivityNotFoundException and the web listing URL is opened
     * instead.
     */
    private void checkForNewVersion() {
        final String appPackageName = getPackageName();
        try {
            startActivity(new Intent(Intent.ACTION_VIEW,
                Uri.parse("market://details?id=" + appPackageName)));
        } catch (ActivityNotFoundException anfe) {
            startActivity(new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
        }

    }

    /**
     * Asks the user whether to save the unsaved changes before going back.
     */
    private void handleBackPressed() {

        VulaUtils.hideSoftKeyboard(this);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.settings_unsaved));
        builder.setMessage(getString(R.string.settings_would_you_like_to_save));

        // Handle 'Save' button press.
        builder.setPositiveButton(getString(R.string.settings_save),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        // Set only when a details request will be sent, so onRequestSuccess closes
                        // the screen after it succeeds. If only the user type changed, this is
                        // false and the screen stays open after saving; updateUserDetails also
                        // resets it when offline.
                        mPendingBackPressed = haveContactDetailsChanged();
                        updateUserDetails();
                        dialog.dismiss();

                        GenericAnalytics.logEvent("evHBProfileSettingsSaveChangesSaveSelected");
                    }
                });

        // Handle 'Discard' button press.
        builder.setNegativeButton(getString(R.string.settings_discard),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        GenericAnalytics.logEvent("evHBProfileSettingsSaveChangesDiscardSelected");

                        dialog.dismiss();
                        // Calls the base implementation directly, because this class's
                        // onBackPressed would see the edits still present and show the dialog
                        // again.
                        SettingsActivity.super.onBackPressed();
                    }
                });

        builder.show();

    }

    /**
     * Handles a successful response for retrieving the user's practice services.
     */
    private void handleUserServicesPractice(UserPracticeServiceResponse response)
    {
        // A response without data leaves both the cached services and the shown list as they were.
        if (response.getData() != null) {
            VulaPreferences.setCurrentUserPracticeServices(this, response);
            setupUserPracticeServices();
        }
    }

    /**
     * Calculates whether the contact details have changed or not.
     */
    private boolean haveContactDetailsChanged()
    {
        // Each editor's text is compared with the stored field using equals, and any single
        // difference counts; for example, changing the first name from "Ann" to "Anna" makes this
        // true even if the other three fields match.
        return !mBinding.firstNameEditor.getText().toString().equals(mUser.getFirstName())
                || !mBinding.surnameEditor.getText().toString().equals(mUser.getSurname())
                || !mBinding.mobileEditor.getText().toString().equals(mUser.getMobileNumber())
                || !mBinding.emailEditor.getText().toString().equals(mUser.getEmail());
    }

    /** Calculates whether the user type has changed or not. */
    private boolean haveUserTypeChanged()
    {
        // Only a non-null newUserType counts; onActivityResult already sets it back to null when
        // the chosen name equals the current type name.
        return newUserType != null;
    }

    private void setupUserPracticeServices()
    {
        // Renders from the cached services rather than from a response, so onResume can show
        // earlier cached data before the fetch returns, and handleUserServicesPractice re-renders
        // after the fetch succeeds.
        UserPracticeServiceResponse response = VulaPreferences.getCurrentUserPracticeServices(this);
        if (response == null || response.getData() == null) {
            return;
        }

        List<Practice> userPractices = VulaPreferences.getCurrentUserAssignedPractices(this, true);
        // The true list drives the recycler, while the first entry of the false list, if any, is
        // bound as the binding's practice.
        List<Practice> fixedPractices = VulaPreferences.getCurrentUserAssignedPractices(this, false);

        // Reset on every render so the value always matches the current list. For [service,
        // practice, service] the loop ends at 1, so positions 0 and 1 can be toggled and position
        // 2 shows a toast.
        canGoOnCallIndex = -1;
        int counter = 0;
        for(Practice p : userPractices)
        {
            if (!p.isService()) {
                canGoOnCallIndex = counter;
            }
            counter++;
        }
        if (fixedPractices.size() != 0)
            mBinding.setPractice(fixedPractices.get(0));

        // Add an empty item so the list still renders when there are no practices
        if (userPractices.size() == 0) {
            // In that case PracticesAdapter receives a single null entry in place of real
            // practices.
            userPractices.add(null);
        }

        practicesAdapter = new PracticesAdapter(this, userPractices, this, PracticesAdapter.Layout.LIST_MY_PRACTICE);
        mBinding.referralsCentersRecycler.setLayoutManager(new LinearLayoutManager(this));
        mBinding.referralsCentersRecycler.setAdapter(practicesAdapter);

        if(userPractices.size() > 0 )
        {
            mBinding.canAcceptReferralsTv.setVisibility(View.VISIBLE);
            mBinding.referralsCentersRecycler.setVisibility(View.VISIBLE);
        }
        else
        {
            mBinding.canAcceptReferralsTv.setVisibility(View.GONE);
            mBinding.referralsCentersRecycler.setVisibility(View.GONE);
        }
    }

    /**
     * Updates the footer after the contact details change.
     */
    private void updateFooterAfterChange() {

        // The footer shows while either kind of change is pending and hides again once every field
        // matches; for example, typing a changed name back to its stored value hides it.
        boolean haveContactDetailsChanged = haveContactDetailsChanged();
        boolean haveUserTypeChanged = haveUserTypeChanged();
        if (haveContactDetailsChanged || haveUserTypeChanged) {
            if (mBinding.settingsFooter.getVisibility() == View.GONE)
            {
                mBinding.settingsFooter.setVisibility(View.VISIBLE);
            }
        }
        else // no change so hide the footer
        {
            if (mBinding.settingsFooter.getVisibility() == View.VISIBLE)
            {
                mBinding.settingsFooter.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Updates the user details.
     */
    private void updateUserDetails() {

        // Builds a partial update: only fields that differ from mUser are set, so unchanged ones
        // stay null in UpdateUserDetails, while the device id is always included.
        UpdateUserDetails userDetails = new UpdateUserDetails();
        userDetails.setDeviceId(VulaPreferences.getDeviceId(this));

        if (!mBinding.firstNameEditor.getText().toString().equals(mUser.getFirstName())) {
            userDetails.setFirstName(mBinding.firstNameEditor.getText().toString());
        }
        if (!mBinding.surnameEditor.getText().toString().equals(mUser.getSurname())) {
            userDetails.setSurname(mBinding.surnameEditor.getText().toString());
        }
        if (!mBinding.mobileEditor.getText().toString().equals(mUser.getMobileNumber())) {
            userDetails.setMobileNumber(mBinding.mobileEditor.getText().toString());
        }
        if (!mBinding.emailEditor.getText().toString().equals(mUser.getEmail())) {
            userDetails.setEmail(mBinding.emailEditor.getText().toString());
        }

        // A details request goes out only when at least one field was set. Offline,
        // mPendingBackPressed is reset, because no request will ever report success to close the
        // screen.
        if (userDetails.getFirstName() != null ||
                userDetails.getSurname() != null ||
                userDetails.getMobileNumber() != null ||
                userDetails.getEmail() != null) {

            if (Reachability.isNetworkAvailable()) {
                UserApiController.updateUserDetails(userDetails);
            } else {
                mPendingBackPressed = false;
                showOfflineMessage(getString(R.string.settings_cannot_update_user_details));
            }
        }

        // The user type is sent as a separate request with its own offline message; newUserType
        // stays set when offline, so the footer stays visible.
        if (newUserType != null)
        {
            if (Reachability.isNetworkAvailable()) {
                UserApiController.updateUserType(newUserType.getId());
            }
            else
            {
                showOfflineMessage(getString(R.string.settings_cannot_update_user_type));
            }
        }
    }

    @Override
    public void afterTextChanged(Editable editable) {

        // Every edit in any of the four text fields re-evaluates the footer.
        updateFooterAfterChange();
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void finish() {
        super.finish();

        // The inverse of starting this activity
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    @Override
    public void handleBitmapReturned(String resultImagePath) {

        // Shows the chosen image right away, then resizes the file to 150 by 150. The result comes
        // back in handleResizedBitmapBytes or handleResizedBitmapFailed; progress stays on until
        // one of them, or a request callback, turns it off.
        mCameraGalleryHelper.processFileImageIntoRoundedImageView(resultImagePath,
                mBinding.profilePicture);
        mBinding.setShowProgress(true);
        mCameraGalleryHelper.processImageFileToResizedImageBytes(resultImagePath, 150, 150);
    }

    @Override
    public void handleDeletePicture() {

        // On success, onRequestSuccess handles DELETE_PROFILE_PIC by clearing the picture URL and
        // saving and rebinding the user.
        if (Reachability.isNetworkAvailable()) {
            UserApiController.deleteUserProfilePicture();
        } else {
            showOfflineMessage(getString(R.string.settings_cannot_delete_profile_picture));
        }
    }

    @Override
    public void handleResizedBitmapBytes(byte[] imageBytes) {

        // On success, onRequestSuccess copies the returned picture URL into mUser and saves it;
        // when offline, progress is turned off here because no request callback will follow.
        if (Reachability.isNetworkAvailable()) {
            UserApiController.updateUserProfilePicture(imageBytes);
        } else {
            mBinding.setShowProgress(false);
            showOfflineMessage(getString(R.string.settings_cannot_save_profile_picture));
        }
    }

    @Override
    public void handleResizedBitmapFailed(Exception e) {
        // The resize failed before any request started, so the picture is not saved: the stored
        // user's picture replaces the preview.
        mBinding.setShowProgress(false);
        Toast.makeText(this, R.string.error_adding_photo, Toast.LENGTH_SHORT).show();
        mBinding.setUser(mUser);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only a successful rank result is handled here. Every other result, including a cancelled
        // rank request, is passed on to mCameraGalleryHelper.
        RequestCode requestCodeValue = RequestCode.fromInteger(requestCode);
        if (requestCodeValue == RequestCode.REQUEST_CODE_RANK && resultCode == RESULT_OK)
        {
            newUserType = new UserType();
            if (data.hasExtra("RESULT_REGISTER_ITEM_ID")) {
                newUserType.setId(data.getLongExtra("RESULT_REGISTER_ITEM_ID", -1L));
            }
            if (data.hasExtra("RESULT_REGISTER_ITEM_NAME")) {
                newUserType.setName(data.getStringExtra("RESULT_REGISTER_ITEM_NAME"));
            }
            mBinding.userTypeText.setText(newUserType.getName());
            // Picking the type the user already has still shows its name but clears newUserType,
            // so no type change is counted and the footer may hide.
            if (newUserType.getName().equals(mUser.getUserTypeName()))
            {
                newUserType = null;
            }
            updateFooterAfterChange();
        }
        else {
            mCameraGalleryHelper.handleOnActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onBackPressed() {

        // The save prompt appears only when something differs from the stored user; otherwise the
        // default back behaviour runs.
        if (haveContactDetailsChanged() || haveUserTypeChanged()) {
            handleBackPressed();
        } else {
            super.onBackPressed();
        }
    }


    /**
     * Change user type is disabled
     */
    private static final boolean CHANGE_USER_TYPE_ENABLED = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Handle slide in animation (outer layer to inner layer)
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);

        mBinding = DataBindingUtil.setContentView(this, R.layout.activity_settings);

        Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.menu_settings);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        // The suffix form of the version label is used only when the suffix string resource is not
        // blank; both forms take the same fixed version values.
        String versionSuffix = getString(R.string.label_version_suffix);
        if (VulaUtils.isBlankOrNull(versionSuffix)) {
            mBinding.setVersion(getString(R.string.label_version, "2.3.1", 3833));
        } else {
            mBinding.setVersion(getString(R.string.label_version_with_suffix, "2.3.1",
                3833, versionSuffix));
        }

        // Get user.
        mUser = VulaPreferences.getCurrentUser(this);

        // Get CameraGalleryHelper.
        mCameraGalleryHelper = new CameraGalleryHelper(this, this);

        // If not a new instance then extract and restore state variables.
        if (savedInstanceState != null) {
            // After recreation, the saved copy replaces the user read from preferences, so the
            // state of the earlier instance is restored.
            mUser = savedInstanceState.getParcelable(EXTRA_USER);
            mCameraGalleryHelper.restoreInstanceState(savedInstanceState);
        }

        mBinding.setUser(mUser);

        int profileImageSize = VulaPreferences.getImageSize(SettingsActivity.this);
        // The stored image size is an index into settings_image_size_items, and a selection stores
        // its position back, so the array order defines the stored values.
        final List<String> options = Arrays.asList(getResources().getStringArray(R.array.settings_image_size_items));
        FormDropdownAdapter adapter = new FormDropdownAdapter(VulaApplication.getContext(), options);
        mBinding.imageSizeDropdown.setAdapter(adapter);
        mBinding.imageSizeDropdown.setSelectedItemPosition(profileImageSize);
        mBinding.imageSizeDropdown.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                VulaPreferences.setImageSize(SettingsActivity.this, position);
                GenericAnalytics.logEvent("SettingsView", "ImageSize", options.get(position), null);
            }
        });

        mBinding.setOnChangePictureClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View finishView) {

                // Show the get image dialog with an option to remove the current picture if there is one.
                if(Reachability.isNetworkAvailable()) {
                    // Removal is offered only when the user has a picture URL; the helper's result
                    // comes back through onActivityResult to mCameraGalleryHelper and then to this
                    // activity's observer methods.
                    mCameraGalleryHelper.createAddPhotoDialog(!TextUtils.isEmpty(mUser.getPictureUrl()), false);
                }
                else
                {
                    showOfflineMessage(getString(R.string.settings_cannot_save_profile_picture));
                }
            }
        });

        mBinding.setOnCheckForNewVersionClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View finishView) {

                checkForNewVersion();
            }
        });

        // Add a text change listener on the text fields.
        mBinding.firstNameEditor.addTextChangedListener(this);
        mBinding.surnameEditor.addTextChangedListener(this);
        mBinding.emailEditor.addTextChangedListener(this);
        mBinding.mobileEditor.addTextChangedListener(this);

        // Add a listener to update the user details.
        mBinding.settingsFooter.setVisibility(View.GONE);
        // Saving from the footer does not change mPendingBackPressed, so the screen stays open
        // after success unless the save dialog set it.
        mBinding.settingsFooter.setOnButtonClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                VulaUtils.hideSoftKeyboard(SettingsActivity.this);
                updateUserDetails();

                GenericAnalytics.logEvent("evHBProfileSettingsSaveChangesSelected");
            }
        });

        GenericAnalytics.logEvent("evHBProfileSettingsPageEntered");
    }

    @Override
    public void onItemClick(View recyclerview, int position, int id) {

        // Compared with canGoOnCallIndex from the last render; when it is -1, every click shows
        // the changed-place-of-work toast.
        if (position <= canGoOnCallIndex) // can take cases
        {
            onStatusPressed(recyclerview, this);
        }
        else
        {
            Toast.makeText(this, getString(R.string.settings_changed_place_of_work), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {

        int itemId = menuItem.getItemId();
        // The home-up button runs the same unsaved-change check as onBackPressed; every menu item
        // reports itself handled by returning true.
        if (itemId == android.R.id.home) {
            if (haveContactDetailsChanged() || haveUserTypeChanged()) {
                handleBackPressed();
            } else {
                super.onBackPressed();
            }
        }
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Closes any dialog the helper is showing when the activity pauses.
        mCameraGalleryHelper.dismissDialog();
    }

    @Override
    public void onRequestFailed(RequestFailed requestFailed) {
        // The server message is taken and cleared before the base handler runs, so the base
        // handler sees the failure without it and this method decides how to show it.
        String msgFromServer = requestFailed.getMessage();
        requestFailed.setMessage(null);
        super.onRequestFailed(requestFailed);

        mBinding.setShowProgress(false);

        String method = requestFailed.getMethod();
        if ("UPDATE_USER_DETAILS".equals(method)) {
            // Any details failure cancels a pending back, so the screen stays open with the edits
            // still in place.
            mPendingBackPressed = false;
        }
        // Branch order matters. For example, an UPDATE_USER_DETAILS failure without a message
        // passes every earlier test and ends with the general error toast, while an
        // UPDATE_USER_TYPE failure with a message skips the generic message toast and reaches the
        // user type branch.
        if ("UPDATE_USER_DETAILS".equals(method) && msgFromServer != null) {

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getString(R.string.settings_problem));
            builder.setMessage(msgFromServer);

            // Handle 'OK' button press.
            builder.setPositiveButton(getString(R.string.ok),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {

                            dialog.dismiss();
                        }
                    });

            builder.show();

        } else if ("UPDATE_PROFILE_PIC".equals(method) && msgFromServer != null) {
            Toast.makeText(this, R.string.error_adding_photo, Toast.LENGTH_SHORT).show();
            mBinding.setUser(mUser);
        }
        else if ("GET_USER_PRACTICE_SERVICES".equals(method))
        {
            Toast.makeText(this, R.string.settings_fetch_user_practices_failed, Toast.LENGTH_SHORT).show();
        }
        else if (msgFromServer != null && !"UPDATE_USER_TYPE".equals(method)){
            Toast.makeText(this, msgFromServer, Toast.LENGTH_SHORT)
                    .show();
        }
        else if ("UPDATE_USER_TYPE".equals(method)) {
            // Shows the bound user's type name again, drops the pick and re-evaluates the footer
            // before showing the server message or the fallback text.
            mBinding.userTypeText.setText(mBinding.getUser().getUserTypeName());
            newUserType = null;
            updateFooterAfterChange();
            Toast.makeText(this, msgFromServer != null ? msgFromServer
                    : getString(R.string.settings_user_type_update_failed), Toast.LENGTH_LONG).show();
        }
        else {
            Toast.makeText(this, R.string.error_general, Toast.LENGTH_SHORT)
                    .show();
        }
    }

    @Override
    public void onRequestStarted(RequestStarted requestStarted) {
        super.onRequestStarted(requestStarted);

        // Every started request shows progress; the success and failure callbacks turn it off.
        mBinding.setShowProgress(true);
    }

    @Override
    public void onRequestSuccess(BaseResponse response) {
        super.onRequestSuccess(response);

        mBinding.setShowProgress(false);

        String method = response.getMethod();
        if ("UPDATE_USER_DETAILS".equals(method)) {

            // The returned user becomes the new baseline, so later change checks compare against
            // the saved values; it is also written to the Realm database.
            mUser = ((UserDetailsResponse) response).getData();
            RealmDatabaseHelper.getInstance(this).addUser(mUser);

            mBinding.settingsFooter.setVisibility(View.GONE);
            if (mPendingBackPressed) {
                mPendingBackPressed = false;
                // Completes a back press that waited for the save, calling the base implementation
                // so the unsaved-change check is skipped.
                super.onBackPressed();
            }

        } else if ("UPDATE_PROFILE_PIC".equals(method)) {

            UpdateUserProfilePictureResponse r = (UpdateUserProfilePictureResponse) response;
            // Only the picture URL of the existing mUser is updated; the user is then stored and
            // rebound so the view shows the saved picture.
            mUser.setPictureUrl(r.getData().getPictureUrl());
            RealmDatabaseHelper.getInstance(this).addUser(mUser);
            mBinding.setUser(mUser);

        }
        else if ("GET_USER_PRACTICE_SERVICES".equals(method)) {
            handleUserServicesPractice((UserPracticeServiceResponse)response);
        }
        else if ("DELETE_PROFILE_PIC".equals(method)) {

            mUser.setPictureUrl(null);
            RealmDatabaseHelper.getInstance(this).addUser(mUser);
            mBinding.setUser(mUser);
        }
        else if ("UPDATE_USER_TYPE".equals(method)) {
            // The chosen id and name are copied into mUser before newUserType is cleared, since
            // clearing it makes haveUserTypeChanged return false.
            mUser.setUserTypeId(newUserType.getId());
            mUser.setUserTypeName(newUserType.getName());
            RealmDatabaseHelper.getInstance(this).addUser(mUser);
            newUserType = null; // no change again...
            mBinding.setUser(mUser);
        }
    }

    /**
     * On resume, scroll to the top of the screen and refresh the user practices.
     */
    @Override
    protected void onResume() {
        super.onResume();

        mBinding.scrollView.scrollTo(0, 0);

        GenericAnalytics.logPageView("SettingsView");

        // get the user practices
        if (Reachability.isNetworkAvailable()) {
            UserApiController.getUserPracticeServices();
        }

        setupUserPracticeServices();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);

        // Save state of the user.
        outState.putParcelable(EXTRA_USER, mUser);

        // Save the Camera Gallery Helper's state.
        mCameraGalleryHelper.saveInstanceState(outState);
    }

    /**
     * Called after a practice status change; it fetches the services again so the list shows the
     * new state, with the result handled in onRequestSuccess.
     */
    @Override
    public void onStatusChanged() {

        // get the user practices
        UserApiController.getUserPracticeServices();
    }


    public void startUserTypeActivity(View view)
    {
        // Animates the given view as the shared element named "etSearch" into the user type
        // search; its result returns to onActivityResult under REQUEST_CODE_RANK.
        ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(this, view, "etSearch");

        RegistrationUserTypeSearchActivity.start(this,
                options.toBundle(),
                RequestCode.REQUEST_CODE_RANK.getIntegerCode(), true);
    }
}
