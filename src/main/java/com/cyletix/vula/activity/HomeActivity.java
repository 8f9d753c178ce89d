/*
 * Shows the signed-in user's patient referrals in a paged, pull-to-refresh list and opens the form
 * editor for a chosen patient. Network calls go out through static API controllers. Their replies
 * come back through onRequestStarted, onRequestSuccess and onRequestFailed, keyed by a method
 * string, and update the list, the preferences and the local Realm database. After each patient
 * reply or failure the list is redrawn from the local database by reloadContent, not from the
 * reply itself. Opening a patient needs its referral practice and that practice's form. When
 * either is not stored locally it is fetched first, and the pending patient, practice and edit
 * flag wait in fields until the form reply arrives or the attempt ends.
 */
package com.cyletix.vula.activity;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.cyletix.vula.R;
import com.cyletix.vula.adapter.PatientsAdapter;
import com.cyletix.vula.analytics.GenericAnalytics;
import com.cyletix.vula.db.RealmDatabaseHelper;
import com.cyletix.vula.main.DialogUtils;
import com.cyletix.vula.main.FormModel;
import com.cyletix.vula.model.BaseResponse;
import com.cyletix.vula.model.RequestFailed;
import com.cyletix.vula.model.RequestStarted;
import com.cyletix.vula.model.advert.AdvertInfo;
import com.cyletix.vula.model.advert.AdvertResponse;
import com.cyletix.vula.model.advert.LocalAdvert;
import com.cyletix.vula.model.facilities.FacilitiesResponse;
import com.cyletix.vula.model.facilities.Facility;
import com.cyletix.vula.model.facilities.FacilityResponse;
import com.cyletix.vula.model.patient.Patient;
import com.cyletix.vula.model.patient.PatientsResponse;
import com.cyletix.vula.model.practice.Practice;
import com.cyletix.vula.model.practice.PracticeFormResponse;
import com.cyletix.vula.model.practice.PracticeResponse;
import com.cyletix.vula.model.specialisations.Form;
import com.cyletix.vula.model.specialisations.FormData;
import com.cyletix.vula.model.specialisations.Specialisation;
import com.cyletix.vula.model.specialisations.SpecialisationsResponse;
import com.cyletix.vula.model.user.User;
import com.cyletix.vula.model.user.UserDetailsResponse;
import com.cyletix.vula.model.user.UserPracticeServiceResponse;
import com.cyletix.vula.util.InfiniteRecyclerLinearLayoutManager;
import com.cyletix.vula.util.InfiniteRecyclerScrollHelper;
import com.cyletix.vula.util.OnRecyclerviewItemClickListener;
import com.cyletix.vula.util.OnStatusChangedListener;
import com.cyletix.vula.util.VulaPreferences;
import com.cyletix.vula.webservice.Reachability;
import com.cyletix.vula.webservice.controller.AdvertApiController;
import com.cyletix.vula.webservice.controller.BaseApiController;
import com.cyletix.vula.webservice.controller.FacilityApiController;
import com.cyletix.vula.webservice.controller.PatientApiController;
import com.cyletix.vula.webservice.controller.PracticeApiController;
import com.cyletix.vula.webservice.controller.SpecialisationApiController;
import com.cyletix.vula.webservice.controller.UserApiController;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import me.leolin.shortcutbadger.ShortcutBadger;

/**
 * Acts as the click listener for the patient rows and as the cancel listener for its own loading
 * dialogs, so cancelling a loading dialog cancels every pending call.
 */
public class HomeActivity extends BaseMenuActivity implements OnRecyclerviewItemClickListener,
        DialogInterface.OnCancelListener {

    /**
     * Bundle key under which onSaveInstanceState stores isNotification.
     */
    public static final String EXTRA_IS_NOTIFICATION = "EXTRA_IS_NOTIFICATION";
    /**
     * Intent boolean extra passed on as the chat flag to FormEditorActivity.initFormModelAndStart;
     * it defaults to false when absent.
     */
    public static final String EXTRA_PATIENT_IS_CHAT = "EXTRA_PATIENT_IS_CHAT";
    private static final String TAG = HomeActivity.class.getSimpleName();
    /**
     * Patients as last read from the local database by reloadContent; onItemClick maps adapter
     * positions back into this list, so it must match what the adapter is showing.
     */
    private List<Patient> patients = new ArrayList<>();
    private PatientsAdapter adapter;
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Shown instead of swipeRefreshLayout when there are no rows, so pull-to-refresh still works
     * on an empty list; both layouts share one refresh listener.
     */
    private SwipeRefreshLayout emptySwipeRefreshLayout;
    /**
     * Set when a fresh first page is requested, by pull-to-refresh or onResume; the next
     * GET_PATIENTS reply empties patients once and clears it.
     */
    private boolean manualRefresh = false;
    /**
     * Guards reloadContent against a nested call while a redraw is running.
     */
    private boolean reloadingContent = false;
    private boolean isNotification = false;
    /**
     * True from the start of a GET_PATIENTS request until its reply or failure; loadMoreItems
     * drops page loads while it is set, so scrolling does not start a second patient request on
     * top of one already running.
     */
    private boolean fetchingPatients = false;
    /**
     * Set by a refresh when timeCount has reached 5; makes the refresh fetch detailed
     * specialisations first and only then page 1 of patients.
     */
    private boolean fullSync = false;
    /**
     * Mirrors the last blockUI call; while true, row clicks are ignored.
     */
    private boolean stopUserInteractions = false;
    private InfiniteRecyclerScrollHelper infiniteRecyclerScrollHelper;
    private ProgressDialog progressDialog;
    /**
     * Pending navigation for a clicked patient: whether the form opens for editing, the practice
     * whose form is being fetched, and the patient. They are set by onItemClick or the practice
     * reply, used by the GET_PRACTICES_FORM reply, and cleared by resetPendingNavigationVariables.
     */
    private boolean willEditPendingForm;
    private Practice currentFetchingFormPractice;
    private Patient patientPendingData;
    private AlertDialog alertDialog;

    /**
     * Patient count from the last showPatients call.
     */
    private int oldCount = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
        initialiseDrawerMenu();
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        RelativeLayout patientLayout = (RelativeLayout) findViewById(R.id.patientLayout);
        RecyclerView patientListView = (RecyclerView) patientLayout.findViewById(R.id.patientListView);
        // One layout manager is shared by the scroll helper and the list, so the helper reads the
        // same scroll position the list uses.
        InfiniteRecyclerLinearLayoutManager layoutManager = new InfiniteRecyclerLinearLayoutManager(this);
        // loadMoreItems receives a page number from the scroll helper; the GET_PATIENTS reply
        // later feeds the server's page counts back into the helper through setTotalPageSize and
        // setCurrentPage.
        patientListView.addOnScrollListener(infiniteRecyclerScrollHelper
                = new InfiniteRecyclerScrollHelper(layoutManager) {
            @Override
            public void loadMoreItems(int page) {
                // A patient request is already running, so this page load is dropped and the
                // helper's loading flag cleared, which lets a later scroll try again.
                if (fetchingPatients) {
                    infiniteRecyclerScrollHelper.setLoading(false);
                    return;
                }
                // The spinner stays on until the GET_PATIENTS reply or failure calls
                // setLoading(false).
                swipeRefreshLayout.setRefreshing(true);
                PatientApiController.getPatients(page);
            }
        });

        // A stored home page advert gives the adapter its starting tag, even when it has expired.
        // A fresh default advert is requested when none is stored or the stored one has expired.
        LocalAdvert localAdvert;
        String currentAdvertTag = null;
        if ((localAdvert = VulaPreferences.getAdvert(AdvertInfo.KEY_HOME_PAGE, this)) != null) {
            currentAdvertTag = localAdvert.getTag();
            if (localAdvert.isExpired()) {
                AdvertApiController.getDefaultAdvert(AdvertInfo.KEY_HOME_PAGE);
            }
        } else {
            AdvertApiController.getDefaultAdvert(AdvertInfo.KEY_HOME_PAGE);
        }
        // Starts with no rows, which arrive through showPatients. stopUserInteractions is still
        // false here; later changes reach the adapter through blockUI.
        adapter = new PatientsAdapter(this, new ArrayList<Patient>(),
                getResources().getBoolean(R.bool.show_advert_placeholders),
                currentAdvertTag, stopUserInteractions);

        adapter.setOnItemClickListener(this);
        DividerItemDecoration itemDecorator = new DividerItemDecoration(this, DividerItemDecoration.VERTICAL);
        patientListView.addItemDecoration(itemDecorator);
        RecyclerView.ItemAnimator itemAnimator = new DefaultItemAnimator();
        patientListView.setItemAnimator(itemAnimator);

        patientListView.setLayoutManager(layoutManager);
        patientListView.setAdapter(adapter);

        // Shared by both refresh layouts. With no network it stops the spinners and redraws the
        // list from the local database, with no request sent.
        SwipeRefreshLayout.OnRefreshListener wheneverHomePageRefreshes = new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {

                if (Reachability.isNetworkAvailable()) {
                    // timeCount is reset to 0 on each touch down in the list's touch listener. If
                    // it has reached 5 by the time of this refresh, a full sync is flagged here
                    // and stored in preferences.
                    if (timeCount >= 5) {
                        VulaPreferences.setFullSync(HomeActivity.this, true);
                        swipeRefreshLayout.setRefreshing(true);
                        fullSync = true;
                    }
                    manualRefresh = true;
                    // Rows stay blocked until the GET_PATIENTS reply or any failure calls
                    // blockUI(false).
                    HomeActivity.this.blockUI(true);
                    // A full sync fetches the detailed specialisations first; their reply then
                    // requests page 1 of patients and clears fullSync.
                    if (fullSync) {
                        SpecialisationApiController.getDetailedSpecialisations();
                    } else {
                        PatientApiController.getPatients(1);
                    }
                    // Paging starts again from the first page.
                    infiniteRecyclerScrollHelper.reset();
                } else {
                    // Only the empty-list spinner is stopped directly; reloadContent, through
                    // showPatients, and setLoading stop the main one.
                    emptySwipeRefreshLayout.setRefreshing(false);
                    Toast.makeText(HomeActivity.this, R.string.message_internet_connection_not_available, Toast.LENGTH_SHORT).show();
                    reloadContent();
                    setLoading(false);
                }
            }
        };

        emptySwipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.empty_list_swipe_refresh_layout);
        emptySwipeRefreshLayout.setOnRefreshListener(wheneverHomePageRefreshes);

        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.activity_main_swipe_refresh_layout);
        swipeRefreshLayout.setOnRefreshListener(wheneverHomePageRefreshes);

        // Resets timeCount and starts downTimer on each touch down, and cancels downTimer when the
        // finger lifts. Both are used only when downTimer exists. Returning false lets the list
        // handle every touch as usual.
        patientListView.addOnItemTouchListener(new RecyclerView.OnItemTouchListener() {
            @Override
            public boolean onInterceptTouchEvent(RecyclerView patientListView, MotionEvent motionEvent) {
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                    timeCount = 0;
                    if (downTimer != null) {
                        downTimer.start();
                    }
                } else if (motionEvent.getAction() == MotionEvent.ACTION_UP && downTimer != null) {
                    downTimer.cancel();
                }
                return false;
            }

            @Override
            public void onTouchEvent(RecyclerView patientListView, MotionEvent motionEvent) {
            }

            @Override
            public void onRequestDisallowInterceptTouchEvent(boolean b) {
            }
        });

        // The basic list is compared with the stored detailed list in
        // handleGetBasicSpecialisationsResponse to decide whether a detailed fetch is needed.
        SpecialisationApiController.getBasicSpecialisations();

        AdvertApiController.getMyAdverts();

        // Only on a fresh start, not after recreation. FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY
        // excludes a relaunch from the recent apps list, which would otherwise deliver the old
        // notification extras a second time.
        if (savedInstanceState == null) {
            if (getIntent().getExtras() != null
                    && (getIntent().getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) == 0) {
                // Any extras at all mark the launch as coming from a notification, even when no
                // patient id follows.
                isNotification = true;
                // The id defaults to -1, so only a positive remote id is looked up.
                long remotePatientId = getIntent().getLongExtra("EXTRA_PATIENT_REMOTE_ID", -1);
                boolean isChat = getIntent().getBooleanExtra(EXTRA_PATIENT_IS_CHAT, false);
                // The extras are cleared so a later read of this intent does not open the same
                // patient again.
                getIntent().replaceExtras((Bundle) null);
                if (remotePatientId > 0) {
                    Patient patient = RealmDatabaseHelper.getInstance(this).getPatientWithRemoteId(remotePatientId);
                    // A patient missing from the local database is fetched by initFormModelAndStart.
                    int status = patient != null ? patient.getPatientRecordStatus() : 0;
                    // New and locally saved records open with editing on; a patient not yet stored
                    // gives status 0 here.
                    boolean isEditing = Patient.PATIENT_STATUS_NEW == status || Patient.PATIENT_STATUS_SAVED_LOCAL == status;
                    // FormModel is a shared singleton, so the previous patient's form is cleared
                    // before the editor starts.
                    FormModel.getInstance().clearForm();
                    FormEditorActivity.initFormModelAndStart(HomeActivity.this, patient, isEditing, isChat, remotePatientId);
                }
            }
        }

        // Shows the terms page on first launch; onActivityResult handles its outcome.
        showTermsAndConditions();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(EXTRA_IS_NOTIFICATION, isNotification);
    }

    /**
     * Requests the user's facility twice, once under each facility method name, and the user's
     * practice under GET_CURRENT_PRACTICE. The replies are stored as the current facility,
     * referral facility and current practice. Nothing is requested when no user is stored.
     */
    private void saveCurrentLocation() {
        User user = VulaPreferences.getCurrentUser(this);
        if (user == null) {
            return;
        }
        long userFacilityId = user.getFacilityId();
        FacilityApiController.getDetailedFacility(userFacilityId);
        FacilityApiController.getDetailedFacility(userFacilityId, "GET_REFERRAL_FACILITY");
        long practiceId = user.getPracticeId();
        PracticeApiController.getDetailedPractice(practiceId, "GET_CURRENT_PRACTICE");
    }

    /**
     * Handles the terms page started by showTermsAndConditions. RESULT_OK from it marks the app as
     * launched. RESULT_CANCELED clears that mark and closes this screen, so the terms are shown
     * again on the next start.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case WebActivity.RC_WEB_ACTIVITY:
                    VulaPreferences.setAppHasBeenLaunched(this, true);
                    break;
            }
        } else {
            if (resultCode == RESULT_CANCELED) {
                switch (requestCode) {
                    case WebActivity.RC_WEB_ACTIVITY:
                        VulaPreferences.setAppHasBeenLaunched(this, false);
                        finish();
                        break;
                }
            }
        }
    }

    /**
     * Replaces patients with every patient in the local database and passes them to showPatients.
     * That call stops the spinner again, so the setRefreshing(true) here lasts only for the read.
     */
    private void reloadContent() {
        if (reloadingContent)
            return;

        reloadingContent = true;
        if (!swipeRefreshLayout.isRefreshing()) {
            swipeRefreshLayout.setRefreshing(true);
        }
        patients = RealmDatabaseHelper.getInstance(this).getALLPatients();
        showPatients(patients);
        reloadingContent = false;
    }

    /**
     * Replaces the adapter's rows, resets its advert slots and signals a full data change. An
     * empty list swaps in emptySwipeRefreshLayout and a non-empty one restores the main layout.
     * Both spinners are stopped either way.
     */
    public void showPatients(List<Patient> patientList) {

        adapter.clear();
        adapter.addAllData(patientList);
        adapter.resetAdverts();
        adapter.notifyDataSetChanged();

        // Either branch leaves oldCount equal to the size of the list just shown.
        if (oldCount == 0) oldCount = patientList.size();

        else {
            oldCount = patientList.size();
        }

        if (patientList.size() == 0) {
            swipeRefreshLayout.setVisibility(View.GONE);
            emptySwipeRefreshLayout.setVisibility(View.VISIBLE);
        } else {
            swipeRefreshLayout.setVisibility(View.VISIBLE);
            emptySwipeRefreshLayout.setVisibility(View.GONE);
        }

        swipeRefreshLayout.setRefreshing(false);
        emptySwipeRefreshLayout.setRefreshing(false);

        // Where the launcher supports badges, the badge shows the unread messages summed over the
        // shown patients; for example, patients with 2, 0 and 3 unread give a badge of 5.
        if (ShortcutBadger.isBadgeCounterSupported(this)) {
            int unreadMessages = 0;
            for (Patient thisPatient : patientList) {
                unreadMessages += thisPatient.getUnreadMessages();
            }
            ShortcutBadger.applyCount(this, unreadMessages);
        }

    }

    /**
     * Keeps the scroll helper's loading flag and the main spinner in step.
     */
    private void setLoading(boolean loading) {
        infiniteRecyclerScrollHelper.setLoading(loading);
        swipeRefreshLayout.setRefreshing(loading);
    }

    @Override
    public void onRequestSuccess(BaseResponse baseResponse) {
        super.onRequestSuccess(baseResponse);
        String method = baseResponse.getMethod();
        if (method == null) {
            return;
        }
        switch (method) {
            case "GET_PATIENTS":
                PatientsResponse patientsResponse = (PatientsResponse) baseResponse;
                fetchingPatients = false;
                // A reply to a fresh first-page request empties patients once; reloadContent then
                // refills the list from the database.
                if (manualRefresh) {
                    patients.clear();
                    manualRefresh = false;
                }
                reloadContent();
                blockUI(false);
                // The reply's page counts update the scroll helper's paging state before the
                // loading flag is cleared.
                infiniteRecyclerScrollHelper.setTotalPageSize(patientsResponse.getTotalPages());
                infiniteRecyclerScrollHelper.setCurrentPage(patientsResponse.getCurrentPage());
                setLoading(false);
                break;
            case "GET_BASIC_SPECIALISATIONS":
                handleGetBasicSpecialisationsResponse((SpecialisationsResponse) baseResponse);
                break;
            case "GET_DETAILED_SPECIALISATIONS":
                handleGetDetailedSpecialisationsResponse((SpecialisationsResponse) baseResponse);
                // Ends a full sync started in onRefresh by requesting page 1 of patients once the
                // specialisations have been stored.
                if (fullSync) {
                    fullSync = false;
                    PatientApiController.getPatients(1);
                }
                break;
            case "UPDATE_USER_DETAILS":
                UserDetailsResponse userDetailsResponse = (UserDetailsResponse) baseResponse;
                //SAVE userId
                VulaPreferences.setUserId(this, userDetailsResponse.getData().getId());
                // SAVE user details
                RealmDatabaseHelper.getInstance(this).addUser(userDetailsResponse.getData());
                checkUserStatus();
                break;
            case "GET_USER_PRACTICE_SERVICES":
                // The theme colour rule reads the user's practices from this stored copy.
                VulaPreferences.setCurrentUserPracticeServices(this, (UserPracticeServiceResponse) baseResponse);
                checkUserStatus();
                break;
            case "GET_DETAILED_FACILITY":
                handleFacilityResponse(baseResponse, method);
                break;
            case "GET_REFERRAL_FACILITY":
                handleFacilityResponse(baseResponse, method);
                break;
            case "GET_RECENT_FACILITIES":
                FacilitiesResponse facilitiesResponse = (FacilitiesResponse) baseResponse;
                List<Facility> facilityList = facilitiesResponse.getData();
                if (facilityList != null) {
                    RealmDatabaseHelper.getInstance(this).setRecentFacilities(facilityList);
                }
                break;
            // Stores the advert data, then passes the tag on to the adapter only when the first
            // entry in the map is the home page advert. For example, if the home page entry comes
            // second, the adapter keeps its old tag.
            case "AdvertApiController.TYPE_ADVERTS":
                AdvertResponse advertResponse = (AdvertResponse) baseResponse;
                if (advertResponse.getAdvertData() != null) {
                    VulaPreferences.setTypeDefaultAdvert(HomeActivity.this, advertResponse.getAdvertData());
                    // only the first advert type is checked
                    for (Map.Entry<String, AdvertInfo> pair :
                            advertResponse.getAdvertData().getAdvertTypes().entrySet()) {
                        if (pair.getKey().equals(AdvertInfo.KEY_HOME_PAGE)) {
                            adapter.setCurrentAdvertTag(pair.getValue().getTag());
                        }
                        break;
                    }
                }
                break;
            // Reached when a clicked patient had no practice stored. The practice is saved to the
            // database and remembered as the one being fetched, and its form is requested. The
            // GET_PRACTICES_FORM reply then continues the navigation.
            case "GET_DETAILED_PRACTICE": {
                PracticeResponse practiceResponse = (PracticeResponse) baseResponse;
                final Practice thisPractice = practiceResponse.getData();
                if (thisPractice != null) {
                    List<Practice> practiceList = new ArrayList<Practice>(){{add(thisPractice);}};
                    RealmDatabaseHelper.getInstance(this).setPractices(practiceList, false);
                    currentFetchingFormPractice = thisPractice;
                    PracticeApiController.getPracticeForm(thisPractice.getId());
                }
                break;
            }
            case "GET_CURRENT_PRACTICE": {
                PracticeResponse practiceResponse = (PracticeResponse) baseResponse;
                final Practice thisPractice = practiceResponse.getData();
                if (thisPractice != null) {
                    VulaPreferences.setDetailedCurrentPractice(this, thisPractice);
                }
                break;
            }
            case "GET_PRACTICES_FORM": {
                // The loading dialog from onItemClick is dismissed in either outcome.
                DialogUtils.dismissProgressDialog(this, progressDialog);
                progressDialog = null;
                PracticeFormResponse formResponse = (PracticeFormResponse) baseResponse;
                FormData thisForm = formResponse.getData();
                // The form is stored against the practice and the editor opened only when the
                // form, the practice and the pending patient are all present; otherwise a generic
                // error toast is shown.
                if (thisForm != null && currentFetchingFormPractice != null && patientPendingData != null) {
                    RealmDatabaseHelper.getInstance(this).setPracticeForm(currentFetchingFormPractice, thisForm);
                    navigateToFormActivity(willEditPendingForm, currentFetchingFormPractice, thisForm.getData(), patientPendingData);
                } else {
                    showGenericToast();
                }
                break;
            }
        }
    }

    /**
     * Stores the reply's facility as the referral facility or the current facility, chosen by the
     * method name; a reply with no data changes nothing.
     */
    private void handleFacilityResponse(BaseResponse baseResponse, String method) {
        Facility facility = null;
        FacilityResponse facilityResponse = (FacilityResponse) baseResponse;
        if (facilityResponse.getData() != null) {
            facility = facilityResponse.getData();
        }
        if (facility != null) {
            if (method.equals("GET_REFERRAL_FACILITY")) {
                VulaPreferences.setDetailedCurrentReferralFacility(this, facility);
            } else if (method.equals("GET_DETAILED_FACILITY")) {
                VulaPreferences.setDetailedCurrentFacility(this, facility);
            }
        }
    }

    /**
     * Requests the detailed specialisations when none are stored, when the two lists differ in
     * size (for example 4 basic against 3 stored), or when formsUpdated finds a changed form.
     * Otherwise nothing is fetched.
     */
    private void handleGetBasicSpecialisationsResponse(SpecialisationsResponse basicSpecialisationsResponse) {
        // Update specialisation list when needed
        boolean update = false;
        SpecialisationsResponse detailedSpecialisationsResponse = VulaPreferences.getSpecialisations(this);
        if (detailedSpecialisationsResponse == null) {
            // Update specialisation list when no detailed specialisation list is available
            SpecialisationApiController.getDetailedSpecialisations();
            return;
        } else {
            List<Specialisation> detailedList = detailedSpecialisationsResponse.getData();
            List<Specialisation> basicList = basicSpecialisationsResponse.getData();
            if (basicList.size() != detailedList.size()) {
                update = true;
            } else if (formsUpdated(detailedList, basicList)) {
                update = true;
            }
        }

        // Update specialisation list when specialisations have been added or forms updated
        if (update) {
            SpecialisationApiController.getDetailedSpecialisations();
        }
    }

    /**
     * The stored copy is what the next basic reply is compared with.
     */
    private void handleGetDetailedSpecialisationsResponse(SpecialisationsResponse detailedSpecialisationsResponse) {
        VulaPreferences.setSpecialisations(this, detailedSpecialisationsResponse);
    }

    @Override
    public void onRequestFailed(RequestFailed requestFailed) {
        super.onRequestFailed(requestFailed);
        blockUI(false);
        String method = requestFailed.getMethod();
        // Specialisation and patient failures both redraw the list from the local database and
        // stop the spinner.
        if ("GET_DETAILED_SPECIALISATIONS".equals(method)) {
            fullSync = false;
            fetchingPatients = false;
            reloadContent();
            setLoading(false);
            Toast.makeText(HomeActivity.this, R.string.message_text_unexpected_error, Toast.LENGTH_SHORT).show();
        } else if ("GET_PATIENTS".equals(method)) {
            fetchingPatients = false;
            reloadContent();
            setLoading(false);
            Toast.makeText(HomeActivity.this, R.string.message_text_unexpected_error, Toast.LENGTH_SHORT).show();
        } else if ("GET_DETAILED_PRACTICE".equals(method)
                || "GET_PRACTICES_FORM".equals(method)) {
            DialogUtils.dismissProgressDialog(this, progressDialog);
            progressDialog = null;
            showGenericToast();
            resetPendingNavigationVariables();
        }
    }

    @Override
    public void onItemClick(View view, int position, int viewType) {
        if (stopUserInteractions) return;
        if (position > -1 && position <= patients.size()) {
            BaseApiController.cancelAllCalls();
            setLoading(false);

            // The adapter turns its row position into an index into patients.
            patientPendingData = patients.get(adapter.patientIndexForPosition(position));
            int status = patientPendingData.getPatientRecordStatus();
            Practice practice = patientPendingData.getReferralPractice();
            // New and locally saved records open with editing on.
            willEditPendingForm = Patient.PATIENT_STATUS_NEW == status || Patient.PATIENT_STATUS_SAVED_LOCAL == status;

            // A practice stored on the patient needs only its form. Without one, the practice is
            // fetched by its id, and the GET_DETAILED_PRACTICE reply requests the form.
            if (practice != null) {
                FormData formData = RealmDatabaseHelper.getInstance(this).getPracticeForm(practice.getId());
                if (formData == null) {
                    if (Reachability.isNetworkAvailable()) {
                        currentFetchingFormPractice = practice;
                        PracticeApiController.getPracticeForm(practice.getId());
                        progressDialog = DialogUtils.createProgressDialog(this,
                                null, getString(R.string.message_text_loading));
                        // Cancelling the dialog runs onCancel, which cancels all pending calls.
                        progressDialog.setOnCancelListener(this);
                    } else {
                        showInternetUnavailableToast();
                        resetPendingNavigationVariables();
                    }
                } else {
                    navigateToFormActivity(willEditPendingForm, practice, formData.getData(), patientPendingData);
                }
            } else {
                if (Reachability.isNetworkAvailable()) {
                    PracticeApiController.getDetailedPractice(patientPendingData.getReferralPracticeId());
                    progressDialog = DialogUtils.createProgressDialog(this,
                            null, getString(R.string.message_text_loading));
                    progressDialog.setOnCancelListener(this);
                } else {
                    showInternetUnavailableToast();
                    resetPendingNavigationVariables();
                }
            }

            String referralType;
            // Maps the record status to an analytics label; any status without a case here, such
            // as PATIENT_STATUS_NEW, is logged as Other.
            switch (status) {
                case Patient.PATIENT_STATUS_SAVED_LOCAL: {
                    referralType = "saved";
                    break;
                }
                case Patient.PATIENT_STATUS_REFERRED: {
                    referralType = "sent";
                    break;
                }
                case Patient.PATIENT_STATUS_REFERRED_TO_SELF: {
                    referralType = "received";
                    break;
                }
                default: {
                    referralType = "Other";
                }
            }
            HashMap<String, String> params = new HashMap<>();
            params.put("referralType", referralType);
            GenericAnalytics.logEvent("evReferralViewSelected", params);
        }
    }

    /**
     * Sets up the shared FormModel for the patient and starts FormEditorActivity, or shows a
     * generic toast when the practice, form or patient is null. Either way the pending navigation
     * fields are cleared at the end.
     */
    private void navigateToFormActivity(boolean willEditPendingForm, final Practice practice, final Form form, final Patient patient) {
        if (practice != null && form != null && patient != null) {
            // For locally or remotely saved records, the display user and chosen referee are
            // copied from the practice in the patient's info, or from the given practice when the
            // info has none. Any other status sets both to a user built from the patient's
            // assignee fields.
            Practice patientPractice = patient.getPracticeFromPatientInfo();
            if (patientPractice == null) {
                patientPractice = practice;
            }
            if (patient.getPatientRecordStatus() == Patient.PATIENT_STATUS_SAVED_LOCAL) {
                practice.setDisplayUser(patientPractice.getDisplayUser());
                practice.setChosenReferee(patientPractice.getChosenReferee());
            } else if (patient.getPatientRecordStatus() == Patient.PATIENT_STATUS_SAVED_REMOTE) {
                practice.setDisplayUser(patientPractice.getDisplayUser());
                practice.setChosenReferee(patientPractice.getChosenReferee());
            } else {
                User user = new User() {{
                    setId(patient.getAssigneeId());
                    setName(patient.getAssigneeName());
                    setPictureUrl(patient.getAssigneePictureUrl());
                }};
                practice.setChosenReferee(user);
                practice.setDisplayUser(user);
            }
            FormModel.getInstance().clearForm();
            FormModel.getInstance().setForm(form);
            FormModel.getInstance().setReferralPractice(practice);
            FormModel.getInstance().setSpecialisationId(practice.getSpecialisationId());
            FormModel.getInstance().populateForm(patient);
            // Legacy referrals take their third flag from the patient's info. Other referrals
            // compute it from the practice's users.
            if (patient.isPatientInfoALegacyReferral()) {
                FormEditorActivity.start(this, willEditPendingForm, practice.isNationalService(), patient.isPatientInfoALegacyUserReferral());
            } else {
                User onCallUser = practice.getOnCallUser();
                User chosenReferrer = practice.getChosenReferee();
                // True when at least one of the on-call user and the chosen referee is set and
                // their ids differ. Only a referee gives true, and only an on-call user gives
                // false. Both set with ids 7 and 9 gives true, and both with id 7 gives false.
                boolean differentReferringClinician = ((onCallUser != null) || (chosenReferrer != null))
                        && (onCallUser == null ||
                        chosenReferrer != null &&
                        onCallUser.getId() != chosenReferrer.getId());
                FormEditorActivity.start(this, willEditPendingForm, practice.isNationalService(), differentReferringClinician);
            }
        } else {
            showGenericToast();
        }
        resetPendingNavigationVariables();
    }

    /**
     * Clears the state onItemClick sets up for a pending form open.
     */
    private void resetPendingNavigationVariables() {
        willEditPendingForm = false;
        currentFetchingFormPractice = null;
        patientPendingData = null;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        BaseApiController.cancelAllCalls();
        DialogUtils.dismissProgressDialog(this, progressDialog);
        progressDialog = null;
    }

    /**
     * Stops pending calls and the spinner before opening the recent facilities screen.
     */
    public void onAddPatientPressed(View view) {
        BaseApiController.cancelAllCalls();
        setLoading(false);
        GenericAnalytics.logEvent("evNewReferralSelected");
        RecentFacilitiesScreen.start(this);
    }

    /**
     * Stops pending calls and the spinner before opening the practices screen.
     */
    public void onNationalServicePressed(View view) {
        BaseApiController.cancelAllCalls();
        setLoading(false);
        GenericAnalytics.logEvent("evNationalSelected");
        PracticesActivity.start(this);
    }

    @Override
    protected void blockUI(boolean block) {
        stopUserInteractions = block;
        adapter.setStopUserInterations(block);
    }

    private void showTermsAndConditions() {
        // Opens the bundled terms page until the app has been marked as launched; onActivityResult
        // records the outcome.
        if (!VulaPreferences.hasAppBeenLaunched(this)) {
            WebActivity.start(this, "file:///android_asset/terms.html",
                    getString(R.string.terms_and_conditions), true);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        GenericAnalytics.logPageView("HomeView");
        if (Reachability.isNetworkAvailable()) {
            swipeRefreshLayout.setRefreshing(true);
            blockUI(true);
            PatientApiController.getPatients(1);
            infiniteRecyclerScrollHelper.reset();
            manualRefresh = true;
            saveCurrentLocation();
        } else {
            reloadContent();
            setLoading(false);
        }
        if(Reachability.isNetworkAvailable()) {
            UserApiController.updateUserStatus();
            UserApiController.getUserPracticeServices();
        }
    }

    @Override
    public void onStatusPressed(View view, OnStatusChangedListener listener) {
        BaseApiController.cancelAllCalls();
        setLoading(false);
        super.onStatusPressed(view, listener);
    }

    @Override
    public void onRequestStarted(RequestStarted requestStarted) {
        String method = requestStarted.getMethod();
        if (!"GET_BASIC_SPECIALISATIONS".equals(method)
                && !"GET_DETAILED_SPECIALISATIONS".equals(method)) {
            super.onRequestStarted(requestStarted);
        }
        if ("GET_PATIENTS".equals(method)) {
            fetchingPatients = true;
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        DialogUtils.dismissAlertDialog(this, alertDialog);
        alertDialog = null;
    }

    /**
     * Compares the first form's revision of two specialisations with the same id; different ids
     * give false. When both have forms, revisions 3 and 4 give true. When exactly one has forms
     * the result is true, and when neither has forms it is false.
     */
    public boolean formUpdated(Specialisation initialSpecialisation, Specialisation updatedSpecialisation) {
        //safety lock to ensure that we are checking the same specialisations
        if (!(updatedSpecialisation.getId() == initialSpecialisation.getId())) {
            return false;
        }
        // process form per form data. 1 specialisation:1 form
        if (!initialSpecialisation.getForms().isEmpty() && !updatedSpecialisation.getForms().isEmpty()) {
            return initialSpecialisation.getForms().get(0).getRevision()
                    != updatedSpecialisation.getForms().get(0).getRevision();
        } else {
            return initialSpecialisation.getForms().isEmpty() != updatedSpecialisation.getForms().isEmpty();
        }
    }

    /**
     * Checks every basic specialisation against every stored one and stops at the first change.
     * formUpdated returns false for pairs with different ids, so only pairs with the same id can
     * report a change.
     */
    public boolean formsUpdated(List<Specialisation> primarySpecialisationList, List<Specialisation> basicSpecialisations) {
        for (Specialisation updatedSpecialisation : basicSpecialisations) {
            for (Specialisation initialSpecialisation : primarySpecialisationList) {
                if (formUpdated(initialSpecialisation, updatedSpecialisation)) {
                    return true;
                }
            }
        }
        return false;
    }


}
