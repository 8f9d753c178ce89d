/*
 * Shows a profile picture as a circle. A bundled placeholder is set at once; when an id is given,
 * Glide fetches the picture from the web service with the session token header and swaps it in,
 * and falls back to the placeholder on failure.
 */
package com.cyletix.vula.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.widget.ImageView;

import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;

import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.LazyHeaders;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.BitmapImageViewTarget;
import com.cyletix.vula.R;
import com.cyletix.vula.main.VulaConstants;
import com.cyletix.vula.webservice.controller.BaseApiController;

public class DataBindingHelper {
    /**
     * The placeholder is set before the empty check, so even a null or empty id replaces whatever
     * image the view showed before.
     */
    public static void setProfilePictureUrl(ImageView imageView, String profilePicId){
        setRoundedBitmap(imageView, BitmapFactory.decodeResource(imageView.getResources(),
                R.drawable.ic_profile_pic));

        if(TextUtils.isEmpty(profilePicId)){
            return;
        }

        // The id is appended directly to BASE_URL, so it must be a path relative to that base; the
        // session id is read when the request is built.
        String imageUrl = VulaConstants.WebService.BASE_URL + profilePicId;
        LazyHeaders.Builder headersBuilder = new LazyHeaders.Builder();
        headersBuilder.addHeader("X-Auth-Token", BaseApiController.getSessionId());
        LazyHeaders headers = headersBuilder.build();

        GlideUrl glideUrl = new GlideUrl(imageUrl,
                headers);
        GlideApp.with(imageView.getContext()).asBitmap().load(glideUrl)
                .apply(new RequestOptions().centerCrop())
                .into(new BitmapImageViewTarget(imageView){
                    // After the base failure handling, the placeholder bitmap goes through
                    // setResource so it is drawn as a circle like a loaded picture.
                    @Override
                    public void onLoadFailed(Drawable errorDrawable) {
                        super.onLoadFailed(errorDrawable);
                        setResource(BitmapFactory.decodeResource(imageView.getResources(),
                                R.drawable.ic_profile_pic));
                    }

                    @Override
                    protected void setResource(Bitmap resourceBitmap) {
                        DataBindingHelper.setRoundedBitmap(imageView, resourceBitmap);
                    }
                });
    }

    /**
     * setCircular sets the corner radius to half the smaller side, so a 120 by 80 bitmap gets a 40
     * px radius.
     */
    private static void setRoundedBitmap(ImageView imageView, Bitmap resourceBitmap){
        RoundedBitmapDrawable circularBitmapDrawable =
                RoundedBitmapDrawableFactory.create(imageView.getContext()
                        .getResources(), resourceBitmap);
        circularBitmapDrawable.setCircular(true);
        imageView.setImageDrawable(circularBitmapDrawable);
    }
}
