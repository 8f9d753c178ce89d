/*
 * Provides an abstract search screen that lists items, filters them by the text typed in the
 * search box and returns the chosen or custom-typed item to the caller as an activity result.
 * Subclasses fill baseVulaItems through loadData and handleRequestSuccess. Every rebuild goes
 * through setupItemsRecycler, which refreshes filteredBaseVulaItems through getRecyclerItems. Once
 * a request callback has set attemptedRequest, the rebuild also lets setUpViewState pick
 * emptyState before showViewState toggles the views. Text edits, request callbacks and the
 * no-internet retry all rebuild with currentSearchQuery. Tapping the trailing add row or an
 * onboarding empty-state action opens a dialog whose text is returned as a custom entry.
 */
package com.cyletix.vula.activity;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.cyletix.vula.R;
import com.cyletix.vula.adapter.RecyclerItemAdapter;
import com.cyletix.vula.analytics.GenericAnalytics;
import com.cyletix.vula.main.DialogUtils;
import com.cyletix.vula.main.VulaUtils;
import com.cyletix.vula.model.BaseResponse;
import com.cyletix.vula.model.BaseVulaModel;
import com.cyletix.vula.model.RequestFailed;
import com.cyletix.vula.recycler.OnRecyclerViewItemClickListener;
import com.cyletix.vula.recycler.items.RecyclerItem;
import com.cyletix.vula.recycler.items.RegisterItem;
import com.cyletix.vula.recycler.items.RegisterNewItem;
import com.cyletix.vula.util.DividerItemDecoratorUtil;
import com.cyletix.vula.util.EmptyState;
import com.cyletix.vula.util.InfiniteRecyclerLinearLayoutManager;
import com.cyletix.vula.util.InfiniteRecyclerScrollHelper;
import com.cyletix.vula.views.EmptyStateView;
import com.cyletix.vula.webservice.Reachability;
import com.cyletix.vula.webservice.controller.BaseApiController;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseItemSearchActivity extends BaseActivity implements OnRecyclerViewItemClickListener, EmptyStateView.OnActionClicked, DialogInterface.OnCancelListener {

    /**
     * Matched case-insensitively wherever it is used, so "OTHER" and "other" both count as this
     * entry.
     */
    public static final String SKIP_OTHER_NAME = "Other";

    protected EditText etSearch;
    protected RecyclerView recyclerItems;
    protected InfiniteRecyclerScrollHelper infiniteRecyclerScrollHelper;
    protected RecyclerItemAdapter searchItemAdapter;
    protected EmptyStateView emptyStateView;
    /**
     * Full unfiltered list as filled by the subclass; filtering never removes anything from it.
     */
    protected List<BaseVulaModel> baseVulaItems = new ArrayList<>();
    /**
     * Subset actually shown, replaced with a new list by getBaseRecyclerItems on each rebuild;
     * getVisibleItemCount reads its size.
     */
    protected List<BaseVulaModel> filteredBaseVulaItems = new ArrayList<>();

    /**
     * Starts as loading, so once showViewState runs before a subclass changes it, the search box,
     * list and empty view are all hidden.
     */
    protected EmptyState emptyState = EmptyState.LOADING_DEFAULT;
    /**
     * Set by the first success or failure callback; until then setupItemsRecycler skips
     * setUpViewState and showViewState entirely.
     */
    protected boolean attemptedRequest = false;
    /**
     * Set only after a successful response; onCancel finishes the screen only while this is still
     * false.
     */
    protected boolean haveResults = false;

    protected ProgressDialog progressDialog;
    /**
     * Null when the search box is empty, never the empty string, so search returns the full list
     * unchanged.
     */
    protected String currentSearchQuery = null;


    public abstract String getScreenTitle();

    public abstract String getSearchHint();

    public abstract void loadData();

    public abstract void handleRequestSuccess(String method, BaseResponse baseResponse);

    public abstract void loadMoreOnScroll();

    public abstract void loadMoreOnEtFocus();

    public abstract Class getCurrentClass();

    public abstract void onItemClick(BaseVulaModel baseVulaItem);

    protected abstract String customEntryAnalyticsString();

    protected abstract void setUpViewState();

    protected abstract int getPopInputTitle();

    protected abstract int getPopInputError();

    protected abstract int getPopInputPositiveText();

    /**
     * Uppercases the first character and lowercases the rest, e.g. "gENERAL" becomes "General";
     * null and empty input are returned as given.
     */
    public static String capitalize(String s) {
        if (s == null || s.isEmpty())
            return s;
        return s.substring(0, 1).toUpperCase() + s.substring(1).toLowerCase();
    }

    /**
     * When a subclass returns true, the "Other" entry is dropped both from the unfiltered listing
     * and from search results.
     */
    protected boolean skipOther() {
        return false;
    }

    /**
     * When true, scroll and focus loading run even with no network connection.
     */
    protected boolean worksOffline() {
        return false;
    }

    /**
     * Decides whether the trailing RegisterNewItem row, which opens the custom-entry dialog, is
     * appended after the matches.
     */
    public boolean canAddExtraItem() {
        return true;
    }

    /**
     * Success shows the list and search box; loading hides both plus the empty view; any other
     * state shows the empty view with that state and keeps the search box visible but hides the
     * list.
     */
    protected void showViewState() {

        if (emptyState == EmptyState.SUCCESS_DEFAULT) {
            emptyStateView.setVisible(false);
            etSearch.setVisibility(View.VISIBLE);
            recyclerItems.setVisibility(View.VISIBLE);
        } else if (emptyState == EmptyState.LOADING_DEFAULT) {
            emptyStateView.setVisible(false);
            etSearch.setVisibility(View.GONE);
            recyclerItems.setVisibility(View.GONE);
        } else {
            emptyStateView.setState(emptyState);
            etSearch.setVisibility(View.VISIBLE);
            recyclerItems.setVisibility(View.GONE);
        }
    }

    protected int getVisibleItemCount() {
        return filteredBaseVulaItems == null ? 0 : filteredBaseVulaItems.size();
    }

    /**
     * True when text was typed but nothing matched, e.g. query "xyz" with zero filtered items; the
     * next two predicates split the empty case further by network availability and blank text.
     */
    protected boolean noSearchedItems() {
        return !TextUtils.isEmpty(etSearch.getText()) && (getVisibleItemCount() == 0);
    }

    protected boolean noInternetNoData() {
        return !Reachability.isNetworkAvailable() && (getVisibleItemCount() == 0);
    }

    protected boolean internetAvailableNoData() {
        return Reachability.isNetworkAvailable() && TextUtils.isEmpty(etSearch.getText()) && (getVisibleItemCount() == 0);
    }

    public String getNewItemMessage() {
        return "No item found";
    }

    public String getNewItemLink() {
        return "Add it";
    }


    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The empty-state listener is bound before setupScreenTheme because that method sets the
        // hint on etSearch.
        setContentView(R.layout.activity_new_facility_search);

        etSearch = (EditText) findViewById(R.id.edit_text_search);

        emptyStateView = findViewById(R.id.rl_empty);
        emptyStateView.setOnActionClicked(this);

        setupScreenTheme();

        etSearch = (EditText) findViewById(R.id.edit_text_search);
        recyclerItems = this.findViewById(R.id.recycler_facilities);
        recyclerItems.setHasFixedSize(true);

        InfiniteRecyclerLinearLayoutManager linearLayoutManager = new InfiniteRecyclerLinearLayoutManager(this);
        recyclerItems.setLayoutManager(linearLayoutManager);

        // Each time the helper asks for more, it is reset and then the subclass loads more;
        // offline nothing happens unless worksOffline is true.
        infiniteRecyclerScrollHelper = new InfiniteRecyclerScrollHelper(linearLayoutManager) {
            @Override
            public void loadMoreItems(int startIndex) {
                if (Reachability.isNetworkAvailable() || worksOffline()) {
                    infiniteRecyclerScrollHelper.reset();
                    loadMoreOnScroll();
                }
            }
        };

        recyclerItems.addOnScrollListener(infiniteRecyclerScrollHelper);

        etSearch.addTextChangedListener(new OnSearchQueryChanges());
        // Gaining focus triggers loadMoreOnEtFocus under the same connectivity rule as scrolling.
        etSearch.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (v.hasFocus() && (Reachability.isNetworkAvailable() || worksOffline())) {
                    loadMoreOnEtFocus();
                }
            }
        });

        // loadData runs before the first rebuild, so items already available at this point are
        // listed immediately.
        loadData();
        setupItemsRecycler(true, currentSearchQuery);

    }

    /**
     * The hint and title are set only when an action bar exists after setSupportActionBar.
     */
    private void setupScreenTheme() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        androidx.appcompat.app.ActionBar supportActionBar = getSupportActionBar();
        if (supportActionBar != null) {
            supportActionBar.setDisplayHomeAsUpEnabled(true);
            supportActionBar.setDisplayShowHomeEnabled(true);

            etSearch.setHint(getSearchHint());
            supportActionBar.setTitle(getScreenTitle());
        }
    }

    private class OnSearchQueryChanges implements TextWatcher {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // Empty text maps to null so the full list returns, and every edit rebuilds with a
            // brand-new adapter.
            if (TextUtils.isEmpty(s)) {
                currentSearchQuery = null;
            } else {
                currentSearchQuery = s.toString();
            }

            setupItemsRecycler(true, currentSearchQuery);
        }
    }

    /**
     * With newAdapter true a fresh adapter is created and attached; with false the items are
     * handed to the existing adapter through addItems, so searchItemAdapter must already exist, as
     * it does after onCreate.
     */
    protected void setupItemsRecycler(boolean newAdapter, @Nullable String searchQuery) {

        List<RecyclerItem> recyclerItems = getRecyclerItems(searchQuery);
        if (newAdapter) {
            searchItemAdapter = new RecyclerItemAdapter(recyclerItems, searchQuery, this);
        } else {
            searchItemAdapter.addItems(recyclerItems, true, searchQuery);
        }

        if (newAdapter) {
            this.recyclerItems.setAdapter(searchItemAdapter);
        }

        DividerItemDecoratorUtil.addDecorator(this.recyclerItems, null);

        if (attemptedRequest) {
            setUpViewState();
            showViewState();
        }

    }

    protected List<RecyclerItem> getRecyclerItems(@Nullable String searchQuery) {
        return getBaseRecyclerItems(searchQuery);
    }

    /**
     * A null query returns the same list instance; otherwise a new list keeps names containing the
     * query case-insensitively, e.g. "card" keeps "Cardiology". With skipOther the "Other" entry
     * is dropped even when it matches. Each name is lowercased, so names are expected to be
     * non-null.
     */
    public <T extends BaseVulaModel> List<T> search(@Nullable String query, List<T> baseVulaItems) {
        boolean skipOther = skipOther();

        if (query == null) {
            return baseVulaItems;
        }

        List<T> filteredItems = new ArrayList<>();
        for (T baseVulaItem : baseVulaItems) {
            if (skipOther && SKIP_OTHER_NAME.toLowerCase().equals(baseVulaItem.getName().toLowerCase())) {
                //do nothing
            } else if (baseVulaItem.getName().toLowerCase().contains(query.toLowerCase())) {
                filteredItems.add(baseVulaItem);
            }
        }

        return filteredItems;
    }


    /**
     * Regular rows forward their model to the subclass; the add row opens the custom-entry dialog.
     */
    @Override
    public void onItemClick(RecyclerItem recyclerItem, int position) {
        if (recyclerItem instanceof RegisterItem) {
            onItemClick(((RegisterItem) recyclerItem).getBaseVulaModel());
        } else if (recyclerItem instanceof RegisterNewItem) {
            showEnterOtherItemName(getScreenTitle());
        }
    }

    @Override
    public void onActionClicked(EmptyState state) {
        // Every onboarding empty-search or no-data state opens the custom-entry dialog;
        // NO_INTERNET reloads and rebuilds with a new adapter; other states are ignored.
        switch (state) {
            case ON_BOARDING_PRACTICE_NO_DATA:
            case ON_BOARDING_PRACTICE_EMPTY_SEARCH:
            case ON_BOARDING_SPECIALIZATION_EMPTY_SEARCH:
            case ON_BOARDING_SPECIALIZATION_NO_DATA:
            case ON_BOARDING_USER_TYPE_NO_DATA:
            case ON_BOARDING_USER_TYPE_EMPTY_SEARCH:
            case ON_BOARDING_FACILITY_EMPTY_SEARCH:
            case ON_BOARDING_FACILITY_NO_DATA:
                showEnterOtherItemName(getCurrentClass().getSimpleName());
                break;
            case NO_INTERNET:
                loadData();
                setupItemsRecycler(true, currentSearchQuery);
                break;
            default:
                break;
        }
    }

    /**
     * A null model also counts as "Other" being selected.
     */
    protected boolean checkOtherItemSelected(BaseVulaModel baseVulaModel) {
        return baseVulaModel == null || baseVulaModel.getName().toLowerCase().equals(SKIP_OTHER_NAME.toLowerCase());
    }

    /**
     * Returns the first "Other" in the full list, or null when there is none.
     */
    protected BaseVulaModel getOtherItem() {
        for (BaseVulaModel baseVulaModel : baseVulaItems) {
            if (baseVulaModel.getName().toLowerCase().equals(SKIP_OTHER_NAME.toLowerCase())) {
                return baseVulaModel;
            }
        }
        return null;
    }

    /**
     * The dialog is prefilled with the current search text. Confirming with non-empty text logs
     * the subclass event if its name is non-blank, returns RESULT_OK with the typed name and the
     * id of the "Other" item (-1 if none), then finishes. Confirming with empty text reopens the
     * dialog, and cancelling clears showingPopup.
     */
    public void showEnterOtherItemName(final String baseTitle) {

        final EditText input = getEditTextForDialog();
        if (currentSearchQuery == null) {
            input.setText("");
        } else {
            input.setText(currentSearchQuery);
        }

        final Dialog dialog = DialogUtils.createAlertDialog(this, getString(getPopInputTitle()), getString(getPopInputError()), null, false, input,
                getString(getPopInputPositiveText()), getString(R.string.cancel), new Runnable() {
                    @Override
                    public void run() {
                        if (!TextUtils.isEmpty(input.getText())) {
                            String analyticsString = customEntryAnalyticsString();
                            if (VulaUtils.isNonBlankString(analyticsString)) {
                                GenericAnalytics.logEvent(analyticsString);
                            }

                            Intent resultIntent = new Intent();
                            BaseVulaModel otherItem = getOtherItem();
                            long itemId = otherItem != null ? otherItem.getId() : -1;

                            resultIntent.putExtra("RESULT_REGISTER_ITEM_ID", itemId);
                            resultIntent.putExtra("RESULT_REGISTER_ITEM_NAME", input.getText().toString());
                            setResult(Activity.RESULT_OK, resultIntent);
                            finish();
                        } else {

                            showEnterOtherItemName(baseTitle);
                        }
                    }
                }, new Runnable() {
                    @Override
                    public void run() {
                        showingPopup = false;
                    }
                });


        // Focus plus the always-visible soft input mode make the keyboard open together with the
        // dialog.
        input.requestFocusFromTouch();
        input.requestFocus();
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

        showingPopup = true;
    }


    /**
     * With a query, search does all filtering including skipOther; without one, skipOther alone
     * decides whether "Other" is dropped. E.g. items [Other, Dental] with skipOther and a null
     * query give one RegisterItem for Dental, plus the add row if canAddExtraItem.
     */
    protected List<RecyclerItem> getBaseRecyclerItems(@Nullable String searchQuery) {
        List<RecyclerItem> recyclerItems = new ArrayList<>();

        filteredBaseVulaItems = new ArrayList<>();
        if (searchQuery != null) {
            filteredBaseVulaItems.addAll(search(searchQuery, baseVulaItems));
        } else {
            if (skipOther()) {
                for (BaseVulaModel baseVulaItem : baseVulaItems) {
                    if (!SKIP_OTHER_NAME.toLowerCase().equals(baseVulaItem.getName().toLowerCase())) {
                        filteredBaseVulaItems.add(baseVulaItem);
                    }
                }
            } else {
                filteredBaseVulaItems.addAll(baseVulaItems);
            }
        }

        for (BaseVulaModel registerItem : filteredBaseVulaItems) {
            recyclerItems.add(new RegisterItem(registerItem, false, false));
        }
        if (canAddExtraItem()) {
            recyclerItems.add(new RegisterNewItem(getNewItemMessage(), getNewItemLink()));
        }

        return recyclerItems;
    }


    protected void onInvalidDataClicked() {
        supportEmailTapped(null);
    }


    /**
     * Reports RESULT_OK with id -1 and no name extra.
     */
    protected void onEmptyButtonClicked() {
        Intent resultIntent = new Intent();
        resultIntent.putExtra("RESULT_REGISTER_ITEM_ID", -1);
        setResult(Activity.RESULT_OK, resultIntent);
    }


    protected void showLoadingDialog() {
        progressDialog = DialogUtils.createProgressDialog(this, null, getResources().getString(R.string.message_text_loading));
        // Cancelling the progress dialog routes to onCancel.
        progressDialog.setOnCancelListener(this);
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Cancels all pending API calls and dismisses the dialog; if no successful response
        // arrived yet, the screen closes with RESULT_CANCELED.
        BaseApiController.cancelAllCalls();
        DialogUtils.dismissProgressDialog(this, progressDialog);
        if (!haveResults) {
            setResult(Activity.RESULT_CANCELED);
            finish();
        }
    }

    @Override
    public void onRequestFailed(RequestFailed requestFailed) {
        // Set before the rebuild so setupItemsRecycler also updates the view state; the rebuild
        // appends into the existing adapter.
        attemptedRequest = true;

        super.onRequestFailed(requestFailed);
        DialogUtils.dismissProgressDialog(this, progressDialog);
        progressDialog = null;
        setupItemsRecycler(false, currentSearchQuery);
    }

    @Override
    public void onRequestSuccess(BaseResponse baseResponse) {
        attemptedRequest = true;


        super.onRequestSuccess(baseResponse);
        // The subclass handles the response before the rebuild, which reads baseVulaItems;
        // haveResults is set last.
        handleRequestSuccess(baseResponse.getMethod(), baseResponse);
        DialogUtils.dismissProgressDialog(this, progressDialog);
        progressDialog = null;
        setupItemsRecycler(false, currentSearchQuery);
        haveResults = true;
    }
}
