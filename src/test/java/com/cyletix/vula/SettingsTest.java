/*
 * Exercises the settings screen opened from Home's drawer. It covers profile and user-type edits
 * saved to the server and shown again on reopening, and the unsaved-changes prompt with its email
 * check. It also covers setting and deleting the picture through the gallery, the image size and
 * its effect on compressed uploads, the store link, and the practice rows that start a status
 * change. @Before logs in and opens settings, keeping the activity and its data binding in fields
 * that the helpers use. openSettingsFromTheDrawer refreshes both fields whenever settings opens
 * again. Server state is read from user records by email, and until() waits for work that finishes
 * asynchronously.
 */
package com.cyletix.vula;

import static com.cyletix.vula.Views.find;
import static com.cyletix.vula.Views.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.databinding.DataBindingUtil;
import androidx.recyclerview.widget.RecyclerView;

import com.cyletix.vula.activity.HomeActivity;
import com.cyletix.vula.activity.RegistrationUserTypeSearchActivity;
import com.cyletix.vula.activity.SelectOnCallDoctorActivity;
import com.cyletix.vula.activity.SettingsActivity;
import com.cyletix.vula.databinding.ActivitySettingsBinding;
import com.cyletix.vula.main.VulaUtils;
import com.cyletix.vula.start.Screens;
import com.cyletix.vula.util.VulaPreferences;
import com.cyletix.vula.widget.FormTextField;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.util.List;

import server.StandInServer;

/** Settings, opened from Home's drawer: profile, user type, picture, image size, new version, on call. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private StandInServer server;
    private Screens screens;
    /**
     * Replaced on every reopening, so settings and binding always refer to the live instance.
     */
    private Activity settings;
    private ActivitySettingsBinding binding;

    @Before
    public void openSettingsAsThandi() throws Exception {
        server = TestServer.get();
        screens = TestApp.logIn("thandi@example.org", "secret1");
        openSettingsFromTheDrawer();
    }

    @After
    public void closeApp() {
        screens.close();
    }

    /** Settings is item 1 of Home's drawer. */
    private void openSettingsFromTheDrawer() throws Exception {
        settings = TestApp.openFromDrawer(screens, 1);
        assertTrue(settings instanceof SettingsActivity);
        // The binding is looked up on the already bound scroll view rather than inflated again, so
        // it drives the views on screen.
        binding = DataBindingUtil.findBinding(settings.findViewById(R.id.scroll_view));
    }

    /** A finger's tap in the middle of the view. */
    private static void tap(Activity activity, View view) {
        // Unlike performClick, this sends real touch events at the view's centre in window
        // coordinates. For example, a view at (100, 400) sized 200×60 is touched at (200, 430).
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float x = at[0] + view.getWidth() / 2f;
        float y = at[1] + view.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        activity.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        // The up event comes 50 ms after the down, short of a long press. Idling the main looper
        // then runs the click that was posted.
        activity.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(FormTextField field) {
        return field.getText().toString();
    }

    private static String message(Dialog dialog) {
        // android.R.id.message is the framework's message view in alert dialogs; a dialog without
        // it throws NullPointerException here.
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    private void save() throws Exception {
        // performClick works even while the footer is hidden, so tests check the footer's
        // visibility themselves.
        binding.settingsFooter.findViewById(R.id.button).performClick();
        screens.follow();
    }

    private JsonObject thandi() {
        return server.userByEmail("thandi@example.org");
    }

    private void pickUserType(String name) throws Exception {
        // Brings the row into view first, because tap() hits window coordinates and a row scrolled
        // out of view would receive no touch.
        binding.scrollView.scrollTo(0, ((View) binding.userTypeText.getParent()).getTop());
        tap(settings, binding.userTypeText);
        Activity picker = screens.follow();
        assertTrue(picker instanceof RegistrationUserTypeSearchActivity);
        RecyclerView types = picker.findViewById(R.id.recycler_facilities);
        // The picker's rows load asynchronously, so the test waits until the named row exists. The
        // tap must then return to the same settings instance.
        until(screens, () -> find(types, name) != null);
        assertSame(settings, Views.tap(screens, types, name));
    }

    /** Taps the option of the picture dialog. */
    private void choosePictureOption(int option) {
        binding.profilePicture.performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView options = dialog.getListView();
        // Options are matched by their shown text against the string resource, so the order of the
        // items does not matter. No match fails the test.
        for (int i = 0; i < options.getCount(); i++) {
            if (settings.getString(option).equals(options.getItemAtPosition(i).toString())) {
                shadowOf(options).performItemClick(i);
                return;
            }
        }
        throw new AssertionError("no option " + settings.getString(option));
    }

    /** The colour in the middle of the picture shown as the user's (the rounded one of the binding). */
    private int shownPicture() {
        Drawable shown = binding.profilePicture.getDrawable();
        // Returns 0 while a non-rounded drawable is shown, so comparing against red fails until
        // the loaded picture replaces it.
        if (!(shown instanceof RoundedBitmapDrawable)) {
            return 0;
        }
        Bitmap bitmap = ((RoundedBitmapDrawable) shown).getBitmap();
        return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
    }

    private static boolean near(int colour, int expected) {
        // Each channel must be within 39 of the expected value, which tolerates the pixel changes
        // that scaling brings. For example, 0xFFF00A05 is near Color.RED: red differs by 15, green
        // by 10 and blue by 5.
        return Math.abs(Color.red(colour) - Color.red(expected)) < 40
                && Math.abs(Color.green(colour) - Color.green(expected)) < 40
                && Math.abs(Color.blue(colour) - Color.blue(expected)) < 40;
    }

    private String practiceStatus() {
        // Reads the first practice row only; callers wait for the rows to be bound before calling
        // this.
        return ((TextView) binding.referralsCentersRecycler.getChildAt(0).findViewById(R.id.tv_on_call_status))
                .getText().toString();
    }

    @Test
    public void editedDetailsAreSavedAndShownWhenSettingsOpensAgain() throws Exception {
        assertEquals("Thandi", text(binding.firstNameEditor));
        // The footer stays hidden until some field differs from the loaded values.
        assertEquals(View.GONE, binding.settingsFooter.getVisibility());

        binding.firstNameEditor.setText("Thandeka");
        binding.surnameEditor.setText("Mokoena");
        binding.mobileEditor.setText("0829999999");
        binding.emailEditor.setText("thandeka@example.org");
        assertEquals(View.VISIBLE, binding.settingsFooter.getVisibility());
        save();

        // The record is found under the new email, which also proves the email change reached the
        // server.
        JsonObject held = server.userByEmail("thandeka@example.org");
        assertEquals("Thandeka", held.get("first_name").getAsString());
        assertEquals("Mokoena", held.get("surname").getAsString());
        assertEquals("0829999999", held.get("mobile_number").getAsString());
        // After a successful save nothing is unsaved, so the footer hides again.
        assertEquals(View.GONE, binding.settingsFooter.getVisibility());

        settings.onBackPressed();
        assertTrue(screens.follow() instanceof HomeActivity);
        // Reopening builds a new activity, so the values shown come from stored data, not from the
        // edited views.
        openSettingsFromTheDrawer();
        assertEquals("Thandeka", text(binding.firstNameEditor));
        assertEquals("Mokoena", text(binding.surnameEditor));
        assertEquals("0829999999", text(binding.mobileEditor));
        assertEquals("thandeka@example.org", text(binding.emailEditor));
    }

    @Test
    public void leavingWithUnsavedChangesAsksFirstAndAMalformedEmailIsRefused() throws Exception {
        // This email lacks an @, so saving it must be refused.
        binding.emailEditor.setText("thandi.example.org");
        settings.onBackPressed();
        // Going back with an unsaved change asks whether to save instead of leaving.
        assertEquals(settings.getString(R.string.settings_would_you_like_to_save), message(ShadowDialog.getLatestDialog()));

        Forms.yes();
        // Answering yes tries to save and stays on settings, where the email check shows its
        // message. The record under the old email is untouched.
        assertSame(settings, screens.follow());
        Dialog problem = ShadowDialog.getLatestDialog();
        assertEquals("A valid email address is required.", message(problem));
        assertNotNull(thandi());
        problem.dismiss();

        settings.onBackPressed();
        // Answering no leaves without saving and returns to Home.
        Forms.answer(AlertDialog.BUTTON_NEGATIVE);
        assertTrue(screens.follow() instanceof HomeActivity);
        assertNotNull(thandi());
    }

    @Test
    public void theUserTypeIsChangedThroughThePickerAndARefusalShowsTheServersMessage() throws Exception {
        assertEquals("Medical Officer", text(binding.userTypeText));
        pickUserType("Specialist");
        assertEquals("Specialist", text(binding.userTypeText));
        assertEquals(View.VISIBLE, binding.settingsFooter.getVisibility());
        save();

        // The server holds the picked type by id, and Specialist is 2 in the seed data.
        assertEquals(2, thandi().get("user_type_id").getAsLong());
        assertEquals("Specialist", VulaPreferences.getCurrentUser(settings).getUserTypeName());

        pickUserType("Nurse");
        // The next one request is answered with status 400. The toast shows the server's message,
        // and the stored type stays at 2.
        server.failNext(1, 400);
        save();
        assertEquals("Failure asked for by a test.", ShadowToast.getTextOfLatestToast());
        assertEquals(2, thandi().get("user_type_id").getAsLong());
    }

    @Test
    public void thePictureIsSetFromTheGalleryShownThenDeleted() throws Exception {
        // Granted so that the gallery option can go on to the chooser the test expects.
        shadowOf(settings.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);

        Uri picked = Device.galleryPicture(Color.RED);
        choosePictureOption(R.string.item_gallery);
        ShadowActivity.IntentForResult gallery = shadowOf(settings).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, gallery.intent.getAction());
        // Returns the red picture's Uri as the chooser's result, as a gallery would.
        shadowOf(settings).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(picked));
        // The upload, the server's url, the stored user and the drawn image each settle
        // asynchronously, so each is waited for in turn.
        until(screens, () -> thandi().has("picture_url"));
        String fromGallery = thandi().get("picture_url").getAsString();
        until(screens, () -> fromGallery.equals(VulaPreferences.getCurrentUser(settings).getPictureUrl()));
        until(screens, () -> near(shownPicture(), Color.RED));

        choosePictureOption(R.string.item_delete);
        until(screens, () -> !thandi().has("picture_url"));
        until(screens, () -> VulaPreferences.getCurrentUser(settings).getPictureUrl() == null);
        Bitmap none = BitmapFactory.decodeResource(settings.getResources(), R.drawable.ic_profile_pic);
        // With no picture, the image shown falls back to ic_profile_pic, compared here by its
        // centre pixel.
        until(screens, () -> near(shownPicture(), none.getPixel(none.getWidth() / 2, none.getHeight() / 2)));
    }

    @Test
    public void theImageSizePickedIsStoredAndSetsTheSizeOfUploadedImages() throws Exception {
        assertEquals(2, VulaPreferences.getImageSize(settings));
        binding.imageSizeDropdown.findViewById(R.id.text).performClick();
        // The dropdown's list opens in its own popup window, the newest of the window views, and
        // findList searches that window.
        List<View> windows = WindowManagerGlobal.getInstance().getWindowViews();
        ListView sizes = findList(windows.get(windows.size() - 1));
        sizes.performItemClick(sizes.getChildAt(0), 0, 0);
        assertEquals(0, VulaPreferences.getImageSize(settings));

        ByteArrayOutputStream upload = new ByteArrayOutputStream();
        // A 1000×800 bitmap compressed at size 0 comes out 316×253. The aspect ratio of 1.25 is
        // kept, since 316/253 ≈ 1.25.
        VulaUtils.compressImageToStream(settings, Bitmap.createBitmap(1000, 800, Bitmap.Config.ARGB_8888), upload);
        Bitmap sent = BitmapFactory.decodeByteArray(upload.toByteArray(), 0, upload.size());
        assertEquals(253, sent.getHeight());
        assertEquals(316, sent.getWidth());
    }

    private static ListView findList(View view) {
        // Depth-first search that returns the first ListView found, or null when the tree has
        // none.
        if (view instanceof ListView) {
            return (ListView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ListView found = findList(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void checkForNewVersionOpensTheStorePage() {
        find(binding.scrollView, "Check for new version").performClick();
        Intent store = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // Points at the store page for the app's own package through the market scheme.
        assertEquals("market://details?id=com.cyletix.vula", store.getDataString());
    }

    @Test
    public void aTapOnMyPracticeStartsTheStatusChangeAndTheRowsShowTheUsersPracticesAndStatus() throws Exception {
        // The practice rows arrive asynchronously; the first user is expected to have one.
        until(screens, () -> binding.referralsCentersRecycler.getChildCount() == 1);
        assertEquals(settings.getString(R.string.status_button_on_call), practiceStatus());
        // On call, the tap asks for a colleague to cover (SelectOnCallDoctorTest picks one).
        binding.referralsCentersRecycler.getChildAt(0).performClick();
        assertTrue(screens.follow() instanceof SelectOnCallDoctorActivity);

        // Lerato, off duty, is listed at her practice and at the service she runs; a tap puts her on call.
        screens = TestApp.switchUser(screens, "lerato@example.org", "secret3");
        openSettingsFromTheDrawer();
        // This user is listed at two places, checked through each row's practice name view.
        Views.assertListed(screens, List.of("Burns Unit", "Burns Outreach"), settings,
                R.id.referrals_centers_recycler, R.id.tv_practice_name);
        assertEquals(settings.getString(R.string.status_button_off_duty), practiceStatus());
        binding.referralsCentersRecycler.getChildAt(0).performClick();
        // Off duty, a tap on the row switches the status directly without a colleague screen. The
        // row's label and the server then both show on call.
        until(screens, () -> settings.getString(R.string.status_button_on_call).equals(practiceStatus()));
        assertEquals("on_call", server.userByEmail("lerato@example.org").get("status").getAsString());
    }
}
