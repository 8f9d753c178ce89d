/*
 * List row for a user, showing name, user type and a round profile picture. After inflation,
 * setDoctor fills the texts and starts a Glide load. A load starts in both branches, so a recycled
 * row replaces an earlier user's picture.
 */
package com.cyletix.vula.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.LazyHeaders;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;
import com.cyletix.vula.R;
import com.cyletix.vula.lib.RoundImageTransform;
import com.cyletix.vula.main.VulaConstants;
import com.cyletix.vula.model.user.User;
import com.cyletix.vula.util.GlideApp;
import com.cyletix.vula.webservice.controller.BaseApiController;

public class DoctorListItem extends LinearLayout {

	private ImageView imageView;
	private TextView name, practice, usertype;
	
	public DoctorListItem(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public static DoctorListItem inflate(Context context) {
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		return (DoctorListItem)inflater.inflate(R.layout.widget_doctor_list_item, null);
	}
	
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		imageView = (ImageView)this.findViewById(R.id.favouriteImageView);
		name = (TextView)this.findViewById(R.id.favouriteName);
		practice = (TextView)this.findViewById(R.id.practiceName);
		usertype = (TextView)this.findViewById(R.id.userTypeName);
	}
	
	public void setDoctor(User user) {
		name.setText(user.getName());
		// The practice line is always left empty.
		practice.setText("");
		usertype.setText(user.getUserTypeName() == null ? "" : user.getUserTypeName());
		// A non-empty picture path is appended to the base URL and requested with the session id
		// header. The image is cross-faded, centre-cropped and rounded, with the profile
		// placeholder shown while it loads.
		if (user.getPictureUrl() != null && user.getPictureUrl().length() > 0) {

			String domain = VulaConstants.WebService.BASE_URL;
			String url = domain + user.getPictureUrl();

			LazyHeaders.Builder builder = new LazyHeaders.Builder();
			builder.addHeader("X-Auth-Token", BaseApiController.getSessionId());
			LazyHeaders headers = builder.build();
			GlideUrl glideUrl = new GlideUrl(url, headers);

			GlideApp.with(getContext()).load(glideUrl)
					.transition(DrawableTransitionOptions.withCrossFade())
					.apply(new RequestOptions().centerCrop()
							.transform(new RoundImageTransform()) // applying the image transformer
							.placeholder(R.drawable.ic_profile_pic))
					.into(imageView);


		} else {
			// Loading an empty model still replaces any earlier request on this view, so the
			// rounded profile placeholder shows instead of an old picture.
			GlideApp.with(getContext())
					.load("")
					.apply(new RequestOptions().transform(new RoundImageTransform()) // applying the image transformer
							.placeholder(R.drawable.ic_profile_pic))
					.into(imageView);
		}
	}
	
}
