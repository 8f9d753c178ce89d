/*
 * Lets the user pick who receives a patient referral: the members of a handover practice and,
 * unless the full-team view was requested, other practices with the same specialisation. onCreate
 * reads its settings from the launch Intent or from saved state. onResume loads practices and the
 * current form from the local Realm store and starts network fetches, whose answers arrive in
 * onRequestSuccess and rebuild the list through setUpScreen and setupPracticesRecycler. Tapping a
 * row checks form compatibility against currentForm, then either uses a cached form or fetches
 * one, and setForm hands the result to the shared FormModel. Each edit of the search box rebuilds
 * the list.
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
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cyletix.vula.R;
import com.cyletix.vula.adapter.RecyclerItemAdapter;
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
import com.cyletix.vula.model.practice.PracticeResponse;
import com.cyletix.vula.model.practice.PracticesResponse;
import com.cyletix.vula.model.specialisations.Form;
import com.cyletix.vula.model.specialisations.FormData;
import com.cyletix.vula.model.specialisations.Specialisation;
import com.cyletix.vula.model.user.User;
import com.cyletix.vula.recycler.OnRecyclerViewItemClickListener;
import com.cyletix.vula.recycler.items.NoResultsItem;
import com.cyletix.vula.recycler.items.PracticeItem;
import com.cyletix.vula.recycler.items.PracticeOnCallItem;
import com.cyletix.vula.recycler.items.PractitionerItem;
import com.cyletix.vula.recycler.items.RecyclerItem;
import com.cyletix.vula.recycler.items.RecyclerItemEnum;
import com.cyletix.vula.recycler.items.SectionTitleItem;
import com.cyletix.vula.recycler.items.ShareVulaItem;
import com.cyletix.vula.util.EmptyState;
import com.cyletix.vula.util.VulaPreferences;
import com.cyletix.vula.views.EmptyStateView;
import com.cyletix.vula.webservice.Reachability;
import com.cyletix.vula.webservice.controller.BaseApiController;
import com.cyletix.vula.webservice.controller.PracticeApiController;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RefereesActivity extends BaseActivity implements OnRecyclerViewItemClickListener, EmptyStateView.OnActionClicked, DialogInterface.OnCancelListener {

    /**
     * Each key serves both as an Intent extra and as a saved-state Bundle key, so onCreate reads
     * the same names from either source.
     */
    private static String IS_SERVICE = "com.cyletix.vula.activity.IS_SERVICE";
    private static String IS_NATIONAL_SERVICE = "com.cyletix.vula.activity.IS_NATIONAL_SERVICE";
    private static String PRACTICE_ID = "com.cyletix.vula.activity.PRACTICE_ID";
    private static String HANDOVER_PRACTICE_ID = "com.cyletix.vula.activity.HANDOVER_PRACTICE_ID";
    private static String CURRENT_USER_ID = "com.cyletix.vula.activity.CURRENT_USER_ID";
    private static String PATIENT_ID = "com.cyletix.vula.activity.PATIENT_ID";
    private static String REQUEST_CODE = "com.cyletix.vula.activity.REQUEST_CODE";
    private static String SHOW_FULL_TEAM ="com.cyletix.vula.activity.SHOW_FULL_TEAM";
    private static String SPECIALISATION_ID ="com.cyletix.vula.activity.SPECIALISATION_ID";

    private EmptyStateView emptyStateView;
    private EmptyState emptyState;
    private Button btn_error_action;
    private TextView tv_error_header;
    private TextView tv_error_body;
    private EditText etSearch;

    private RecyclerView recyclerReferees;
    private RecyclerItemAdapter recyclerItemAdapter;

    /**
     * These flags are read from extras and saved back, while the list and empty-state logic branch
     * on handoverPractice's own flags.
     */
    private boolean isService;
    private boolean isNationalService;
    private long currentPracticeId;
    private long handoverPracticeId;
    private long currentUserId;
    private Patient patient;
    /**
     * Derived in onCreate from the request code. It switches section titles, row types,
     * empty-state variants and the toolbar title.
     */
    private boolean isForwarding;

    /**
     * Loaded from Realm in onResume or set from a detailed-practice response.
     * setupPracticesRecycler does nothing while it is null.
     */
    private Practice handoverPractice;
    private Practice currentPractice;
    /**
     * Remembers which practice a form fetch was started for, so the GET_PRACTICES_FORM answer can
     * be tied back to it. A later click overwrites it.
     */
    private Practice currentFetchingFormPractice;
    /**
     * Form of the current practice, loaded in onResume. Every compatibility check compares the
     * chosen practice's form against it.
     */
    private FormData currentForm;

    private boolean showFullTeam;
    private long currentSpecialisationId;
    /**
     * Resolved in setUpScreen. When preferences have no entry, a placeholder with id -1 and empty
     * names is used instead.
     */
    private Specialisation currentSpecialisation;


    /**
     * Created lazily on the first tracked request start and reused after that. Cancelling it ends
     * the activity through onCancel.
     */
    private ProgressDialog progressDialog;
    /**
     * Stays false until a practice fetch finishes (success or failure) or onResume takes the
     * offline path. Until then setupPracticesRecycler leaves the empty-state views alone, so an
     * early render cannot show a premature empty state.
     */
    private boolean attemptedRequest;

    /**
     * Recomputed by each setupPracticesRecycler call. It becomes true when the handover practice
     * has any members or when the other-practices list is non-empty.
     */
    private boolean haveData = true;

    /**
     * -1 means not yet resolved. getCountryId caches the value once a lookup succeeds.
     */
    private Long countryId = new Long(-1);
    /**
     * null means no filter. The query is kept so that rebuilds triggered by network answers still
     * apply what the user typed.
     */
    private String currentSearchString = null;

    /**
     * Returns the cached id unless it is still -1. Otherwise it looks up the current user and that
     * user's detailed practice, and stores the practice's country id only when the practice's
     * province id is above 0. With no user, no practice or a province id of 0 or less, the value
     * stays -1 and the lookup runs again on the next call.
     */
    private long getCountryId() {
        if(countryId != -1) {
            return countryId;
        }

        User user = VulaPreferences.getCurrentUser(this);

        if(user == null) {
            return countryId;
        }

        Practice practice = VulaPreferences.getDetailedCurrentPractice(this, user);

        if(practice != null) {
            if (practice.getProvinceId() > 0) {
                this.countryId = practice.getCountryId();
            }
        }
        return countryId;
    }

    /**
     * Clicks on the empty-state action do nothing here; the error button is handled by the
     * listener set in onCreate.
     */
    @Override
    public void onActionClicked(EmptyState emptyState) {

    }

    /**
     * Only afterTextChanged acts; the other two callbacks are required by TextWatcher.
     */
    private class OnSearchQueryChanges implements TextWatcher {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        }

        @Override
        public void afterTextChanged(Editable editable) {
            // Clearing the text removes the filter and rebuilds with isFirstLoad true, which
            // creates a fresh adapter. Any other text keeps the adapter and passes it the filtered
            // items.
            if(TextUtils.isEmpty(editable)) {
                currentSearchString = null;
                setupPracticesRecycler(true, currentSearchString);
            } else {
                currentSearchString = editable.toString();
                setupPracticesRecycler(false, currentSearchString);
            }
        }
    }

    /**
     * Resets the shared FormModel and loads the chosen practice's form into it. The form is
     * pre-filled from the patient when there is one, and the referral practice and its
     * specialisation id are recorded. The choice travels through FormModel, because
     * setResult(RESULT_OK) carries no data Intent.
     */
    private void setForm(FormData formData, Practice practice) {
        Form form = formData.getData();
        FormModel formModel = FormModel.getInstance();
        formModel.clearForm();
        formModel.setForm(form);
        if (patient != null) {
            formModel.populateForm(patient);
        }
        formModel.setReferralPractice(practice);
        formModel.setSpecialisationId(practice.getSpecialisationId());

        // The full-team view opens the form editor and stays open, so pending calls and the
        // progress dialog are cleared first. The other view returns to the caller.
        if (showFullTeam){
            BaseApiController.cancelAllCalls();
            DialogUtils.dismissProgressDialog(this, progressDialog);
            progressDialog = null;
            FormEditorActivity.start(this, true , currentPractice.isNationalService(), true);
        } else {
            setResult(RESULT_OK);
            finish();
        }
    }

    /**
     * The placeholder gives later getSpecialisationName().toLowerCase() calls a non-null string.
     * The rebuild then runs as a first load, replacing the adapter.
     */
    private void setUpScreen() {

        currentSpecialisation = VulaPreferences.getSpecialisation(this, currentSpecialisationId);
        if (currentSpecialisation == null){
            currentSpecialisation = new Specialisation();
            currentSpecialisation.setId(-1);
            currentSpecialisation.setName("");
            currentSpecialisation.setSpecialisationName("");
        }
        setupScreenTheme();
        setupPracticesRecycler(true, currentSearchString);
    }

    /**
     * Picks the empty state in this order: no data while offline, no data while online, empty
     * search, otherwise success. Within each case the variant is chosen by national service, then
     * service, then plain practice, and by forwarding versus changing. Example: online, haveData
     * false, a plain practice, not forwarding gives PRACTICE_CHANGE_NO_DATA_SECTION_1, with the
     * practice name filled in.
     */
    private void setUpViewState() {

        if(noInternetNoData()) {
            if(handoverPractice.isNationalService()) {
                emptyState = isForwarding ? EmptyState.NATIONAL_SERVICE_FORWARD_NO_INTERNET : EmptyState.NATIONAL_SERVICE_CHANGE_NO_INTERNET;
            }
            else if(handoverPractice.isService()) {
                emptyState = isForwarding ? EmptyState.SERVICE_FORWARD_NO_INTERNET : EmptyState.SERVICE_CHANGE_NO_INTERNET;
            }
            else {
                emptyState = isForwarding ? EmptyState.PRACTICE_FORWARD_NO_INTERNET : EmptyState.PRACTICE_CHANGE_NO_INTERNET;
            }
        } else if(internetAvailableNoData()){
            if(handoverPractice.isNationalService()) {
                // The practice name is written into the enum constants whose messages use it. Enum
                // constants are shared, so that text stays set for later uses.
                EmptyState.NATIONAL_SERVICE_CHANGE_NO_DATA.setMessageFormattingText(handoverPractice.getName());
                emptyState = isForwarding ? EmptyState.NATIONAL_SERVICE_FORWARD_NO_DATA : EmptyState.NATIONAL_SERVICE_CHANGE_NO_DATA;
            }
            else if(handoverPractice.isService()) {
                EmptyState.SERVICE_FORWARD_NO_DATA.setMessageFormattingText(handoverPractice.getName());
                EmptyState.SERVICE_CHANGE_NO_DATA.setMessageFormattingText(handoverPractice.getName());
                emptyState = isForwarding ? EmptyState.SERVICE_FORWARD_NO_DATA : EmptyState.SERVICE_CHANGE_NO_DATA;
            }
            else {
                EmptyState.PRACTICE_CHANGE_NO_DATA_SECTION_1.setMessageFormattingText(handoverPractice.getName());
                emptyState = isForwarding ? EmptyState.PRACTICE_FORWARD_NO_DATA_SECTION_1 : EmptyState.PRACTICE_CHANGE_NO_DATA_SECTION_1;
            }
        } else if(noSearchedItems()) {
            if(handoverPractice.isNationalService()) {
                emptyState = isForwarding ? EmptyState.NATIONAL_SERVICE_FORWARD_EMPTY_SEARCH : EmptyState.NATIONAL_SERVICE_CHANGE_EMPTY_SEARCH;
            }
            if(handoverPractice.isService()) {
                emptyState = isForwarding ? EmptyState.SERVICE_FORWARD_EMPTY_SEARCH : EmptyState.SERVICE_CHANGE_EMPTY_SEARCH;
            }
            else {
                emptyState = isForwarding ? EmptyState.PRACTICE_FORWARD_EMPTY_SEARCH_SECTION_1 : EmptyState.PRACTICE_CHANGE_EMPTY_SEARCH_SECTION_1;
            }
        } else {
            emptyState = EmptyState.SUCCESS_DEFAULT;
        }
    }

    /**
     * Builds the whole list: handover-practice members (filtered and sorted), a no-results row
     * when none match, then other practices of the specialisation unless showFullTeam is set, and
     * finally a share row. It then installs the adapter and, once a request has been attempted,
     * updates the empty state.
     */
    private void setupPracticesRecycler(final boolean isFirstLoad, String searchString) {
        List<RecyclerItem> recyclerItems = new ArrayList<>();

        if(handoverPractice == null) {
            return;
        }

        List<User> users = RealmDatabaseHelper.getInstance(this).getPracticeUsers(handoverPractice.getId(), null, true);

        List<Practice> practices = new ArrayList<>();

        // Lowercased once so that every contains() test below ignores case. A null query means no
        // filtering.
        if(searchString != null) {
            searchString = searchString.toLowerCase();
        }

        // haveData is set from the unfiltered member count. A search with no matches therefore
        // does not count as having no data.
        haveData = false;
        if(users != null) {
            if(users.size() > 0) {
                haveData = true;
            }

            for(User user : users) {
                if (searchString != null) {
                    // A member is kept when the query appears in the member's name, the practice
                    // name or the facility name. Example: the query "card" keeps every member of a
                    // practice named "Cardiology Unit".
                    if(!user.getName().toLowerCase().contains(searchString) && !handoverPractice.getName().toLowerCase().contains(searchString) && !handoverPractice.getFacilityName().toLowerCase().contains(searchString)) {
                        continue;
                    }
                }

                // Each row gets its own copy carrying one display user, so handoverPractice itself
                // keeps no display user.
                Practice practice = handoverPractice.copy();
                practice.setDisplayUser(user);

                practices.add(practice);
            }
        }

        // Entries without a display user go last, ordered by practice name. Otherwise users whose
        // status is "on_call" come first, and ties are ordered by user name. Example: A(on_call,
        // "Zed"), B(off, "Amy"), C(on_call, "Ann") sort as C, A, B. The same comparator sorts the
        // other practices too.
        Comparator<Practice> comparator = new Comparator<Practice>() {
                @Override
                public int compare(Practice lhs, Practice rhs) {

                    if (lhs.getDisplayUser() == null && rhs.getDisplayUser() == null) {
                        return lhs.getName().compareTo(rhs.getName());
                    } else if (lhs.getDisplayUser() == null) {
                        return 1;
                    } else if (rhs.getDisplayUser() == null) {
                        return -1;
                    }

                    User leftUser = lhs.getDisplayUser();
                    User rightUser = rhs.getDisplayUser();

                    if (leftUser.getStatus().equals("on_call")) {
                        if (rightUser.getStatus().equals("on_call")) {
                            //if onCall, order alphabetically
                            return leftUser.getName().compareTo(rightUser.getName());
                        } else {
                            //if onCall, put on top
                            return -1;
                        }
                    } else {
                        if (rightUser.getStatus().equals("on_call")) {
                            //if onCall, put on top
                            return 1;
                        } else {
                            //otherwise, order alphabetically
                            return leftUser.getName().compareTo(rightUser.getName());
                        }
                    }
                }
            };
        Collections.sort(practices, comparator);

        // In change mode the section is titled with the practice name. In forwarding mode a fixed
        // title is used, and a note row is added when there are members.
        if (!isForwarding) {
            String sectionTitle = handoverPractice.getName();
            SectionTitleItem sectionTitleItem = new SectionTitleItem(sectionTitle);
            recyclerItems.add(sectionTitleItem);
        }
        else {
            String sectionTitle = getResources().getString(R.string.title_handover_practitioners);
            SectionTitleItem sectionTitleItem = new SectionTitleItem(sectionTitle);
            recyclerItems.add(sectionTitleItem);
            if(practices.size() != 0) {
                recyclerItems.add(new NoResultsItem(getString(R.string.handover_can_accept_referrals)));
            }
        }

        for (Practice practice : practices) {
            // The second argument is true for handover-practice members here and false for other
            // practices below.
            PractitionerItem item = new PractitionerItem(practice, true);
            recyclerItems.add(item);
        }
        // A blank query gives a message naming the specialisation and the practice; a non-blank
        // query gives the generic no-match message.
        if (practices.size() == 0) {
            if(VulaUtils.isBlankOrNull(searchString)) {
                recyclerItems.add(new NoResultsItem(getString(R.string.empty_specialists_at_practice,
                        currentSpecialisation.getSpecialisationName().toLowerCase(),
                        handoverPractice.getName())));
            } else {
                recyclerItems.add(new NoResultsItem(getString(R.string.empty_specialists_search_at_practice)));
            }
        }

        if (!showFullTeam) {
            if (!isForwarding) {
                // The name-based fallback is used only when getSpecialisationName() is null; the
                // placeholder specialisation has an empty name, not null.
                String sectionTitle = currentSpecialisation.getSpecialisationName() != null ?
                        getString(R.string.title_other_facility_practitioners, currentSpecialisation.getSpecialisationName()) :
                        getString(R.string.title_other_facility_practitioners_fallback, currentSpecialisation.getName());

                SectionTitleItem sectionTitleItem = new SectionTitleItem(sectionTitle);
                recyclerItems.add(sectionTitleItem);

            }
            else {
                String sectionTitle = getString(R.string.title_other_facility_forward);
                SectionTitleItem sectionTitleItem = new SectionTitleItem(sectionTitle);
                recyclerItems.add(sectionTitleItem);
            }

            // Copied into an ArrayList, which Collections.sort then reorders with the same
            // on-call-first comparator.
            List<Practice> clinics = new ArrayList<>(RealmDatabaseHelper.getInstance(this).getPracticesByUsers(currentSpecialisationId, handoverPractice.getId(), searchString, true));
            Collections.sort(clinics, comparator);

            // Forwarding shows on-call practice rows and changing shows practitioner rows;
            // onItemClick accepts both types.
            if (isForwarding) {
                for (Practice practice : clinics) {
                    PracticeOnCallItem item = new PracticeOnCallItem(practice, false, false);
                    recyclerItems.add(item);
                }
            } else {
                for (Practice practice : clinics) {
                    PractitionerItem item = new PractitionerItem(practice, false);
                    recyclerItems.add(item);
                }
            }

            if (clinics.size() == 0) {
                if(VulaUtils.isBlankOrNull(searchString)) {
                    recyclerItems.add(new NoResultsItem(getString(R.string.empty_other_specialists, currentSpecialisation.getSpecialisationName().toLowerCase())));
                } else {
                    recyclerItems.add(new NoResultsItem(getString(R.string.empty_other_specialists_search)));
                }
            } else {
                // Other practices count as data, so the no-data states are avoided even when the
                // handover practice has no members.
                haveData = true;
            }
        }

        // The share row is always appended last, even when every section is empty.
        ShareVulaItem shareVulaItem = new ShareVulaItem(getString(R.string.new_user_invite_message),getString(R.string.new_user_invite_link));
        recyclerItems.add(shareVulaItem);

        // A new adapter is made on a first load or when none exists yet. Otherwise the existing
        // adapter receives the new list and query, which lets it keep its state while the user
        // types.
        if(isFirstLoad || recyclerItemAdapter == null) {
            recyclerItemAdapter = new RecyclerItemAdapter(recyclerItems, searchString, this);
        } else {
            recyclerItemAdapter.addItems(recyclerItems, true, searchString);
        }
        recyclerReferees.setAdapter(recyclerItemAdapter);

        // Before any request has finished, the views keep their layout defaults rather than
        // showing an empty state.
        if(attemptedRequest) {
            setUpViewState();
            showViewState();
        }
    }

    /**
     * The toolbar title depends on the mode: the handover practice name for the full team, a fixed
     * title when forwarding, otherwise a specialist title with the specialisation name.
     */
    private void setupScreenTheme() {

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
            if (showFullTeam){
                String title = handoverPractice.getName();
                actionBar.setTitle(title);
            }else if (isForwarding) {
                actionBar.setTitle(getString(R.string.title_handover_forward));

            } else {
                actionBar.setTitle(getString(R.string.title_specialists, currentSpecialisation.getName()));

            }
        }
    }

    /**
     * SUCCESS_DEFAULT shows the search box and list, and LOADING_DEFAULT hides both. Any other
     * state shows the empty view and keeps the search box visible so the query can still be
     * changed.
     */
    private void showViewState() {
        if(emptyState == EmptyState.SUCCESS_DEFAULT) {
            emptyStateView.setVisible(false);
            etSearch.setVisibility(View.VISIBLE);
            recyclerReferees.setVisibility(View.VISIBLE);
        } else if(emptyState == EmptyState.LOADING_DEFAULT) {
            emptyStateView.setVisible(false);
            etSearch.setVisibility(View.GONE);
            recyclerReferees.setVisibility(View.GONE);
        } else {
            emptyStateView.setState(emptyState);
            etSearch.setVisibility(View.VISIBLE);
            recyclerReferees.setVisibility(View.GONE);
        }
    }

    /**
     * The request code goes both to startActivityForResult and into the extras, because onCreate
     * needs it to derive isForwarding. This overload always turns off the full-team view.
     */
    public static void start(Activity activity, long practiceId, long handoverPracticeId, long currentDoctorId, Patient patient, int requestCode, boolean isService, boolean isNationalService, long specialisationId) {
        Intent intent = new Intent(activity, RefereesActivity.class);

        intent.putExtra(IS_SERVICE, isService);
        intent.putExtra(IS_NATIONAL_SERVICE, isNationalService);
        intent.putExtra(PRACTICE_ID, practiceId);
        intent.putExtra(HANDOVER_PRACTICE_ID, handoverPracticeId);
        intent.putExtra(CURRENT_USER_ID, currentDoctorId);
        intent.putExtra(PATIENT_ID, patient);
        intent.putExtra(REQUEST_CODE, requestCode);
        intent.putExtra(SHOW_FULL_TEAM, false);
        intent.putExtra(SPECIALISATION_ID, specialisationId);
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * The practice id and the handover id are both taken from handoverPractice, and the current
     * user comes from its display user. That display user must not be null, or getId() throws.
     */
    public static void start(Activity activity, Practice handoverPractice, Patient patient, int requestCode, boolean showFullTeam, long specialisationId) {
        long practiceId = handoverPractice.getId();
        long handOverPracticeId = handoverPractice.getId();
        long currentUserId = handoverPractice.getDisplayUser().getId();

        Intent intent = new Intent(activity, RefereesActivity.class);

        intent.putExtra(IS_SERVICE, handoverPractice.isService());
        intent.putExtra(IS_NATIONAL_SERVICE, handoverPractice.isNationalService());
        intent.putExtra(PRACTICE_ID, practiceId);
        intent.putExtra(HANDOVER_PRACTICE_ID, handOverPracticeId);
        intent.putExtra(CURRENT_USER_ID, currentUserId);
        intent.putExtra(PATIENT_ID, patient);
        intent.putExtra(REQUEST_CODE, requestCode);
        intent.putExtra(SHOW_FULL_TEAM, showFullTeam);
        intent.putExtra(SPECIALISATION_ID, specialisationId);
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * Both no-data checks need haveData to be false; they differ only in network reachability.
     */
    protected boolean internetAvailableNoData() {
        return Reachability.isNetworkAvailable() && !haveData;
    }

    protected boolean noInternetNoData() {
        return !Reachability.isNetworkAvailable() && !haveData;
    }

    protected boolean noSearchedItems() {
        return false;
    }

    /**
     * Runs when the user cancels the progress dialog. Pending calls are dropped and the caller
     * receives RESULT_CANCELED.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        BaseApiController.cancelAllCalls();
        DialogUtils.dismissProgressDialog(this, progressDialog);
        progressDialog = null;
        setResult(RESULT_CANCELED);
        finish();
    }

    /**
     * Reads the configuration from the launch Intent on a fresh start and from the saved Bundle
     * after recreation. requestCode is kept only long enough to compute isForwarding.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_referees);

        etSearch = findViewById(R.id.edit_text_search);
        tv_error_header = findViewById(R.id.tv_error_header);
        tv_error_body = findViewById(R.id.tv_error_body);
        btn_error_action = findViewById(R.id.btn_error_action);
        emptyStateView = findViewById(R.id.rl_empty);
        recyclerReferees = findViewById(R.id.recycler_practices);
        int requestCode = -1;

        recyclerReferees.setHasFixedSize(true);
        recyclerReferees.setLayoutManager(new LinearLayoutManager(this));
        // Typing before data arrives is harmless, because setupPracticesRecycler returns early
        // while handoverPractice is null.
        etSearch.addTextChangedListener(new OnSearchQueryChanges());

        btn_error_action.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                VulaUtils.shareVula(getBaseContext());
            }
        });

        if (savedInstanceState == null) {
            currentPracticeId = getIntent().getLongExtra(PRACTICE_ID, -1);
            currentUserId = getIntent().getLongExtra(CURRENT_USER_ID,-1);
            handoverPracticeId = getIntent().getLongExtra(HANDOVER_PRACTICE_ID, -1);
            patient = getIntent().getParcelableExtra(PATIENT_ID);
            requestCode = getIntent().getIntExtra(REQUEST_CODE, -1);
            isService = getIntent().getBooleanExtra(IS_SERVICE, false);
            isNationalService = getIntent().getBooleanExtra(IS_NATIONAL_SERVICE, false);
            showFullTeam = getIntent().getBooleanExtra(SHOW_FULL_TEAM, false);
            currentSpecialisationId = getIntent().getLongExtra(SPECIALISATION_ID, -1);
        }
        else {
            currentPracticeId = savedInstanceState.getLong(PRACTICE_ID, -1);
            currentUserId = savedInstanceState.getLong(CURRENT_USER_ID, -1);
            handoverPracticeId = savedInstanceState.getLong(HANDOVER_PRACTICE_ID, -1);
            patient = savedInstanceState.getParcelable(PATIENT_ID);
            requestCode = savedInstanceState.getInt(REQUEST_CODE, -1);
            isService = savedInstanceState.getBoolean(IS_SERVICE, false);
            isNationalService = savedInstanceState.getBoolean(IS_NATIONAL_SERVICE, false);
            showFullTeam = savedInstanceState.getBoolean(SHOW_FULL_TEAM, false);
            currentSpecialisationId = savedInstanceState.getLong(SPECIALISATION_ID, -1);
        }

        // Forwarding mode is on only when the request code maps to REQUEST_CODE_FORWARD_REFEREES;
        // any other value means changing referee.
        isForwarding = RequestCode.fromInteger(requestCode) == RequestCode.REQUEST_CODE_FORWARD_REFEREES;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putLong(PRACTICE_ID, currentPracticeId);
        outState.putLong(CURRENT_USER_ID, currentUserId);
        outState.putLong(HANDOVER_PRACTICE_ID, handoverPracticeId);
        outState.putParcelable(PATIENT_ID, patient);
        // The request code is not kept in a field, so it is copied from the launch Intent again.
        outState.putInt(REQUEST_CODE, getIntent().getIntExtra(REQUEST_CODE, -1));
        outState.putBoolean(IS_SERVICE, isService);
        outState.putBoolean(IS_NATIONAL_SERVICE, isNationalService);
        outState.putBoolean(SHOW_FULL_TEAM, showFullTeam);
        outState.putLong(SPECIALISATION_ID, currentSpecialisationId);
    }

    /**
     * Only practitioner and on-call practice rows respond; title, no-results and share rows are
     * ignored. The row's display user becomes the chosen referee. Compatibility is then checked:
     * against the patient's form id when the practice has one, otherwise against the cached form.
     * An incompatible choice is logged and shown in an alert, and nothing is selected.
     */
    @Override
    public void onItemClick(RecyclerItem recyclerItem, int position) {

        if(recyclerItem.getType() == RecyclerItemEnum.getType(PractitionerItem.class) || recyclerItem.getType() == RecyclerItemEnum.getType(PracticeOnCallItem.class)) {

            PracticeItem item = (PracticeItem)recyclerItem;
            Practice practice = item.getPractice();
            practice.setChosenReferee(practice.getDisplayUser());

            FormData formData = RealmDatabaseHelper.getInstance(this).getPracticeForm(practice.getId());
            Long lastFormId = practice.getPatientFormId();

            // When the patient already has a form id, the current form must be compatible with it
            if(lastFormId != null) {
                if(!currentForm.compatibleWith(lastFormId)) {
                    logFormNotCompatibleEvent(currentPractice, practice);
                    warnFormNotCompatible();
                    return;
                }
            }
            else if(formData != null) {
                if(!currentForm.compatibleWith(formData)) {
                    logFormNotCompatibleEvent(currentPractice, practice);
                    warnFormNotCompatible();
                    return;
                }
                // If formData is not for currentForm and a network is available then ignore formData
                if(lastFormId != null) {
                    if(lastFormId != formData.getId() && Reachability.isNetworkAvailable()) {
                        formData = null;
                    }
                }
            }

            // This comes from the clicked row and is used only for the analytics event.
            boolean didSelectOwnTeam = item.isSameTeam();

            logChangeEvent(didSelectOwnTeam, practice);

            // With no cached form, the selection is finished in onRequestSuccess once
            // GET_PRACTICES_FORM returns.
            if(formData == null) {
                currentFetchingFormPractice = practice;
                PracticeApiController.getPracticeForm(practice.getId());
            } else {
                setForm(formData, practice);
            }
        }

    }

    /**
     * For the two practice fetches, a failure counts as an attempt and the dialog is dismissed.
     * The list is not rebuilt here, and form-fetch failures are not handled.
     */
    @Override
    public void onRequestFailed(RequestFailed task) {
        super.onRequestFailed(task);
        String method = task.getMethod();

        if("GET_PRACTICES_FOR_SPECIALITY".equals(method) || "GET_DETAILED_PRACTICE".equals(method)) {
            attemptedRequest = true;
            if(progressDialog != null) {
                progressDialog.dismiss();
            }
        }
    }

    /**
     * The loading dialog appears only for the two practice fetches, not for the form fetch. The
     * cancel listener is attached each time so that cancelling always reaches onCancel.
     */
    @Override
    public void onRequestStarted(RequestStarted requestStarted) {
        super.onRequestStarted(requestStarted);
        String method = requestStarted.getMethod();
        if("GET_PRACTICES_FOR_SPECIALITY".equals(method) || "GET_DETAILED_PRACTICE".equals(method)) {
            if(progressDialog == null) {
                progressDialog = DialogUtils.createProgressDialog(this,null,getResources().getString(R.string.message_text_loading));
            }
            progressDialog.show();
            progressDialog.setOnCancelListener(this);
        }
    }

    /**
     * attemptedRequest is set for every successful method, including the form fetch.
     */
    @Override
    public void onRequestSuccess(BaseResponse response) {
        super.onRequestSuccess(response);
        String method = response.getMethod();

        attemptedRequest = true;

        // The practices are stored in Realm first, because setupPracticesRecycler reads the other
        // practices from there. If this answer arrives before handoverPractice is known, the
        // rebuild returns early and the later detailed-practice answer completes setup.
        if("GET_PRACTICES_FOR_SPECIALITY".equals(method)) {
            if(progressDialog != null) {
                progressDialog.dismiss();
            }
            PracticesResponse practicesResponse = (PracticesResponse)response;

            if(practicesResponse.getData() != null) {
                RealmDatabaseHelper.getInstance(this).setPractices(practicesResponse.getData(), false);
                if(currentSpecialisation == null && handoverPractice != null) {
                    setUpScreen();
                } else {
                    setupPracticesRecycler(false, currentSearchString);
                }
            }
        } else if("GET_PRACTICES_FORM".equals(method)) {
            if(progressDialog != null) {
                progressDialog.dismiss();
            }
            PracticeFormResponse formResponse = (PracticeFormResponse)response;

            if(formResponse.getData() != null) {
                RealmDatabaseHelper.getInstance(this).setPracticeForm(currentFetchingFormPractice, formResponse.getData());
            } else {
                return;
            }

            FormData formData = formResponse.getData();

            boolean didSelectOwnTeam = false;

            if (formData != null) {
                if(!currentForm.compatibleWith(formData)) {
                    logFormNotCompatibleEvent(currentPractice, currentFetchingFormPractice);
                    warnFormNotCompatible();
                    return;
                } else {
                    // Own team means the fetched practice's id equals the current practice's id.
                    didSelectOwnTeam = (currentFetchingFormPractice.getId() == currentPractice.getId());
                }
            }

            logChangeEvent(didSelectOwnTeam, currentFetchingFormPractice);

            setForm(formData, currentFetchingFormPractice);

        } else if("GET_DETAILED_PRACTICE".equals(method)) {
            if(progressDialog != null) {
                progressDialog.dismiss();
            }
            PracticeResponse practiceResponse = (PracticeResponse)response;

            if(practiceResponse.getData() != null) {
                handoverPractice = practiceResponse.getData();
                RealmDatabaseHelper.getInstance(this).setPractice(handoverPractice);
                setUpScreen();
            }
        }
    }

    /**
     * Reloads from Realm on each resume, so data saved by earlier responses is picked up. Three
     * paths follow: the handover practice is not cached and its id is non-zero; the id is 0, so
     * the practice is built from the patient's info; or it is cached, so both fetches run when
     * online and the cached data is shown offline.
     */
    @Override
    protected void onResume() {
        super.onResume();

        handoverPractice = RealmDatabaseHelper.getInstance(this).getPractice(handoverPracticeId);
        currentPractice = RealmDatabaseHelper.getInstance(this).getPractice(currentPracticeId);
        currentForm = RealmDatabaseHelper.getInstance(this).getPracticeForm(currentPracticeId);

        // Called for its side effect of caching countryId, which is passed to getDetailedPractices
        // below.
        getCountryId();//here to initialize

        //if the handover practice is not already cached
        if (handoverPractice == null && handoverPracticeId != 0){
            // When online, the list waits for the detailed-practice answer. When offline, control
            // falls through to the final else branch.
            if(Reachability.isNetworkAvailable()) {
                PracticeApiController.getDetailedPractice(handoverPracticeId);
                return;
            }
        } else if (handoverPractice == null && handoverPracticeId == 0 ){
            // This path returns whether online or not. When offline nothing is loaded, and the
            // screen stays as inflated.
            if(Reachability.isNetworkAvailable()) {
                handoverPractice  = patient.getPracticeFromPatientInfo();
                PracticeApiController.getDetailedPractices(null, currentSpecialisationId, countryId);
            }
            return;
        }

        if (Reachability.isNetworkAvailable()) {
            PracticeApiController.getDetailedPractice(handoverPracticeId);
            PracticeApiController.getDetailedPractices(null, currentSpecialisationId, countryId);
        } else {
            // Offline, the cached data is shown at once and counts as an attempt, so empty states
            // can appear.
            attemptedRequest = true;
            setUpScreen();
        }
    }

    /**
     * Alert shown when the chosen practice's form does not fit the current form; the selection is
     * abandoned.
     */
    public void warnFormNotCompatible() {
        DialogUtils.createAlertDialog(this, getString(R.string.message_title_form_incompatible), getString(R.string.message_text_form_incompatible), null, true);
    }

    public void logChangeEvent(boolean sameTeam, Practice practice) {
        // The "oncall" parameter is true when the chosen practice is not a service and has an
        // on-call user.
        boolean diditchangetosameteamandoncall = (!practice.isService() && (practice.getOnCallUser() != null));
        HashMap<String, Object> analyticsParams = new HashMap<>();
        analyticsParams.put("sameteam", sameTeam);
        analyticsParams.put("oncall", diditchangetosameteamandoncall);
        GenericAnalytics.logEvent("evRBHReferPatientChange", analyticsParams);
    }

    /**
     * Records the ids of the practice being left and the practice that was chosen.
     */
    public void logFormNotCompatibleEvent(Practice oldPractice, Practice changedPractice) {
        HashMap<String, Object> analyticsParams = new HashMap<>();
        analyticsParams.put("fromPracticeId", oldPractice.getId());
        analyticsParams.put("toPracticeId", changedPractice.getId());
        GenericAnalytics.logEvent("evRBHReferPatientFormNotCompatible", analyticsParams);
    }

}
