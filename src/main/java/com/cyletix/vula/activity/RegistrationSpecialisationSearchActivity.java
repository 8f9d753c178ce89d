/*
 * Lets the user pick a medical specialisation during registration and returns it to the caller.
 * loadData requests the basic specialisation list behind a loading dialog, and any success refills
 * baseVulaItems for the base search screen. A tap goes through itemSelected, which either prompts
 * for a typed speciality name or sets RESULT_OK with the item's ID and specialisation name and
 * finishes. The empty-state button passes null instead of the base class's other item.
 */
package com.cyletix.vula.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.cyletix.vula.R;
import com.cyletix.vula.model.BaseResponse;
import com.cyletix.vula.model.BaseVulaModel;
import com.cyletix.vula.model.specialisations.Specialisation;
import com.cyletix.vula.model.specialisations.SpecialisationsResponse;
import com.cyletix.vula.util.EmptyState;
import com.cyletix.vula.webservice.Reachability;
import com.cyletix.vula.webservice.controller.SpecialisationApiController;

public class RegistrationSpecialisationSearchActivity extends BaseItemSearchActivity {

    public static void start(Activity activity, Bundle args, int requestCode) {
        Intent intent = new Intent(activity, RegistrationSpecialisationSearchActivity.class);
        if (requestCode != -1)
            activity.startActivityForResult(intent, requestCode, args);
        else
            activity.startActivity(intent, args);

    }

    private void fetchSpecialisations() {
        showLoadingDialog();
        SpecialisationApiController.getBasicSpecialisations();
    }

    @Override
    protected String customEntryAnalyticsString() {
        return "evRBHCustomSpecialisationSelected";
    }

    @Override
    public void handleRequestSuccess(String method, BaseResponse response) {
        // The cast assumes every success reaching this screen is a specialisations response;
        // method is not checked.
        SpecialisationsResponse facilityResponse = (SpecialisationsResponse) response;

        // A null data list keeps the old items; otherwise the list is cleared first, so a reload
        // replaces it.
        if (facilityResponse.getData() != null) {
            baseVulaItems.clear();
            baseVulaItems.addAll(facilityResponse.getData());
        }
    }

    @Override
    public void loadData() {
        fetchSpecialisations();
    }

    @Override
    public void onItemClick(BaseVulaModel item) {
        itemSelected(item);
    }

    @Override
    public Class getCurrentClass() {
        return Specialisation.class;
    }

    @Override
    public String getScreenTitle() {
        return getString(R.string.register_specialisation_title);
    }

    @Override
    public String getSearchHint() {
        return getString(R.string.register_specialisation_search);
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
        return getResources().getString(R.string.error_title_specializations_empty_search);
    }

    @Override
    public String getNewItemLink() {
        return getResources().getString(R.string.error_action_add_specialization);
    }

    @Override
    public boolean skipOther() {
        return true;
    }

    @Override
    protected void onEmptyButtonClicked() {
        // Passes null rather than getOtherItem(). Unless checkOtherItemSelected treats null as the
        // other item, this finishes with ID -1 and no name.
        itemSelected(null);
    }

    private void itemSelected(BaseVulaModel item) {
        // The other item opens the speciality-name prompt instead of finishing.
        if (checkOtherItemSelected(item))
            showEnterOtherItemName("Specialisation");
        else {
            Intent resultIntent = new Intent();
            if (item != null) {
                resultIntent.putExtra("RESULT_REGISTER_ITEM_ID", item.getId());
                // The name comes from getSpecialisationName rather than getName, so the item must
                // be a Specialisation or the cast throws.
                resultIntent.putExtra("RESULT_REGISTER_ITEM_NAME", ((Specialisation) item).getSpecialisationName());
            } else
                resultIntent.putExtra("RESULT_REGISTER_ITEM_ID", -1);
            setResult(RESULT_OK, resultIntent);
            finish();
        }
    }

    @Override
    protected int getPopInputTitle() {
        return R.string.popup_title_speciality_name;
    }

    @Override
    protected int getPopInputPositiveText() {
        return R.string.popup_action_speciality_name;
    }

    @Override
    protected int getPopInputError() {
        return R.string.error_invalid_speciality_name;
    }

    /**
     * Empty because the list comes from the single request in loadData.
     */
    @Override
    public void loadMoreOnEtFocus() {

    }

    @Override
    public void loadMoreOnScroll() {

    }
}
