/*
 * Renders one ChatMessage as a chat row in one of three variants: a left bubble for other senders,
 * a right bubble for the current user, or a service bubble. The public setMessage picks the
 * variant and the status line, then calls the resource-id overload to fill that variant's name,
 * text or picture. After that, setLeft, setRight or setServiceMessage shows only the chosen
 * layout. The overload sets hasImage, which those three methods read, so they must run after it.
 * The imageTarget field keeps the pending Glide load so the next bind can cancel it.
 */
package com.cyletix.vula.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.LazyHeaders;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.cyletix.vula.R;
import com.cyletix.vula.main.VulaUtils;
import com.cyletix.vula.model.messages.ChatMessage;
import com.cyletix.vula.model.user.User;
import com.cyletix.vula.util.GlideApp;
import com.cyletix.vula.util.VulaPreferences;
import com.cyletix.vula.webservice.controller.BaseApiController;

import java.io.File;

public class ChatListItem extends LinearLayout {
	
	private static final String TAG = "ChatListItem";
	
	protected Context mContext;
	private LinearLayout messageLeftLayout,
					messageRightLayout,
					messageServiceLayout;
	private TextView messageDate, messageStatus;
	/**
	 * isLeft is true when the sender is not the current user. hasImage is written by the
	 * setMessage overload and read afterwards by setLeft, setRight and setServiceMessage.
	 */
	private boolean isLeft, hasImage;
	/**
	 * Glide target for the picture currently loading into this row. It is cleared at the start of
	 * the next setMessage so a late result cannot land in a reused row.
	 */
	private SimpleTarget<Bitmap> imageTarget;

	public ChatListItem(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.mContext = context;
	}

	public static ChatListItem inflate(Context context) {
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated without a parent; the cast only succeeds if the root element of
		// widget_chat_list_item is this class.
		return (ChatListItem)inflater.inflate(R.layout.widget_chat_list_item, null);
	}

	/**
	 * Shows only the left layout. The picture is only ever made visible here; hiding it is left to
	 * the text branch of the setMessage overload.
	 */
	private void setLeft() {

		ImageView left_image = (ImageView)messageLeftLayout.findViewById(R.id.messageLeftImage);

		messageLeftLayout.setVisibility(View.VISIBLE);
		messageRightLayout.setVisibility(View.GONE);
		messageServiceLayout.setVisibility(View.GONE);

		if (hasImage) {
			left_image.setVisibility(VISIBLE);
		}
	}

	private void setRight() {
		ImageView image = (ImageView)messageRightLayout.findViewById(R.id.messageRightImage);

		messageLeftLayout.setVisibility(View.GONE);
		messageRightLayout.setVisibility(View.VISIBLE);
		messageServiceLayout.setVisibility(View.GONE);

		if (hasImage) {
			image.setVisibility(VISIBLE);
		}
	}

	private void setServiceMessage() {
		ImageView image = (ImageView)messageServiceLayout.findViewById(R.id.messageServiceImage);
		messageLeftLayout.setVisibility(View.GONE);
		messageRightLayout.setVisibility(View.GONE);
		messageServiceLayout.setVisibility(View.VISIBLE);

		if (hasImage) {
			image.setVisibility(VISIBLE);
		}
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		messageDate = (TextView)findViewById(R.id.messageDate);
		messageStatus = (TextView)findViewById(R.id.messageStatus);
		messageLeftLayout = (LinearLayout)findViewById(R.id.messageLeftLayout);
		LinearLayout left = (LinearLayout)findViewById(R.id.layoutLeftBubble);
		messageRightLayout = (LinearLayout)findViewById(R.id.messageRightLayout);
		LinearLayout right = (LinearLayout)findViewById(R.id.layoutRightBubble);
		messageServiceLayout = (LinearLayout)findViewById(R.id.messageServiceLayout);

		// MULTIPLY tints the bubble background with the chat colour while keeping the drawable's
		// shape and alpha.
		left.getBackground().setColorFilter(
				ContextCompat.getColor(getContext(), R.color.bg_chat_left),
				PorterDuff.Mode.MULTIPLY);

		// Set color for user being in a call.
		User user = VulaPreferences.getCurrentUser(getContext());
		// Holds a colour resource id, not a colour, and is resolved at the setColorFilter call.
		// The right bubble turns dark blue only when the stored current user's status is exactly
		// "on_call"; with no stored user it stays turquoise.
		int color = R.color.vula_dark_turquoise;
		if (user != null) {
			String userStatus = user.getStatus();
			if ("on_call".equals(userStatus)) {
				color = R.color.vula_dark_blue;
			}
		}
		right.getBackground().setColorFilter(ContextCompat.getColor(getContext(), color), PorterDuff.Mode.MULTIPLY);
	}

	/**
	 * The four ids select one variant's views. A null message text means a picture message.
	 * isLeftImage chooses which corners get rounded.
	 */
	public void setMessage(ChatMessage message, int layoutRes, int nameRes, int textRes, int imageRes, boolean isLeftImage) {
		LinearLayout layout = (LinearLayout) findViewById(layoutRes);
		TextView name = (TextView) findViewById(nameRes);
		TextView text = (TextView) findViewById(textRes);
		final ImageView image = (ImageView) findViewById(imageRes);

		// Cancels the previous row's load before binding new content, so a recycled view never
		// shows another message's picture.
		if (imageTarget != null) {
			GlideApp.with(getContext()).clear(imageTarget);
			imageTarget = null;
		}

		if(message.getText() == null)
		{
			WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
			Display display = wm.getDefaultDisplay();
			Point size = new Point();
			display.getSize(size);
			int width = size.x;

			// Integer math gives 60% of screen width at a 66% aspect ratio. For example, a width
			// of 1080 gives 1080*60/100 = 648 and 648*66/100 = 427.
			int targetWidth = (width * 60) / 100;
			int targetHeight = (targetWidth * 66) / 100;

			// A rounded placeholder is shown at once, with the same corner side as the final
			// image, so the row has its size before the download ends.
			Bitmap bitmap = VulaUtils.getPlaceholderPercentBitmap(60, getContext());

			Bitmap img = null;

			if (isLeftImage) {
				img = ChatImageCreator.getRoundedCornerBitmapLeft(bitmap, 16);
			} else {
				img = ChatImageCreator.getRoundedCornerBitmapRight(bitmap, 16);
			}
			image.setImageBitmap(img);
			image.setVisibility(VISIBLE);

			// hasImage is set to true only when a picture URL is present. A null-text message
			// without a URL still shows the placeholder.
			if (!VulaUtils.isBlankOrNull(message.getPictureUrl())) {
				hasImage = true;

				SimpleTarget<Bitmap> target = new SimpleTarget<Bitmap>() {

					@Override
					public void onLoadFailed(Drawable errorDrawable) {
						super.onLoadFailed(errorDrawable);
					}

					@Override
					public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
						Bitmap img = null;

						if (isLeftImage) {
							img = ChatImageCreator.getRoundedCornerBitmapLeft(resource, 16);
						} else {
							img = ChatImageCreator.getRoundedCornerBitmapRight(resource, 16);
						}

						BitmapDrawable bitmapDrawable = new BitmapDrawable(getResources(), img);
						image.setImageDrawable(bitmapDrawable);
					}
				};

				imageTarget = target;

				String url = message.getPictureUrl();
				// A URL containing "storage" or the app package name is treated as a local file
				// path. Any other URL is fetched from the server.
				if (url.contains("storage") || url.contains(getContext().getPackageName()))
				{
					GlideApp.with(getContext())
							.asBitmap()
							.load(new File(url))
							.apply(new RequestOptions().override(targetWidth, targetHeight).centerCrop())
							.into(target);
				}
				else
				{
					String website = message.getPictureUrlToWebsite();
					// Server pictures are requested from the website URL with a size=320 query and
					// the session id in the X-Auth-Token header. Both branches downsample to the
					// target size and centre-crop.
					url = website + "?size=320";

					LazyHeaders.Builder builder = new LazyHeaders.Builder();
					builder.addHeader("X-Auth-Token", BaseApiController.getSessionId());

					LazyHeaders headers = builder.build();
					GlideUrl glideUrl = new GlideUrl(url, headers);

					GlideApp.with(getContext())
							.asBitmap()
							.load(glideUrl)
							.apply(new RequestOptions().override(targetWidth, targetHeight).centerCrop())
							.into(target);
				}
			}
			// For a picture message, the bubble layout, name and text are hidden, leaving only the
			// image view.
			layout.setVisibility(View.GONE);
			name.setVisibility(View.GONE);
			text.setVisibility(View.GONE);

		}else{

			hasImage = false;

			image.setVisibility(View.GONE);
			name.setVisibility(View.VISIBLE);
			text.setVisibility(View.VISIBLE);
			text.setText(message.getText());
			layout.setVisibility(View.VISIBLE);
		}
		// The name and relative date are set in both branches, even when the name view is hidden.
		name.setText(message.getSender());
		messageDate.setText(VulaUtils.getRelativeDate(message.getCreationDate()));
	}

	public void setMessage(ChatMessage message) {
		// Messages from anyone other than the stored user id are drawn on the left.
		isLeft = VulaPreferences.getUserId(mContext) != message.getSenderId();

		// A status line (colour and text come from the message) appears only for local messages
		// sent by the current user.
		if (message.isLocal()) {
			if (!isLeft) {
				messageStatus.setVisibility(View.VISIBLE);
				messageStatus.setTextColor(message.statusMessageColour());
				messageStatus.setText(message.statusMessage());
			} else {
				messageStatus.setVisibility(View.GONE);
			}
		} else {
			messageStatus.setVisibility(View.GONE);
		}

		// Service messages use the service views for both senders. isLeft still decides which
		// corners of the picture are rounded.
		if(message.isServiceMessage()) {
			setMessage(message,
					R.id.layoutServiceBubble,
					R.id.messageServiceName,
					R.id.messageServiceText,
					R.id.messageServiceImage, isLeft);
			setServiceMessage();
		}
		else {
			if (isLeft) {
				setMessage(message,
						R.id.layoutLeftBubble,
						R.id.messageLeftName,
						R.id.messageLeftText,
						R.id.messageLeftImage, isLeft);
				setLeft();
			} else {
				setMessage(message,
						R.id.layoutRightBubble,
						R.id.messageRightName,
						R.id.messageRightText,
						R.id.messageRightImage, isLeft);
				setRight();
			}
		}
	}

}
