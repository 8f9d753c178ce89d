/*
 * Lets the user pick a healthcare professional type from the user ranks list, during registration
 * or from a profile screen, and returns it to the caller. onCreate settles the isProfileScreen
 * flag before the base setup runs. loadData then requests the user ranks behind a loading dialog,
 * and any success refills baseVulaItems. A tap or the empty-state button goes through
 * selectedItem, which either prompts for a typed type name or sets RESULT_OK with the item's ID
 * and name and finishes.
 */
package com.cyletix.vula.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.cyletix.vula.R;
import com.cyletix.vula.model.BaseResponse;
import com.cyletix.vula.model.BaseVulaModel;
import com.cyletix.vula.model.user.UserType;
import com.cyletix.vula.model.user.UserTypesResponse;
import com.cyletix.vula.util.EmptyState;
import com.cyletix.vula.webservice.Reachability;
import com.cyletix.vula.webservice.controller.UserApiController;

public class RegistrationUserTypeSearchActivity extends BaseItemSearchActivity {

    /**
     * The same key is used for the launch-intent extra and for the saved-state bundle.
     */
    private static String EXTRA_SCREEN_TYPE = "EXTRA_SCREEN_TYPE";

    private boolean isProfileScreen;

    public static void start(Activity activity, Bundle args, int requestCode, boolean isProfileScreen) {
        Intent intent = new Intent(activity, RegistrationUserTypeSearchActivity.class);
        // Carries the profile-screen flag that onCreate reads back when there is no saved state.
        intent.putExtra(EXTRA_SCREEN_TYPE, isProfileScreen);
        if (requestCode != -1)
            activity.startActivityForResult(intent, requestCode, args);
        else
            activity.startActivity(intent, args);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // On recreation the flag is read from the saved state, otherwise from the launch intent; a
        // missing key gives false. It is set before super.onCreate, so it already holds while the
        // base setup runs.
        if (savedInstanceState != null) {
            isProfileScreen = savedInstanceState.getBoolean(EXTRA_SCREEN_TYPE, false);
        } else {
            isProfileScreen = getIntent().getBooleanExtra(EXTRA_SCREEN_TYPE, false);
        }
        super.onCreate(savedInstanceState);
    }

    private void fetchUserTypes() {
        showLoadingDialog();
        UserApiController.getUserRanks();
    }

    @Override
    protected String customEntryAnalyticsString() {
        return "evRBHCustomUserTypeSelected";
    }

    @Override
    public void handleRequestSuccess(String method, BaseResponse response) {
        // The cast assumes every success here is a user-types response; method is not checked.
        UserTypesResponse userTypesResponse = (UserTypesResponse) response;

        // A null data list keeps the old items; otherwise the list is cleared first, so a reload
        // replaces it.
        if (userTypesResponse.getData() != null) {
            baseVulaItems.clear();
            baseVulaItems.addAll(userTypesResponse.getData());
        }
    }

    @Override
    public void loadData() {
        fetchUserTypes();
    }

    @Override
    public void onItemClick(BaseVulaModel item) {
        selectedItem(item);
    }

    @Override
    public Class getCurrentClass() {
        return UserType.class;
    }

    @Override
    public String getScreenTitle() {
        return getString(R.string.register_usertype_title);
    }

    @Override
    public String getSearchHint() {
        return getString(R.string.register_usertype_search);
    }

    @Override
    protected void setUpViewState() {
        // NO_INTERNET is chosen when there is no network at this moment; otherwise SUCCESS_DEFAULT
        // is used.
        if (!Reachability.isNetworkAvailable()) {
            emptyState = EmptyState.NO_INTERNET;
        } else {
            emptyState = EmptyState.SUCCESS_DEFAULT;
        }
    }

    @Override
    public String getNewItemMessage() {
        return getResources().getString(R.string.error_title_user_type_empty_search);
    }

    @Override
    public String getNewItemLink() {
        return getResources().getString(R.string.error_action_add_user_type);
    }

    @Override
    public boolean skipOther() {
        return true;
    }

    private void selectedItem(BaseVulaModel item) {
        // The other item opens a prompt for a typed type name instead of finishing.
        if (checkOtherItemSelected(item))
            showEnterOtherItemName("Healthcare professional Type");
        else {
            Intent resultIntent = new Intent();
            // A null item still finishes with RESULT_OK, but only with ID -1 and no name extra.
            if (item != null) {
                resultIntent.putExtra("RESULT_REGISTER_ITEM_ID", item.getId());
                resultIntent.putExtra("RESULT_REGISTER_ITEM_NAME", item.getName());
            } else
                resultIntent.putExtra("RESULT_REGISTER_ITEM_ID", -1);
            setResult(RESULT_OK, resultIntent);
            finish();
        }

    }

    @Override
    protected void onEmptyButtonClicked() {
        // Sends the base class's other item down the same path as a tap.
        selectedItem(getOtherItem());
    }

    @Override
    protected int getPopInputTitle() {
        return R.string.popup_title_user_type_name;
    }

    @Override
    protected int getPopInputPositiveText() {
        return R.string.popup_action_user_type_name;
    }

    @Override
    protected int getPopInputError() {
        return R.string.error_invalid_user_type_name;
    }

    /**
     * Empty because the whole list arrives in the one request made by loadData.
     */
    @Override
    public void loadMoreOnEtFocus() {

    }

    @Override
    public void loadMoreOnScroll() {

    }
}
