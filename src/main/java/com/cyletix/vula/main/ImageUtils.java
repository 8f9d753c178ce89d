/*
 * Manages JPEG files kept in an images folder under the app's private files directory.
 * getImagesDir creates that folder on demand, and every other method resolves paths through it.
 * deleteImage and imageExists take a bare file name relative to that folder.
 */
package com.cyletix.vula.main;

import com.cyletix.vula.app.VulaApplication;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * ImageUtils
 */
@SuppressWarnings({"WeakerAccess", "unused"})
public class ImageUtils {
    private static final String    TAG               = "ImageUtils";
    private static final String    FOLDER            = "/images";
    private static final String    IMAGE_DATE_FORMAT = "yyyyMMdd_HHmmss";
    private static final String    IMAGE_NAME_PREFIX = "JPEG_";
    private static final String    IMAGE_FILE_TYPE   = ".jpg";

    // Returns null if the file cannot be created.
    public static File createImageFile() {
        File imageDir = getImagesDir();

        File image = null;
        String time = new SimpleDateFormat(IMAGE_DATE_FORMAT).format(new Date());
        String imageFileName = IMAGE_NAME_PREFIX + time;

        try {
            // createTempFile adds random digits between the prefix and ".jpg", so two calls in the
            // same second still get different names.
            image = File.createTempFile(imageFileName, IMAGE_FILE_TYPE, imageDir);
        } catch (IOException e) {
        }

        return image;
    }

    public static void deleteImage(String fileName) {
        File file = new File(getImagesDir(), fileName);
        if (file.exists()) {
            //noinspection ResultOfMethodCallIgnored
            file.delete();
        }
    }

    public static File getImagesDir() {
        // This is resolved on every call, so a folder deleted in the meantime is recreated. The
        // result of mkdirs is not checked.
        File dir = new File(VulaApplication.getContext().getFilesDir(), FOLDER);
        if (!dir.exists()) {
            //noinspection ResultOfMethodCallIgnored
            dir.mkdirs();
        }
        return dir;
    }

    public static boolean imageExists(String fileName) {
        return new File(getImagesDir(), fileName).exists();
    }
}
