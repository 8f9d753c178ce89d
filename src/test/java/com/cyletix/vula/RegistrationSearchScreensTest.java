/*
 * Robolectric tests for the registration form's search screens, reusing RegisterActivityTest's
 * helpers for opening, tapping and reading rows. Before each test a fresh form is opened with its
 * first answers delivered as they come, so South Africa is already selected. The first test walks
 * the country, region, practice (with the national-teams screen) and user-type searches, checking
 * what each lists for the choice above it, how filtering narrows the list and what each pick fills
 * in. The second enters custom names and a picked facility and checks the fields the server
 * stored.
 */
package com.cyletix.vula;

import static com.cyletix.vula.RegisterActivityTest.openForm;
import static com.cyletix.vula.RegisterActivityTest.openSearch;
import static com.cyletix.vula.RegisterActivityTest.pick;
import static com.cyletix.vula.RegisterActivityTest.rows;
import static com.cyletix.vula.RegisterActivityTest.submit;
import static com.cyletix.vula.RegisterActivityTest.tap;
import static com.cyletix.vula.RegisterActivityTest.text;
import static com.cyletix.vula.RegisterActivityTest.typeTheUsersDetails;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.EditText;

import com.cyletix.vula.activity.RegistrationNationalServiceSearchActivity;
import com.cyletix.vula.start.Screens;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import server.StandInServer;

/**
 * The registration form's search screens (BaseItemSearchActivity's subclasses) against the stand-in server:
 * what each lists for the choice above it, its filter, its custom-name entry and the pick it returns.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "en-rZA")
public class RegistrationSearchScreensTest {

    private final Screens screens = new Screens();
    /**
     * Set in openTheForm before each test, like form.
     */
    private StandInServer server;
    private Activity form;

    @Before
    public void openTheForm() throws Exception {
        server = TestServer.get();
        form = openForm(screens, server, 200);
    }

    @After
    public void closeApp() {
        screens.close();
    }

    private static void search(Activity search, String text) {
        ((EditText) search.findViewById(R.id.edit_text_search)).setText(text);
    }

    /** Taps the custom-name row; the dialog starts from the typed search, which is replaced by the name. */
    private Activity enterCustomName(Activity search, String addRow, String typed, String name) throws Exception {
        tap(screens, server, search, addRow);
        EditText input = ShadowDialog.getLatestDialog().findViewById(R.id.alert_dialog_item);
        // The dialog starts from the typed search text: "Rural" for the practice, empty for the
        // user type, where nothing was typed.
        assertEquals(typed, input.getText().toString());
        input.setText(name);
        Forms.yes();
        // Returns the screen after OK, which the caller expects to be the form.
        return screens.follow();
    }

    @Test
    public void eachScreenListsWhatTheServerHoldsForTheChoiceAboveFiltersAndReturnsThePick() throws Exception {
        Activity countries = openSearch(screens, server, form, R.id.country);
        assertEquals(List.of("South Africa", "Botswana"), rows(countries));
        // "bots" matches Botswana regardless of case and leaves South Africa out.
        search(countries, "bots");
        assertEquals(List.of("Botswana"), rows(countries));
        tap(screens, server, countries, "Botswana");
        assertEquals("Botswana", text(form, R.id.country));
        // The regions follow the chosen country: Botswana gives only South-East District.
        assertEquals(List.of("South-East District"), rows(openSearch(screens, server, form, R.id.region)));
        // Backs out of the region search and sets South Africa again, so the rest of the test uses
        // Gauteng's data.
        screens.shown().onBackPressed();
        screens.follow();
        pick(screens, server, form, R.id.country, "South Africa");

        assertEquals(List.of("Gauteng", "Western Cape"), rows(openSearch(screens, server, form, R.id.region)));
        // The screen tapped is the region search opened on the line above.
        tap(screens, server, screens.shown(), "Gauteng");
        Activity practices = openSearch(screens, server, form, R.id.practice_name);
        String nationalTeams = form.getString(R.string.national_teams);
        String addPractice = form.getString(R.string.error_action_add_practice);
        // The practice list opens with the national-teams row and the region heading and ends with
        // the add-practice row. Filtering with "EYE" keeps these three and matches regardless of
        // case.
        assertEquals(List.of(nationalTeams, "Gauteng", "Burns Unit", "Eye Clinic", addPractice), rows(practices));
        search(practices, "EYE");
        assertEquals(List.of(nationalTeams, "Gauteng", "Eye Clinic", addPractice), rows(practices));

        // The national-teams row opens a second search screen, with its own heading and the same
        // add-practice row at the end.
        Activity national = tap(screens, server, practices, nationalTeams);
        assertTrue(national instanceof RegistrationNationalServiceSearchActivity);
        assertEquals(List.of(form.getString(R.string.register_national_heading), "National Eye Helpline", addPractice),
                rows(national));
        assertEquals(form, tap(screens, server, national, "National Eye Helpline"));
        assertEquals("National Eye Helpline", text(form, R.id.practice_name));
        assertEquals("Coastal Hospital", text(form, R.id.located_facility));
        assertEquals("Ophthalmology", text(form, R.id.specialisation));
        // A national team brings its facility and specialisation, and the specialisation field is
        // then disabled.
        assertFalse(form.findViewById(R.id.specialisation).isEnabled());

        Activity userTypes = openSearch(screens, server, form, R.id.health_worker_type);
        String addUserType = form.getString(R.string.error_action_add_user_type);
        assertEquals(List.of("Medical Officer", "Specialist", "Nurse", addUserType), rows(userTypes));
        search(userTypes, "nur");
        // Only "Nurse" matches "nur"; the add-user-type row stays at the end.
        assertEquals(List.of("Nurse", addUserType), rows(userTypes));
        tap(screens, server, userTypes, "Nurse");
        assertEquals("Nurse", text(form, R.id.health_worker_type));
    }

    @Test
    public void customNamesForWhatIsNotListedAndAPickedFacilityAreSentWithTheRegistration() throws Exception {
        pick(screens, server, form, R.id.region, "Gauteng");
        Activity practices = openSearch(screens, server, form, R.id.practice_name);
        search(practices, "Rural");
        // A custom practice name is accepted, and the form gets it as the practice's text.
        assertEquals(form, enterCustomName(practices, form.getString(R.string.error_action_add_practice), "Rural", "Rural Clinic"));
        assertEquals("Rural Clinic", text(form, R.id.practice_name));
        // A custom practice brings no facility, so the facility field stays enabled and is picked
        // next.
        assertTrue(form.findViewById(R.id.located_facility).isEnabled());

        Activity facilities = openSearch(screens, server, form, R.id.located_facility);
        // The facilities offered end with an add-facility row.
        assertEquals(List.of("City General Hospital", "Eastside Clinic", form.getString(R.string.error_action_add_facility)),
                rows(facilities));
        tap(screens, server, facilities, "Eastside Clinic");
        pick(screens, server, form, R.id.specialisation, "Ophthalmology");
        Activity userTypes = openSearch(screens, server, form, R.id.health_worker_type);
        enterCustomName(userTypes, form.getString(R.string.error_action_add_user_type), "", "Physiotherapist");
        assertEquals("Physiotherapist", text(form, R.id.health_worker_type));

        typeTheUsersDetails(form, "nomsa@example.org");
        submit(screens, form);
        JsonObject user = server.userByEmail("nomsa@example.org");
        // Custom names go as *_text fields, while the listed facility goes as its id, 2, with its
        // name. No practice_id or user_type_id is sent, since neither was picked from a list.
        assertEquals("Rural Clinic", user.get("practice_text").getAsString());
        assertEquals(2, user.get("facility_id").getAsLong());
        assertEquals("Eastside Clinic", user.get("located_facility").getAsString());
        assertEquals("Ophthalmology", user.get("specialisation_text").getAsString());
        assertEquals("Physiotherapist", user.get("user_type_text").getAsString());
        assertFalse(user.has("practice_id") || user.has("user_type_id"));
    }
}
