/*
 * Drives Home through Robolectric after TestApp.logIn, checking the patient list read from the
 * server, the advert row placed inside it, the terms screen on a first launch, each drawer item
 * and logging out. Every test stores its Screens in one field so closeApp can close it whatever
 * the outcome. A test that swaps in a new Screens part way closes the old one first, because the
 * After hook only sees the last one assigned. Server data is read or changed through
 * TestServer.get(), whose seeded users and patients the assertions rely on.
 */
package com.cyletix.vula;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.cyletix.vula.activity.HomeActivity;
import com.cyletix.vula.activity.SettingsActivity;
import com.cyletix.vula.activity.WebActivity;
import com.cyletix.vula.activity.WelcomeActivity;
import com.cyletix.vula.activity.diagnostic.DiagnosticActivity;
import com.cyletix.vula.db.RealmDatabaseHelper;
import com.cyletix.vula.model.advert.AdvertInfo;
import com.cyletix.vula.start.Screens;
import com.cyletix.vula.util.VulaPreferences;
import com.cyletix.vula.widget.PatientListItem;
import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.StandInServer;

/** Home: the patient list from the server, its advert row, the terms and the drawer, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    /**
     * A field rather than a local so closeApp can close whichever Screens a test opened last, even
     * when an assertion fails part way.
     */
    private Screens screens;

    @After
    public void closeApp() {
        // screens is still null when a test throws before assigning it; skipping close then keeps
        // the After step from throwing a second error.
        if (screens != null) {
            screens.close();
        }
    }

    /**
     * Reads the name text of the row bound at this adapter position.
     * findViewHolderForAdapterPosition returns null for a row not laid out, so ask only for rows
     * on screen. The cast to PatientListItem also fails fast if the position holds the advert row.
     */
    private static String nameInRow(RecyclerView list, int position) {
        View row = list.findViewHolderForAdapterPosition(position).itemView;
        return ((TextView) ((PatientListItem) row).findViewById(R.id.patientName)).getText().toString();
    }

    @Test
    public void theHomeListAfterLoginHoldsTheServersPatients() throws Exception {
        screens = TestApp.logIn("thandi@example.org", "secret1");
        RecyclerView list = screens.shown().findViewById(R.id.patientListView);

        // Two items, not three: with only two patients no advert row is counted, unlike the
        // four-patient case below where the count is five.
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("Naledi Mokoena", nameInRow(list, 0));
        assertEquals("Sipho Khumalo", nameInRow(list, 1));
    }

    @Test
    public void theServersHomepageAdvertShowsAtItsPositionInTheList() throws Exception {
        StandInServer server = TestServer.get();
        screens = TestApp.logIn("thandi@example.org", "secret1");
        // Added on the server after Home has loaded, so the list on screen still holds only the
        // first two patients.
        for (String name : new String[] {"Ayanda", "Bongani"}) {
            JsonObject patient = new JsonObject();
            patient.addProperty("first_name", name);
            patient.addProperty("surname", "Zulu");
            patient.addProperty("specialisation_id", 3);
            server.addPatient("thandi@example.org", patient);
        }
        // Back on Home from another screen, the list is fetched again with the four patients.
        Activity home = screens.shown();
        // Drawer item 3 opens the privacy page; finishing it and following brings Home back to the
        // front.
        TestApp.openFromDrawer(screens, 3).finish();
        // Identity check: Home was resumed rather than recreated, so the list read below belongs
        // to the same activity.
        assertTrue(screens.follow() == home);
        RecyclerView list = home.findViewById(R.id.patientListView);
        // The advert's index is taken from the app's resource integer, so the test follows
        // whatever position is configured.
        int position = home.getResources().getInteger(R.integer.mid_advert_position);
        // Scrolling to the last item and following lets the RecyclerView lay out rows to the end,
        // so the advert's view holder exists when it is looked up.
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        screens.follow();

        // Four patients plus one advert row make five items.
        assertEquals(5, list.getAdapter().getItemCount());
        // The slot's first child must be a PublisherAdView and VISIBLE, not merely an empty slot.
        LinearLayout slot = list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.advert_layout);
        assertTrue(slot.getChildAt(0) instanceof PublisherAdView);
        assertEquals(View.VISIBLE, slot.getChildAt(0).getVisibility());
    }

    @Test
    public void rejectedTermsCloseTheScreenAndAcceptedOnesAreRemembered() throws Exception {
        // Called without using the result, so the server is in place before the first launch.
        TestServer.get();
        Application app = RuntimeEnvironment.getApplication();
        screens = new Screens();
        Activity terms = screens.launch();
        terms.findViewById(R.id.reject_button).performClick();
        Activity closed = screens.follow();
        // Rejecting finishes the terms screen and leaves the launched flag unset, so the next
        // launch shows the terms again.
        assertTrue(closed.isFinishing());
        assertFalse(VulaPreferences.hasAppBeenLaunched(app));

        screens = new Screens();
        terms = screens.launch();
        assertTrue(terms instanceof WebActivity);
        terms.findViewById(R.id.accept_button).performClick();
        assertTrue(screens.follow() instanceof WelcomeActivity);
        // Closing and launching once more shows acceptance persisted: the launch goes straight to
        // Welcome.
        screens.close();
        screens = new Screens();
        assertTrue(screens.launch() instanceof WelcomeActivity);

        // A logged-in user who has not accepted them meets them on Home; rejecting closes Home.
        screens.close();
        screens = TestApp.logIn("thandi@example.org", "secret1");
        // The flag is cleared while the login is kept, which makes a logged-in user who has not
        // accepted the terms.
        VulaPreferences.setAppHasBeenLaunched(app, false);
        screens.close();
        screens = new Screens();
        terms = screens.start(new Intent(app, HomeActivity.class));
        assertTrue(terms instanceof WebActivity);
        terms.findViewById(R.id.reject_button).performClick();
        closed = screens.follow();
        // The activity that follows the rejected terms is the Home underneath them, and it is
        // finishing.
        assertTrue(closed instanceof HomeActivity && closed.isFinishing());
    }

    @Test
    public void eachDrawerItemOpensItsScreenOrIntent() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // A mail app. Robolectric resolves the SEND intent itself rather than its mailto selector.
        Device.installAppFor(Intent.ACTION_SEND, null);
        screens = TestApp.logIn("thandi@example.org", "secret1");
        Activity home = screens.shown();

        // Drawer items are addressed by index: 1 Settings, 2 Diagnostic, 3 privacy page, 4 email,
        // 5 log out, as the assertions in this class show.
        Activity shown = TestApp.openFromDrawer(screens, 1);
        assertTrue(shown instanceof SettingsActivity);
        shown.finish();
        assertTrue(screens.follow() == home);

        shown = TestApp.openFromDrawer(screens, 2);
        assertTrue(shown instanceof DiagnosticActivity);
        shown.finish();
        screens.follow();

        shown = TestApp.openFromDrawer(screens, 3);
        assertTrue(shown instanceof WebActivity);
        // The privacy page is a bundled asset, shown without the accept and reject buttons the
        // terms screen uses.
        assertEquals("file:///android_asset/patient_privacy.html", shown.getIntent().getStringExtra(WebActivity.EXTRA_WEB_URI));
        assertEquals(View.GONE, shown.findViewById(R.id.button_layout).getVisibility());
        shown.finish();
        screens.follow();

        // Drains the started-activity queue so the next read returns only the intent that item 4
        // starts.
        while (shadowOf(app).getNextStartedActivity() != null) {
            // the screens opened above
        }
        // tapDrawerItem rather than openFromDrawer, since the email intent goes to another app and
        // leaves no screen of this app to follow.
        TestApp.tapDrawerItem(home, 4);
        Intent email = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, email.getAction());
        // The SEND intent carries a mailto selector, which narrows the choice to mail apps, and
        // names exactly one recipient.
        assertEquals("mailto", email.getSelector().getData().getScheme());
        assertEquals(1, email.getStringArrayExtra(Intent.EXTRA_EMAIL).length);
    }

    @Test
    public void logOutFromTheDrawerEndsOnWelcomeWithNoStoredLogin() throws Exception {
        StandInServer server = TestServer.get();
        screens = TestApp.logIn("thandi@example.org", "secret1");
        // Checked before logging out, so its absence afterwards shows log out removed it.
        assertNotNull(VulaPreferences.getTypeDefaultAdvert(screens.shown(), AdvertInfo.KEY_HOME_PAGE));

        Activity shown = TestApp.openFromDrawer(screens, 5);

        assertTrue(shown instanceof WelcomeActivity);
        assertFalse(VulaPreferences.isLoggedIn(shown));
        assertNull(VulaPreferences.getTypeDefaultAdvert(shown, AdvertInfo.KEY_HOME_PAGE));
        // Log out also empties the patients kept in Realm and marks the user logged out on the
        // server.
        assertTrue(RealmDatabaseHelper.getInstance(shown).getALLPatients().isEmpty());
        assertFalse(server.userByEmail("thandi@example.org").get("is_logged_in").getAsBoolean());
    }
}
