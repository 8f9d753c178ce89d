package com.cyletix.vula.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.cyletix.vula.R;
import com.cyletix.vula.main.ImageUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.UUID;

/**
 * Provides a way to calculate the percentage of burn areas in multiple image masks.
 *
 * <p>Provides support for using the burn map image masks for both Adults and Children. Adult models have more segments that need to be traversed.</p>
 */
public class BurningManHelper {
    private static final String TAG = "BurningManHelper";
    private Context context;
    private int[] imagePixels;
    private int[] maskPixels;
    private int[] masksAdultFront;
    private int[] masksAdultBack;
    private int[] masksChildFront;
    private int[] masksChildBack;
    private int age;
    private Bitmap bitmap;
    private float[][] maskPercentages = new float[25][4]; // the percentage of the segment that is burned - 4 values are stored: red, orange, yellow and the total of them combined - A 2D array used since the number of segments are different for adults and children.
    private float[] weightings = new float[25];       // the relative weightings for each segment in the burn map, adult segments first (0-12), then child segments (13-24).
    private float[] summaryPercentages = new float[4]; // the percentage of the overall burn area using the summary of baseline weightings for each segment.
    private boolean front;
    private BurningManHelperTask burningManHelperTask = null;
    private BurningManHelperObserver observer;

    /**
     * Constructs a BurningManHelper instance with the given context.
     *
     * @param context  the context in which the BurningManHelper is used
     * @param observer the observer notified about results
     */
    public BurningManHelper(Context context, BurningManHelperObserver observer) {
        this.context = context;
        this.observer = observer;
        setup();
    }

    /**
     * Calculates the burn area for the given mask resource IDs.
     *
     * @param key   the index of the first segment covered by the masks
     * @param masks the array of mask resource IDs
     */
    private synchronized void calculateBurnArea(int key, int[] masks) {
        Date startTime = new Date();
        // Calculate the burn area for each mask
        for (int i = 0; i < masks.length; i++) {
            if (Thread.currentThread().isInterrupted()) {
                return;
            }
            calculateBurnAreasForMask(key + i, masks[i]);
        }
        // Reset before summing because the loops below accumulate with +=.
        summaryPercentages = new float[]{0.0f, 0.0f, 0.0f, 0.0f};
        // Multiply the weightings and then add all up 
        if (this.age >= 10) {
            // All 13 adult segments are summed, not only the side just measured, so the result
            // combines this side with the last values stored for the other side.
            for (int i = 0; i < 13; i++) {
                for (int j = 0; j < 4; j++) {
                    // Weightings for each age group add up to 100, so a fraction of 0..1 per
                    // segment gives a percentage; a fully red front torso adds 1.0 * 18.0 = 18.0
                    // to red.
                    summaryPercentages[j] += (maskPercentages[i][j] * weightings[i]);
                }
            }
        } else {
            // Child segments 13-24 are summed the same way as the adult ones, with both sides
            // included.
            for (int i = 13; i < 13 + 12; i++) {
                for (int j = 0; j < 4; j++) {
                    summaryPercentages[j] += (maskPercentages[i][j] * weightings[i]);
                }
            }
        }
        Date stopTime = new Date();
        String message = "calculateBurnArea " + (stopTime.getTime() - startTime.getTime());
    }

    /**
     * Calculates the burn areas for the given resource IDs.
     *
     * @param key        the index of the segment
     * @param resourceId the resource ID for the mask
     */
    private void calculateBurnAreasForMask(int key, int resourceId) {

        int layerSize = this.bitmap.getWidth() * this.bitmap.getHeight();

        BitmapFactory.Options options = new BitmapFactory.Options();
        // Masks are decoded at half size and must then match the drawing's width and height
        // exactly, otherwise the segment is left as it was.
        options.inSampleSize = 2;
        Bitmap maskBitmap = BitmapFactory.decodeResource(this.context.getResources(), resourceId, options);
        if (this.bitmap.getHeight() != maskBitmap.getHeight() || this.bitmap.getWidth() != maskBitmap.getWidth()) {
            String message = "getPixelCount mismatched images " + key;
            return;
        }
        // maskPixels was sized from the drawing in updateBurnAreaPercentages, which the size check
        // above keeps valid for this mask.
        maskBitmap.getPixels(maskPixels, 0, maskBitmap.getWidth(), 0, 0,
                maskBitmap.getWidth(), maskBitmap.getHeight());

        int totalSelected = 0;
        int selectedYellow = 0;
        int selectedOrange = 0;
        int selectedRed = 0;

        // only every 32nd pixel is sampled
        for (int i = 0; i < layerSize; i += 32) {
            // Only pixels inside the segment (non-zero mask alpha) count, and the drawing's own
            // alpha is dropped before the colour match.
            boolean alphaIsZero = (this.maskPixels[i] & 0xFF000000) == 0;
            if (!alphaIsZero) {
                int colour = this.imagePixels[i] & 0xFFFFFF;
                // Colours must match exactly. The drawing paints without anti-aliasing, so
                // painted pixels carry these colours; unpainted ones count as unburned.
                if (colour == 0xba0909) {
                    selectedRed += 1;
                } else if (colour == 0xe37e00) {
                    selectedOrange += 1;
                } else if (colour == 0xdad650) {
                    selectedYellow += 1;
                }
                totalSelected += 1;
            }
        }

        maskPercentages[key][0] = (float) selectedRed / totalSelected;
        maskPercentages[key][1] = (float) selectedOrange / totalSelected;
        maskPercentages[key][2] = (float) selectedYellow / totalSelected;
        // Index 3 is the burned fraction of the segment in any of the three colours.
        maskPercentages[key][3] = maskPercentages[key][0] + maskPercentages[key][1] + maskPercentages[key][2];

        maskBitmap.recycle();
    }

    class BurningManHelperTask extends AsyncTask<String, Void, Boolean> {
        @Override
        protected Boolean doInBackground(String... strings) {
            // The same age threshold of 10 picks adult or child segments here, in the summation
            // and in the saved image layers.
            if (age >= 10) {
                if (front) {
                    calculateBurnArea(0, masksAdultFront);
                } else {
                    // Adult front masks fill segments 0-6, so the back's six masks start at 7 and
                    // fill 7-12, matching the adult weightings order.
                    calculateBurnArea(0 + 7, masksAdultBack);
                }
            } else {
                if (front) {
                    calculateBurnArea(13, masksChildFront);
                } else {
                    // Child front masks fill 13-18, so the back's six masks fill 19-24.
                    calculateBurnArea(13 + 6, masksChildBack);
                }
            }

            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // pass back the result of the task
            handleTaskCompleted();
        }
    }

    public void handleTaskCompleted() {

        // pass result back to the observer
        observer.burnAreaPercentagesUpdated(summaryPercentages);

        // Debug stuff
        String message1 = "TOTAL RED    : " + summaryPercentages[0] + '%';
        String message2 = "TOTAL ORANGE : " + summaryPercentages[1] + '%';
        String message3 = "TOTAL YELLOW : " + summaryPercentages[2] + '%';
        String message4 = "GRAND TOTAL  : " + summaryPercentages[3] + '%';

        // Cleared so the next update does not try to cancel a task that has already finished.
        burningManHelperTask = null;
    }

    // Image persistence logic
    public static void deleteBitmapFromFile(String imageReference) {
        if (!TextUtils.isEmpty(imageReference)) {
            ImageUtils.deleteImage(imageReference + ".png");
        }
    }

    /**
     * Saves the given bitmap to the specified file.
     *
     * @param bitmap    the Bitmap to be saved
     * @param imageFile the name of the file where the Bitmap should be saved
     */
    private void saveBitmapToFile(Bitmap bitmap, String imageFile) {
        String message = "saveBitmapToFile: " + imageFile;
        // A null bitmap writes nothing and leaves any existing file as it is.
        if (bitmap == null) return;
        FileOutputStream out = null;
        File file = new File(ImageUtils.getImagesDir(), imageFile);

        try {
            out = new FileOutputStream(file);
            // PNG is lossless, so the quality argument has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 0, out);
            out.flush();
        } catch (FileNotFoundException e) {
            String error = "saveBitmapToFile: " + e.getMessage();
        } catch (IOException e) {
            String error = "saveBitmapToFile: " + e.getMessage();
        } finally {
            try {
                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {
                String error = "saveBitmapToFile: " + e.getMessage();
            }
        }
    }

    public void backupBurningManFiles(String frontReference, String backReference) {
        Bitmap frontBitmap = loadBitmapFromFile(frontReference);
        Bitmap backBitmap = loadBitmapFromFile(backReference);
        // Nothing is written unless both sides load, so the backup always covers front and back
        // together.
        if (frontBitmap != null && backBitmap != null) {
            // Copies the current files to "backup_" names, then rewrites the main and "temp_"
            // files from the same bitmaps.
            saveBitmapToFile(frontBitmap, "backup_" + frontReference + ".png");
            saveBitmapToFile(backBitmap, "backup_" + backReference + ".png");
            saveBitmapToFile(frontBitmap, frontReference + ".png");
            saveBitmapToFile(backBitmap, backReference + ".png");
            saveBitmapToFile(frontBitmap, "temp_" + frontReference + ".png");
            saveBitmapToFile(backBitmap, "temp_" + backReference + ".png");
        }
    }

    /**
     * Loads a Bitmap from a file.
     *
     * @param imageFile the name of the file
     */
    public Bitmap loadBitmapFromFile(String imageFile) {
        // ".png" is appended here, so callers pass the name without an extension.
        String path = ImageUtils.getImagesDir().getPath() + "/" + imageFile + ".png";
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        options.inMutable = true;
        // decodeFile returns null when the file is missing or cannot be decoded.
        return BitmapFactory.decodeFile(path, options);
    }

    public void restoreBurningManFiles(String frontReference, String backReference) {
        // Reads the "backup_" copies written by backupBurningManFiles and writes them over the
        // main and "temp_" files.
        Bitmap frontBitmap = loadBitmapFromFile("backup_" + frontReference);
        Bitmap backBitmap = loadBitmapFromFile("backup_" + backReference);
        if (frontBitmap != null && backBitmap != null) {
            saveBitmapToFile(frontBitmap, frontReference + ".png");
            saveBitmapToFile(backBitmap, backReference + ".png");
            saveBitmapToFile(frontBitmap, "temp_" + frontReference + ".png");
            saveBitmapToFile(backBitmap, "temp_" + backReference + ".png");
        }
    }

    /**
     * Saves a basic image with the relevant mask underneath.
     * <p><b>Important:</b> a final image is NOT written when there is no bitmap and the image already exists.</p>
     */
    private class BurningManSaveTask extends AsyncTask<String, Void, Boolean> {
        public String frontReference;
        public String backReference;
        public Bitmap frontBitmap;
        public Bitmap backBitmap;
        private boolean writeFailed = false;

        @Override
        protected Boolean doInBackground(String... strings) {
            // Each side is written twice: the composed image under the reference name, and the raw
            // drawing under the "temp_" name.
            saveFinalBitmapToFile(frontBitmap, frontReference + ".png");
            saveBitmapToFile(frontBitmap, "temp_" + frontReference + ".png");
            saveFinalBitmapToFile(backBitmap, backReference + ".png");
            saveBitmapToFile(backBitmap, "temp_" + backReference + ".png");
            return !writeFailed;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (observer != null) {
                if (result) {
                    observer.burningManFilesSaved(frontReference, backReference);
                } else {
                    observer.burningManFilesSaveFailed();
                }
            }
        }

        private void saveBitmapToFile(Bitmap bitmap, String imageFile) {
            String message = "saveBitmapToFile: " + imageFile;
            if (bitmap == null) return;
            FileOutputStream out = null;
            File file = new File(ImageUtils.getImagesDir(), imageFile);

            try {
                out = new FileOutputStream(file);
                bitmap.compress(Bitmap.CompressFormat.PNG, 0, out);
                out.flush();
            } catch (FileNotFoundException e) {
                String error = "saveBitmapToFile: " + e.getMessage();
                writeFailed = true;
            } catch (IOException e) {
                String error = "saveBitmapToFile: " + e.getMessage();
                writeFailed = true;
            } finally {
                try {
                    if (out != null) {
                        out.close();
                    }
                } catch (IOException e) {
                    String error = "saveBitmapToFile: " + e.getMessage();
                    writeFailed = true;
                }
            }
        }

        private void saveFinalBitmapToFile(Bitmap bitmap, String imageFile) {
            String message = "saveFinalBitmapToFile: " + imageFile;
            // Skips only when there is no drawing and the file already exists; with no drawing and
            // no file, the bare template is still written.
            if (bitmap == null && ImageUtils.imageExists(imageFile)) return;
            int lowerLayerResourceId = R.drawable.child_front;
            int upperLayerResourceId = R.drawable.child_back;
            // The age field is read when the task runs, so a later call that sets age can change
            // which layers are used.
            if (age >= 10) {
                // Names are read by prefix, so a reference not starting with "burnpic_front" gets
                // the back layers.
                if (imageFile.startsWith("burnpic_front")) {
                    lowerLayerResourceId = R.drawable.mask_man_front;
                    upperLayerResourceId = R.drawable.man_front_outline;
                } else {
                    lowerLayerResourceId = R.drawable.mask_man_back;
                    upperLayerResourceId = R.drawable.man_back_outline;
                }
            } else {
                if (imageFile.startsWith("burnpic_front")) {
                    lowerLayerResourceId = R.drawable.child_front;
                    upperLayerResourceId = R.drawable.child_front;
                } else {
                    lowerLayerResourceId = R.drawable.child_back;
                    upperLayerResourceId = R.drawable.child_back;
                }
            }
            BitmapFactory.Options options = new BitmapFactory.Options();
            // Canvas can only draw into a mutable bitmap, which is why this decode asks for one.
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            options.inMutable = true;
            // Half-size decoding matches the scale used for the masks in
            // calculateBurnAreasForMask.
            options.inSampleSize = 2;
            Bitmap lowerLayerBitmap = BitmapFactory.decodeResource(context.getResources(), lowerLayerResourceId, options);
            Canvas canvas = new Canvas(lowerLayerBitmap);
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            if (bitmap != null && !bitmap.isRecycled()) {
                // draw the burn image on top of the mask image
                canvas.drawBitmap(bitmap, 0, 0, paint);
            }
            BitmapFactory.Options options2 = new BitmapFactory.Options();
            options2.inSampleSize = 2;
            Bitmap upperLayerBitmap = BitmapFactory.decodeResource(context.getResources(), upperLayerResourceId, options2);
            // draw the body outline onto the masked image so it is
            // visible in the image viewer
            canvas.drawBitmap(upperLayerBitmap, 0, 0, paint);
            upperLayerBitmap.recycle();
            // write out the image
            saveBitmapToFile(lowerLayerBitmap, imageFile);
            lowerLayerBitmap.recycle();
        }
    }

    /**
     * Saves two bitmap files, one for each body side.
     * <p><b>Important: </b> This is doing the whole file writing on a background thread, so be aware of potential issues!</p>
     *
     * @param age            the age of the patient
     * @param frontBitmap    a bitmap containing all layers of the front view (we can expect transparency)
     * @param frontReference if not null, the reference to use to generate naming - the user does not see this
     * @param backBitmap     a bitmap containing all layers of the back view (we can expect transparency)
     * @param backReference  if not null, the reference to use to generate naming - the user does not see this
     */
    public void saveBurningManBitmaps(int age, Bitmap frontBitmap, String frontReference, Bitmap backBitmap, String backReference) {
        this.age = age;
        BurningManSaveTask burningManSaveTask1 = new BurningManSaveTask();
        burningManSaveTask1.frontBitmap = frontBitmap;
        if (frontReference != null) {
            burningManSaveTask1.frontReference = frontReference;
        } else {
            // Generated names start with "burnpic_front"/"burnpic_back", which
            // saveFinalBitmapToFile uses to pick layers, e.g. "burnpic_front_child_" followed by a
            // random UUID.
            burningManSaveTask1.frontReference = "burnpic_front_" + (this.age < 10 ? "child" : "adult") + "_" + UUID.randomUUID().toString();
        }
        burningManSaveTask1.backBitmap = backBitmap;
        if (backReference != null) {
            burningManSaveTask1.backReference = backReference;
        } else {
            burningManSaveTask1.backReference = "burnpic_back_" + (this.age < 10 ? "child" : "adult") + "_" + UUID.randomUUID().toString();
        }
        burningManSaveTask1.execute();
    }

    public void setWeightsForAge(int age) {
        // adult
        weightings[0] = 4.5f;                  // front head
        weightings[1] = 18.0f;                 // front torso
        weightings[2] = 1.0f;                  // front groin
        weightings[3] = 9.0f;                  // front left leg
        weightings[4] = 9.0f;                  // front right leg
        // Multiplying by 0.0f adds nothing, so these arm weightings stay at 4.5 for every age.
        weightings[5] = 4.5f + (0.0f * age);  // front left arm
        weightings[6] = 4.5f + (0.0f * age);  // front right arm
        weightings[7] = 4.5f + (0.0f * age);  // back head
        weightings[8] = 18.0f;                 // back torso
        weightings[9] = 9.0f;                  // back left leg
        weightings[10] = 9.0f;                 // back right leg
        weightings[11] = 4.5f;                 // back left arm
        weightings[12] = 4.5f;                 // back right arm
        // child
        weightings[13] = 9.0f - (0.5f * age);  // front head
        weightings[14] = 18.0f;                 // front no groin - torso bigger
        weightings[15] = 7.0f + (0.25f * age);  // front left leg
        weightings[16] = 7.0f + (0.25f * age);  // front right leg
        weightings[17] = 4.5f + (0.0f * age);  // front left arm
        weightings[18] = 4.5f + (0.0f * age);  // front right arm
        weightings[19] = 9.0f - (0.5f * age);  // back head
        weightings[20] = 18.0f;                 // back torso
        weightings[21] = 7.0f + (0.25f * age);  // back left leg
        weightings[22] = 7.0f + (0.25f * age);  // back right leg
        weightings[23] = 4.5f + (0.0f * age);  // back left arm
        weightings[24] = 4.5f + (0.0f * age);  // back right arm
    }

    public void setup() {
        // Array order sets the segment index used for both maskPercentages and weightings, so it
        // must follow the weightings order in setWeightsForAge.
        masksAdultFront = new int[]{
                R.drawable.mask_adult_front_head,
                R.drawable.mask_adult_front_torso,
                R.drawable.mask_adult_front_groin,
                R.drawable.mask_adult_front_leftleg,
                R.drawable.mask_adult_front_rightleg,
                R.drawable.mask_adult_front_leftarm,
                R.drawable.mask_adult_front_rightarm
        };
        // The adult back has no groin mask, so it has one entry fewer than the adult front.
        masksAdultBack = new int[]{
                R.drawable.mask_adult_back_head,
                R.drawable.mask_adult_back_torso,
                R.drawable.mask_adult_back_leftleg,
                R.drawable.mask_adult_back_rightleg,
                R.drawable.mask_adult_back_leftarm,
                R.drawable.mask_adult_back_rightarm
        };
        masksChildFront = new int[]{
                R.drawable.mask_child_front_head,
                R.drawable.mask_child_front_torso,
                R.drawable.mask_child_front_leftleg,
                R.drawable.mask_child_front_rightleg,
                R.drawable.mask_child_front_leftarm,
                R.drawable.mask_child_front_rightarm
        };
        masksChildBack = new int[]{
                R.drawable.mask_child_back_head,
                R.drawable.mask_child_back_torso,
                R.drawable.mask_child_back_leftleg,
                R.drawable.mask_child_back_rightleg,
                R.drawable.mask_child_back_leftarm,
                R.drawable.mask_child_back_rightarm
        };
        // defaults to the weightings for age 0
        setWeightsForAge(0);
    }

    /**
     * Updates burn area percentages as they are drawn.
     *
     * @param front  whether the front view is drawn
     * @param age    the age of the patient
     * @param bitmap the bitmap representation of the drawing
     */
    public void updateBurnAreaPercentages(boolean front, int age, Bitmap bitmap) {
        if (burningManHelperTask != null) {
            // A cancelled AsyncTask never reaches onPostExecute, so only the newest request
            // notifies the observer.
            burningManHelperTask.cancel(true);
            burningManHelperTask = null;
        }

        synchronized (this) {
        this.bitmap = bitmap;

        // Initialize pixel arrays
        int layerSize = bitmap.getWidth() * bitmap.getHeight();
        // The arrays are reused while the drawing size stays the same and reallocated when it
        // changes.
        if (imagePixels == null || imagePixels.length != layerSize) {
            imagePixels = new int[layerSize];
        }
        if (maskPixels == null || maskPixels.length != layerSize) {
            maskPixels = new int[layerSize];
        }
        bitmap.getPixels(imagePixels, 0, bitmap.getWidth(), 0, 0,
                bitmap.getWidth(), bitmap.getHeight());

        this.front = front;
        this.age = age;
        // Weightings depend on age and are recomputed before every calculation.
        setWeightsForAge(this.age);
        }
        burningManHelperTask = new BurningManHelperTask();
        burningManHelperTask.execute();
    }

    public interface BurningManHelperObserver {
        void burnAreaPercentagesUpdated(float[] summaryPercentages);

        void burningManFilesSaved(String frontFile, String backFile);

        void burningManFilesSaveFailed();
    }
}
