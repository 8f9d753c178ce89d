/*
 * Lets the user pick a country during registration and returns the choice to the launching
 * activity. loadData asks CountriesApiController for all countries behind a loading dialog.
 * handleRequestSuccess refills the shared baseVulaItems list from the response, dropping any entry
 * named Other, and the base search screen filters and shows that list. A tap or the empty-state
 * button runs selectedItem, which either opens the free-text name prompt for the other item or
 * sets RESULT_OK with the item's ID and name and finishes.
 */
package com.cyletix.vula.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.cyletix.vula.R;
import com.cyletix.vula.model.BaseResponse;
import com.cyletix.vula.model.BaseVulaModel;
import com.cyletix.vula.model.country.CountriesResponse;
import com.cyletix.vula.model.country.Country;
import com.cyletix.vula.util.EmptyState;
import com.cyletix.vula.webservice.Reachability;
import com.cyletix.vula.webservice.controller.CountriesApiController;

public class RegistrationCountrySearchActivity extends BaseItemSearchActivity {

    /**
     * args is passed as the launch options bundle, not as intent extras. A requestCode of -1
     * starts the screen without waiting for a result, so the caller gets no RESULT_REGISTER_*
     * extras back.
     */
    public static void start(Activity activity, Bundle args, String EXTRA_CODE, int requestCode) {

        Intent intent = new Intent(activity, RegistrationCountrySearchActivity.class);
        if (requestCode != -1)
            activity.startActivityForResult(intent, requestCode, args);
        else
            activity.startActivity(intent, args);
    }

    protected void fetchCountries() {
        showLoadingDialog();
        CountriesApiController.getCountries(null);

    }

    @Override
    public void handleRequestSuccess(String method, BaseResponse response) {
        // The cast assumes every success reaching this screen is a countries response; method is
        // not checked.
        CountriesResponse regionResponse = (CountriesResponse) response;

        // A null data list leaves the previous items in place; otherwise the list is cleared
        // first, so a repeated load does not duplicate countries.
        if (regionResponse.getData() != null) {
            baseVulaItems.clear();

            // Both sides are lower-cased and compared as whole strings, so Other, OTHER and other
            // are all dropped, while a name such as Other Country is kept.
            for (Country country : regionResponse.getData())
                if (!country.getName().toLowerCase().equals("Other".toLowerCase()))
                    baseVulaItems.add(country);
        }

    }

    @Override
    public void loadData() {
        fetchCountries();
    }

    @Override
    public void onItemClick(BaseVulaModel item) {
        selectedItem(item);
    }

    @Override
    public Class getCurrentClass() {
        return Country.class;
    }

    @Override
    public String getScreenTitle() {
        return getString(R.string.register_country_title);
    }

    @Override
    public String getSearchHint() {
        return getString(R.string.register_country_search);
    }

    @Override
    protected void setUpViewState() {
        // Chooses which empty state the base screen shows: NO_INTERNET when the device has no
        // network at this moment, otherwise SUCCESS_DEFAULT.
        if (!Reachability.isNetworkAvailable()) {
            emptyState = EmptyState.NO_INTERNET;
        } else {
            emptyState = EmptyState.SUCCESS_DEFAULT;
        }
    }

    @Override
    public String getNewItemMessage() {
        return getResources().getString(R.string.error_title_country_empty_search);
    }

    @Override
    public String getNewItemLink() {
        return getResources().getString(R.string.error_action_add_country);
    }

    private void selectedItem(BaseVulaModel item) {
        // The other item opens a prompt for a typed country name instead of finishing.
        if (checkOtherItemSelected(item))
            showEnterOtherItemName("Country");
        else {
            Intent resultIntent = new Intent();
            // With a null item the result is still RESULT_OK, but it carries ID -1 and no name
            // extra.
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
    protected int getPopInputTitle() {
        return R.string.popup_title_country_name;
    }

    @Override
    protected int getPopInputPositiveText() {
        return R.string.popup_action_country_name;
    }

    @Override
    protected String customEntryAnalyticsString() {
        return null;
    }

    @Override
    protected int getPopInputError() {
        return R.string.error_invalid_country_name;
    }

    @Override
    protected void onEmptyButtonClicked() {
        // Sends the base class's other item down the same path as a tap, so the name prompt opens
        // when checkOtherItemSelected recognises it.
        selectedItem(getOtherItem());
    }

    @Override
    public boolean canAddExtraItem() {
        return false;
    }

    /**
     * Left empty because the whole list comes from the single request in loadData, so there is
     * nothing more to page in on focus or scroll.
     */
    @Override
    public void loadMoreOnEtFocus() {

    }

    @Override
    public void loadMoreOnScroll() {

    }
}
