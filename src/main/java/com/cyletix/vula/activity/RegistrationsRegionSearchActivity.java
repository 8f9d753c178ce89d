/*
 * Shows a searchable list of regions for one country and returns the chosen region to the screen
 * that opened it. The base search screen calls loadData, which runs fetchRegions and reads the
 * country id that start put in the intent. The reply comes back through handleRequestSuccess,
 * which refills the shared baseVulaItems list. A list tap or the empty-state button both go to
 * selectedItem. That method either asks for a typed name or sets the result and closes.
 */
package com.cyletix.vula.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.cyletix.vula.R;
import com.cyletix.vula.model.BaseResponse;
import com.cyletix.vula.model.BaseVulaModel;
import com.cyletix.vula.model.region.Region;
import com.cyletix.vula.model.region.RegionsResponse;
import com.cyletix.vula.util.EmptyState;
import com.cyletix.vula.webservice.Reachability;
import com.cyletix.vula.webservice.controller.RegionsApiController;

public class RegistrationsRegionSearchActivity extends BaseItemSearchActivity {
    /**
     * Filled from the "countryId" intent extra in fetchRegions, falling back to 0 when the extra
     * is absent.
     */
    Long countryId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    public static void start(Activity fromActivity, Bundle bundle, Long countryId, int requestCode){
        Intent intent = new Intent(fromActivity, RegistrationsRegionSearchActivity.class);
        // Only the for-result path puts the countryId extra; with -1 the screen opens without it,
        // so fetchRegions reads 0.
        if (requestCode != -1) {
            intent.putExtra("countryId", countryId);
            fromActivity.startActivityForResult(intent, requestCode, bundle);
        } else {
            fromActivity.startActivity(intent, bundle);
        }
    }

    @Override
    public boolean canAddExtraItem() {
        return false;
    }

    /**
     * Left empty because all regions for the country arrive from the single request in
     * fetchRegions, so no further loading is triggered.
     */
    @Override
    public void loadMoreOnEtFocus() {

    }

    @Override
    public void loadMoreOnScroll() {

    }

    /**
     * Sends the base class's "other" item down the same path as a list tap, so it reaches the
     * name-entry branch of selectedItem when checkOtherItemSelected accepts it.
     */
    @Override
    protected void onEmptyButtonClicked() {
        selectedItem(getOtherItem());
    }

    @Override
    protected String customEntryAnalyticsString() {
        return null;
    }

    @Override
    protected int getPopInputTitle() {
        return R.string.popup_title_region_name;
    }

    @Override
    protected int getPopInputPositiveText() {
        return R.string.popup_action_region_name;
    }

    @Override
    protected int getPopInputError() {
        return R.string.error_invalid_region_name;
    }

    @Override
    protected void setUpViewState(){
        // The network check runs once at setup, so the empty state does not change if connectivity
        // returns later.
        if (!Reachability.isNetworkAvailable()) {
            emptyState = EmptyState.NO_INTERNET;
        } else {
            emptyState = EmptyState.SUCCESS_DEFAULT;
        }
    }

    protected void fetchRegions(){
        // The loading dialog is shown before the request, and the region list is filled later in
        // handleRequestSuccess.
        showLoadingDialog();
        countryId = getIntent().getLongExtra("countryId", 0L);
        RegionsApiController.getRegionsInCountry(countryId);
    }

    @Override
    public String getNewItemMessage() {
        return getResources().getString(R.string.error_title_region_empty_search);
    }

    @Override
    public String getNewItemLink() {
        return getResources().getString(R.string.error_action_add_region);
    }

    @Override
    public String getSearchHint() {
        return getString(R.string.register_region_search);
    }

    @Override
    public Class getCurrentClass() {
        return Region.class;
    }

    @Override
    public String getScreenTitle() {
        return getString(R.string.register_region_title);
    }

    @Override
    public void loadData() {
        fetchRegions();
    }

    @Override
    public void onItemClick(BaseVulaModel baseVulaModel) {
        selectedItem(baseVulaModel);
    }

    private void selectedItem(BaseVulaModel baseVulaModel) {
        // The "other" entry leads to a typed-name prompt instead of returning a result here.
        if (checkOtherItemSelected(baseVulaModel)) {
            // enter name
            showEnterOtherItemName("Region");

        } else {
            // return the selected region from the search screen
            Intent intent = new Intent();
            if (baseVulaModel != null) {
                intent.putExtra("RESULT_REGISTER_ITEM_ID", baseVulaModel.getId());
                intent.putExtra("RESULT_REGISTER_ITEM_NAME", baseVulaModel.getName());
            } else {
                // A null selection still returns RESULT_OK, with id -1 and no name extra.
                intent.putExtra("RESULT_REGISTER_ITEM_ID", -1);
            }
            // The result must be set before finish so the caller's onActivityResult receives it.
            setResult(RESULT_OK, intent);
            finish();
        }
    }

    @Override
    public void handleRequestSuccess(final String method, final BaseResponse baseResponse) {
        RegionsResponse regionsResponse = (RegionsResponse) baseResponse;

        // When data is null the current items are kept rather than cleared.
        if (regionsResponse.getData() != null) {
            baseVulaItems.clear();
            for (Region region : regionsResponse.getData()) {
                // The comparison ignores case, so "OTHER" or "other" from the server is also
                // dropped from the list.
                if (!region.getName().toLowerCase().equals("Other".toLowerCase()))
                    baseVulaItems.add(region);
            }
        }
    }
}
