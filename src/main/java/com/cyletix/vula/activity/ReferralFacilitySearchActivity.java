/*
 * Searches facilities that can take a referral, in two sections: the user's own province, loaded
 * when the screen loads, and other provinces, loaded only when the user scrolls for more or a
 * search finds nothing. Each load goes through a VulaWebCache callback that stores its list and
 * calls setupItemsRecycler. That method filters both lists by the query, builds one flat list with
 * placeholder, spinner and invite rows, and wraps the item adapter in a sectioned adapter. The
 * scroll helper's current page tracks progress: 1 after the own-province load, 2 once other
 * provinces arrive, and page 2 blocks further fetches. A click reported with position -1 shares
 * the app.
 */
package com.cyletix.vula.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.core.app.ActivityOptionsCompat;

import com.cyletix.vula.R;
import com.cyletix.vula.adapter.SearchItemAdapter;
import com.cyletix.vula.adapter.SectionedRecyclerViewAdapterHelper;
import com.cyletix.vula.analytics.GenericAnalytics;
import com.cyletix.vula.main.DialogUtils;
import com.cyletix.vula.main.VulaUtils;
import com.cyletix.vula.model.BaseVulaModel;
import com.cyletix.vula.model.EmptyItemModel;
import com.cyletix.vula.model.NewItemModel;
import com.cyletix.vula.model.SpinnerModel;
import com.cyletix.vula.model.facilities.Facility;
import com.cyletix.vula.util.DividerItemDecoratorUtil;
import com.cyletix.vula.util.EmptyState;
import com.cyletix.vula.util.OnRecyclerviewItemClickListener;
import com.cyletix.vula.util.VulaPreferences;
import com.cyletix.vula.webcache.HTTPUnauthorisedException;
import com.cyletix.vula.webcache.VulaWebCache;
import com.cyletix.vula.webcache.VulaWebCacheCallback;
import com.cyletix.vula.webservice.controller.BaseApiController;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ReferralFacilitySearchActivity extends RegistrationFacilitySearchActivity implements OnRecyclerviewItemClickListener {

    /**
     * Count of facility rows across both sections, not counting placeholder, spinner or invite
     * rows; returned by getVisibleItemCount.
     */
    private int foundFacilities = 0;
    private SearchItemAdapter searchItemAdapter;
    /**
     * Adapter position of the other-province header, counting the first header; onItemClick uses
     * it to map positions back into filteredBaseVulaItems.
     */
    private int secondSectionPosition;
    /**
     * Remembered so that an adapter rebuilt in setupItemsRecycler gets the same loading state.
     */
    private boolean loadingItemVisible = false;
    /**
     * While true, fetchOtherProvinceFacilities returns without starting a request.
     */
    private boolean fetchingOtherFacilities;
    /**
     * Set once an other-province fetch is asked for and never cleared here; until then stored
     * other-province results are not shown.
     */
    private boolean showOtherProvinces = false;
    /**
     * Null until the matching request succeeds; setupItemsRecycler treats null as no rows.
     */
    private List<Facility> facilitiesInMyProvince = null;
    private List<Facility> facilitiesInOtherProvinces = null;

    private void fetchOtherProvinceFacilities() {
        fetchOtherProvinceFacilities(true);
    }

    private void fetchOtherProvinceFacilities(final boolean usePageSize) {
        // Set before the guard, so even a skipped call lets stored other-province results show on
        // the next rebuild.
        showOtherProvinces = true;
        // Returns while a fetch is flagged or once the page has reached 2.
        if (fetchingOtherFacilities || fetchOtherProvinceFacilitiesComplete())
            return;
        showLoadingItem(true);

        long otherCountryId = VulaPreferences.getCurrentCountryId(this);
        long currentProvinceId = VulaPreferences.getCurrentProvinceId(this);
        // A preference value of -1 means none is set and is passed as null.
        VulaWebCache.getReferrableFacilitiesForCountry(otherCountryId == -1 ? null : otherCountryId, currentProvinceId == -1 ? null : currentProvinceId, new VulaWebCacheCallback<List<Facility>>() {
            @Override
            public void onFailure(Throwable error, boolean isLast, long currentPage, long totalSize) {
                // An unauthorised reply logs the user out and leaves the screen as it is.
                if (error instanceof HTTPUnauthorisedException)
                    VulaPreferences.doLogout(ReferralFacilitySearchActivity.this);
                else {
                    showLoadingItem(false);
                    fetchingOtherFacilities = true; // no new fetch starts while the screen is rebuilt below
                    attemptedRequest = true; // set this as if request was made to allow screen to display,
                    DialogUtils.dismissProgressDialog(ReferralFacilitySearchActivity.this, progressDialog);
                    progressDialog = null;
                    // firstLoad false updates the existing adapter instead of creating and
                    // attaching a new one.
                    setupItemsRecycler(false, currentSearchQuery);
                    fetchingOtherFacilities = false;
                }
            }

            @Override
            public void onSuccess(List<Facility> results, boolean isLast, long currentPage, long totalSize) {
                DialogUtils.dismissProgressDialog(ReferralFacilitySearchActivity.this, progressDialog);
                progressDialog = null;
                showLoadingItem(false);
                fetchingOtherFacilities = false;
                // Two pages in all: own province is page 1 and other provinces page 2.
                infiniteRecyclerScrollHelper.setTotalPageSize(2);
                infiniteRecyclerScrollHelper.setLoading(false);
                // we need to set here the current page to be 2 minimum in order to trigger the no facilities for other provinces view
                infiniteRecyclerScrollHelper.setCurrentPage(2);
                attemptedRequest = true;
                haveResults = true;
                facilitiesInOtherProvinces = results;
                setupItemsRecycler(false, currentSearchQuery); // update the displayed province and other province facilities
            }
        });
    }

    /**
     * Complete means the current page is 2, which in this class only the other-province success
     * sets.
     */
    private boolean fetchOtherProvinceFacilitiesComplete() {
        return infiniteRecyclerScrollHelper.getCurrentPage() == 2;
    }

    /**
     * Loads the user's province; with showProgress a dialog is shown, and either callback
     * dismisses it.
     */
    private void getFacilitiesInMyProvince(boolean showProgress) {
        if (showProgress)
            showLoadingDialog();
        long provinceId = VulaPreferences.getCurrentProvinceId(this);
        VulaWebCache.getReferrableFacilitiesForProvince(provinceId == -1 ? null : provinceId, new VulaWebCacheCallback<List<Facility>>() {
            @Override
            public void onFailure(Throwable error, boolean isLast, long currentPage, long totalSize) {
                if (error instanceof HTTPUnauthorisedException)
                    VulaPreferences.doLogout(ReferralFacilitySearchActivity.this);
                else {
                    showLoadingItem(false);
                    fetchingOtherFacilities = false;
                    attemptedRequest = true; // set this as if request was made to allow screen to display,
                    DialogUtils.dismissProgressDialog(ReferralFacilitySearchActivity.this, progressDialog);
                    progressDialog = null;
                    // firstLoad true creates and attaches the adapter even when the load fails, so
                    // the empty state can show.
                    setupItemsRecycler(true, currentSearchQuery);
                }
            }

            @Override
            public void onSuccess(List<Facility> results, boolean isLast, long currentPage, long totalSize) {
                DialogUtils.dismissProgressDialog(ReferralFacilitySearchActivity.this, progressDialog);
                progressDialog = null;
                showLoadingItem(false);
                fetchingOtherFacilities = false;
                infiniteRecyclerScrollHelper.setTotalPageSize(2);
                infiniteRecyclerScrollHelper.setLoading(false);
                // Page 1 marks the own province as loaded and other provinces as still to fetch;
                // it also moves a finished page 2 back to 1.
                infiniteRecyclerScrollHelper.setCurrentPage(1);
                attemptedRequest = true;
                haveResults = true;
                facilitiesInMyProvince = results;
                // firstLoad true builds a new adapter and sets it on the recycler.
                setupItemsRecycler(true, currentSearchQuery); // update the displayed province and other province facilities
            }
        });
    }

    /**
     * The adapter update is posted to the recycler's queue, but the flag changes at once, so a
     * rebuild that runs first already uses the new value.
     */
    private void showLoadingItem(final boolean show) {
        recyclerItems.post(new Runnable() {
            @Override
            public void run() {
                searchItemAdapter.setLoading(show);
            }
        });
        loadingItemVisible = show;
    }

    /**
     * A request code of -1 launches without waiting for a result; any other value uses
     * startActivityForResult.
     */
    public static void start(Activity activity, Bundle options, int requestCode) {
        Intent intent = new Intent(activity, ReferralFacilitySearchActivity.class);
        if (requestCode != -1)
            activity.startActivityForResult(intent, requestCode, options);
        else
            activity.startActivity(intent, options);
    }

    @Override
    public String getScreenTitle() {
        return getString(R.string.title_facilities);
    }

    @Override
    protected int getVisibleItemCount() {
        return foundFacilities;
    }

    @Override
    protected void fetchFacilities() {
        // nothing to do, facilities are fetched in getFacilitiesInMyProvince
    }

    @Override
    public void loadData() {
        // Loading goes straight to the own-province request with a progress dialog.
        getFacilitiesInMyProvince(true);
    }

    @Override
    public void loadMoreOnEtFocus() {
        GenericAnalytics.logEvent("evRBHFacilitySearch");
    }

    @Override
    public void loadMoreOnScroll() {
        GenericAnalytics.logEvent("evRBHFacilityScroll");
        // Scrolling to the end is what pulls in other provinces.
        fetchOtherProvinceFacilities();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // After the base back handling, pending calls are cancelled and the loading row is
        // cleared.
        BaseApiController.cancelAllCalls();
        fetchingOtherFacilities = false;
        showLoadingItem(false);
        GenericAnalytics.logEvent("evRBHFacilityBackPressed");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Cleared after the base setup; a rebuild with null lists shows only placeholder, spinner
        // and invite rows.
        facilitiesInOtherProvinces = null;
        facilitiesInMyProvince = null;
        // show keyboard
        etSearch.postDelayed(new Runnable() {
            @Override
            public void run() {
                etSearch.requestFocus();
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                imm.showSoftInput(etSearch, InputMethodManager.SHOW_IMPLICIT);
            }
        }, 500);
    }

    @Override
    protected void onEmptyButtonClicked() {
        VulaUtils.shareVula(this);
    }

    @Override
    public void onItemClick(View view, int position, int viewID) {
        // -1 is handled as the empty-state button and shares the app.
        if (position != -1) {
            BaseApiController.cancelAllCalls();
            fetchingOtherFacilities = false;
            showLoadingItem(false);
            // we have two sections and therefore two position subtractions
            // one for the section items ahead of it in the adapter
            // one for excluding the section position itself
            int relativePos = position < secondSectionPosition ? position - 1 : position - 2;
            final BaseVulaModel baseVulaModel = filteredBaseVulaItems.get(relativePos);
            HashMap<String, Object> params = new HashMap<>();
            params.put("facilityid", baseVulaModel.getId());
            params.put("facility", baseVulaModel.getName());
            params.put("selectedOn", "SearchPage");
            GenericAnalytics.logEvent("evRBHFacilitySelected", params);

            ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(this,
                    etSearch, "etSearch");
            PracticesActivity.start(this, options.toBundle(), baseVulaModel.getId(), baseVulaModel.getName());
        } else
            onEmptyButtonClicked();
    }

    @Override
    protected void onResume() {
        super.onResume();
        etSearch.setHint(getString(R.string.search_facility));
    }

    @Override
    protected void setUpViewState() {
        // Every case with data ends in SUCCESS_DEFAULT; the only other effect is starting the
        // other-province fetch when a search finds nothing.
        if (noInternetNoData())
            emptyState = EmptyState.NO_INTERNET;
        else if (internetAvailableNoData())
            emptyState = EmptyState.SUCCESS_DEFAULT;
        else {
            if (noSearchedItems()) {
                // A search with no matches among loaded rows pulls in other provinces, at most
                // until page 2 is reached.
                if (!fetchOtherProvinceFacilitiesComplete())
                    fetchOtherProvinceFacilities();
                emptyState = EmptyState.SUCCESS_DEFAULT;
            } else
                emptyState = EmptyState.SUCCESS_DEFAULT;
        }
    }

    @Override
    protected boolean worksOffline() {
        return true;
    }

    @Override
    protected void setupItemsRecycler(boolean firstLoad, String query) {
        List<Facility> currentResults = new ArrayList<>();
        List<Facility> otherResults = new ArrayList<>();
        // Only a non-empty query counts as search mode and makes the scroll helper handle layout
        // changes.
        boolean inSearchMode = query != null && query.length() > 0;
        if (inSearchMode)
            infiniteRecyclerScrollHelper.handleLayoutChanges();
        if (facilitiesInMyProvince != null) {
            // An empty but non-null query still goes through search; only null takes the list as
            // it is.
            if (query != null)
                currentResults.addAll(search(query, facilitiesInMyProvince));
            else
                currentResults.addAll(facilitiesInMyProvince);
        }

        // Other-province rows stay hidden until a fetch has been asked for, even when results are
        // stored.
        if (showOtherProvinces && facilitiesInOtherProvinces != null) {
            if (query != null)
                otherResults.addAll(search(query, facilitiesInOtherProvinces));
            else
                otherResults.addAll(facilitiesInOtherProvinces);
        }

        filteredBaseVulaItems = new ArrayList<>();
        filteredBaseVulaItems.addAll(currentResults);
        foundFacilities = currentResults.size();
        // An empty own-province section gets one placeholder row, whose message depends on whether
        // a query is set.
        if (currentResults.size() == 0) {
            if (VulaUtils.isBlankOrNull(query))
                filteredBaseVulaItems.add(new EmptyItemModel(R.string.empty_facilities_in_my_province));
            else
                filteredBaseVulaItems.add(new EmptyItemModel(R.string.empty_facilities_search_in_my_province));
        }
        // Own-province rows plus one for the first header give the second header's adapter
        // position, e.g. 3 rows give 4; onItemClick and the dividers rely on this value.
        secondSectionPosition = filteredBaseVulaItems.size() + 1;
        filteredBaseVulaItems.addAll(otherResults);
        foundFacilities += otherResults.size();
        // The other-province placeholder shows only after that fetch completes, so an unfetched
        // section has no empty message.
        if (otherResults.size() == 0 && fetchOtherProvinceFacilitiesComplete()) {
            if (VulaUtils.isBlankOrNull(query))
                filteredBaseVulaItems.add(new EmptyItemModel(R.string.empty_facilities_in_other_province));
            else
                filteredBaseVulaItems.add(new EmptyItemModel(R.string.empty_facilities_search_in_other_province));
        }
        // Spinner and invite rows always end the list.
        filteredBaseVulaItems.add(new SpinnerModel());
        filteredBaseVulaItems.add(new NewItemModel(R.string.new_facility_invite_message, R.string.new_facility_invite_link, R.string.new_facility_email_subject, R.string.new_facility_email_text));

        // Dividers go at the top and at the second header.
        final List<Integer> dividerPositions = new ArrayList<Integer>() {{
            add(0);
        }};
        dividerPositions.add(secondSectionPosition);

        // Only the first load creates the item adapter; later rebuilds pass the new rows to
        // addItems.
        if (firstLoad)
            searchItemAdapter = new SearchItemAdapter(this, filteredBaseVulaItems, SearchItemAdapter.ReferralItemViewType.SEARCH_FACILITIES, this, query);
        else
            searchItemAdapter.addItems(filteredBaseVulaItems, true, query);
        searchItemAdapter.setLoading(loadingItemVisible);
        // The first section shows only when a province is set (id not -1).
        List<SectionedRecyclerViewAdapterHelper.Section> sections = new ArrayList<>();
        List<EmptyState> stateList = new ArrayList<>();
        // Four empty-section states go to the own province; the other-province section gets a copy
        // with the last one removed, three in all.
        stateList.add(EmptyState.EMPTY_SECTION_STATE);
        stateList.add(EmptyState.EMPTY_SECTION_STATE);
        stateList.add(EmptyState.EMPTY_SECTION_STATE);
        stateList.add(EmptyState.EMPTY_SECTION_STATE);
        List<EmptyState> otherProvinceStates = new ArrayList<>(stateList);
        otherProvinceStates.remove(otherProvinceStates.size() - 1);

        // Sections
        sections.add(new SectionedRecyclerViewAdapterHelper.Section(0, getString(R.string.title_province_facilities), stateList, this, VulaPreferences.getCurrentProvinceId(this) != -1));
        // Its header sits at item index secondSectionPosition - 1, after all first-section rows
        // including any placeholder.
        sections.add(new SectionedRecyclerViewAdapterHelper.Section(secondSectionPosition - 1, getString(R.string.title_other_province_facilities), otherProvinceStates, this, true, true));

        //Add your adapter to the sectionAdapter
        SectionedRecyclerViewAdapterHelper.Section[] dummy = new SectionedRecyclerViewAdapterHelper.Section[sections.size()];
        // A new sectioned wrapper is built on every rebuild; its last flag is true when the query
        // is non-empty.
        SectionedRecyclerViewAdapterHelper sectionedRecyclerViewAdapter =
                new SectionedRecyclerViewAdapterHelper(this, R.layout.section_title, R.id.section_text, searchItemAdapter, !TextUtils.isEmpty(query));
        sectionedRecyclerViewAdapter.setSections(sections.toArray(dummy));

        DividerItemDecoratorUtil.addDecorator(recyclerItems, dividerPositions);
        if (firstLoad)
            recyclerItems.setAdapter(sectionedRecyclerViewAdapter); // set adapter for firstLoad only
        if (attemptedRequest) { // only do this when we know request has been made
            setUpViewState(); // set the view state
            showViewState(); // show the view state
        }
    }
}
