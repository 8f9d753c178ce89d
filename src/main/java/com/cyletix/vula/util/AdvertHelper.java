package com.cyletix.vula.util;

import android.content.Context;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;

import com.cyletix.vula.R;
import com.cyletix.vula.app.VulaApplication;
import com.cyletix.vula.model.user.User;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherAdView;

public class AdvertHelper {

    /**
     * Creates the advert and loads it with the advert data
     * @param context The current context
     * @param listener The ad listener or null
     * @param advertSize The Advert size or null. Null will fall back to smart advert
     * @param advertName The ad unit tag
     * @return Advert publisher view
     */
    public static PublisherAdView createAdvert(Context context, AdListener listener, AdSize advertSize, String advertName) {
        // Read once and captured by the default listener below.
        final boolean showAdvertPlaceholders = context.getResources().getBoolean(R.bool.show_advert_placeholders);
        final PublisherAdView publisherAdView = new PublisherAdView(context);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        // Only takes effect when the view is added to a RelativeLayout.
        lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        publisherAdView.setLayoutParams(lp);

        PublisherAdRequest.Builder advertRequestBuilder = newAdRequestBuilder();


        if (listener != null) {
            publisherAdView.setAdListener(listener);
        } else {
            // Default behaviour: a failed load hides the view unless placeholders are enabled,
            // which keep the empty slot visible.
            publisherAdView.setAdListener(new AdListener() {
                @Override
                public void onAdFailedToLoad(int i) {
                    super.onAdFailedToLoad(i);
                    publisherAdView.setVisibility(showAdvertPlaceholders ? View.VISIBLE : View.GONE);
                }

                @Override
                public void onAdLoaded() {
                    // The view is only made visible on load when an ad unit name was given.
                    if (advertName != null){
                        publisherAdView.setVisibility(View.VISIBLE);
                    }
                    super.onAdLoaded();
                }
            });
        }

        // The ad unit id and sizes must be set before loadAd is called.
        publisherAdView.setAdUnitId(advertName);
        if (advertSize != null) {
            publisherAdView.setAdSizes(advertSize);
        } else {
            publisherAdView.setAdSizes(AdSize.SMART_BANNER);
        }

        publisherAdView.loadAd(advertRequestBuilder.build());
        // The placeholder colour marks the slot while the ad loads or after it fails.
        if (showAdvertPlaceholders) {
            publisherAdView.setBackgroundColor(ContextCompat.getColor(context, R.color.placeholder_ad_background));
        }
        return publisherAdView;
    }

    public static PublisherAdRequest.Builder newAdRequestBuilder() {
        return new PublisherAdRequest.Builder();
    }

    /**
     * Return the advert tag (ID) with the correct common prefix. This is the main advert ID to match against advert unit
     * targeting tags when using the dfp
     * @param suffix The tag that is unique to the specific screen in the app
     * @return the combined postfixed tag name
     */
    public static String getAdTag(String suffix) {
        // For example, getBannerTag for user type 3 yields the prefix followed by "homepage_3".
        return VulaApplication.getContext().getString(R.string.advert_tag_prefix) + suffix;
    }

    public static String getPostReferralTag() {
        return getAdTag("post-referral_" + getUserType());
    }

    public static String getBannerTag() {
        return getAdTag("homepage_" + getUserType());
    }

    /**
     * @return The user type id or 0
     */
    private static long getUserType() {
        User currentUser = VulaPreferences.getCurrentUser(VulaApplication.getContext());
        // With no current user the tags end in "_0", such as "homepage_0".
        return currentUser != null ? currentUser.getUserTypeId() : 0;
    }
}
