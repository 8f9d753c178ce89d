/*
 * Lets the user pick a practice within a region during registration, or jump to a
 * national-services list for the country, and returns the chosen practice to the caller. loadData
 * reads the region and country IDs from the intent and requests the region's basic practices. A
 * GET_BASIC_PRACTICES success refills baseVulaItems. Picking a practice stores it in
 * selectedPractice and requests its details. A detailed success returns practice, facility and
 * speciality; a null detail or a failed detail request returns only the basic practice's ID and
 * name. The national-teams row opens RegistrationNationalServiceSearchActivity, and its RESULT_OK
 * is passed on unchanged.
 */
package com.cyletix.vula.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.cyletix.vula.R;
import com.cyletix.vula.main.DialogUtils;
import com.cyletix.vula.model.BaseResponse;
import com.cyletix.vula.model.BaseVulaModel;
import com.cyletix.vula.model.RequestFailed;
import com.cyletix.vula.model.practice.Practice;
import com.cyletix.vula.model.practice.PracticeResponse;
import com.cyletix.vula.model.practice.PracticesResponse;
import com.cyletix.vula.model.specialisations.Specialisation;
import com.cyletix.vula.recycler.items.HeadingItem;
import com.cyletix.vula.recycler.items.RecyclerItem;
import com.cyletix.vula.recycler.items.TextRegisterItem;
import com.cyletix.vula.util.EmptyState;
import com.cyletix.vula.util.VulaPreferences;
import com.cyletix.vula.webservice.Reachability;
import com.cyletix.vula.webservice.controller.PracticeApiController;

import java.util.ArrayList;
import java.util.List;

public class RegistrationPracticeSearchActivity extends BaseItemSearchActivity {

    /**
     * Shared between selectedItem and the detail callbacks. It is set on a tap, replaced by the
     * detailed practice on success, and used as the fallback when no details arrive.
     */
    private Practice selectedPractice = null;

    public static final String REGION_ID = "regionId";
    public static final String COUNTRY_ID = "countryId";
    public static final String REGION_NAME = "regionName";

    /**
     * Both are filled only in fetchPractices; countryId is needed later by the national-teams row.
     */
    Long regionId, countryId;

    public static void start(Activity activity, Bundle args, Long countryId, Long district, String regionName, int requestCode) {
        Intent intent = new Intent(activity, RegistrationPracticeSearchActivity.class);
        intent.putExtra(COUNTRY_ID, countryId);
        // The district argument is stored under REGION_ID, which fetchPractices reads as the
        // region.
        intent.putExtra(REGION_ID, district);
        intent.putExtra(REGION_NAME, regionName);
        if (requestCode != -1)
            activity.startActivityForResult(intent, requestCode, args);
        else
            activity.startActivity(intent, args);
    }

    protected void fetchPractices() {
        showLoadingDialog();
        Intent intent = getIntent();
        // Missing or null extras read as 0.
        regionId = intent.getLongExtra(REGION_ID, 0);
        countryId = intent.getLongExtra(COUNTRY_ID, 0);
        PracticeApiController.getBasicPracticesInRegion(regionId);
    }

    @Override
    protected String customEntryAnalyticsString() {
        return "evRBHCustomPracticeSelected";
    }

    @Override
    public void handleRequestSuccess(String method, BaseResponse response) {

        // Two kinds of request arrive here: the list load and the detail lookup for a tapped
        // practice.
        if ("GET_BASIC_PRACTICES".equals(method)) {
            PracticesResponse practicesResponse = (PracticesResponse) response;

            if (practicesResponse.getData() != null) {
                baseVulaItems.clear();
                baseVulaItems.addAll(practicesResponse.getData());
            }
        } else if ("GET_DETAILED_PRACTICE".equals(method)) {
            final PracticeResponse practiceResponse = (PracticeResponse) response;

            if (practiceResponse.getData() != null) {
                final Practice practice = practiceResponse.getData();
                selectedPractice = practice;

                // Finishing dismisses the dialog and ends the activity, so it is posted with
                // runOnUiThread; that call runs at once when already on the UI thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        finishWithPractice(practice, true);
                    }
                });

            } else {
                // Without details, return the basic practice that was picked
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        finishWithPractice(selectedPractice, false);
                    }
                });
            }
        }

    }

    @Override
    protected List<RecyclerItem> getRecyclerItems(String likeStr) {
        // Builds the rows in a fixed order: the national-teams row, then the region heading, then
        // the base filtered items. With no REGION_NAME extra, the heading falls back to
        // register_region_heading.
        List<RecyclerItem> baseRecyclerItems = getBaseRecyclerItems(likeStr);
        List<RecyclerItem> dataResources = new ArrayList<>();

        String regionHeading = getIntent().getStringExtra(REGION_NAME);

        if (regionHeading == null)
            regionHeading = getString(R.string.register_region_heading);

        String nationalTeam = getString(R.string.national_teams);
        dataResources.add(new TextRegisterItem(nationalTeam, true, false));

        dataResources.add(new HeadingItem(regionHeading, false, false));

        dataResources.addAll(baseRecyclerItems);

        return dataResources;
    }

    @Override
    public void loadData() {
        fetchPractices();
    }

    @Override
    public void onItemClick(BaseVulaModel item) {
        selectedItem(item);
    }

    @Override
    public Class getCurrentClass() {
        return Practice.class;
    }

    @Override
    public String getScreenTitle() {
        return getString(R.string.register_practice_title);
    }

    @Override
    public String getSearchHint() {
        return getString(R.string.register_practice_search);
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
        return getResources().getString(R.string.error_title_practices_empty_search);
    }

    @Override
    public String getNewItemLink() {
        return getResources().getString(R.string.error_action_add_practice);
    }

    @Override
    public boolean skipOther() {
        return true;
    }

    @Override
    protected int getPopInputTitle() {
        return R.string.popup_title_practice_name;
    }

    @Override
    protected int getPopInputPositiveText() {
        return R.string.popup_action_practice_name;
    }

    @Override
    protected int getPopInputError() {
        return R.string.error_invalid_practice_name;
    }

    private void selectedItem(BaseVulaModel item) {
        if (checkOtherItemSelected(item))
            showEnterOtherItemName("Practice");
        else {
            // Any item that is not the other item must be a Practice for this cast. The screen
            // finishes only after the detail request answers, either in handleRequestSuccess or in
            // onRequestFailed.
            selectedPractice = (Practice) item;
            PracticeApiController.getDetailedPractice(selectedPractice.getId());
            showLoadingDialog();
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK forwards the national screen's intent as-is and finishes this one. A
        // cancelled national search leaves this screen open.
        if (requestCode == RequestCode.REQUEST_CODE_NATIONAL_TEAM.getIntegerCode()) {
            if (resultCode == RESULT_OK) {
                setResult(RESULT_OK, data);
                finish();
            }
        } else
            super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Always returns the practice ID and name; facility ID and name and speciality ID (and its
     * name, when the stored specialisations have it) are added only when includeFacility is true.
     * The progress dialog is cleared before finishing.
     */
    public void finishWithPractice(Practice selectedPractice, boolean includeFacility) {
        DialogUtils.dismissProgressDialog(this, progressDialog);
        progressDialog = null;
        Intent resultIntent = new Intent();
        resultIntent.putExtra("RESULT_REGISTER_ITEM_ID", selectedPractice.getId());
        resultIntent.putExtra("RESULT_REGISTER_ITEM_NAME", selectedPractice.getName());
        if (includeFacility) {
            resultIntent.putExtra("RESULT_REGISTER_FACILITY_ID", selectedPractice.getFacilityId());
            resultIntent.putExtra("RESULT_REGISTER_FACILITY_NAME", selectedPractice.getFacilityName());
            resultIntent.putExtra("RESULT_REGISTER_SPECIALITY_ID", selectedPractice.getSpecialisationId());
            Specialisation specialisation = VulaPreferences.getSpecialisation(this, selectedPractice.getSpecialisationId());
            if (specialisation != null) {
                resultIntent.putExtra("RESULT_REGISTER_SPECIALITY_NAME", specialisation.getSpecialisationName());
            }
        }
        setResult(RESULT_OK, resultIntent);
        finish();
    }

    @Override
    protected void onEmptyButtonClicked() {
        // Sends the base class's other item down the same path as a tap.
        selectedItem(getOtherItem());
    }

    @Override
    public void onRequestFailed(RequestFailed requestFailed) {
        // A failed detail lookup still finishes, returning the basic practice that was picked;
        // every other failure goes to the base handling.
        if ("GET_DETAILED_PRACTICE".equals(requestFailed.getMethod())) {
            // Without details, return the basic practice that was picked
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    finishWithPractice(selectedPractice, false);
                }
            });
        } else
            super.onRequestFailed(requestFailed);
    }

    @Override
    public void onItemClick(RecyclerItem item, int position) {
        // countryId is set only by fetchPractices, so this relies on loadData having run first;
        // otherwise null is passed as the country.
        if (item instanceof TextRegisterItem)
            RegistrationNationalServiceSearchActivity.start(this, countryId, RequestCode.REQUEST_CODE_NATIONAL_TEAM.getIntegerCode());
        else
            super.onItemClick(item, position);
    }

    /**
     * Empty because the practice list comes from the single request in loadData.
     */
    @Override
    public void loadMoreOnEtFocus() {

    }

    @Override
    public void loadMoreOnScroll() {

    }
}
