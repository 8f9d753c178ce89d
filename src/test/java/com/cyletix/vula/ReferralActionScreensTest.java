package com.cyletix.vula;

import static com.cyletix.vula.Forms.openPatient;
import static com.cyletix.vula.Forms.tapInForm;
import static com.cyletix.vula.Views.assertListed;
import static com.cyletix.vula.Views.shown;
import static com.cyletix.vula.Views.tap;
import static com.cyletix.vula.Views.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.ViewGroup;
import android.widget.EditText;

import com.cyletix.vula.activity.AdvertActivity;
import com.cyletix.vula.activity.ClosePatientFileActivity;
import com.cyletix.vula.activity.HomeActivity;
import com.cyletix.vula.activity.RefereesActivity;
import com.cyletix.vula.activity.UserFromPracticeSelectorActivity;
import com.cyletix.vula.model.advert.AdvertInfo;
import com.cyletix.vula.start.Screens;
import com.google.android.gms.ads.doubleclick.PublisherAdView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.List;

import server.StandInServer;

/**
 * Acting on an open referral in FormEditorActivity: handing it over to a colleague (UserFromPracticeSelectorActivity),
 * forwarding it (RefereesActivity), the AdvertActivity shown after, and closing the file (ClosePatientFileActivity).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class ReferralActionScreensTest {

    /**
     * Set by each test's log-in; closeApp shuts it after the test.
     */
    private Screens screens;

    @After
    public void closeApp() {
        // Null when a test threw before logging in.
        if (screens != null) {
            screens.close();
        }
    }

    /**
     * The patient names Home's list shows, used to check that a closed file has gone.
     */
    private static List<String> patientsListed(Activity home) {
        return shown(home, R.id.patientListView, R.id.patientName);
    }

    /** The advert screen shows the server's advert for its key; its button leads Home. */
    private Activity assertAdvertShown(Activity shown, String screenKey) throws Exception {
        assertTrue(shown instanceof AdvertActivity);
        // The key must match the action's constant, which tells a post-handover advert apart from
        // a post-forward one.
        assertEquals(screenKey, shown.getIntent().getStringExtra("EXTRA_SCREEN_KEY"));
        ViewGroup container = shown.findViewById(R.id.advert_container);
        // A count of exactly one rules out both a missing and a doubled ad view.
        assertEquals(1, container.getChildCount());
        assertTrue(container.getChildAt(0) instanceof PublisherAdView);
        shown.findViewById(R.id.button_vula_homepage).performClick();
        // follow returns the screen now shown, which must be Home after the button.
        Activity home = screens.follow();
        assertTrue(home instanceof HomeActivity);
        return home;
    }

    @Test
    public void aPatientHandedOverToAColleagueHasANewReferrerAndThePostHandoverAdvertShows() throws Exception {
        StandInServer server = TestServer.get();
        screens = TestApp.logIn("thandi@example.org", "secret1");
        Activity colleagues = tapInForm(screens, openPatient(screens, "Naledi Mokoena"), R.id.handover_referral, false);
        assertTrue(colleagues instanceof UserFromPracticeSelectorActivity);
        // Handover lists only Lerato, the one colleague offered here.
        assertListed(screens, Arrays.asList("Lerato Dlamini"), colleagues, R.id.recycler_users, R.id.tv_user_name);

        // Refused: the server's message is shown and OK leads Home.
        server.failNext(1, 400);
        tap(screens, colleagues.findViewById(R.id.recycler_users), "Lerato Dlamini");
        assertEquals("Failure asked for by a test.", Forms.message());
        // Thandi (id 1) is still the referrer after the refusal.
        assertEquals(1, server.patient(2).get("current_referrer_id").getAsLong());
        Forms.yes();
        // OK on the refusal message leaves the form and lands on Home, so the form is opened again
        // below.
        assertTrue(screens.follow() instanceof HomeActivity);

        colleagues = tapInForm(screens, openPatient(screens, "Naledi Mokoena"), R.id.handover_referral, false);
        assertListed(screens, Arrays.asList("Lerato Dlamini"), colleagues, R.id.recycler_users, R.id.tv_user_name);
        Activity advert = tap(screens, colleagues.findViewById(R.id.recycler_users), "Lerato Dlamini");

        // On success the referrer becomes Lerato (3) while the assignee stays 2: handover changes
        // who refers, not who is assigned.
        until(screens, () -> server.patient(2).get("current_referrer_id").getAsLong() == 3);
        assertEquals(2, server.patient(2).get("assignee_id").getAsLong());
        assertAdvertShown(advert, AdvertInfo.KEY_POST_HANDOVER);
    }

    @Test
    public void aReceivedReferralForwardedToAnotherPracticeShowsThePostForwardAdvert() throws Exception {
        StandInServer server = TestServer.get();
        screens = TestApp.logIn("peter@example.org", "secret2");
        Activity form = openPatient(screens, "Naledi Mokoena");

        Activity referees = tapInForm(screens, form, R.id.forward_referral, false);
        assertTrue(referees instanceof RefereesActivity);
        // Forwarding from Peter's side lists practices (tv_practice_name), not people as in
        // RefereesActivityTest.
        assertListed(screens, Arrays.asList("Eye Clinic", "Coastal Eye Unit", "National Eye Helpline"), referees,
                R.id.recycler_practices, R.id.tv_practice_name);
        Activity advert = tap(screens, referees.findViewById(R.id.recycler_practices), "Coastal Eye Unit");

        // Picking Coastal Eye Unit assigns user 4 at 5, while Peter (2) stays the current
        // referrer.
        until(screens, () -> server.patient(2).get("assignee_id").getAsLong() == 4);
        assertEquals(5, server.patient(2).get("assigned_at_id").getAsLong());
        assertEquals(2, server.patient(2).get("current_referrer_id").getAsLong());
        assertAdvertShown(advert, AdvertInfo.KEY_POST_FORWARD);
    }

    private void confirmClose(Activity close, int button) throws Exception {
        // Taps the close_patient text wherever it appears in the screen's view tree, then answers
        // the confirmation dialog with the given button.
        tap(screens, close.getWindow().getDecorView(), close.getString(R.string.close_patient));
        Forms.answer(button);
    }

    @Test
    public void aFileClosedWithACommentIsClosedOnTheServerAndGoneFromHome() throws Exception {
        StandInServer server = TestServer.get();
        screens = TestApp.logIn("peter@example.org", "secret2");
        Activity close = tapInForm(screens, openPatient(screens, "Naledi Mokoena"), R.id.archive_button, true);
        assertTrue(close instanceof ClosePatientFileActivity);
        ((EditText) close.findViewById(R.id.edit_text_close_comment)).setText("Treated, follow up at the clinic.");

        // Kept, then refused by the server: the file stays open and the screen stays.
        confirmClose(close, DialogInterface.BUTTON_NEGATIVE);
        // Negative keeps the screen open and nothing is sent, so the file stays open.
        assertSame(close, screens.follow());
        // The next request answers 500; after confirming, the screen stays, an error dialog is
        // showing and the server still has closed false.
        server.failNext(1, 500);
        confirmClose(close, DialogInterface.BUTTON_POSITIVE);
        assertSame(close, screens.follow());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(server.patient(2).get("closed").getAsBoolean());

        // The third attempt goes through: Home is shown and the server holds the closed flag and
        // the typed comment.
        confirmClose(close, DialogInterface.BUTTON_POSITIVE);
        Activity home = screens.follow();
        assertTrue(home instanceof HomeActivity);
        assertTrue(server.patient(2).get("closed").getAsBoolean());
        assertEquals("Treated, follow up at the clinic.", server.patient(2).get("close_comment").getAsString());
        assertFalse(patientsListed(home).contains("Naledi Mokoena"));
    }
}
