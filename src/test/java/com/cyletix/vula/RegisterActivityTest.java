package com.cyletix.vula;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.cyletix.vula.activity.HomeActivity;
import com.cyletix.vula.activity.RegisterActivity;
import com.cyletix.vula.activity.WelcomeActivity;
import com.cyletix.vula.start.Screens;
import com.cyletix.vula.util.VulaPreferences;
import com.cyletix.vula.widget.FormTextField;
import com.cyletix.vula.widget.VulaPhoneEditText;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import server.StandInServer;

/**
 * Registering through Welcome's register link, the form and its search screens, against the stand-in server.
 * The device's country is South Africa.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "en-rZA")
public class RegisterActivityTest {

    /**
     * One Screens instance per test, closed in closeApp.
     */
    private final Screens screens = new Screens();
    private StandInServer server;
    /**
     * The RegisterActivity under test, set only by openTheForm, which a test must call before
     * using it.
     */
    private Activity form;

    @Before
    public void startTheServer() {
        server = TestServer.get();
    }

    private void openTheForm(int status) throws Exception {
        form = openForm(screens, server, status);
    }

    @After
    public void closeApp() {
        screens.close();
    }

    // ---- driving the form and its search screens, as a user would

    /**
     * Clicks the view and follows; the server's answers are held until the screens are resumed, as over a
     * phone's network (a screen that asks in onCreate listens from onResume on).
     */
    static Activity click(Screens screens, StandInServer server, View view) throws Exception {
        // Holding before the click stops answers to requests made in the new screen's onCreate
        // from arriving before it reaches onResume.
        server.hold();
        view.performClick();
        // The first follow brings up what the click started while no answers have arrived. After
        // release, the second follow lets them land, and its result is returned, which may be
        // another screen if an answer closed or replaced the first.
        screens.follow();
        server.release();
        return screens.follow();
    }

    /**
     * Launches the app and taps Welcome's register link; the form's first two requests (the specialisations and
     * the country lookup) are answered with this status (200 = as they come).
     */
    static Activity openForm(Screens screens, StandInServer server, int status) throws Exception {
        VulaPreferences.setAppHasBeenLaunched(RuntimeEnvironment.getApplication(), true);
        Activity welcome = screens.launch();
        // Held before the link is tapped so the form's first two requests wait, and the failures
        // below can be set on them.
        server.hold();
        welcome.findViewById(R.id.firstTimeHere).performClick();
        Activity form = screens.follow();
        assertTrue(form instanceof RegisterActivity);
        if (status != 200) {
            // Set while the answers are held, so these two failures apply to the form's
            // specialisations and country lookup. A status of 200 adds no failure.
            server.failNext(2, status);
        }
        server.release();
        // Its result is ignored and the form is returned even if a failed answer has closed it,
        // which aFailedCountryLookupClosesTheForm relies on.
        screens.follow();
        return form;
    }

    /** Taps the form's field and returns the search screen it opens, its list loaded. */
    static Activity openSearch(Screens screens, StandInServer server, Activity form, int field) throws Exception {
        // The click goes to the field's inner R.id.text view, not to the field itself.
        return click(screens, server, form.findViewById(field).findViewById(R.id.text));
    }

    /** The rows the search screen shows, laid out as on a phone. */
    static List<View> rowViews(Activity search) {
        RecyclerView list = search.findViewById(R.id.recycler_facilities);
        // A RecyclerView creates its row views only during measure and layout. The fixed 720 by
        // 4000 size lays out the rows of these short lists, so the children read below are the
        // rows shown; a row lying beyond 4000 pixels would be missing.
        list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 720, 4000);
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(list.getChildAt(i));
        }
        return rows;
    }

    static String textOf(View row) {
        // A row can be a facility or item name, a heading, or a link row such as the add-practice
        // entry. The first of these ids found gives the text, and a row with none gives null.
        for (int id : new int[] {R.id.text_facility_name, R.id.text_heading_name, R.id.tv_link}) {
            TextView text = row.findViewById(id);
            if (text != null) {
                return text.getText().toString();
            }
        }
        return null;
    }

    static List<String> rows(Activity search) {
        List<String> texts = new ArrayList<>();
        for (View row : rowViews(search)) {
            texts.add(textOf(row));
        }
        return texts;
    }

    /** Taps the row showing this text and returns the screen shown then. */
    static Activity tap(Screens screens, StandInServer server, Activity search, String text) throws Exception {
        for (View row : rowViews(search)) {
            // Matched by exact, case-sensitive text. On no match the error lists the rows shown,
            // to make a failing run easier to read.
            if (text.equals(textOf(row))) {
                return click(screens, server, row);
            }
        }
        throw new AssertionError(text + " is not listed: " + rows(search));
    }

    static Activity pick(Screens screens, StandInServer server, Activity form, int field, String text) throws Exception {
        // Opens the field's search and taps the row in one step; the result is normally the form
        // again.
        return tap(screens, server, openSearch(screens, server, form, field), text);
    }

    static String text(Activity form, int field) {
        return ((FormTextField) form.findViewById(field)).getText().toString();
    }

    static void type(Activity form, int field, String text) {
        ((FormTextField) form.findViewById(field)).setText(text);
    }

    /** Focuses the phone field (which fills in the selected country's dial code) and types the number. */
    static void typePhone(Activity form, String number) {
        VulaPhoneEditText phone = form.findViewById(R.id.cellphone_number);
        phone.getEditText().requestFocus();
        // setText replaces the whole field, dial code included, so the final text is exactly the
        // number passed, here already starting with +27.
        phone.getEditText().setText(number);
    }

    static Activity submit(Screens screens, Activity form) throws Exception {
        // The submit button is the footer's R.id.button. The screen returned is the form itself
        // whenever validation refuses the submit.
        form.findViewById(R.id.register_footer).findViewById(R.id.button).performClick();
        return screens.follow();
    }

    static void typeTheUsersDetails(Activity form, String email) {
        // Valid values for each personal field; tests break one of them afterwards to check
        // validation.
        type(form, R.id.email_address, email);
        type(form, R.id.name, "Nomsa");
        type(form, R.id.surname, "Zulu");
        type(form, R.id.mp_number, "MP 0123456");
        typePhone(form, "+27821234567");
    }

    /** Region, then a practice there (which brings its facility), then the user type. */
    private void pickGautengsBurnsUnitAsMedicalOfficer() throws Exception {
        // The practice search is opened only after a region is chosen, in the same order as the
        // first test, where the practices follow Gauteng.
        pick(screens, server, form, R.id.region, "Gauteng");
        pick(screens, server, form, R.id.practice_name, "Burns Unit");
        pick(screens, server, form, R.id.health_worker_type, "Medical Officer");
    }

    private static boolean markedInvalid(View field) {
        // The cast expects an invalid field's background to be a ColorDrawable and would throw
        // ClassCastException for another kind of background.
        return ((ColorDrawable) field.getBackground()).getColor()
                == ContextCompat.getColor(field.getContext(), R.color.background_field_validation_error);
    }

    // ---- the jobs

    @Test
    public void aNewUserRegistersThroughTheFormAndItsSearchScreensThenLogsIn() throws Exception {
        openTheForm(200);
        // Country and dial code come from the device locale, before anything is picked.
        assertEquals("South Africa", text(form, R.id.country));
        VulaPhoneEditText phone = form.findViewById(R.id.cellphone_number);
        phone.getEditText().requestFocus();
        assertEquals("+27", phone.getEditText().getText().toString());

        Activity regions = openSearch(screens, server, form, R.id.region);
        assertEquals(List.of("Gauteng", "Western Cape"), rows(regions));
        tap(screens, server, regions, "Gauteng");
        Activity practices = openSearch(screens, server, form, R.id.practice_name);
        // Picking a practice returns to the form, and the search screen's result intent carries
        // the practice's speciality name.
        assertEquals(form, tap(screens, server, practices, "Burns Unit"));
        Intent practice = shadowOf(practices).getResultIntent();
        assertEquals("Burns", practice.getStringExtra(RegisterActivity.RESULT_REGISTER_SPECIALITY_NAME));
        assertEquals("Burns Unit", text(form, R.id.practice_name));
        // A listed practice brings its facility and specialisation, and the facility field is then
        // disabled.
        assertEquals("City General Hospital", text(form, R.id.located_facility));
        assertEquals("Burns", text(form, R.id.specialisation));
        assertFalse(form.findViewById(R.id.located_facility).isEnabled());
        pick(screens, server, form, R.id.health_worker_type, "Medical Officer");
        typeTheUsersDetails(form, "nomsa@example.org");

        submit(screens, form);
        // Success is shown as a message on the form; the server already holds the user, with
        // practice 1 and the picked user type by name.
        assertEquals(form.getString(R.string.message_text_registered), Forms.message());
        JsonObject user = server.userByEmail("nomsa@example.org");
        assertEquals("Zulu", user.get("surname").getAsString());
        assertEquals("+27821234567", user.get("mobile_number").getAsString());
        assertEquals(1, user.get("practice_id").getAsLong());
        assertEquals("Medical Officer", user.get("user_type_name").getAsString());

        Forms.yes();
        Activity welcome = screens.follow();
        assertTrue(welcome instanceof WelcomeActivity);
        // The new account logs in from Welcome and reaches Home.
        assertTrue(TestApp.logIn(screens, welcome, "nomsa@example.org", "welcome1") instanceof HomeActivity);
    }

    @Test
    public void aSubmitWithAnEmptyRequiredFieldOrAMalformedEmailOrPhoneIsRefusedAndSendsNothingAndTheServersRefusalIsShown() throws Exception {
        openTheForm(200);
        pickGautengsBurnsUnitAsMedicalOfficer();
        typeTheUsersDetails(form, "nomsa@example.org");

        type(form, R.id.surname, "");
        // An empty surname keeps the form shown and marks only that field; retyping it clears the
        // mark before the next check.
        assertEquals(form, submit(screens, form));
        assertTrue(markedInvalid(form.findViewById(R.id.surname)));
        assertFalse(markedInvalid(form.findViewById(R.id.name)));
        type(form, R.id.surname, "Zulu");
        assertFalse(markedInvalid(form.findViewById(R.id.surname)));

        // An address with no dot after the @ is marked, and no user is stored under it.
        type(form, R.id.email_address, "nomsa@example");
        submit(screens, form);
        assertTrue(markedInvalid(form.findViewById(R.id.email_address)));
        assertNull(server.userByEmail("nomsa@example"));
        type(form, R.id.email_address, "nomsa@example.org");

        VulaPhoneEditText phone = form.findViewById(R.id.cellphone_number);
        // "+27 82 12" is too short. The phone widget's own background is read directly and must
        // show the error colour.
        phone.getEditText().setText("+27 82 12");
        submit(screens, form);
        assertEquals(ContextCompat.getColor(form, R.color.background_field_validation_error),
                ((ColorDrawable) phone.getBackground()).getColor());

        // None of the three refused submits reached the server, and the form is still shown and
        // not finishing.
        assertNull(server.userByEmail("nomsa@example.org"));
        assertTrue(form == screens.shown() && !form.isFinishing());

        // What the server refuses comes back with its message, and the form stays.
        phone.getEditText().setText("+27821234567");
        // Thandi already has an account, so the server refuses the duplicate email and its message
        // is shown while the form stays.
        type(form, R.id.email_address, "thandi@example.org");
        assertEquals(form, submit(screens, form));
        assertEquals("An account with this email address already exists.", Forms.message());
    }

    @Test
    public void aFailedCountryLookupClosesTheForm() throws Exception {
        // Both of the form's first requests fail: the specialisations and the country lookup.
        openTheForm(500);

        // The specialisations' failure shows a popup that leaves the form open; the lookup's closes it.
        AlertDialog closing = null;
        // Keeps the last dialog that is still showing the generic web-failure message. If none
        // matches, closing stays null and the click below throws.
        for (android.app.Dialog dialog : ShadowDialog.getShownDialogs()) {
            TextView message = dialog.findViewById(R.id.message);
            if (dialog.isShowing() && form.getString(R.string.message_text_generic_web).equals(message.getText().toString())) {
                closing = (AlertDialog) dialog;
            }
        }
        closing.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Confirming that dialog closes the form and leads back to Welcome.
        assertTrue(screens.follow() instanceof WelcomeActivity);
    }

    // ---- the profile photo

    /** Taps the picture and the dialog's option; returns what the app then started. */
    private ShadowActivity.IntentForResult choosePhoto(int option) {
        // Option 0 is the camera and option 1 the gallery, as the intents checked below show.
        form.findViewById(R.id.profile_picture).performClick();
        Forms.choose(option);
        return shadowOf(form).getNextStartedActivityForResult();
    }

    @Test
    public void theProfilePhotoFromTheCameraOrTheGalleryIsShownResizedAndSent() throws Exception {
        openTheForm(200);
        // Granted up front so no permission request comes between the dialog choice and the
        // started intent.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Gives ACTION_IMAGE_CAPTURE an app to resolve to, so the camera intent can be started.
        Device.installAppFor(MediaStore.ACTION_IMAGE_CAPTURE, null);

        // The camera app writes its picture to the Uri it was given, in the app's images folder.
        ShadowActivity.IntentForResult camera = choosePhoto(0);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        // The picture is written to the Uri the intent carries, whose first path segment places it
        // in the images folder.
        assertEquals("images", Device.takePicture(camera.intent, Color.RED).getPathSegments().get(0));
        ImageView shown = form.findViewById(R.id.profile_picture);
        Drawable placeholder = shown.getDrawable();
        // The result carries no data intent: the camera's picture is read from the Uri it was
        // given, not from the result.
        shadowOf(form).receiveResult(camera.intent, Activity.RESULT_OK, null);
        screens.follow();
        Drawable fromCamera = shown.getDrawable();
        assertTrue(fromCamera instanceof BitmapDrawable && fromCamera != placeholder);

        // The gallery answers with a media Uri, whose file the media store names.
        Uri picked = Device.galleryPicture(Color.BLUE);
        ShadowActivity.IntentForResult gallery = choosePhoto(1);
        assertEquals(Intent.ACTION_CHOOSER, gallery.intent.getAction());
        // The gallery's answer is the picked media Uri, set as the result's data.
        shadowOf(form).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(picked));
        screens.follow();
        // The gallery bitmap replaces the camera bitmap, so each choice updates the shown picture.
        assertTrue(shown.getDrawable() instanceof BitmapDrawable && shown.getDrawable() != fromCamera);

        pickGautengsBurnsUnitAsMedicalOfficer();
        typeTheUsersDetails(form, "nomsa@example.org");
        submit(screens, form);
        String pictureUrl = server.userByEmail("nomsa@example.org").get("picture_url").getAsString();
        Bitmap sent = TestServer.picture(pictureUrl);
        // Whatever size the source picture had, the uploaded bitmap has the form's fixed profile
        // width and height.
        assertEquals(RegisterActivity.PROFILE_PICTURE_WIDTH, sent.getWidth());
        assertEquals(RegisterActivity.PROFILE_PICTURE_HEIGHT, sent.getHeight());
    }
}
