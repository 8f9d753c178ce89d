/*
 * Shows the user's recently used facilities, lets them tap one to open its practices, or tap the
 * search field to open the full facility search. On create, the list is filled from the local
 * Realm store, and if the network is up a recent-facilities request is sent. Its reply arrives in
 * onRequestSuccess, which writes it to the store and rebuilds the list from the store. With no
 * stored recents the user's referral facility is shown as the only row, and with nothing to show
 * the search field is centred on the screen. The background colour is chosen again on each resume.
 */
package com.cyletix.vula.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityOptionsCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cyletix.vula.R;
import com.cyletix.vula.adapter.SearchItemAdapter;
import com.cyletix.vula.analytics.GenericAnalytics;
import com.cyletix.vula.db.RealmDatabaseHelper;
import com.cyletix.vula.main.VulaUtils;
import com.cyletix.vula.model.BaseResponse;
import com.cyletix.vula.model.BaseVulaModel;
import com.cyletix.vula.model.RequestFailed;
import com.cyletix.vula.model.RequestStarted;
import com.cyletix.vula.model.facilities.FacilitiesResponse;
import com.cyletix.vula.model.facilities.Facility;
import com.cyletix.vula.model.user.User;
import com.cyletix.vula.util.OnRecyclerviewItemClickListener;
import com.cyletix.vula.util.VulaPreferences;
import com.cyletix.vula.webservice.Reachability;
import com.cyletix.vula.webservice.controller.BaseApiController;
import com.cyletix.vula.webservice.controller.FacilityApiController;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class RecentFacilitiesScreen extends BaseActivity implements OnRecyclerviewItemClickListener {

    private EditText etSearch;
    private RecyclerView recyclerRecents;
    private SearchItemAdapter searchItemAdapter;
    /**
     * Rows currently shown; onItemClick indexes into it by position, so it must stay the same list
     * the adapter was built from.
     */
    private List<BaseVulaModel> baseVulaModels = new ArrayList<>();
    private User currentUser;
    private long provinceId = -1;

    public static final String EXTRA_SPECIALISATION_ID = "EXTRA_SPECIALISATION_ID";

    /**
     * Routes a facilities response by its method name. Detailed facilities go to the Realm store
     * with the false flag, and recent facilities are written with setRecentFacilities before the
     * list is rebuilt. Null data or any other method name does nothing.
     */
    private void saveFacilities(FacilitiesResponse facilitiesResponse, String method) {
        if (facilitiesResponse.getData() != null) {
            switch (method) {
                case "GET_DETAILED_FACILITIES":
                    RealmDatabaseHelper.getInstance(this).setFacilities(facilitiesResponse.getData(), false);
                    break;
                case "GET_RECENT_FACILITIES":
                    RealmDatabaseHelper.getInstance(this).setRecentFacilities(facilitiesResponse.getData());
                    // The list reads from the store, not from the response, so it must be rebuilt
                    // after the write to show the new recents.
                    setUpRecentsRecycler();
                    break;
            }

        }
    }

    /**
     * Builds a fresh list and adapter from the store each time, so it can be called again after
     * new data arrives.
     */
    private void setUpRecentsRecycler() {
        recyclerRecents.setHasFixedSize(true);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        recyclerRecents.setLayoutManager(linearLayoutManager);
        baseVulaModels = new ArrayList<>();
        baseVulaModels.addAll(RealmDatabaseHelper.getInstance(this).getRecentFacilities());

        User currentUser = VulaPreferences.getCurrentUser(getBaseContext());
        // Fallback when nothing is stored: the user's referral facility, if set (id 0 means none),
        // becomes the only row.
        if (baseVulaModels.size() == 0 && currentUser != null && currentUser.getReferralFacilityId() != 0) {
            BaseVulaModel refFacility = RealmDatabaseHelper.getInstance(this).getFacility(currentUser.getReferralFacilityId());
            // When the facility is not in the store, a bare Facility is built from the id and name
            // kept on the user.
            if (refFacility == null) {
                refFacility = new Facility();
                refFacility.setId(currentUser.getReferralFacilityId());
                ((Facility) refFacility).setName(currentUser.getReferralFacility());
            }
            // Blank names and the name "other" in any letter case are left out, e.g. "Other"
            // lowercases to "other" and is skipped.
            if (VulaUtils.isNonBlankString(refFacility.getName()) && !"other".equals(refFacility.getName().toLowerCase())) {
                baseVulaModels.add(refFacility);
            }
        }
        // With no rows, the list and its title are hidden and the search field's parent fills the
        // screen and is centred. The else branch sets the same properties back, so both branches
        // must stay in step.
        if (baseVulaModels.size() == 0) {
            recyclerRecents.setVisibility(View.GONE);
            findViewById(R.id.recycler_facilities_title).setVisibility(View.GONE);
            // The cast needs the search field to sit directly in a LinearLayout, and the
            // RelativeLayout params need that layout to sit in a RelativeLayout.
            LinearLayout parent = (LinearLayout) etSearch.getParent();
            parent.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
            parent.setGravity(Gravity.CENTER);
        } else {
            recyclerRecents.setVisibility(View.VISIBLE);
            findViewById(R.id.recycler_facilities_title).setVisibility(View.VISIBLE);
            LinearLayout parent = (LinearLayout) etSearch.getParent();
            parent.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
            parent.setGravity(Gravity.NO_GRAVITY);
            // The activity is the click listener, so taps come back to onItemClick; no search
            // query is passed.
            searchItemAdapter = new SearchItemAdapter(this, baseVulaModels, SearchItemAdapter.ReferralItemViewType.RECENT_FACILITIES, this, null);
            recyclerRecents.setAdapter(searchItemAdapter);
        }
    }

    private void setupScreenTheme() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            String screenTitle = getString(R.string.title_new_referral);
            actionBar.setTitle(screenTitle);
        }
    }

    /**
     * Plain launch with no extras and no request code.
     */
    public static void start(Activity activity) {
        activity.startActivity(new Intent(activity, RecentFacilitiesScreen.class));
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        GenericAnalytics.logEvent("evRecentFacilityBackPressed");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recent_facilities);

        // Kept for onResume, which reads it to pick the background colour.
        currentUser = VulaPreferences.getCurrentUser(this);
        setupScreenTheme();
        etSearch = findViewById(R.id.edit_text_search);
        recyclerRecents = findViewById(R.id.recycler_recents);
        // Drawn from stored data first, so stored recents show before any network reply.
        setUpRecentsRecycler();

        // the search field opens the facility search screen
        etSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Any pending API calls are cancelled before the search screen opens.
                BaseApiController.cancelAllCalls();
                ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(RecentFacilitiesScreen.this,
                        etSearch, "etSearch");
                // A request code of -1 makes start use startActivity, so no result comes back
                // here.
                ReferralFacilitySearchActivity.start(RecentFacilitiesScreen.this, options.toBundle(), -1);
            }
        });

        // Offline, only stored recents are shown; the reply to this call arrives in
        // onRequestSuccess.
        if (Reachability.isNetworkAvailable())
            FacilityApiController.getRecentFacilities();
    }

    @Override
    public void onItemClick(View view, int position, int viewID) {

        // The position is used as a direct index into baseVulaModels, because this list has no
        // section headers.
        BaseVulaModel baseVulaModel = baseVulaModels.get(position);
        HashMap<String, Object> params = new HashMap<>();
        params.put("facilityid", baseVulaModel.getId());
        params.put("facility", baseVulaModel.getName());
        params.put("selectedOn", "RecentPage");
        GenericAnalytics.logEvent("evRBHFacilitySelected", params);

        ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(this,
                etSearch, "etSearch");
        PracticesActivity.start(this, options.toBundle(), baseVulaModel.getId(), baseVulaModel.getName());
    }

    @Override
    public void onRequestFailed(RequestFailed requestFailed) {
        super.onRequestFailed(requestFailed);
    }

    @Override
    public void onRequestStarted(RequestStarted requestStarted) {
        super.onRequestStarted(requestStarted);
    }

    @Override
    public void onRequestSuccess(BaseResponse baseResponse) {
        super.onRequestSuccess(baseResponse);
        String method = baseResponse.getMethod();
        // Only the two facility methods are handled, and their responses are cast to
        // FacilitiesResponse; other responses go only to the base class.
        if ("GET_DETAILED_FACILITIES".equals(method) || "GET_RECENT_FACILITIES".equals(method)) {
            saveFacilities((FacilitiesResponse) baseResponse, method);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Default colour; users who can accept referrals get the colour of their current theme
        // instead.
        int colour = R.color.vula_dark_turquoise;
        //Show they themed colours for the user's current themed mode they are viewing
        if (currentUser != null && currentUser.isCanAcceptReferrals())
            colour = VulaPreferences.getCurrentThemeBackgroundColour(this);
        // Set on every resume, so a theme changed on another screen shows on return.
        findViewById(R.id.root_view).setBackgroundColor(getResources().getColor(colour));
    }
}
