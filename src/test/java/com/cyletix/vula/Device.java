package com.cyletix.vula;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.provider.MediaStore;

import com.cyletix.vula.main.ImageUtils;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;
import java.io.FileOutputStream;

/** The phone around the app: the other apps installed on it, its gallery and camera, its network. */
final class Device {

    private Device() {
    }

    /** Installs an app whose activity handles the intents of the filter. */
    static void installApp(ComponentName activity, IntentFilter filter) throws Exception {
        ShadowPackageManager packageManager = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        packageManager.addActivityIfNotPresent(activity);
        packageManager.addIntentFilterForActivity(activity, filter);
    }

    /** Installs an app that handles the action (and scheme), as a phone has a camera, a dialler and a mail app. */
    static void installAppFor(String action, String scheme) throws Exception {
        IntentFilter filter = new IntentFilter(action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        if (scheme != null) {
            filter.addDataScheme(scheme);
        }
        String name = action.substring(action.lastIndexOf('.') + 1);
        installApp(new ComponentName("com.example.phone", "com.example.phone." + name), filter);
    }

    /** Takes the phone off the network, as the app's connectivity check sees it. */
    static void offline() {
        ConnectivityManager connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        shadowOf(connectivity).setActiveNetworkInfo(null);
    }

    /** The phone's media store: answers a picked picture's Uri with the picture's file. */
    public static class MediaStoreProvider extends ContentProvider {
        static String path;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            MatrixCursor cursor = new MatrixCursor(new String[] {MediaStore.Images.Media.DATA});
            cursor.addRow(new Object[] {path});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return "image/jpeg";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    static void writePicture(File file, int colour) throws Exception {
        Bitmap picture = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
        picture.eraseColor(colour);
        try (FileOutputStream out = new FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
    }

    /**
     * Puts a picture of this colour in the phone's gallery; returns the media Uri the gallery answers with when
     * it is picked, whose file the media store names.
     */
    static Uri galleryPicture(int colour) throws Exception {
        File picked = new File(RuntimeEnvironment.getApplication().getCacheDir(), "picked.jpg");
        writePicture(picked, colour);
        MediaStoreProvider.path = picked.getAbsolutePath();
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        return Uri.parse("content://media/external/images/media/7");
    }

    /**
     * The camera app writes a picture of this colour to the Uri the capture intent gave it: the app's
     * FileProvider maps it to its images folder (written there as a file, since closing a provider's stream
     * needs a JDK module opened that the build doesn't open). Returns that Uri.
     */
    static Uri takePicture(Intent capture, int colour) throws Exception {
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        writePicture(new File(ImageUtils.getImagesDir(), output.getLastPathSegment()), colour);
        return output;
    }
}
