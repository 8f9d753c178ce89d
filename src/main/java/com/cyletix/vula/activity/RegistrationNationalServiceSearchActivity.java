/*
 * Lists national services for a country in place of practices in a region. It reuses the parent's
 * selection flow: a tap fetches the detailed practice, and finishWithPractice returns it with
 * RESULT_OK. The parent practice screen launches this one with REQUEST_CODE_NATIONAL_TEAM and
 * passes its RESULT_OK straight on to its own caller.
 */
package com.cyletix.vula.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.cyletix.vula.R;
import com.cyletix.vula.model.practice.Practice;
import com.cyletix.vula.recycler.items.HeadingItem;
import com.cyletix.vula.recycler.items.RecyclerItem;
import com.cyletix.vula.webservice.controller.PracticeApiController;

import java.util.ArrayList;
import java.util.List;

public class RegistrationNationalServiceSearchActivity extends RegistrationPracticeSearchActivity {

    public static final String COUNTRY_ID = "countryId";
    private Practice selectedPractice = null;

    Long countryId;

    public static void start(Activity activity, Long countryId, int requestCode) {
        final Intent intent = new Intent(activity, RegistrationNationalServiceSearchActivity.class);
        intent.putExtra(COUNTRY_ID, countryId);
        if (requestCode != -1)
            activity.startActivityForResult(intent, requestCode);
        else
            activity.startActivity(intent);
    }

    @Override
    protected void fetchPractices() {
        showLoadingDialog();
        // A missing or null country extra reads as 0.
        countryId = getIntent().getLongExtra(COUNTRY_ID, 0);
        PracticeApiController.getBasicNationalServicesInCountry(countryId);
    }

    /**
     * Unlike the parent, this puts only one heading above the results and adds no national-teams
     * row.
     */
    @Override
    protected List<RecyclerItem> getRecyclerItems(String likeStr) {
        final List<RecyclerItem> recyclerItems = getBaseRecyclerItems(likeStr);
        List<RecyclerItem> dataResources = new ArrayList<>();

        String heading = getString(R.string.register_national_heading);
        dataResources.add(new HeadingItem(heading, false, false));

        dataResources.addAll(recyclerItems);

        return dataResources;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Swaps in a slide-from-right transition for this screen's entrance.
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }
}
