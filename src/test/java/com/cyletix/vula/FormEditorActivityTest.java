package com.cyletix.vula;

import static com.cyletix.vula.Forms.fillRequired;
import static com.cyletix.vula.Forms.homeRow;
import static com.cyletix.vula.Forms.open;
import static com.cyletix.vula.Forms.openNewReferral;
import static com.cyletix.vula.Forms.refer;
import static com.cyletix.vula.Forms.row;
import static com.cyletix.vula.Forms.tapHomeRow;
import static com.cyletix.vula.Forms.type;
import static com.cyletix.vula.Forms.yes;
import static com.cyletix.vula.Views.text;
import static com.cyletix.vula.Views.title;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cyletix.vula.activity.AdvertActivity;
import com.cyletix.vula.activity.FormEditorActivity;
import com.cyletix.vula.activity.FullScreenImageActivity;
import com.cyletix.vula.activity.HomeActivity;
import com.cyletix.vula.controller.adapters.FormEditorAdapter;
import com.cyletix.vula.db.RealmDatabaseHelper;
import com.cyletix.vula.main.FormModel;
import com.cyletix.vula.model.specialisations.Form;
import com.cyletix.vula.start.Screens;
import com.cyletix.vula.widget.FormImages;
import com.cyletix.vula.widget.FormTextField;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.List;

import server.StandInServer;

/** A referral made, saved, reopened and given sub-forms and photos on FormEditorActivity, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class FormEditorActivityTest {

    /**
     * The server the app talks to, so tests can read its patients and make its requests fail.
     */
    private final StandInServer server = TestServer.get();
    private Screens screens;

    @After
    public void closeApp() {
        // Every test assigns screens when it logs in.
        screens.close();
    }

    private static String string(int id) {
        // App strings, for comparing against dialog messages and Home rows without an activity at
        // hand.
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /** The colour drawn at three quarters of the row's width, halfway down: away from its label and text. */
    private static int drawnColour(View row) {
        // Draws the row into an off-screen bitmap of its own size. The row must be laid out, since
        // createBitmap throws on a zero width or height.
        Bitmap drawn = Bitmap.createBitmap(row.getWidth(), row.getHeight(), Bitmap.Config.ARGB_8888);
        row.draw(new Canvas(drawn));
        // For a row 1080 wide and 200 high, the pixel read is at (810, 100).
        return drawn.getPixel(row.getWidth() * 3 / 4, row.getHeight() / 2);
    }

    @Test
    public void aNewReferralIsReferredToThePracticeOnCallAndListedAsSentOnHome() throws Exception {
        screens = TestApp.logIn("peter@example.org", "secret2");
        Activity form = openNewReferral(screens, 1, "City General Hospital", 1);
        assertTrue(form instanceof FormEditorActivity);
        assertEquals("Referral", title(form));
        // The referee's number in the header dials.
        Device.installAppFor(Intent.ACTION_DIAL, "tel");
        // The referee's phone number sits in the header row's practice_name view.
        View number = Forms.refereeRow(form).findViewById(R.id.practice_name);
        assertEquals("0821111111", ((TextView) number).getText().toString());
        number.performClick();
        // The click starts a dial intent with a tel: URI; the dialler installed above lets it
        // resolve.
        assertEquals("tel:0821111111", shadowOf(form).getNextStartedActivity().getDataString());

        fillRequired(form, "Ann", "Lee");
        refer(form);
        // A successful referral leads to the advert screen.
        Activity advert = screens.follow();

        assertTrue(advert instanceof AdvertActivity);
        // The model's patient id is the server's id, used to look the patient up both on the
        // server and in Realm.
        long id = FormModel.getInstance().getPatient().getPatientId();
        JsonObject patient = server.patient(id);
        assertEquals("Lee", patient.get("surname").getAsString());
        assertEquals("referred", patient.get("status").getAsString());
        assertEquals(1, patient.get("assignee_id").getAsLong());
        // Both assignment ids are 1. Home later shows this assignee by name.
        assertEquals(1, patient.get("assigned_at_id").getAsLong());
        // The Realm copy, found by its remote id, must hold record status 8.
        assertEquals(8, RealmDatabaseHelper.getInstance(advert).getPatientWithRemoteId(id).getPatientRecordStatus());

        // The referral is done: back goes home, not to its form.
        advert.onBackPressed();
        Activity home = screens.follow();
        assertTrue(home instanceof HomeActivity);
        // A Home row reads the patient's name, a colon, then the referee.
        assertEquals("Ann Lee: Thandi Nkosi", homeRow(home, 0));
    }

    @Test
    public void aNewReferralsHeaderMarksItsRefereeOnCall() throws Exception {
        screens = TestApp.logIn("peter@example.org", "secret2");
        Activity form = openNewReferral(screens, 1, "City General Hospital", 1);
        View referee = Forms.refereeRow(form);
        assertEquals(View.VISIBLE, referee.findViewById(R.id.on_call_text).getVisibility());
        // Both the on-call text and the on-call indicator are visible for this referee.
        assertEquals(View.VISIBLE, referee.findViewById(R.id.on_call_indicator).getVisibility());
    }

    @Test
    public void whenTheOnCallClinicianChangedMeanwhileTheAppSaysSoAndRefersToTheNewOne() throws Exception {
        screens = TestApp.logIn("peter@example.org", "secret2");
        Activity form = openNewReferral(screens, 1, "City General Hospital", 1);
        fillRequired(form, "Ann", "Lee");
        // Thandi, on call at the Burns Unit, hands over to Lerato before Peter refers.
        String thandi = TestServer.session("thandi@example.org", "secret1");
        // A post through the other user's own session with replacement_id 3 changes the duty only
        // on the server, so the open form still has the old referee.
        TestServer.post("set_status/off_duty", thandi, "{\"replacement_id\": 3}");

        refer(form);
        screens.follow();
        // Refer is answered with the changed-referee note, and the header already names the new
        // referee before the user confirms.
        assertEquals(string(R.string.referral_changed_note), Forms.message());
        assertEquals("Lerato Dlamini", text(Forms.refereeRow(form), R.id.referee_name));
        yes();
        assertTrue(screens.follow() instanceof AdvertActivity);
        // Confirming refers to the replacement, so the server's assignee is 3.
        assertEquals(3, server.patient(FormModel.getInstance().getPatient().getPatientId()).get("assignee_id").getAsLong());
    }

    @Test
    public void aReferralToOneselfIsRefusedWithTheServersReasonAndKeptAsSaved() throws Exception {
        screens = TestApp.logIn("thandi@example.org", "secret1");
        Activity form = openNewReferral(screens, 1, "City General Hospital", 1);
        fillRequired(form, "Ann", "Lee");

        refer(form);
        screens.follow();
        // The message joins the server's refusal and the saved note with one space. The referral
        // is kept as saved, which Home then shows.
        assertEquals(string(R.string.message_text_error_refer_to_self) + " " + string(R.string.message_text_referral_saved),
                Forms.message());
        yes();
        Activity home = screens.follow();
        assertTrue(home instanceof HomeActivity);
        assertEquals("Ann Lee: " + string(R.string.patient_list_item_saved), homeRow(home, 0));
    }

    @Test
    public void emptyRequiredFieldsBlockTheReferAndAreMarkedAndTheFirstIsScrolledTo() throws Exception {
        screens = TestApp.logIn("peter@example.org", "secret2");
        Activity form = openNewReferral(screens, 1, "City General Hospital", 1);
        type(form, "first_name", "Ann");
        type(form, "age", "30");
        // Only the surname and complaint are left empty. Gender is set by clicking its option view
        // with id 0.
        row(form, "gender").findViewById(0).performClick();

        refer(form);
        // Two seconds of main-looper time let the scroll to the first empty field finish.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        assertSame(form, screens.follow());
        // The form stays in place and no patient was made in the model.
        assertNull(FormModel.getInstance().getPatient());
        // From the footer the list scrolls up until the surname's row is at its top.
        RecyclerView list = form.findViewById(R.id.list_view);
        FormEditorAdapter adapter = (FormEditorAdapter) list.getAdapter();
        // Adapter positions count the header rows before the fields. With one header and a surname
        // field index of 2, the row is at position 3.
        int surname = adapter.getHeaderViewsCount() + adapter.getFieldPosition("surname");
        assertEquals(surname, ((LinearLayoutManager) list.getLayoutManager()).findFirstCompletelyVisibleItemPosition());
        int error = ContextCompat.getColor(form, R.color.background_field_validation_error);
        // The surname row is reached through its view holder, the complaint row through row. Both
        // are painted the validation error colour.
        assertEquals(error, drawnColour(list.findViewHolderForAdapterPosition(surname).itemView));
        assertEquals(error, drawnColour(row(form, "complaint")));
    }

    @Test
    public void savedForLaterTheReferralIsListedAsSavedThenReopenedAndReferred() throws Exception {
        screens = TestApp.logIn("peter@example.org", "secret2");
        Activity form = openNewReferral(screens, 1, "City General Hospital", 1);
        fillRequired(form, "Ann", "Lee");

        Forms.saveForLater(form);
        screens.follow();
        assertEquals(string(R.string.message_text_referral_saved), Forms.message());
        yes();
        Activity home = screens.follow();
        assertEquals("Ann Lee: " + string(R.string.patient_list_item_saved), homeRow(home, 0));
        long id = FormModel.getInstance().getPatient().getPatientId();
        // Saving for later still creates the patient on the server, with status new.
        assertEquals("new", server.patient(id).get("status").getAsString());

        // Reopening from Home's row shows the saved names. Referring then assigns the patient as
        // it would a new one.
        tapHomeRow(home, 0);
        form = screens.follow();
        assertTrue(form instanceof FormEditorActivity);
        assertEquals("Ann Lee", text(row(form, "patient_details"), R.id.first_name_and_surname));
        refer(form);
        Activity advert = screens.follow();
        assertTrue(advert instanceof AdvertActivity);
        assertEquals(1, server.patient(id).get("assignee_id").getAsLong());
        // The advert's home button also leads to Home, which now lists the referee.
        advert.findViewById(R.id.button_vula_homepage).performClick();
        assertEquals("Ann Lee: Thandi Nkosi", homeRow(screens.follow(), 0));
    }

    @Test
    public void offlineTheReferralIsKeptOnThePhoneWhereItIsEditedAndDeleted() throws Exception {
        screens = TestApp.logIn("peter@example.org", "secret2");
        Activity form = openNewReferral(screens, 1, "City General Hospital", 1);
        fillRequired(form, "Ann", "Lee");
        Device.offline();
        // Offline, and with every request unanswered, refer can only keep the referral on the
        // phone.
        server.failNext(100, 0);

        refer(form);
        screens.follow();
        assertEquals(string(R.string.message_text_referral_saved_locally_refer_later), Forms.message());
        yes();
        Activity home = screens.follow();
        assertEquals("Ann Lee: " + string(R.string.patient_list_item_saved_to_phone), homeRow(home, 0));

        tapHomeRow(home, 0);
        form = screens.follow();
        // The reopened form shows the stored first name.
        assertEquals("Ann", ((FormTextField) row(form, "first_name")).getText().toString());
        type(form, "surname", "Leeds");
        Forms.saveForLater(form);
        screens.follow();
        assertEquals(string(R.string.message_text_referral_saved), Forms.message());
        yes();
        home = screens.follow();
        // After the edit and another save, the first row carries the new surname and is still
        // marked saved to phone.
        assertEquals("Ann Leeds: " + string(R.string.patient_list_item_saved_to_phone), homeRow(home, 0));

        tapHomeRow(home, 0);
        form = screens.follow();
        // Delete from the menu, confirmed, returns to Home. The seeded patient is first again and
        // no local patient has the new surname.
        shadowOf(form).clickMenuItem(R.id.action_delete);
        yes();
        home = screens.follow();
        assertTrue(home instanceof HomeActivity);
        assertEquals("Naledi Mokoena", homeRow(home, 0).split(":")[0]);
        assertTrue(RealmDatabaseHelper.getInstance(home).getPatients(true, false).stream()
                .noneMatch(patient -> "Leeds".equals(patient.getSurname())));
    }

    @Test
    public void aSubformIsAddedEditedAndDeleted() throws Exception {
        screens = TestApp.logIn("peter@example.org", "secret2");
        Activity form = openNewReferral(screens, 1, "City General Hospital", 1);

        // Opens the medications field's sub-form.
        open(form, "medications");
        Activity medication = screens.follow();
        assertEquals("Medication", title(medication));
        type(medication, "medication_name", "Paracetamol");
        type(medication, "medication_dose", "500");
        // Refer on a sub-form saves it and returns to the same parent form.
        refer(medication);
        assertSame(form, screens.follow());
        View medications = row(form, "medications");
        // The field's item view with id 0 is titled by the medication name.
        assertEquals("Paracetamol", text(medications.findViewById(0), R.id.title));

        // Tapping the item reopens it with its saved dose. Renaming and saving it replaces the
        // item, so there is still only one.
        medications.findViewById(0).performClick();
        medication = screens.follow();
        assertEquals("500", ((FormTextField) row(medication, "medication_dose")).getText().toString());
        type(medication, "medication_name", "Ibuprofen");
        refer(medication);
        screens.follow();
        List<Object> items = FormModel.getInstance().getFieldValues("medications");
        assertEquals(1, items.size());
        assertEquals("Ibuprofen", ((Form) items.get(0)).getTitle());

        row(form, "medications").findViewById(R.id.delete_button).performClick();
        // The delete button asks first; idle lets the dialog show before yes confirms it.
        shadowOf(Looper.getMainLooper()).idle();
        yes();
        assertTrue(FormModel.getInstance().getFieldValues("medications").isEmpty());
    }

    @Test
    public void photosFromTheGalleryAreShownFullScreenDeletedAndUploadedWithTheReferral() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screens = TestApp.logIn("peter@example.org", "secret2");
        Activity form = openNewReferral(screens, 1, "City General Hospital", 1);
        fillRequired(form, "Ann", "Lee");

        // Twice, the gallery answers with one of the pictures the media store knows.
        for (int photo = 0; photo < 2; photo++) {
            // Each pass writes the picture to the same file again and returns the same Uri.
            Uri item = Device.galleryPicture(0xff336699);
            row(form, "images").findViewById(R.id.add_photo_button).performClick();
            // Idle lets the choice dialog show before index 1 is chosen.
            shadowOf(Looper.getMainLooper()).idle();
            Forms.choose(1);
            screens.answer(Activity.RESULT_OK, new Intent().setData(item));
        }

        FormImages photos = (FormImages) row(form, "images");
        // Item 0 opens full screen, with the photo title and a loaded drawable.
        photos.findViewById(0).performClick();
        Activity fullScreen = screens.follow();
        assertTrue(fullScreen instanceof FullScreenImageActivity);
        assertEquals(string(R.string.photo), title(fullScreen));
        assertNotNull(((ImageView) fullScreen.findViewById(R.id.image_view)).getDrawable());
        fullScreen.finish();
        // Finishing the full-screen view returns to the form.
        screens.follow();

        // A long click on item 1 asks to delete it; after yes, one image is left.
        row(form, "images").findViewById(1).performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
        yes();
        assertEquals(1, FormModel.getInstance().getFieldValues("images").size());

        // Referring uploads the remaining image; the server stores it with a URL under
        // media/patients/.
        refer(form);
        screens.follow();
        JsonObject image = server.patient(FormModel.getInstance().getPatient().getPatientId())
                .getAsJsonArray("images").get(0).getAsJsonObject();
        assertTrue(image.get("url").getAsString().startsWith("media/patients/"));
    }

    @Test
    public void existingReferralsOpenFromHomeWithTheirValuesFetchedOrCachedAndTheirClinicianIsDialled() throws Exception {
        // Installed before login, so the form's call button resolves to a dialler.
        Device.installAppFor(Intent.ACTION_DIAL, "tel");
        screens = TestApp.logIn("thandi@example.org", "secret1");
        Activity home = screens.shown();

        // A sent referral: its practice, then its form, come from the server.
        tapHomeRow(home, 0);
        Activity form = screens.follow();
        assertTrue(form instanceof FormEditorActivity);
        View details = row(form, "patient_details");
        assertEquals("Naledi Mokoena", text(details, R.id.first_name_and_surname));
        assertEquals("Female, 8", text(details, R.id.gender_and_age));
        assertEquals("Eye injury", text(row(form, "complaint"), R.id.text));
        View call = null;
        // The call button is found among the list's touchable views; the loop keeps the last
        // match.
        for (View touchable : form.findViewById(R.id.list_view).getTouchables()) {
            if (touchable.getId() == R.id.call_me) {
                call = touchable;
            }
        }
        call.performClick();
        Intent dial = shadowOf(form).peekNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // The dial intent carries the clinician's number as a tel: URI.
        assertEquals("tel:0822222222", dial.getDataString());
        form.onBackPressed();
        screens.follow();

        // A saved one: its practice is in its details, its form comes from the server.
        tapHomeRow(home, 1);
        form = screens.follow();
        assertEquals("Sipho Khumalo", text(row(form, "patient_details"), R.id.first_name_and_surname));
        form.onBackPressed();
        screens.follow();

        // Opened again without the server, from the form kept on the phone.
        server.failNext(100, 0);
        tapHomeRow(home, 0);
        form = screens.follow();
        assertTrue(form instanceof FormEditorActivity);
        assertEquals("Naledi Mokoena", text(row(form, "patient_details"), R.id.first_name_and_surname));
        // Zero further failures, so the server answers again for anything after this.
        server.failNext(0, 0);
    }
}
