/*
 * Static helpers that scale, rotate, load and save images, format and parse dates, show or hide
 * the soft keyboard, launch email and share intents, and parse numbers leniently. Most helpers
 * build on one another: compressImageToStream takes its target size from getPreferredImageSize,
 * getBitmapFromFile uses getRotationMatrix to turn the decoded image upright, and the date
 * formatters and file loaders screen their input with isBlankOrNull. The only mutable state is
 * lastShareTime, which shareVula reads and writes to space out repeated shares.
 */
package com.cyletix.vula.main;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.format.DateUtils;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;

import androidx.exifinterface.media.ExifInterface;

import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.LazyHeaders;
import com.bumptech.glide.request.target.Target;
import com.cyletix.vula.R;
import com.cyletix.vula.analytics.GenericAnalytics;
import com.cyletix.vula.util.GlideApp;
import com.cyletix.vula.util.VulaPreferences;
import com.cyletix.vula.webservice.controller.BaseApiController;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class VulaUtils {
	private static final float IMAGE_DEFAULT_MULTIPLIER = 1.0f;

	/**
	 * Fraction of the full size that Glide uses for the quick preview when loading a local file,
	 * so a 1000-pixel image first shows a 100-pixel thumbnail.
	 */
	private static final float IMAGE_THUMBNAIL_MULTIPLIER = .1f;

	private static final String TAG = VulaUtils.class.getSimpleName();
	public static final String FILE_TYPE = ".jpg";
	private static final long TIME_BETWEEN_SHARES = 2000; //ms
	/**
	 * Time of the last share that showed a chooser, held across calls; 0 means no share has
	 * happened yet.
	 */
	private static long lastShareTime = 0;

	private static final String VULA_EMAIL = "support@medchat.example";

	/**
	 * Scales the image so its shorter side equals the preferred size and keeps the aspect ratio,
	 * then writes it to the stream as JPEG at quality 80. For example, a 1000x2000 image with
	 * preference 0 (253) gives a multiplier of 0.253 and a 253x506 result.
	 */
	public static void compressImageToStream(Context context, Bitmap origImage, ByteArrayOutputStream outStream) {
		int image_size = getPreferredImageSize(context);
		int height, width;

		if (origImage.getHeight() > origImage.getWidth()) {
			width = origImage.getWidth();
		}
		else {
			width = origImage.getHeight();
		}

		// Here width holds the shorter side, not the real width; it is reset to the scaled width
		// on the next line.
		float multiplier = (float)image_size/(float)width;
		width = (int)(origImage.getWidth() * multiplier);
		height = (int)(origImage.getHeight() * multiplier);
	
		Bitmap smallImage = Bitmap.createScaledBitmap(origImage, width, height, true);

		smallImage.compress(Bitmap.CompressFormat.JPEG, 80, outStream);
	}
	
	private static int convertDpToPixel(float dp, Context context){
	    Resources resources = context.getResources();
	    DisplayMetrics metrics = resources.getDisplayMetrics();
	    // Android defines 160 dpi as the baseline where 1 dp equals 1 px, so 48 dp at 480 dpi
	    // gives 144 px; the cast truncates any fraction.
	    float px = dp * (metrics.densityDpi / 160f);
	    return (int) px;
	}
	
	public static float convertPixelsToDp(int px,Context context){
		Resources resources = context.getResources();
		DisplayMetrics metrics = resources.getDisplayMetrics();
		float dp = px / (metrics.densityDpi / 160f);
		return dp;	
		}

	@SuppressLint("SimpleDateFormat")
	public static String dateToString(String format, Date date) {
		// A null date or an empty format yields an empty string rather than an exception.
		if (date == null || isBlankOrNull(format)) {
			return "";
		}
		
		DateFormat dateFormat = new SimpleDateFormat(format);
		return dateFormat.format(date);
	}
	
	public static String dateToStringUTC(String format, Date date, boolean shouldAdjustTheTime) {
		if (date == null || isBlankOrNull(format)) {
			return "";
		}
		
		DateFormat dateFormat = new SimpleDateFormat(format);
		// With adjustment on, the date is formatted in the local zone, that text is parsed back as
		// UTC, and the result is formatted locally again, which moves the clock reading by the
		// local offset: in a UTC+2 zone a local 10:00 comes out as 12:00.
		if (shouldAdjustTheTime) {
			date = stringToDateUTC(format, dateFormat.format(date));
		} else {
			// Without adjustment, the same instant is simply printed in UTC, so a local 10:00 at
			// UTC+2 prints as 08:00.
			dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
		}
		
		return dateFormat.format(date);
	}

	/**
	 * Returns null for an empty path, a missing file, or any failure while decoding or rotating,
	 * so callers must handle null.
	 */
	public static Bitmap getBitmapFromFile(String path) {

		if (isBlankOrNull(path)) return null;

		File file = new File(path);

		if (file.exists()) {
			Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());

			try {
				Matrix m = getRotationMatrix(file.getAbsolutePath());
				// Redraws the decoded bitmap through the EXIF rotation matrix with filtering on;
				// an identity matrix leaves the image as decoded.
				return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, true);
			}catch (Exception e) {
				//Cannot rotate image
				return null;
			}

		}

		return null;
	}

	/**
	 * Returns null both when the key is absent or holds JSON null and when either argument is
	 * null, instead of letting JSONObject throw.
	 */
	public static String getJSONString(JSONObject json, String key) throws JSONException {
		if (json == null || key == null) {
			return null;
		} else if (json.isNull(key)) {
			return null;
		} else {
			return json.getString(key);
		}
	}
	
	/**
	 * @param percentage 0-100
	 */
	public static Bitmap getPlaceholderPercentBitmap(int percentage, Context context) {
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		
		// Width is the given percentage of the screen width and height is 66% of that width: at a
		// 1080-pixel screen and 50%, the bitmap is 540x356.
		int width = percentage * size.x / 100;
		int height = 66 * width / 100;
		Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bmp.eraseColor(Color.GRAY);
		return bmp;
	}

	private static int getPreferredImageSize(Context p_context) {
		//Determine preferred image size
		int image_size;
		
		// Maps the stored image size preference to a pixel length for the shorter image side: 0
		// gives 253, 2 gives 768, and any other value, including 1, gives 507.
		switch(VulaPreferences.getImageSize(p_context)) {
		case 0:
			image_size = 253;
			break;
		case 2:
			image_size = 768;
			break;
		default:
			image_size = 507;
			break;
		}
		return image_size;
	}

	public static String getRelativeDate(Date d) {
		Calendar c = Calendar.getInstance();
		c.setTime(d);

		long diff = System.currentTimeMillis() - c.getTimeInMillis();
		long secs = diff / 1000;
		// Dates less than 86400 seconds (one day) before now, and any date in the future since its
		// difference is negative, show only the time; older ones also show day, month and
		// two-digit year.
		if (secs < 86400) {
			return VulaUtils.dateToString("HH:mm", d);
		}

		return VulaUtils.dateToString("dd/MM/yy HH:mm", d);
	}

	/*
	 * Reads the EXIF orientation stored in the image file and builds a matrix that rotates the image upright.
	 * @param filename path of the image file
	 * @return Matrix with the orientation
	 */
	private static Matrix getRotationMatrix(String filename) throws IOException {
		ExifInterface exif = new ExifInterface(filename);
		int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

		Matrix matrix = new Matrix();
		// Only the three plain rotation tags are handled; any other orientation value, including
		// the mirrored ones, leaves the matrix as identity.
		if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
			matrix.postRotate(90);
		} else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
			matrix.postRotate(180);
		} else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
			matrix.postRotate(270);
		}
		return matrix;
	}

	public static void hideSoftKeyboard(Context context, View do_not_hide) {
		InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
		
		IBinder token = do_not_hide.getWindowToken();
		
		// A view not yet attached to a window has no token, so the call does nothing in that case.
		if (imm != null && token != null) {

			imm.hideSoftInputFromWindow(do_not_hide.getWindowToken(), 0);
		}
	}
	
	/**
	 * Bolds the first case-insensitive match of the query in the text; returns null for null text
	 * and an unstyled copy when the query is null or not found.
	 */
	public static SpannableString highlightSearchedText(Context context, String string, String query) {
		SpannableString spannable = null;
		
		if (string == null) {
			return spannable;
		}
		
		spannable = new SpannableString(string);
		
		if (query == null) {
			return spannable;
		}
		
		int indexInFirstName = string.toLowerCase().indexOf(query.toLowerCase());
		int queryLength = query.length();
		if (indexInFirstName != -1) {
			BackgroundColorSpan colour = new BackgroundColorSpan(context.getResources().getColor(R.color.vula_dark_turquoise));
			ForegroundColorSpan fontColor = new ForegroundColorSpan(context.getResources().getColor(android.R.color.white));
			// The span end is the match start plus the query length, which fits because the match
			// is found in a lowercased copy of the text that keeps the same positions.
			spannable.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), indexInFirstName, indexInFirstName + queryLength, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
		}
		
		return spannable;
	}
	
	/**
	 * Only null and the empty string count as blank; a string of spaces is treated as non-blank.
	 */
	public static boolean isBlankOrNull(String a) {
		return !isNonBlankString(a);
	}

	public static boolean isNonBlankString(String s) {
		return s != null && !"".equals(s);
	}

	/**
	 * Loads an image into the view, trying in order a local file, then a server URL with an auth
	 * header, and finally the fallback URL. Each fallback call passes null as its own fallback, so
	 * at most one retry happens before the view gets the grey background.
	 */
	public static void loadImageWithFallback(final Context context, final String imageUrl, final String fallbackUrl, final int placeHolder, final ImageView imageView, final int sizeInDp) {
		com.bumptech.glide.request.transition.DrawableCrossFadeFactory.Builder transitionOptions = new com.bumptech.glide.request.transition.DrawableCrossFadeFactory.Builder();
		transitionOptions.setCrossFadeEnabled(true);
		transitionOptions.build();
		
		// The literal "nill" is treated like a missing URL.
		if (isBlankOrNull(imageUrl) || imageUrl.equals("nill")) {
			if (isBlankOrNull(fallbackUrl)) {
				imageView.setBackgroundResource(R.color.background_light_grey);
			}
			else {
				loadImageWithFallback(context, fallbackUrl, null, placeHolder, imageView, sizeInDp);
			}
		}
		else {
			File file = new File(imageUrl);
			// A path that exists on disk is loaded directly from the file, with no auth header and
			// no size query.
			if (file.exists()) {
				GlideApp.with(context)
						.load(file)
						.thumbnail(IMAGE_THUMBNAIL_MULTIPLIER)
						.placeholder(placeHolder)
						.into(imageView);
			} else {
				String finalImageUrl = VulaConstants.WebService.VULA_URL + imageUrl;

				int size = 0;
				// Rounds the requested size in pixels up to the next bucket of 160, 320, 640 or
				// 1280; for example 100 dp at 420 dpi is 262 px, so the URL gets "?size=320". A
				// size of 0 or less adds no query.
				if (sizeInDp > 0) {
					final int pixels = convertDpToPixel(sizeInDp, context);

					if (pixels < 160) {
						size = 160;
					}
					else if (pixels < 320) {
						size = 320;
					}
					else if (pixels < 640) {
						size = 640;
					}
					else {
						size = 1280;
					}

					finalImageUrl += "?size=" + size;
				}
				// Created on the calling thread so the fallback retry in the failure callback runs
				// on that thread's looper rather than in Glide's callback.
				final Handler handler = new Handler();

				LazyHeaders.Builder builder = new LazyHeaders.Builder();
				// The server request carries the current session id in the X-Auth-Token header.
				builder.addHeader("X-Auth-Token", BaseApiController.getSessionId());
				LazyHeaders headers = builder.build();

				GlideUrl url = new GlideUrl(finalImageUrl, headers);
				GlideApp.with(context)
						.load(url)
						.thumbnail(IMAGE_DEFAULT_MULTIPLIER)
						.placeholder(placeHolder)
						.listener(new com.bumptech.glide.request.RequestListener<Drawable>() {
							@Override
							public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
								if (!isBlankOrNull(fallbackUrl)) {
									handler.post(new Runnable() {
										@Override
										public void run() {
											try {
												loadImageWithFallback(context, fallbackUrl, null, placeHolder, imageView, sizeInDp);
											}
											catch (IllegalArgumentException iae) {
												// If Glide rejects the retry request with an
												// IllegalArgumentException, the view gets the grey
												// background instead.
												imageView.setBackgroundResource(R.color.background_light_grey);
											}
										}
									});
									// Returning true tells Glide the failure has been handled, so
									// it does not apply its own failure handling to the view;
									// false lets Glide proceed as normal when there is no
									// fallback.
									return true;
								}
								return false;
							}

							@Override
							public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, com.bumptech.glide.load.DataSource dataSource, boolean isFirstResource) {
								return false;
							}
						})
						.into(imageView);
			}
		}
	}

	/**
	 * Any unparseable input gives the default, including null, because Integer.parseInt throws
	 * NumberFormatException for null.
	 */
	public static int parseInt(String string, int defaultValue)  {
		int result = defaultValue;
		try {
			result = Integer.parseInt(string);
		} catch (NumberFormatException e) {
			result = defaultValue;
		}
		return result;	
	}
	
	/**
	 * Same lenient rule as parseInt: null or malformed text returns the default.
	 */
	public static long parseLong(String string, long defaultValue) {
		long result = defaultValue;
		try {
			result = Long.parseLong(string);
		} catch (NumberFormatException e) {
			result = defaultValue;
		}
		return result;	
	}

	public static String readableDateOrTime(Date d) {
		if (d == null) return "";

		// Today's dates show a 12-hour time with an AM/PM marker; other dates show day,
		// abbreviated month and two-digit year.
		boolean is_today = DateUtils.isToday(d.getTime());

		if (is_today) {
			return VulaUtils.dateToString("hh:mm aa", d);
		}

		return VulaUtils.dateToString("dd MMM yy", d);
	}

	public static void sendEmail(Context context, String p_subject) {
		sendEmail(context, VULA_EMAIL, p_subject, null);
	}
	
	public static void sendEmail(Context context, String p_subject, String body) {
		sendEmail(context, VULA_EMAIL, p_subject, body);
	}
	
	/**
	 * The SENDTO mailto selector limits the candidate apps to email clients, while the SEND intent
	 * carries the recipient, subject and body extras.
	 */
	public static void sendEmail(Context context, String address, String p_subject, String body) {
		Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
		emailIntent.setData(Uri.parse("mailto:"));
		
		Intent i = new Intent(Intent.ACTION_SEND);
		i.putExtra(Intent.EXTRA_EMAIL, new String[]{address});
		
		if (p_subject != null) {
			i.putExtra(Intent.EXTRA_SUBJECT, p_subject);
		}
		if (body != null) {
			i.putExtra(Intent.EXTRA_TEXT   , body);
		}
		i.setSelector( emailIntent );

		// When no app can handle the intent, nothing is launched and no error is raised.
		if (i.resolveActivity(context.getPackageManager()) != null) {
			context.startActivity(i);
		}
	}
	
	public static void shareVula(Context context) {
		long now = System.currentTimeMillis();
		// Calls that come within 2000 ms of the last chooser-based share are ignored.
		if (now - lastShareTime < TIME_BETWEEN_SHARES) {
			return;
		}
		GenericAnalytics.logEvent("evInviteColleagueSelected");
		
		String body = context.getString(R.string.share_vula_body) + context.getString(R.string.share_vula_url);
		Intent i=new Intent(Intent.ACTION_SEND);
		i.setType("text/plain");
		i.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.share_vula_subject));
		i.putExtra(Intent.EXTRA_TEXT, body);
		// A chooser is shown only when more than one app can take the share, and only that path
		// records the share time; with a single target the intent starts directly.
		if (context.getPackageManager().queryIntentActivities(i, 0).size() > 1) {
			i = Intent.createChooser(i, context.getString(R.string.share_vula));
			lastShareTime = System.currentTimeMillis();
		}
		context.startActivity(i);
	}

	public static void showSoftKeyboard(Context context, final View kbFocus_on) {
		showSoftKeyboard(context, kbFocus_on, false);
	}
	
	public static void showSoftKeyboard(Context context, final View kbFocus_on, boolean force) {
		InputMethodManager imm = (InputMethodManager)
			context.getSystemService(Context.INPUT_METHOD_SERVICE);

		// Focus is requested first so the input method has a focused view to attach to.
		kbFocus_on.requestFocus();
		// With force set, SHOW_FORCED is used; otherwise the flags are 0.
		imm.showSoftInput(kbFocus_on, force ? InputMethodManager.SHOW_FORCED : 0);
	}

	/**
	 * Parses in the device's default time zone and returns null when the text does not match the
	 * pattern.
	 */
	public static Date stringToDate(String pattern, String text) {
		
		try {
			DateFormat df = new SimpleDateFormat(pattern);
			return df.parse(text);
		} catch (ParseException e) {
			return null;
		}
	}
	
	@SuppressLint("SimpleDateFormat")
	public static Date stringToDateUTC(String pattern, String text) {
		
		try {
			DateFormat df = new SimpleDateFormat(pattern);
			// The text is read as UTC wall-clock time, so "10:00" becomes the instant when UTC
			// reads 10:00.
			df.setTimeZone(TimeZone.getTimeZone("UTC"));
			return df.parse(text);
		} catch (ParseException e) {
			return null;
		}
	}
	
	public static void writeBitmapToFile(Bitmap bmp, String filepath) {
		FileOutputStream out = null;
		
		try {
		       out = new FileOutputStream(filepath);
		       // PNG is lossless, so the quality value 100 has no effect on the output.
		       bmp.compress(Bitmap.CompressFormat.PNG, 100, out); 
		} catch (FileNotFoundException e) {
			// If the file cannot be opened, the stack trace is printed and nothing is written.
			e.printStackTrace();
		} finally {
			// Errors while closing the stream are ignored.
			try{
		       if (out != null) {
		           out.close();
		       }
		   } catch(IOException e) {
		   }
		}
	}

	public static void hideSoftKeyboard(Activity activity) {
		View view = activity.getCurrentFocus();
		// Nothing happens when no view in the activity has focus, since there is no window token
		// to pass.
		if (view != null) {
			InputMethodManager imm = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
	}
}
