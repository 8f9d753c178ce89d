/*
 * Lets the user pick a facility within one region during registration and returns it to the
 * caller. start stores the region ID in the intent. loadData later reads that ID back and requests
 * the region's basic facilities behind a loading dialog. Only a GET_BASIC_FACILITIES success
 * refills baseVulaItems, which the base search screen filters and lists. A tap or the empty-state
 * button goes through selectedItem, which either prompts for a typed facility name or sets
 * RESULT_OK with the item's ID and name and finishes.
 */
package com.cyletix.vula.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.cyletix.vula.R;
import com.cyletix.vula.model.BaseResponse;
import com.cyletix.vula.model.BaseVulaModel;
import com.cyletix.vula.model.facilities.FacilitiesResponse;
import com.cyletix.vula.model.facilities.Facility;
import com.cyletix.vula.util.EmptyState;
import com.cyletix.vula.webservice.Reachability;
import com.cyletix.vula.webservice.controller.FacilityApiController;

public class RegistrationFacilitySearchActivity extends BaseItemSearchActivity {

    /**
     * Filled only when fetchFacilities runs, so it is null before loadData.
     */
    Long regionId;

    public static void start(Activity activity, Bundle args, Long regionId, int requestCode) {

        Intent intent = new Intent(activity, RegistrationFacilitySearchActivity.class);
        // Stored under the same regionId key that fetchFacilities reads back.
        intent.putExtra("regionId", regionId);
        if (requestCode != -1) {
            activity.startActivityForResult(intent, requestCode, args);
        } else
            activity.startActivity(intent, args);

    }

    protected void fetchFacilities() {
        showLoadingDialog();
        // A missing or null region extra reads as 0, and the request is then made for region 0.
        regionId = getIntent().getLongExtra("regionId", 0);
        FacilityApiController.getBasicFacilities(regionId);

    }

    @Override
    protected String customEntryAnalyticsString() {
        return "evRBHCustomFacilitySelected";
    }

    @Override
    public void handleRequestSuccess(String method, BaseResponse response) {

        // Other request methods that reach this callback are ignored and leave the list unchanged.
        if ("GET_BASIC_FACILITIES".equals(method)) {
            FacilitiesResponse facilityResponse = (FacilitiesResponse) response;

            if (facilityResponse.getData() != null) {
                // Cleared before adding, so a reload replaces the list rather than appending to
                // it; a null data list keeps the old items.
                baseVulaItems.clear();
                baseVulaItems.addAll(facilityResponse.getData());
            }

        }

    }

    @Override
    public void loadData() {
        fetchFacilities();
    }

    @Override
    public void onItemClick(BaseVulaModel item) {
        selectedItem(item);
    }

    @Override
    public Class getCurrentClass() {
        return Facility.class;
    }

    @Override
    public String getScreenTitle() {
        return getString(R.string.register_facility_title);
    }

    @Override
    public String getSearchHint() {
        return getString(R.string.register_facility_search);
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
        return getResources().getString(R.string.error_title_facility_empty_search);
    }

    @Override
    public String getNewItemLink() {
        return getResources().getString(R.string.error_action_add_facility);
    }

    @Override
    public boolean skipOther() {
        return true;
    }

    private void selectedItem(BaseVulaModel item) {
        // The other item opens the facility-name prompt instead of finishing.
        if (checkOtherItemSelected(item))
            showEnterOtherItemName("Facility");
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
        return R.string.popup_title_facility_name;
    }

    @Override
    protected int getPopInputPositiveText() {
        return R.string.popup_action_facility_name;
    }

    @Override
    protected int getPopInputError() {
        return R.string.error_invalid_facility_name;
    }

    /**
     * Empty because the full list arrives in the one request made by loadData.
     */
    @Override
    public void loadMoreOnEtFocus() {

    }

    @Override
    public void loadMoreOnScroll() {

    }
}
