/*
 * Walks the new-referral path from Home: the recent facilities screen, the facility search with
 * its text filter and paging, a facility's practices, Home's national services, and the form
 * opened for the picked practice, checked through what FormModel then holds. Screens is a field
 * closed after each test. The last test first visits everything online so Realm holds it, then
 * relaunches with the device offline and expects the same lists and form from storage. The h1200dp
 * qualifier gives a tall screen; one test lowers it to h400dp so the search list has to scroll.
 */
package com.cyletix.vula;

import static com.cyletix.vula.Views.assertListed;
import static com.cyletix.vula.Views.shown;
import static com.cyletix.vula.Views.tap;
import static com.cyletix.vula.Views.title;
import static com.cyletix.vula.Views.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.cyletix.vula.activity.FormEditorActivity;
import com.cyletix.vula.activity.PracticesActivity;
import com.cyletix.vula.activity.RecentFacilitiesScreen;
import com.cyletix.vula.activity.ReferralFacilitySearchActivity;
import com.cyletix.vula.activity.WelcomeActivity;
import com.cyletix.vula.db.RealmDatabaseHelper;
import com.cyletix.vula.main.FormModel;
import com.cyletix.vula.start.Screens;
import com.cyletix.vula.util.VulaPreferences;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;

import server.StandInServer;

/**
 * A new referral from Home: the recent facilities, the facility search, a facility's practices and services or
 * the national services, and the chosen practice's form opened, against the stand-in server and offline.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class RecentFacilitiesScreenTest {

    /**
     * A field so closeApp can close it after each test, pass or fail.
     */
    private Screens screens;

    @After
    public void closeApp() {
        // Null when a test fails before logging in; skipping close keeps the After step from
        // throwing.
        if (screens != null) {
            screens.close();
        }
    }

    /**
     * Static and not private, so other test classes can call it: it taps the view in Home's whole
     * window whose text is the new-referral title and returns the screen that follows.
     */
    static Activity newReferral(Screens screens) throws Exception {
        Activity home = screens.shown();
        Activity recents = tap(screens, home.getWindow().getDecorView(), home.getString(R.string.title_new_referral));
        assertTrue(recents instanceof RecentFacilitiesScreen);
        return recents;
    }

    /**
     * Tapping the search field on the recents screen opens a separate search screen rather than
     * filtering in place.
     */
    private Activity openSearch(Activity recents) throws Exception {
        recents.findViewById(R.id.edit_text_search).performClick();
        Activity search = screens.follow();
        assertTrue(search instanceof ReferralFacilitySearchActivity);
        return search;
    }

    @Test
    public void aRecentFacilityOpensItsPracticesAndThePickedPracticesFormOpens() throws Exception {
        screens = TestApp.logIn("thandi@example.org", "secret1");
        Activity recents = newReferral(screens);

        // Thandi referred a patient to the Eye Clinic: the server lists its facility and the app keeps it.
        assertListed(screens, Arrays.asList("Eastside Clinic"), recents, R.id.recycler_recents, R.id.text_facility_name);
        // Realm keeps the recent facility as well, which the offline test relies on.
        assertEquals("Eastside Clinic", RealmDatabaseHelper.getInstance(recents).getRecentFacilities().get(0).getName());

        Activity practices = tap(screens, recents.findViewById(R.id.recycler_recents), "Eastside Clinic");
        assertTrue(practices instanceof PracticesActivity);
        assertEquals("Eastside Clinic", title(practices));
        assertListed(screens, Arrays.asList("Eye Clinic"), practices, R.id.recycler_practices, R.id.tv_practice_name);
        // Waits until practice 2's form is stored in Realm before tapping the practice.
        until(screens, () -> RealmDatabaseHelper.getInstance(practices).getPracticeForm(2) != null);

        Activity form = tap(screens, practices.findViewById(R.id.recycler_practices), "Eye Clinic");
        assertTrue(form instanceof FormEditorActivity);
        // FormModel is a shared singleton; after the tap it holds the referral form and the Eye
        // Clinic, id 2, with its chosen referee.
        assertEquals("Referral", FormModel.getInstance().getForm().getTitle());
        assertEquals(2, FormModel.getInstance().getReferralPractice().getId());
        assertEquals("Peter Smith", FormModel.getInstance().getReferralPractice().getChosenReferee().getName());
    }

    @Test
    public void homesNationalButtonListsTheNationalServicesWhoseFormOpens() throws Exception {
        screens = TestApp.logIn("thandi@example.org", "secret1");
        Activity home = screens.shown();

        // Home's national services button opens the same PracticesActivity, titled with that
        // string instead of a facility name.
        Activity national = tap(screens, home.getWindow().getDecorView(), home.getString(R.string.national_services));
        assertTrue(national instanceof PracticesActivity);
        assertEquals(home.getString(R.string.national_services), title(national));
        assertListed(screens, Arrays.asList("National Eye Helpline"), national, R.id.recycler_practices, R.id.tv_practice_name);

        Activity form = tap(screens, national.findViewById(R.id.recycler_practices), "National Eye Helpline");
        assertTrue(form instanceof FormEditorActivity);
        // The national flag travels as an intent extra, and the practice picked is id 4.
        assertTrue(form.getIntent().getBooleanExtra(FormEditorActivity.EXTRA_IS_NATIONAL, false));
        assertEquals(4, FormModel.getInstance().getReferralPractice().getId());
    }

    @Test
    public void theSearchListsMyProvinceThenTheRestOfTheCountryAndFiltersByText() throws Exception {
        screens = TestApp.logIn("thandi@example.org", "secret1");
        Activity search = openSearch(newReferral(screens));
        // With an empty query only the user's own province is listed, in this order.
        assertListed(screens, Arrays.asList("City General Hospital", "Eastside Clinic"),
                search, R.id.recycler_facilities, R.id.text_facility_name);

        // Nothing in Gauteng matches: the rest of South Africa is fetched and filtered, Botswana is not.
        EditText text = search.findViewById(R.id.edit_text_search);
        // No local match, so the search fetches the rest of the country; only Coastal Hospital
        // matches there.
        text.setText("coast");
        assertListed(screens, Arrays.asList("Coastal Hospital"), search, R.id.recycler_facilities, R.id.text_facility_name);
        // A query matching in both sets lists the province's hit before the other province's.
        text.setText("hospital");
        assertListed(screens, Arrays.asList("City General Hospital", "Coastal Hospital"),
                search, R.id.recycler_facilities, R.id.text_facility_name);

        Activity practices = tap(screens, search.findViewById(R.id.recycler_facilities), "Coastal Hospital");
        assertTrue(practices instanceof PracticesActivity);
        assertEquals("Coastal Hospital", title(practices));
    }

    /**
     * On this shorter screen the list has to be scrolled to reach its end, which is what asks for
     * the other provinces.
     */
    @Test
    @Config(qualifiers = "h400dp")
    public void scrollingTheSearchFetchesTheOtherProvinces() throws Exception {
        screens = TestApp.logIn("thandi@example.org", "secret1");
        Activity search = openSearch(newReferral(screens));
        assertListed(screens, Arrays.asList("City General Hospital", "Eastside Clinic"),
                search, R.id.recycler_facilities, R.id.text_facility_name);

        RecyclerView list = search.findViewById(R.id.recycler_facilities);
        // Scrolls once, then again on every check, since each fetch may add rows below and a new
        // scroll is needed to reach the new end.
        list.scrollBy(0, 1000);
        until(screens, () -> {
            list.scrollBy(0, 1000);
            return shown(search, R.id.recycler_facilities, R.id.text_facility_name).contains("Coastal Hospital");
        });
    }

    @Test
    public void anUnauthorisedAnswerToTheFacilitySearchLogsOut() throws Exception {
        StandInServer server = TestServer.get();
        screens = TestApp.logIn("thandi@example.org", "secret1");
        Activity recents = newReferral(screens);

        // Makes the server answer with HTTP 401, Unauthorized, so the search screen's request
        // fails that way; the app then logs out and ends on Welcome instead of the search.
        server.failNext(1, 401);
        recents.findViewById(R.id.edit_text_search).performClick();
        Activity shown = screens.follow();

        assertTrue(shown instanceof WelcomeActivity);
        assertFalse(VulaPreferences.isLoggedIn(shown));
    }

    @Test
    public void offlineTheRecentsFacilitiesPracticesAndFormComeFromRealm() throws Exception {
        screens = TestApp.logIn("thandi@example.org", "secret1");
        Activity recents = newReferral(screens);
        assertListed(screens, Arrays.asList("Eastside Clinic"), recents, R.id.recycler_recents, R.id.text_facility_name);
        Activity search = openSearch(recents);
        assertListed(screens, Arrays.asList("City General Hospital", "Eastside Clinic"),
                search, R.id.recycler_facilities, R.id.text_facility_name);
        // Opening City General Hospital online stores its practices, and the until waits for
        // practice 3's form to be saved before the app is closed.
        Activity online = tap(screens, search.findViewById(R.id.recycler_facilities), "City General Hospital");
        until(screens, () -> RealmDatabaseHelper.getInstance(online).getPracticeForm(3) != null);
        screens.close();

        // Offline, then a fresh launch: the stored login reopens Home, and every list below must
        // come from Realm.
        Device.offline();
        screens = new Screens();
        screens.launch();
        Activity recentsOffline = newReferral(screens);
        // Read at once with shown rather than through assertListed, since the lists are expected
        // filled from Realm.
        assertEquals(Arrays.asList("Eastside Clinic"), shown(recentsOffline, R.id.recycler_recents, R.id.text_facility_name));

        Activity offline = openSearch(recentsOffline);
        assertEquals(Arrays.asList("City General Hospital", "Eastside Clinic"),
                shown(offline, R.id.recycler_facilities, R.id.text_facility_name));
        Activity practices = tap(screens, offline.findViewById(R.id.recycler_facilities), "City General Hospital");
        assertEquals(Arrays.asList("Burns Unit", "Burns Outreach"),
                shown(practices, R.id.recycler_practices, R.id.tv_practice_name));

        // The form opened is practice 3's, the one the online pass waited for.
        Activity form = tap(screens, practices.findViewById(R.id.recycler_practices), "Burns Outreach");
        assertTrue(form instanceof FormEditorActivity);
        assertEquals("Referral", FormModel.getInstance().getForm().getTitle());
        assertEquals(3, FormModel.getInstance().getReferralPractice().getId());
    }
}
