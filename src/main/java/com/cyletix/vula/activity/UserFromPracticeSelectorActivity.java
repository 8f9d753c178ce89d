/*
 * Lets the user hand a patient to a colleague in the practice of the patient's current referrer,
 * and returns the chosen User as the activity result. start packs the practice id, the referrer
 * id, the patient and a form title. onCreate restores them from the intent or from saved state and
 * loads the practice from Realm, asking the API when it is not cached. onResume and the
 * empty-state action also refresh the practice whenever the network is available. The request
 * callbacks show and dismiss a progress dialog and rebuild the list on success. The search box
 * filters the list through setupUsersRecycler, and when the network is unavailable the empty-state
 * view replaces both search and list.
 */
package com.cyletix.vula.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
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
import com.cyletix.vula.adapter.UsersAdapter;
import com.cyletix.vula.analytics.GenericAnalytics;
import com.cyletix.vula.db.RealmDatabaseHelper;
import com.cyletix.vula.main.DialogUtils;
import com.cyletix.vula.main.VulaUtils;
import com.cyletix.vula.model.BaseResponse;
import com.cyletix.vula.model.RequestFailed;
import com.cyletix.vula.model.RequestStarted;
import com.cyletix.vula.model.patient.Patient;
import com.cyletix.vula.model.practice.Practice;
import com.cyletix.vula.model.practice.PracticeResponse;
import com.cyletix.vula.model.user.User;
import com.cyletix.vula.util.EmptyState;
import com.cyletix.vula.util.OnRecyclerviewItemClickListener;
import com.cyletix.vula.views.EmptyStateView;
import com.cyletix.vula.webservice.Reachability;
import com.cyletix.vula.webservice.controller.BaseApiController;
import com.cyletix.vula.webservice.controller.PracticeApiController;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class UserFromPracticeSelectorActivity extends BaseActivity
        implements OnRecyclerviewItemClickListener, DialogInterface.OnCancelListener, EmptyStateView.OnActionClicked {

    /**
     * Each of these keys is used for both the intent extras and the saved-state bundle.
     */
    private static String PRACTICE_ID = "com.cyletix.vula.activity.PRACTICE_ID";
    private static String CURRENT_USER_ID = "com.cyletix.vula.activity.CURRENT_USER_ID";
    private static String PATIENT = "com.cyletix.vula.activity.PATIENT";
    public static final String FORM_TITLE = "com.cyletix.vula.activity.FORM_TITLE";
    /**
     * Key under which the caller finds the chosen User in the result intent.
     */
    public static final String SELECTED_USER = "com.cyletix.vula.activity.SELECTED_USER";

    private Practice currentPractice;
    private long currentPracticeId;
    /**
     * Id of the patient's current referrer, left out of the list; it is -1 when absent.
     */
    private long currentUserId;
    private Patient patient;

    /**
     * Backs the adapter and is rebuilt on every filter pass; onItemClick indexes into it by
     * position, so it must match what the adapter shows.
     */
    private List<User> users = new ArrayList<>();
    private UsersAdapter usersAdapter;
    private RecyclerView recyclerPractitioners;
    private EditText etSearch;
    private String patientFormTitle = null;
    /**
     * Null while the search box is empty; setUpScreen reuses it so a refresh keeps the current
     * filter.
     */
    private String currentSearchString = null;

    private ProgressDialog progressDialog;

    private EmptyStateView emptyStateView;
    private EmptyState emptyState;

    /**
     * Returns the selected user under SELECTED_USER with RESULT_OK and closes the screen.
     */
    private void completeActivity(User selectedUser) {
        Intent result = new Intent("com.example.RESULT_ACTION", Uri.parse("content://result_uri"));
        result.putExtra(SELECTED_USER, selectedUser);
        setResult(RESULT_OK, result);
        finish();
    }

    private void setUpScreen() {
        setupScreenTheme();
        setupUsersRecycler(true, currentSearchString);
    }

    /**
     * Only network availability decides the state; an empty list alone never shows the empty-state
     * view.
     */
    private void setUpViewState() {
        if (Reachability.isNetworkAvailable()) {
            emptyState = EmptyState.SUCCESS_DEFAULT;
        } else {
            emptyState = EmptyState.NO_INTERNET;
        }
    }

    private void setupScreenTheme() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setTitle(getResources().getString(R.string.action_handover));
        }
    }

    /**
     * Rebuilds users from currentPractice, leaving out the current user and keeping names that
     * contain the filter, ignoring case. A null filter keeps everyone. Nothing happens while
     * currentPractice is null. If no adapter exists yet, a new one is built as in a full
     * reset.
     */
    private void setupUsersRecycler(boolean fullReset, String filterString) {
        if (currentPractice == null) {
            return;
        }
        users = new ArrayList<>();
        List<User> allUsers = currentPractice.getUsers();

        // Only the null case is handled here, and both sides are lowercased in the test below. The
        // empty string is contained in every name, so it keeps everyone, and filter "Jo" keeps
        // both "John" and "Marjorie".
        String filterLowerCase = filterString == null ? "" : filterString;

        if (allUsers != null) {
            for (User u: allUsers) {
                if (u.getId() != currentUserId && u.getName().toLowerCase().contains(filterLowerCase.toLowerCase())) {
                    users.add(u);
                }
            }
        }

        //If there are no users, add a blank one to make the list default to show
        if (Reachability.isNetworkAvailable() && users.size() == 0) {
            User emptyPlaceholder = new User();
            emptyPlaceholder.setId(-1L);
            emptyPlaceholder.setPracticeId(-1L);
            // A blank filter means the practice has no other members, so the message names the
            // practice; otherwise it reports that the search found no one.
            if (VulaUtils.isBlankOrNull(filterLowerCase)) {
                emptyPlaceholder.setName(getString(R.string.empty_colleagues, currentPractice.getName()));
            } else {
                emptyPlaceholder.setName(getString(R.string.empty_colleagues_search));
            }
            users.add(emptyPlaceholder);
        }

        // A non-reset pass hands the new list to the existing adapter instead of building one, and
        // the adapter is set on the recycler either way.
        if (fullReset || usersAdapter == null) {
            usersAdapter = new UsersAdapter(this, users, this);
        } else {
            usersAdapter.addItems(users, true);
        }

        recyclerPractitioners.setAdapter(usersAdapter);

        // Recomputed after each rebuild so going offline or online is reflected immediately.
        setUpViewState();
        showViewState();
    }

    /**
     * SUCCESS_DEFAULT shows the search box and list; any other state hides both and shows the
     * empty-state view set to that state.
     */
    private void showViewState() {
        if (emptyState == EmptyState.SUCCESS_DEFAULT) {
            emptyStateView.setVisibility(View.GONE);
            etSearch.setVisibility(View.VISIBLE);
            findViewById(R.id.recycler_users).setVisibility(View.VISIBLE);
        } else {
            emptyStateView.setVisibility(View.VISIBLE);
            emptyStateView.setState(emptyState);
            etSearch.setVisibility(View.GONE);
            findViewById(R.id.recycler_users).setVisibility(View.GONE);
        }
    }

    /**
     * Needs a patient with a current referrer; that referrer supplies both the practice id and the
     * user to exclude. The caller receives the result under requestCode.
     */
    public static void start(Activity activity, Patient patient, String waitingFormTitle, int requestCode) {
        Intent intent = new Intent(activity, UserFromPracticeSelectorActivity.class);
        intent.putExtra(PRACTICE_ID, patient.getCurrentReferrer().getPracticeId());
        intent.putExtra(CURRENT_USER_ID, patient.getCurrentReferrer().getId());
        intent.putExtra(PATIENT, patient);
        intent.putExtra(FORM_TITLE, waitingFormTitle);
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_handover);
        etSearch = findViewById(R.id.edit_text_search);
        emptyStateView = findViewById(R.id.rl_empty);
        emptyStateView.setOnActionClicked(this);

        recyclerPractitioners = findViewById(R.id.recycler_users);
        recyclerPractitioners.setHasFixedSize(true);
        recyclerPractitioners.setLayoutManager(new LinearLayoutManager(this));
        etSearch.addTextChangedListener(new OnSearchQueryChanges());

        // The first launch reads the intent extras; a recreated activity reads the same keys
        // written by onSaveInstanceState, with -1 for missing ids.
        if (savedInstanceState == null) {
            currentPracticeId = getIntent().getLongExtra(PRACTICE_ID, -1);
            currentUserId = getIntent().getLongExtra(CURRENT_USER_ID, -1);
            patient = getIntent().getParcelableExtra(PATIENT);
            patientFormTitle = getIntent().getStringExtra(FORM_TITLE);
        } else {
            currentPracticeId = savedInstanceState.getLong(PRACTICE_ID, -1);
            currentUserId = savedInstanceState.getLong(CURRENT_USER_ID, -1);
            patient = savedInstanceState.getParcelable(PATIENT);
            patientFormTitle = savedInstanceState.getString(FORM_TITLE, null);
        }


        // A cached practice is used only when it has a users list; otherwise the screen is built
        // later, by onRequestSuccess.
        currentPractice = RealmDatabaseHelper.getInstance(this).getPractice(currentPracticeId);
        if (currentPractice != null && currentPractice.getUsers() != null) {
            setUpScreen();
        } else {
            PracticeApiController.getDetailedPractice(currentPracticeId);
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Cancelling the loading dialog aborts all API calls and ends the screen with
        // RESULT_CANCELED.
        BaseApiController.cancelAllCalls();
        DialogUtils.dismissProgressDialog(this, progressDialog);
        progressDialog = null;

        setResult(RESULT_CANCELED);
        finish();
    }

    @Override
    public void onItemClick(View view, int position, int id) {
        // Records the pick on the practice object and logs a same-team handover before returning
        // the user.
        User selectedUser = users.get(position);
        currentPractice.setChosenPractitioner(selectedUser);

        HashMap<String, String> params = new HashMap<>();
        params.put("sameteam", "TRUE");
        GenericAnalytics.logEvent("evHandoverPatientChange", params);
        completeActivity(selectedUser);
    }

    @Override
    public void onRequestFailed(RequestFailed req) {
        super.onRequestFailed(req);

        // The dismiss relies on onRequestStarted having created progressDialog for this request.
        if ("GET_DETAILED_PRACTICE".equals(req.getMethod())) {
            progressDialog.dismiss();
        }
    }

    @Override
    public void onRequestStarted(RequestStarted req) {
        super.onRequestStarted(req);

        if ("GET_DETAILED_PRACTICE".equals(req.getMethod())) {
            // Creates the dialog once and reuses it for later fetches; the cancel listener is set
            // again on each start.
            if (progressDialog == null) {
                progressDialog = DialogUtils.createProgressDialog(this, null,
                        getResources().getString(R.string.message_text_loading));
            }
            progressDialog.show();
            progressDialog.setOnCancelListener(this);
        }
    }

    @Override
    public void onRequestSuccess(BaseResponse resp) {
        super.onRequestSuccess(resp);

        if ("GET_DETAILED_PRACTICE".equals(resp.getMethod())) {
            progressDialog.dismiss();
            // Assumes every GET_DETAILED_PRACTICE response is a PracticeResponse. The fetched
            // practice replaces currentPractice and fully rebuilds the screen with the current
            // filter.
            PracticeResponse practiceResponse = (PracticeResponse) resp;

            if (practiceResponse != null) {
                currentPractice = practiceResponse.getData();
                setUpScreen();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // When the practice was not cached, onCreate has already requested it, so the first resume
        // while online sends a second request.
        if (Reachability.isNetworkAvailable()) {
            PracticeApiController.getDetailedPractice(currentPracticeId);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only identifiers and the title are saved; the practice itself is reloaded from Realm or
        // the API.
        outState.putLong(PRACTICE_ID, currentPracticeId);
        outState.putLong(CURRENT_USER_ID, currentUserId);
        outState.putParcelable(PATIENT, patient);
        outState.putString(FORM_TITLE, patientFormTitle);
    }

    @Override
    public void onActionClicked(EmptyState emptyState) {
        // Retries the fetch while online and rebuilds at once from whatever currentPractice holds,
        // which also recomputes the empty state.
        if (Reachability.isNetworkAvailable()) {
            PracticeApiController.getDetailedPractice(currentPracticeId);
        }
        setUpScreen();
    }

    /**
     * Clearing the box resets the filter to null and builds a new adapter. Any other text, for
     * example typing "a" and then "an", updates the existing adapter with the filtered list.
     */
    private class OnSearchQueryChanges implements TextWatcher {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {}

        @Override
        public void afterTextChanged(Editable s) {

            if (TextUtils.isEmpty(s)) {
                currentSearchString = null;
                setupUsersRecycler(true, currentSearchString);
            } else {
                currentSearchString = s.toString();
                setupUsersRecycler(false, currentSearchString);
            }
        }
    }
}
