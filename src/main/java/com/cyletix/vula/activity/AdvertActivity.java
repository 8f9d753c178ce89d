package com.cyletix.vula.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.databinding.DataBindingUtil;

import com.cyletix.vula.R;
import com.cyletix.vula.databinding.ActivityShowAdvertBinding;
import com.cyletix.vula.model.BaseResponse;
import com.cyletix.vula.model.advert.AdvertInfo;
import com.cyletix.vula.model.advert.AdvertResponse;
import com.cyletix.vula.util.AdvertHelper;
import com.cyletix.vula.webservice.controller.AdvertApiController;

/**
 * Shown after a referral, forward or handover. The advert for the screen key and patient is asked
 * of the server and put in the advert container. The button goes back to the home screen.
 */
public class AdvertActivity extends BaseActivity {

    private static final String EXTRA_SCREEN_KEY = "EXTRA_SCREEN_KEY";
    private static final String EXTRA_PATIENT_ID = "EXTRA_PATIENT_ID";

    private ActivityShowAdvertBinding binding;
    private String screenKey;

    public static void start(Activity activity, String screenKey, long patientId) {
        Intent intent = new Intent(activity, AdvertActivity.class);
        intent.putExtra(EXTRA_SCREEN_KEY, screenKey);
        intent.putExtra(EXTRA_PATIENT_ID, patientId);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = DataBindingUtil.setContentView(this, R.layout.activity_show_advert);
        setSupportActionBar(binding.toolbar);

        binding.buttonVulaHomepage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                returnToHomeActivity();
            }
        });

        screenKey = getIntent().getStringExtra(EXTRA_SCREEN_KEY);
        AdvertApiController.getAdvertsByTypeAndId(screenKey, getIntent().getLongExtra(EXTRA_PATIENT_ID, 0));
    }

    @Override
    public void onRequestSuccess(BaseResponse response) {
        super.onRequestSuccess(response);
        if (AdvertApiController.TYPE_ADVERTS.equals(response.getMethod())) {
            AdvertResponse advertResponse = (AdvertResponse) response;
            // Only the advert for this screen's key is shown.
            if (advertResponse.getAdvertData() != null && advertResponse.getAdvertData().getAdvertTypes() != null) {
                AdvertInfo advertInfo = advertResponse.getAdvertData().getAdvertTypes().get(screenKey);
                if (advertInfo != null && advertInfo.getTag() != null) {
                    binding.advertContainer.removeAllViews();
                    binding.advertContainer.addView(AdvertHelper.createAdvert(this, null, null,
                            AdvertHelper.getAdTag(advertInfo.getTag())));
                }
            }
        }
    }

    /**
     * The referral is done, so back goes home too rather than to its form.
     */
    @Override
    public void onBackPressed() {
        returnToHomeActivity();
    }

    /**
     * CLEAR_TOP removes every screen above an existing HomeActivity, including the form.
     */
    private void returnToHomeActivity() {
        Intent homeIntent = new Intent(this, HomeActivity.class);
        homeIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(homeIntent);
        finish();
    }
}
