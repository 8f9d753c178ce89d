/*
 * Shows the practices and services that a facility, or the national service list, can refer to,
 * and opens a referral form or a practice's full team when a row is tapped. loadData asks
 * VulaWebCache for the referrable practices; its success callback keeps the practices and services
 * that have a patient form, builds the sectioned list and queues every practice and service so
 * their forms are fetched one at a time. Each form response is stored in Realm, dequeued in
 * onRequestSuccess, and then the next one is requested, so the queue, currentFetchingFormPractice,
 * loadDataInProgress and progressDialog are shared by the list callbacks, the request callbacks
 * and the navigation methods. Search text re-filters the same kept list on every edit.
 */
package com.cyletix.vula.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cyletix.vula.R;
import com.cyletix.vula.adapter.PracticesAdapter;
import com.cyletix.vula.adapter.SectionedRecyclerViewAdapterHelper;
import com.cyletix.vula.analytics.GenericAnalytics;
import com.cyletix.vula.db.RealmDatabaseHelper;
import com.cyletix.vula.main.DialogUtils;
import com.cyletix.vula.main.FormModel;
import com.cyletix.vula.main.VulaUtils;
import com.cyletix.vula.model.BaseResponse;
import com.cyletix.vula.model.RequestFailed;
import com.cyletix.vula.model.RequestStarted;
import com.cyletix.vula.model.patient.Patient;
import com.cyletix.vula.model.practice.Practice;
import com.cyletix.vula.model.practice.PracticeFormResponse;
import com.cyletix.vula.model.practice.PracticesResponse;
import com.cyletix.vula.model.specialisations.FormData;
import com.cyletix.vula.util.DividerItemDecoratorUtil;
import com.cyletix.vula.util.EmptyState;
import com.cyletix.vula.util.OnRecyclerviewItemClickListener;
import com.cyletix.vula.util.VulaPreferences;
import com.cyletix.vula.views.EmptyStateView;
import com.cyletix.vula.webcache.HTTPUnauthorisedException;
import com.cyletix.vula.webcache.VulaWebCache;
import com.cyletix.vula.webcache.VulaWebCacheCallback;
import com.cyletix.vula.webservice.Reachability;
import com.cyletix.vula.webservice.controller.BaseApiController;
import com.cyletix.vula.webservice.controller.PracticeApiController;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

/**
 * Serves as its own row-click listener for the practices adapter, as the empty-state action
 * listener, and as the cancel listener of the loading progress dialog.
 */
public class PracticesActivity extends BaseActivity implements OnRecyclerviewItemClickListener, EmptyStateView.OnActionClicked, DialogInterface.OnCancelListener {
    /**
     * Key for the facility id in the launch intent and in saved state; onCreate reads it with -1
     * as the default when it is absent, as in a national launch.
     */
    private static String FACILITY_ID = "com.cyletix.vula.activity.FACILITY_ID";
    private static String FACILITY_NAME = "com.cyletix.vula.activity.FACILITY_NAME";
    private static String IS_NATIONAL = "com.cyletix.vula.activity.IS_NATIONAL";
    private RecyclerView recyclerPractices;
    private EditText etSearch;
    private long currentFacilityId;
    private String currentFacilityName;
    private boolean isNationalService;
    private PracticesAdapter practicesAdapter;
    /**
     * Rows in the same order as the adapter shows them, without section headers: on-call
     * practices, then services, with a placeholder row standing in for any empty section;
     * onItemClick indexes into it.
     */
    private List<Practice> referralPractices = new ArrayList<>();
    private List<Practice> apiPractices;
    // practices whose forms are still to be fetched
    private Queue<Practice> fetchedPractices = new LinkedList<>();
    /**
     * Practices and services that have a patient form id; every search and every list rebuild
     * filters from this list, never from what is already on screen.
     */
    private List<Practice> practicesWithForms;
    private EmptyStateView emptyStateView;
    /**
     * Set in the cache onStart callback and cleared on success, failure or navigation, so loadData
     * skips a new request while one is running.
     */
    private boolean loadDataInProgress = false;
    private EmptyState emptyState;
    private boolean attemptedRequest;
    /**
     * Count of matching rows before placeholders are added; the empty-state checks use it through
     * getVisibleItemCount.
     */
    private int foundPractices = 0;
    private String currentSearchQuery = null;
    private ProgressDialog progressDialog;
    /**
     * Adapter position of the second section header, one past the first section's rows, because
     * the first header takes position 0.
     */
    private int secondSectionPosition;
    /**
     * Practice whose form request is in flight; it must also be the head of fetchedPractices,
     * because the success handler stores the form against it and then removes the head.
     */
    private Practice currentFetchingFormPractice;

    /**
     * National launch: only the flag is set, so there is no facility id or name and the title
     * falls back to the national services string.
     */
    public static void start(Activity activity) {
        Intent intent = new Intent(activity, PracticesActivity.class);
        intent.putExtra(IS_NATIONAL, true);
        activity.startActivity(intent);
    }

    /**
     * Facility launch; the bundle is passed to startActivity as activity options, not as extras.
     */
    public static void start(Activity activity, Bundle bundle, long facilityId, String facilityName) {
        Intent intent = new Intent(activity, PracticesActivity.class);
        intent.putExtra(FACILITY_ID, facilityId);
        intent.putExtra(FACILITY_NAME, facilityName);
        activity.startActivity(intent, bundle);
    }

    @Override
    public void onActionClicked(EmptyState emptyState) {
    }

    /**
     * Starts at most one form request. The head is only peeked, not removed, so it stays queued
     * until its success response arrives; with an empty queue or no network nothing is requested
     * and the chain stops until a later loadData restarts it.
     */
    private void fetchPracticeForms() {
        if (fetchedPractices.size() != 0) {
            if (Reachability.isNetworkAvailable()) {
                Practice nextPractice = fetchedPractices.peek();
                currentFetchingFormPractice = nextPractice;
                // The response comes back through onRequestSuccess or onRequestFailed under the
                // GET_PRACTICES_FORM method.
                PracticeApiController.getPracticeForm(nextPractice.getId());
            }
        }
    }

    /**
     * Handles a practices list that arrives through the request callbacks: it saves the list to
     * Realm, queues the practices and then their nested services for form fetching, redraws from
     * the current practicesWithForms and starts the form chain. A null data payload changes
     * nothing.
     */
    private void handlePracticeResponse(PracticesResponse response) {
        if (response.getData() != null) {
            RealmDatabaseHelper.getInstance(this).setPractices(response.getData(), false);
            List<Practice> services = new ArrayList<>();
            for (Practice practice : response.getData()) {
                if (practice.getServices() != null) {
                    services.addAll(practice.getServices());
                }
            }
            fetchedPractices.addAll(response.getData());
            fetchedPractices.addAll(services);
                setupPracticesRecycler(practicesWithForms, false, currentSearchQuery);
            fetchPracticeForms();
        }
    }

    /**
     * Cancelling the loading dialog cancels every pending API call, resets the loading state and
     * closes the screen with RESULT_CANCELED.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        BaseApiController.cancelAllCalls();
        DialogUtils.dismissProgressDialog(this, progressDialog);
        progressDialog = null;
        loadDataInProgress = false;
        setResult(RESULT_CANCELED);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_practices);
        // On a first launch the values come from the intent; on recreation they are read from the
        // saved state under the same keys and with the same defaults.
        if (savedInstanceState == null) {
            currentFacilityId = getIntent().getLongExtra(FACILITY_ID, -1);
            currentFacilityName = getIntent().getStringExtra(FACILITY_NAME);
            isNationalService = getIntent().getBooleanExtra(IS_NATIONAL, false);
        } else {
            currentFacilityId = savedInstanceState.getLong(FACILITY_ID, -1);
            currentFacilityName = savedInstanceState.getString(FACILITY_NAME);
            isNationalService = savedInstanceState.getBoolean(IS_NATIONAL, false);
        }
        etSearch = (EditText) findViewById(R.id.edit_text_search);
        emptyStateView = (EmptyStateView) findViewById(R.id.rl_empty);
        recyclerPractices = (RecyclerView) findViewById(R.id.recycler_practices);
        recyclerPractices.setHasFixedSize(true);
        recyclerPractices.setLayoutManager(new LinearLayoutManager(this));
        etSearch.addTextChangedListener(new OnSearchQueryChanges());
        etSearch.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if (view.hasFocus()) {
                    GenericAnalytics.logEvent("evRBHPracticeSearch");
                }
            }
        });
        // Starts the first load; onResume calls loadData again straight after, and the in-progress
        // flag skips that second call while the first one is running.
        loadData();
        setupScreenTheme();
        // National mode only changes the analytics event and the search hint here; the list layout
        // differences are in setupPracticesRecycler.
        if (isNationalService) {
            GenericAnalytics.logEvent("evNationalPageEnter");
            etSearch.setHint(getString(R.string.find_national_service));
        }
    }

    /**
     * Maps the tapped row back to its practice, logs analytics, fetches the practice form and
     * opens either the form editor (eventId 0) or the full team screen (any other eventId).
     */
    @Override
    public void onItemClick(View view, int position, int eventId) {
        int actualPosition;
        // Adapter positions count section headers. With two on-call rows, secondSectionPosition is
        // 3: position 1 gives index 0, the header sits at 3, and position 4 gives 4 - 2 = 2, the
        // first service. In national mode there is no second header and secondSectionPosition is
        // one past the last row, so 1 is always subtracted.
        if (position < secondSectionPosition) {
            actualPosition = position - 1;
        } else {
            actualPosition = position - 2;
        }
        Practice practice = referralPractices.get(actualPosition);
        // The row stays disabled until one of the form callbacks re-enables it, which blocks
        // repeated taps while the form is loading.
        view.setEnabled(false);
        if (isNationalService) {
            HashMap<String, Object> eventMap = new HashMap<>();
            eventMap.put("facilityid", practice.getFacilityId());
            eventMap.put("facility", practice.getFacilityName());
            GenericAnalytics.logEvent("evNationalSelectPractice", eventMap);
        } else {
            HashMap<String, Object> eventMap = new HashMap<>();
            eventMap.put("practiceId", practice.getId());
            eventMap.put("practiceName", practice.getName());
            eventMap.put("specialisationId", practice.getSpecialisationId());
            // eventId 1 is the full team action and is logged as such; every other eventId is
            // logged as a plain practice selection.
            if (eventId == 1) {
                GenericAnalytics.logEvent("evRBHShowFullTeamSelected", eventMap);
            } else {
                GenericAnalytics.logEvent("evRBHPracticeSelected", eventMap);
            }
        }
        VulaWebCache.getPracticeForm(practice.getId(), new VulaWebCacheCallback<FormData>() {
            @Override
            public void onSuccess(FormData formData, boolean fromCache, long practiceId, long specialisationId) {
                if (eventId == 0) {
                    startFormEditorActivity(practice, formData);
                } else {
                    startFullTeamActivity(practice, formData);
                }
                view.setEnabled(true);
            }

            @Override
            public void onFailure(Throwable exception, boolean fromCache, long requestUniqueId, long specialisationId) {
                // When the cached or remote form cannot be fetched, the copy stored in Realm by
                // the prefetch chain is used, and it may be null.
                FormData formData = RealmDatabaseHelper.getInstance(PracticesActivity.this).getPracticeForm(practice.getId());
                if (eventId == 0) {
                    startFormEditorActivity(practice, formData);
                } else {
                    startFullTeamActivity(practice, formData);
                }
                view.setEnabled(true);
            }
        });
    }

    /**
     * Practice list failures redraw from the practices kept so far, so the empty state or the old
     * rows show. A form failure only clears the in-flight practice: the queue is not advanced and
     * no next form is requested.
     */
    @Override
    public void onRequestFailed(RequestFailed response) {
        super.onRequestFailed(response);
        DialogUtils.dismissProgressDialog(this, progressDialog);
        progressDialog = null;
        attemptedRequest = true;
        String method = response.getMethod();
        if ("GET_PRACTICES_FOR_FACILITY".equals(method) || "GET_REFERRABLE_PRACTICES_FOR_FACILITY".equals(method)) {
            setupPracticesRecycler(practicesWithForms, false, currentSearchQuery);
            loadDataInProgress = false;
        } else if ("GET_PRACTICES_FORM".equals(method)) {
            currentFetchingFormPractice = null;
        }
    }

    @Override
    public void onRequestStarted(RequestStarted response) {
        super.onRequestStarted(response);
    }

    @Override
    public void onRequestSuccess(BaseResponse baseResponse) {
        super.onRequestSuccess(baseResponse);
        // Marks that at least one request has finished, whichever method it was for.
        attemptedRequest = true;
        String method = baseResponse.getMethod();
        if ("GET_REFERRABLE_PRACTICES_FOR_FACILITY".equals(method) || "GET_PRACTICES_FOR_FACILITY".equals(method)) {
            loadDataInProgress = false;
            DialogUtils.dismissProgressDialog(this, progressDialog);
            progressDialog = null;
            PracticesResponse practicesResponse = (PracticesResponse) baseResponse;
            handlePracticeResponse(practicesResponse);
        } else if ("GET_PRACTICES_FORM".equals(method)) {
            // A queue size of 1 means this response is for the last queued form, so the loading
            // dialog is closed.
            if (fetchedPractices.size() == 1) {
                DialogUtils.dismissProgressDialog(this, progressDialog);
                progressDialog = null;
            }
            PracticeFormResponse formResponse = (PracticeFormResponse) baseResponse;
            if (formResponse.getData() != null) {
                // The form is stored against currentFetchingFormPractice, which relies on it still
                // being the practice this response belongs to.
                RealmDatabaseHelper.getInstance(this).setPracticeForm(currentFetchingFormPractice, formResponse.getData());
            }
            // remove() throws on an empty queue, so this step relies on the in-flight practice
            // still sitting at the head; loadData's success callback puts it back there for this
            // reason.
            fetchedPractices.remove();
            currentFetchingFormPractice = null;
            fetchPracticeForms();
        }
    }

    /**
     * Reloads on every return to the screen, for example after the form editor or the full team
     * screen closes; navigation clears the in-progress flag so this reload is not skipped.
     */
    @Override
    protected void onResume() {
        super.onResume();
        loadData();
    }

    /**
     * Picks the empty state from the network state, the search text and the match count, checked
     * in this order. A search with no matches still yields SUCCESS_DEFAULT, so the list stays
     * visible with its placeholder rows.
     */
    private void setUpViewState() {
        if (noInternetNoData()) {
            emptyState = EmptyState.NO_INTERNET;
        } else if (internetAvailableNoData()) {
            // The empty-state constants are shared values, so their facility text is set each time
            // just before one is chosen.
            EmptyState.REFERRAL_NATIONAL_PRACTICE_NO_DATA.setMessageFormattingText(null);
            EmptyState.REFERRAL_PRACTICE_NO_DATA.setMessageFormattingText(currentFacilityName);
            EmptyState.REFERRAL_PRACTICE_NO_DATA.setTitleFormattingText(currentFacilityName);
            emptyState = isNationalService ? EmptyState.REFERRAL_NATIONAL_PRACTICE_NO_DATA : EmptyState.REFERRAL_PRACTICE_NO_DATA;
        } else if (noSearchedItems()) {
            emptyState = EmptyState.SUCCESS_DEFAULT;
        } else {
            emptyState = EmptyState.SUCCESS_DEFAULT;
        }
    }

    /**
     * The title uses the facility name, or the national services string when no name was passed.
     */
    private void setupScreenTheme() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setDisplayShowHomeEnabled(true);
            ab.setTitle(currentFacilityName == null ? getString(R.string.national_services) : currentFacilityName);
        }
    }

    /**
     * Rebuilds the rows from practices: practices with an on-call user go in the first section and
     * every nested service in the second, each filtered by searchQuery. It then sets up the
     * adapter and the section headers, and refreshes the empty state. A null list is treated as
     * empty.
     */
    private void setupPracticesRecycler(List<Practice> practices, boolean rebuildAdapter, String searchQuery) {
        referralPractices = new ArrayList<>();
        List<Practice> nonOnCallPractices = new ArrayList<>();
        String facilityName = currentFacilityName == null ? getString(R.string.national_services) : currentFacilityName;
        if (practices == null) {
            practices = new ArrayList<>();
        }
        List<Practice> onCallPractices = new ArrayList<>();
        for (Practice practice : practices) {
            // Sets the user each row shows: the on-call user for a practice and the service's own
            // user for a nested service. startFormEditorActivity later uses it as the chosen
            // referee.
            practice.setDisplayUser(practice.getOnCallUser());
            if (practice.getServices() != null) {
                for (Practice nonOnCallPractice : practice.getServices()) {
                    nonOnCallPractice.setDisplayUser(nonOnCallPractice.getUser());
                    if (nonOnCallPractice.containsString(searchQuery, false)) {
                        nonOnCallPractices.add(nonOnCallPractice);
                    }
                }
            }
            // A practice without an on-call user is never listed itself, though its services are
            // still listed in the second section.
            if (practice.getOnCallUser() != null) {
                if (practice.containsString(searchQuery, false))
                    onCallPractices.add(practice);
            }
        }
        // The rows are sorted by name only when offline; online, the order is the one the list was
        // given in.
        if (!Reachability.isNetworkAvailable()) {
            Collections.sort(onCallPractices, new Comparator<Practice>() {
                @Override
                public int compare(Practice o1, Practice o2) {
                    return o1.getName().compareTo(o2.getName());
                }
            });
            Collections.sort(nonOnCallPractices, new Comparator<Practice>() {
                @Override
                public int compare(Practice o1, Practice o2) {
                    return o1.getName().compareTo(o2.getName());
                }
            });
        }

        foundPractices = onCallPractices.size() + nonOnCallPractices.size();
        referralPractices.addAll(onCallPractices);
        // An empty section gets a placeholder row with id and facility id -1 whose name carries
        // the empty or no-results message, so the section header still has a row under it.
        if (onCallPractices.size() == 0) {
            Practice emptyPractice = new Practice();
            emptyPractice.setId(-1L);
            emptyPractice.setFacilityId(-1L);
            if (VulaUtils.isBlankOrNull(searchQuery)) {
                if (isNationalService) {
                    emptyPractice.setPracticeName(getString(R.string.empty_national_services));
                } else {
                    emptyPractice.setPracticeName(getString(R.string.empty_practice_in_facility, facilityName));
                }
            } else {
                if (isNationalService) {
                    emptyPractice.setPracticeName(getString(R.string.empty_search_national_services));
                } else {
                    emptyPractice.setPracticeName(getString(R.string.empty_practice_search_in_facility));
                }
            }
            referralPractices.add(emptyPractice);
        }
        // Computed after any placeholder is added. For example, with no on-call matches the first
        // section holds one placeholder, so the second header is at position 2.
        secondSectionPosition = referralPractices.size() + 1;
        if (!isNationalService) {
            foundPractices = onCallPractices.size() + nonOnCallPractices.size();
            referralPractices.addAll(nonOnCallPractices);
            if (nonOnCallPractices.size() == 0) {
                Practice emptyPractice = new Practice();
                emptyPractice.setId(-1L);
                emptyPractice.setFacilityId(-1L);
                if (VulaUtils.isBlankOrNull(searchQuery)) {
                    emptyPractice.setPracticeName(getString(R.string.empty_service_in_facility, facilityName));
                } else {
                    emptyPractice.setPracticeName(getString(R.string.empty_service_search_in_facility));
                }
                referralPractices.add(emptyPractice);
            }
        } else {
            // In national mode the count is the size of the unfiltered list, not the number of
            // matches, and no services section is built.
            foundPractices = practices.size();
        }

        // A new adapter is built when a caller asks for it or on the first draw; otherwise the
        // existing adapter receives the new rows and query.
        if (rebuildAdapter || practicesAdapter == null) {
            practicesAdapter = new PracticesAdapter(this, referralPractices, this, searchQuery, isNationalService);
        } else {
            practicesAdapter.addItems(referralPractices, true, searchQuery);
        }

        List<SectionedRecyclerViewAdapterHelper.Section> sections = new ArrayList<>();
        List<EmptyState> emptyStates = new ArrayList<>();
        if (isNationalService) {
            emptyStates.add(EmptyState.EMPTY_SECTION_STATE);
            emptyStates.add(EmptyState.EMPTY_SECTION_STATE);
            emptyStates.add(EmptyState.EMPTY_SECTION_STATE);
        } else {
            emptyStates.add(EmptyState.EMPTY_SECTION_STATE);
            emptyStates.add(EmptyState.EMPTY_SECTION_STATE);
            emptyStates.add(EmptyState.EMPTY_SECTION_STATE);
        }
        sections.add(new SectionedRecyclerViewAdapterHelper.Section(0, getString(R.string.list_title_practices), emptyStates, this));
        // Header positions for the divider decorator: 0 always, plus the services header outside
        // national mode.
        final List<Integer> positionsList = new ArrayList<Integer>() {{
            add(0);
        }};
        if (!isNationalService) {
            // Section positions here are indexes into the underlying rows, so the services header
            // goes before row secondSectionPosition - 1.
            sections.add(new SectionedRecyclerViewAdapterHelper.Section(secondSectionPosition - 1, getString(R.string.list_title_services), null, null));
            positionsList.add(secondSectionPosition);
        }
        SectionedRecyclerViewAdapterHelper.Section[] dummy = new SectionedRecyclerViewAdapterHelper.Section[sections.size()];
        // The last argument tells the sectioned adapter whether a search is active.
        SectionedRecyclerViewAdapterHelper mSectionedAdapter = new SectionedRecyclerViewAdapterHelper(this, R.layout.section_title, R.id.section_text, practicesAdapter, !TextUtils.isEmpty(searchQuery));
        mSectionedAdapter.setSections(sections.toArray(dummy));
        recyclerPractices.setAdapter(mSectionedAdapter);
        DividerItemDecoratorUtil.addDecorator(recyclerPractices, positionsList);
        setUpViewState();
        showViewState();
    }

    private void showViewState() {
        if (emptyState == EmptyState.SUCCESS_DEFAULT) {
            emptyStateView.setVisible(false);
            etSearch.setVisibility(View.VISIBLE);
            recyclerPractices.setVisibility(View.VISIBLE);
        } else if (emptyState == EmptyState.LOADING_DEFAULT) {
            emptyStateView.setVisible(false);
            etSearch.setVisibility(View.GONE);
            recyclerPractices.setVisibility(View.GONE);
        } else {
            emptyStateView.setState(emptyState);
            etSearch.setVisibility(TextUtils.isEmpty(etSearch.getText()) ? View.GONE : View.VISIBLE);
            recyclerPractices.setVisibility(View.GONE);
        }
    }

    protected int getVisibleItemCount() {
        return foundPractices;
    }

    protected boolean internetAvailableNoData() {
        return Reachability.isNetworkAvailable() && TextUtils.isEmpty(etSearch.getText()) && getVisibleItemCount() == 0;
    }

    protected boolean noInternetNoData() {
        return !Reachability.isNetworkAvailable() && getVisibleItemCount() == 0;
    }

    protected boolean noSearchedItems() {
        return !TextUtils.isEmpty(etSearch.getText()) && getVisibleItemCount() == 0;
    }

    /**
     * Requests the referrable practices unless a request is already running. National mode sends
     * the stored country and the national flag but no facility; facility mode sends only the
     * facility id.
     */
    protected void loadData() {
        if (loadDataInProgress) {
            return;
        }
        // A stored country id of -1 is sent as null, as is the country in facility mode.
        Long countryId = isNationalService ?
                VulaPreferences.getCurrentCountryId(this) == -1 ? null : VulaPreferences.getCurrentCountryId(this)
                : null;
        VulaWebCache.getReferrablePractices(countryId,
                isNationalService ? null : currentFacilityId, isNationalService ? true : null,
                new VulaWebCacheCallback<List<Practice>>() {
                    @Override
                    public void onFailure(Throwable exception, boolean fromCache, long entityId, long specialisationId) {
                        DialogUtils.dismissProgressDialog(PracticesActivity.this, progressDialog);
                        progressDialog = null;
                        // An unauthorised response logs the user out and skips the rest of the
                        // failure handling, including resetting the in-progress flag.
                        if (exception instanceof HTTPUnauthorisedException) {
                            VulaPreferences.doLogout(PracticesActivity.this);
                            return;
                        }
                        attemptedRequest = true;
                        // Any other failure redraws an empty list so the empty state shows, and
                        // shows the error message only when it is not blank.
                        practicesWithForms = new ArrayList<>();
                        setupPracticesRecycler(practicesWithForms, false, currentSearchQuery);
                        loadDataInProgress = false;
                        String message = exception.getMessage();
                        if (!VulaUtils.isBlankOrNull(message)) {
                            showPopupMessage(null, message);
                        }
                    }

                    @Override
                    public void onStart(boolean showProgressDialog) {
                        loadDataInProgress = true;
                        // At most one progress dialog is created; its cancel listener is this
                        // activity's onCancel.
                        if (showProgressDialog && progressDialog == null) {
                            progressDialog = DialogUtils.createProgressDialog(
                                    PracticesActivity.this, null,
                                    getResources().getString(R.string.message_text_loading));
                            progressDialog.setOnCancelListener(PracticesActivity.this);
                        }
                    }

                    @Override
                    public void onSuccess(List<Practice> practices,
                                          boolean isFromCache, long entityId, long specialisationId) {
                        apiPractices = practices;
                        practicesWithForms = new ArrayList<>();
                        loadDataInProgress = false;
                        DialogUtils.dismissProgressDialog(PracticesActivity.this, progressDialog);
                        progressDialog = null;
                        List<Practice> servicesList = new ArrayList<>();
                        // Top-level practices with a form are added first, then services with a
                        // form, which gives the order the search results use.
                        for (Practice practice : practices) {
                            if (practice.getServices() != null)
                                servicesList.addAll(practice.getServices());
                            if (practice.getPatientFormId() != null) {
                                practicesWithForms.add(practice);
                            }
                        }
                        for (Practice practice : servicesList) {
                            if (practice.getPatientFormId() != null) {
                                practicesWithForms.add(practice);
                            }
                        }
                        // The queue is rebuilt from scratch. A form request still in flight is put
                        // back at the head so that its response dequeues that practice and not
                        // another one.
                        fetchedPractices.clear();
                        if (currentFetchingFormPractice != null) {
                            fetchedPractices.add(currentFetchingFormPractice);
                        }
                        fetchedPractices.addAll(practices);
                        fetchedPractices.addAll(servicesList);
                        setupPracticesRecycler(practicesWithForms, false, currentSearchQuery);
                        // now fetch all practice forms, unless a form request is already in flight
                        if (currentFetchingFormPractice == null) {
                            fetchPracticeForms();
                        }
                    }
                });
    }

    /**
     * Opens the form editor with the practice's form loaded into the shared FormModel. When the
     * form is missing, has no data, or was dropped as out of date, nothing happens apart from
     * setting the chosen referee.
     */
    public void startFormEditorActivity(Practice referralPractice, FormData formData) {
        Long formDataId = referralPractice.getPatientFormId();
        // The form is only dropped while online; offline, the mismatched cached form is still
        // used.
        if (formData != null && formDataId != null && formData.getId() != formDataId && Reachability.isNetworkAvailable()) {
            // cached form does not match the practice's current form
            formData = null;
        }
        referralPractice.setChosenReferee(referralPractice.getDisplayUser());
        if (formData != null && formData.getData() != null) {
            FormModel formModel = FormModel.getInstance();
            formModel.clearForm();
            formModel.setForm(formData.getData());
            formModel.setReferralPractice(referralPractice);
            formModel.setSpecialisationId(referralPractice.getSpecialisationId());
            // Leaving the screen cancels all calls, which also stops the prefetch chain; the flags
            // are reset so that loadData runs again from onResume.
            BaseApiController.cancelAllCalls();
            currentFetchingFormPractice = null;
            DialogUtils.dismissProgressDialog(PracticesActivity.this, progressDialog);
            progressDialog = null;
            loadDataInProgress = false;
            FormEditorActivity.start(this, true, isNationalService);
        }
    }

    /**
     * Opens the full team screen for the practice. Unlike the form editor, it always navigates:
     * without form data the shared FormModel keeps its earlier content and the patient is created
     * from that.
     */
    public void startFullTeamActivity(Practice referralPractice, FormData formData) {
        FormModel formModel = FormModel.getInstance();
        if (formData != null && formData.getData() != null) {
            formModel.clearForm();
            formModel.setForm(formData.getData());
            formModel.setReferralPractice(referralPractice);
            formModel.setSpecialisationId(referralPractice.getSpecialisationId());
        }
        Patient patient = formModel.createPatient();
        BaseApiController.cancelAllCalls();
        currentFetchingFormPractice = null;
        DialogUtils.dismissProgressDialog(PracticesActivity.this, progressDialog);
        progressDialog = null;
        loadDataInProgress = false;
        RefereesActivity.start(this, referralPractice, patient, RequestCode.REQUEST_CODE_FULL_TEAM.getIntegerCode(), true, referralPractice.getSpecialisationId());
    }

    /**
     * Runs the filter again from the full practicesWithForms list on every edit, so the results
     * can both narrow and widen.
     */
    private class OnSearchQueryChanges implements TextWatcher {
        @Override
        public void afterTextChanged(Editable s) {
            // Clearing the search resets the query to null and forces a new adapter; a non-empty
            // query reuses the existing adapter.
            if (TextUtils.isEmpty(s)) {
                currentSearchQuery = null;
                setupPracticesRecycler(practicesWithForms, true, currentSearchQuery);
            } else {
                currentSearchQuery = s.toString();
                setupPracticesRecycler(practicesWithForms, false, currentSearchQuery);
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }
    }
}
