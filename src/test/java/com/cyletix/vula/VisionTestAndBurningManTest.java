/*
 * Drives the vision test and the burn-area drawing from a referral form under Robolectric, with
 * each test logging in to get its Screens and the @After closing whatever that test opened. Each
 * test opens a form field, works the opened activity by tapping views or dispatching touch events,
 * and calls screens.follow() so the looper, the server's answers and any started or finished
 * activities are handled. It then checks the values FormModel holds and, after a referral, the
 * patient the server stored. The touch helpers derive their coordinates from the view's size, so
 * the strokes land on the figure in any view size.
 */
package com.cyletix.vula;

import static com.cyletix.vula.Forms.fillRequired;
import static com.cyletix.vula.Forms.open;
import static com.cyletix.vula.Forms.openNewReferral;
import static com.cyletix.vula.Forms.pick;
import static com.cyletix.vula.Forms.refer;
import static com.cyletix.vula.Forms.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.hardware.Camera;
import android.os.SystemClock;
import android.text.Html;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.cyletix.vula.activity.AdvertActivity;
import com.cyletix.vula.activity.BurningManActivity;
import com.cyletix.vula.activity.VisionTestActivity;
import com.cyletix.vula.main.FormModel;
import com.cyletix.vula.main.ImageUtils;
import com.cyletix.vula.model.patient.PatientImage;
import com.cyletix.vula.start.Screens;
import com.cyletix.vula.widget.RecyclerViewWithTouch;
import com.google.gson.JsonArray;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

import server.StandInServer;

/** The vision test and the burn area drawing, each opened from a form field and writing into the form. */
@RunWith(RobolectricTestRunner.class)
public class VisionTestAndBurningManTest {

    /**
     * Read back after a referral to check which images the server stored for the patient.
     */
    private final StandInServer server = TestServer.get();
    /**
     * Assigned by each test's log-in, so closeApp can close the activities that test opened.
     */
    private Screens screens;

    @After
    public void closeApp() {
        screens.close();
    }

    /**
     * Clicks by id without following; callers call screens.follow() themselves when a tap starts
     * or finishes an activity.
     */
    private static void tap(Activity activity, int id) {
        activity.findViewById(id).performClick();
    }

    /**
     * The id picks one of the burn screen's summary rings (full, partial or total); the text read
     * is its percentage, for example "6%".
     */
    private static String ring(Activity burn, int id) {
        return ((TextView) burn.findViewById(id).findViewById(R.id.progress_percentage_text)).getText().toString();
    }

    /** A finger pressed at (x1, y1), moved in equal steps to (x2, y2) and lifted there. */
    private static void swipe(View view, float x1, float y1, float x2, float y2, int steps) {
        // One timestamp serves as down time and event time for every event of the gesture.
        long time = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x1, y1, 0));
        // Moves land at equal fractions of the way, the last one exactly on the end point; from x
        // 0 to 60 in 6 steps they fall at 10, 20, ... 60.
        for (int step = 1; step <= steps; step++) {
            view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_MOVE,
                    x1 + (x2 - x1) * step / steps, y1 + (y2 - y1) * step / steps, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_UP, x2, y2, 0));
    }

    /** Draws a short stroke across the trunk of the figure, which the view fits to its width at the top. */
    private static void stroke(View man) {
        // Taken as the left edge of a figure drawn at its full 100-pixel width and centred; a
        // 360-pixel-wide view gives 130, so the stroke runs from (170, 60) to (190, 80).
        float left = (man.getWidth() - 100) / 2f;
        swipe(man, left + 40, 60, left + 60, 80, 2);
    }

    /**
     * Paints a child's whole head and no other part. The figure's drawing is 100 x 200 pixels, scaled down to
     * fit the view and centred at its top; in it the head spans x 33-66 and y 8-51, the arms start at y 54, and
     * the strokes are 15 view pixels wide.
     */
    private static void paintChildsHead(View man) {
        // The scale never exceeds 1, so the figure shrinks to fit a small view but is not
        // enlarged; an 80 x 300 view gives min(1, min(0.8, 1.5)) = 0.8.
        float scale = Math.min(1f, Math.min(man.getWidth() / 100f, man.getHeight() / 200f));
        float left = (man.getWidth() - 100 * scale) / 2f;
        // At scale 1 the rows lie 7 or fewer pixels apart, so 15-pixel strokes overlap and cover y
        // 2.5 to 50.5, over the head and short of the arms at 54.
        for (float y : new float[] {10, 17, 24, 31, 38, 43}) {
            // Each row runs from figure x 20 to 80, past the head's 33-66 on both sides, so the
            // head's full width is painted.
            swipe(man, left + 20 * scale, y * scale, left + 80 * scale, y * scale, 6);
        }
    }

    @Test
    public void theVisionTestOfEachEyeWalksItsStepsAndWritesTheScoreIntoTheForm() throws Exception {
        // Granted up front so the camera can be used; the interrupted-request test below runs
        // without it and so sees the activity ask for it.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        screens = TestApp.logIn("peter@example.org", "secret2");
        Activity form = openNewReferral(screens, 2, "Eastside Clinic", 1);
        // The scores written into the form are entries of this array; the two walks below should
        // end on the entries at indexes 3 and 7.
        String[] results = form.getResources().getStringArray(R.array.eye_test_results);

        // Right eye: the chart's E is read at two sizes, not at the third.
        open(form, "vision_test_right_eye");
        Activity test = screens.follow();
        assertTrue(test instanceof VisionTestActivity);
        tap(test, R.id.button_neutral);
        screens.follow();
        // The three answers are tapped with no follow between them; the negative one ends the
        // walk, and follow returns the very same form instance.
        tap(test, R.id.button_positive);
        tap(test, R.id.button_positive);
        tap(test, R.id.button_negative);
        assertSame(form, screens.follow());
        // The finished test has written its score into the form's score_right field.
        assertEquals(results[3], FormModel.getInstance().getFieldValue("score_right"));

        // Left eye: no E, no fingers, no hand movement, but the torch's light is seen.
        open(form, "vision_test_left_eye");
        test = screens.follow();
        tap(test, R.id.button_neutral);
        screens.follow();
        // On this eye each negative answer is followed before the next tap, so the next step's
        // screen is in place when it is tapped.
        tap(test, R.id.button_negative);
        screens.follow();
        tap(test, R.id.button_negative);
        screens.follow();
        tap(test, R.id.button_negative);
        screens.follow();
        // Html.fromHtml drops the string's markup so it can be compared with the view's plain
        // text.
        assertEquals(Html.fromHtml(form.getString(R.string.eye_test_left_light_perception)).toString(),
                ((TextView) test.findViewById(R.id.text)).getText().toString());
        tap(test, R.id.button_positive);
        assertSame(form, screens.follow());
        assertEquals(results[7], FormModel.getInstance().getFieldValue("score_left"));
    }

    @Test
    public void theLightTestsTorchIsOutWhileTheTestIsPausedAndLitAgainOnResume() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        screens = TestApp.logIn("peter@example.org", "secret2");
        Activity form = openNewReferral(screens, 2, "Eastside Clinic", 1);
        open(form, "vision_test_left_eye");
        Activity test = screens.follow();
        // The phone's camera has a torch.
        Camera camera = ReflectionHelpers.getField(test, "camera");
        Camera.Parameters parameters = camera.getParameters();
        // The parameters' shadow is told the camera supports off and torch, and they are set back
        // on the camera so the activity sees a torch.
        shadowOf(parameters).setSupportedFlashModes(Camera.Parameters.FLASH_MODE_OFF, Camera.Parameters.FLASH_MODE_TORCH);
        camera.setParameters(parameters);
        tap(test, R.id.button_neutral);
        // Same three negative answers as in the first test; the final follow shows the light step,
        // with the torch on.
        for (int step = 0; step < 3; step++) {
            screens.follow();
            tap(test, R.id.button_negative);
        }
        screens.follow();
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera.getParameters().getFlashMode());

        // The user leaves the app and comes back.
        ReflectionHelpers.callInstanceMethod(Activity.class, test, "performPause");
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, camera.getParameters().getFlashMode());
        // performResume takes a boolean and a reason string; the reflection call must pass both
        // with these types.
        ReflectionHelpers.callInstanceMethod(Activity.class, test, "performResume",
                ReflectionHelpers.ClassParameter.from(boolean.class, false), ReflectionHelpers.ClassParameter.from(String.class, "back"));
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera.getParameters().getFlashMode());
    }

    @Test
    public void aCameraRequestThatIsInterruptedLeavesTheVisionTestOpen() throws Exception {
        screens = TestApp.logIn("peter@example.org", "secret2");
        Activity form = openNewReferral(screens, 2, "Eastside Clinic", 1);
        open(form, "vision_test_right_eye");
        Activity test = screens.follow();
        assertTrue(test instanceof VisionTestActivity);

        // An interrupted request is answered with no permissions and no results.
        test.onRequestPermissionsResult(shadowOf(test).getLastRequestedPermission().requestCode, new String[0], new int[0]);
        assertSame(test, screens.follow());
        assertFalse(test.isFinishing());
    }

    @Test
    public void aBurnAreaPaintedOnBothSidesGivesItsCoverageToTheFormAndItsImagesToTheReferral() throws Exception {
        screens = TestApp.logIn("peter@example.org", "secret2");
        Activity form = openNewReferral(screens, 1, "City General Hospital", 1);
        // The required fields are filled so the referral can be sent at the end.
        fillRequired(form, "Ann", "Lee");

        open(form, "burn_area");
        Activity burn = screens.follow();
        assertTrue(burn instanceof BurningManActivity);
        tap(burn, R.id.select_age_button);
        pick(6);
        tap(burn, R.id.select_weight_button);
        // This weight ends up in the form's weight_in_kg field once the drawing is saved.
        pick(70);
        View man = burn.findViewById(R.id.burning_man);

        // A six-year-old's head weighs 6% of the body, all of it counted.
        paintChildsHead(man);
        // Following lets the rings update before they are read.
        screens.follow();
        String front = ring(burn, R.id.full_summary);
        assertEquals("6%", front);
        // The back of the figure is painted with partial thickness, then the same stroke is erased
        // there.
        tap(burn, R.id.flip_button);
        tap(burn, R.id.partial_thickness_layout);
        stroke(man);
        screens.follow();
        assertNotEquals("0%", ring(burn, R.id.partial_summary));
        tap(burn, R.id.erase_button_layout);
        stroke(man);
        screens.follow();
        assertEquals("0%", ring(burn, R.id.partial_summary));
        // The total is back to the front's value, so the erase took away what that stroke had
        // added.
        assertEquals(front, ring(burn, R.id.total_summary));
        tap(burn, R.id.partial_thickness_layout);
        // Painting the back again leaves partial thickness on it, so both depths are saved.
        stroke(man);
        screens.follow();
        // Saving goes through the action bar's menu item; the activity then finishes and the form
        // is shown again.
        shadowOf(burn).clickMenuItem(R.id.action_save);
        assertSame(form, screens.follow());

        FormModel model = FormModel.getInstance();
        assertEquals("70", model.getFieldValue("weight_in_kg"));
        assertEquals(Boolean.TRUE, model.getFieldValue("calculate_burn_area"));
        assertTrue(Integer.parseInt((String) model.getFieldValue("percentage_of_body_burned")) > 0);
        assertEquals(Boolean.TRUE, model.getFieldValue("burn_depth_full_thickness"));
        assertEquals(Boolean.TRUE, model.getFieldValue("burn_depth_partial_thickness"));
        assertEquals(Boolean.FALSE, model.getFieldValue("burn_depth_indeterminate"));
        // burns_summary holds the drawing's images by index; the one at index 1 must be a file
        // already on disk.
        PatientImage frontImage = (PatientImage) model.getFieldValue("burns_summary", 1);
        assertTrue(new File(frontImage.getUrl()).exists());
        // The burns form shows its summary row once the user scrolls it.
        View list = form.findViewById(R.id.list_view);
        // A drag from y 300 up to 200 scrolls the list so the summary row is laid out; after the
        // up event the list no longer counts as touched.
        swipe(list, list.getWidth() / 2f, 300, list.getWidth() / 2f, 200, 5);
        screens.follow();
        assertFalse(((RecyclerViewWithTouch) list).isTouched());
        assertTrue(((TextView) row(form, "burns_summary").findViewById(R.id.total_value)).getText().toString().endsWith("L"));

        // Referring sends the patient, after which the server holds both images, each with a .png
        // url.
        refer(form);
        screens.follow();
        JsonArray images = server.patient(model.getPatient().getPatientId()).getAsJsonArray("images");
        assertEquals(2, images.size());
        for (int i = 0; i < 2; i++) {
            assertTrue(images.get(i).getAsJsonObject().get("url").getAsString().endsWith(".png"));
        }
    }

    @Test
    public void aBurnAreaWhoseImagesCannotBeWrittenIsNotSavedAndStaysOpen() throws Exception {
        screens = TestApp.logIn("peter@example.org", "secret2");
        Activity form = openNewReferral(screens, 1, "City General Hospital", 1);
        open(form, "burn_area");
        Activity burn = screens.follow();
        // One stroke gives the drawing something to save.
        stroke(burn.findViewById(R.id.burning_man));
        screens.follow();

        // A file where the images' folder should be, so no image can be written.
        File images = ImageUtils.getImagesDir();
        // The folder is emptied so it can be deleted and replaced by an empty file of the same
        // name, which makes every image write into it fail.
        for (File image : images.listFiles()) {
            image.delete();
        }
        assertTrue(images.delete() && images.createNewFile());
        shadowOf(burn).clickMenuItem(R.id.action_save);
        // A failed write keeps the burn screen on top and shows the general error.
        assertSame(burn, screens.follow());
        assertEquals(form.getString(R.string.error_general), Forms.message());
        // assertNotEquals rather than FALSE, since the field may still be unset.
        assertNotEquals(Boolean.TRUE, FormModel.getInstance().getFieldValue("calculate_burn_area"));
        // Removes the blocking file so the path is free for the folder again.
        images.delete();
    }

    @Test
    public void leavingTheBurnAreaWithoutSavingDoesNotStopTheReferral() throws Exception {
        screens = TestApp.logIn("peter@example.org", "secret2");
        Activity form = openNewReferral(screens, 1, "City General Hospital", 1);
        fillRequired(form, "Ann", "Lee");
        open(form, "burn_area");
        // Back leaves the burn area unsaved; follow closes it and returns the form.
        screens.follow().onBackPressed();
        assertSame(form, screens.follow());

        refer(form);
        assertTrue(screens.follow() instanceof AdvertActivity);
        // Nothing was drawn or saved, so the stored patient has no images.
        assertEquals(0, server.patient(FormModel.getInstance().getPatient().getPatientId()).getAsJsonArray("images").size());
    }
}
