/*
 * Row for a diagnostic leaf node showing a title, a description, an optional server picture and an
 * urgency icon. onFinishInflate binds the views and makes the picture open full screen. setNode
 * stores the node the click handler reads and fills every view, first cancelling any earlier
 * picture load.
 */
package com.cyletix.vula.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.LazyHeaders;
import com.bumptech.glide.request.RequestOptions;
import com.cyletix.vula.R;
import com.cyletix.vula.activity.FullScreenImageActivity;
import com.cyletix.vula.main.VulaConstants;
import com.cyletix.vula.main.VulaUtils;
import com.cyletix.vula.model.diagnostic.DiagnosticNode;
import com.cyletix.vula.util.GlideApp;
import com.cyletix.vula.webservice.controller.BaseApiController;

public class DiagnosticLeafListItem extends LinearLayout {

	private Context mContext;
	private TextView titleTextView, descriptionTextView;
	private ImageView imageView, severityImage;
	private DiagnosticNode node;

	public DiagnosticLeafListItem(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.mContext = context;
	}

	public static DiagnosticLeafListItem inflate(Context context) {
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		return (DiagnosticLeafListItem)inflater.inflate(R.layout.widget_diagnostic_leaf, null);
	}

	/**
	 * Exact, case-sensitive text match. Null or unrecognised urgency falls back to the no-referral
	 * icon, the same as "Usually no referral".
	 */
	public int getUrgencyIcon(String urgency) {
		if (urgency == null) return R.drawable.ic_no_referral;
		if ("Refer immediately".equals(urgency)) return R.drawable.ic_urgent;
		if ("Refer as soon as possible".equals(urgency)) return R.drawable.ic_refer_soon;
		if ("Referral not urgent".equals(urgency)) return R.drawable.ic_not_urgent;
		if ("Usually no referral".equals(urgency)) return R.drawable.ic_no_referral;
		return R.drawable.ic_no_referral;
	}


	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		titleTextView = (TextView)this.findViewById(R.id.titleTextView);
		descriptionTextView = (TextView)this.findViewById(R.id.descriptionTextView);
		imageView = (ImageView)findViewById(R.id.imageView);
		severityImage = (ImageView)findViewById(R.id.severityIcon);

		// The click handler reads the node field, so setNode must have run before the picture can
		// be tapped.
		imageView.setClickable(true);
		imageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				FullScreenImageActivity.start(mContext, node.getPictureUrl(), node.getTitle());
			}
		});
	}

	public void setNode(DiagnosticNode node) {
		this.node = node;

		setText(titleTextView, node.getTitle());
		setText(descriptionTextView, this.node.getDescription());

		String imageUrl = this.node.getPictureUrl();
		// Cancels a pending load from the previously bound node and blanks the view, so a node
		// without a picture shows nothing instead of a stale image.
		GlideApp.with(getContext()).clear(imageView);
		imageView.setImageDrawable(null);
		if (!VulaUtils.isBlankOrNull(imageUrl)) {
			// The picture path is relative; it is appended to the web-service base URL and
			// requested with the session id in the X-Auth-Token header.
			String domain = VulaConstants.WebService.BASE_URL;
			String url = domain + imageUrl;

			LazyHeaders.Builder builder = new LazyHeaders.Builder();
			builder.addHeader("X-Auth-Token", BaseApiController.getSessionId());

			LazyHeaders headers = builder.build();
			GlideUrl glideUrl = new GlideUrl(url, headers);

			GlideApp.with(getContext())
					.asBitmap()
					.load(glideUrl)
					.apply(new RequestOptions()
							.centerCrop())
					.into(imageView);
		}

		severityImage.setImageResource(getUrgencyIcon(this.node.getUrgency()));
	}
	
	/**
	 * Blank or null text hides the view and empties it, so the row collapses instead of leaving a
	 * gap.
	 */
	public void setText(TextView textView, String text) {
		if (VulaUtils.isBlankOrNull(text)) {
			textView.setVisibility(View.GONE);
			textView.setText("");
		} else {
			textView.setVisibility(View.VISIBLE);
			textView.setText(text);
		}
	}
	
}
