/*
 * Shows one image full screen in a zoomable view, with the title and image path passed in through
 * intent extras by start().
 */
package com.cyletix.vula.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.widget.Toolbar;

import com.cyletix.vula.R;
import com.cyletix.vula.main.VulaUtils;
import com.cyletix.vula.widget.TouchImageView;

public class FullScreenImageActivity extends BaseActivity {

	/**
	 * Puts the path and title in the intent under the two keys onCreate reads back.
	 */
	public static void start (Context context, String imageUrl, String title) {
		Intent intent = new Intent(context, FullScreenImageActivity.class);
		intent.putExtra(EXTRA_IMAGE_PATH, imageUrl);
		intent.putExtra(EXTRA_TITLE, title);
		context.startActivity(intent);
	}

	public static final String EXTRA_IMAGE_PATH = "EXTRA_IMAGE_PATH";
	public static final String EXTRA_TITLE = "EXTRA_TITLE";

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_fullscreen_image);

		// Either value is null when the launching intent lacks its extra.
		String title = getIntent().getStringExtra(EXTRA_TITLE);
		String imagePath = getIntent().getStringExtra(EXTRA_IMAGE_PATH);

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setTitle(title);

		TouchImageView imageView = (TouchImageView) findViewById(R.id.image_view);
		// Limits pinch zoom to four times the image's fitted size.
		imageView.setMaxZoom(4f);

		VulaUtils.loadImageWithFallback(this, imagePath, null, 0, imageView, -1);
	}
}
