package com.cyletix.vula;

import static com.cyletix.vula.Forms.openPatient;
import static com.cyletix.vula.Forms.tapInForm;
import static com.cyletix.vula.RecentFacilitiesScreenTest.newReferral;
import static com.cyletix.vula.TestServer.session;
import static com.cyletix.vula.Views.assertListed;
import static com.cyletix.vula.Views.row;
import static com.cyletix.vula.Views.shownView;
import static com.cyletix.vula.Views.tap;
import static com.cyletix.vula.Views.title;
import static com.cyletix.vula.Views.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.TextView;

import com.cyletix.vula.activity.FormEditorActivity;
import com.cyletix.vula.activity.RefereesActivity;
import com.cyletix.vula.main.FormModel;
import com.cyletix.vula.start.Screens;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;

import server.StandInServer;

/** RefereesActivity: a practice's full team, changing the referee of a referral, and forwarding one. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class RefereesActivityTest {

    /**
     * Set by each test's log-in and replaced by TestApp.restart, so closeApp shuts whichever app
     * instance the test left running.
     */
    private Screens screens;

    @After
    public void closeApp() {
        // Null when a test threw before TestApp.logIn returned, so there is nothing to close.
        if (screens != null) {
            screens.close();
        }
    }

    /**
     * Reads the referee id from the patient's preferred_practice info, which is itself a JSON
     * string and so is parsed a second time. For the practice built in the second test this gives
     * 1 (Thandi), and 3 after the change to Lerato. With no such info it returns 0, which matches
     * no expected id, so until keeps polling.
     */
    private static long preferredReferee(JsonObject patient) {
        String practice = TestServer.info(patient, "preferred_practice");
        return practice == null ? 0 : JsonParser.parseString(practice).getAsJsonObject()
                .getAsJsonObject("selected_user").get("id").getAsLong();
    }

    @Test
    public void theFullTeamListsTheOnCallMemberFirstAndThePickedClinicianGetsTheForm() throws Exception {
        screens = TestApp.logIn("lerato@example.org", "secret3");
        // newReferral leaves the app on the recent-facilities screen, whose list is checked first.
        Activity recents = newReferral(screens);

        // Lerato has referred nobody yet: her referral facility is offered.
        assertListed(screens, Arrays.asList("City General Hospital"), recents, R.id.recycler_recents, R.id.text_facility_name);
        // tap finds the row with this text in the list and returns the activity shown after it.
        Activity practices = tap(screens, recents.findViewById(R.id.recycler_recents), "City General Hospital");
        assertListed(screens, Arrays.asList("Burns Unit", "Burns Outreach"), practices, R.id.recycler_practices,
                R.id.tv_practice_name);

        // Only the Burns Unit row's "Show full team" is tapped, so the team screen belongs to that
        // practice, as the title check confirms.
        Activity team = tap(screens, row(practices, R.id.recycler_practices, "Burns Unit"), "Show full team");
        assertTrue(team instanceof RefereesActivity);
        assertEquals("Burns Unit", title(team));
        // The expected order puts Thandi, the on-call member, with her " | On call" suffix, ahead
        // of Lerato.
        assertListed(screens, Arrays.asList("Thandi Nkosi | On call", "Lerato Dlamini"), team, R.id.recycler_practices,
                R.id.tv_on_call_name);

        Activity form = tap(screens, team.findViewById(R.id.recycler_practices), "Thandi Nkosi | On call");
        assertTrue(form instanceof FormEditorActivity);
        // Picking a person, not a practice, marks the form as going to a specific referee. The
        // shared FormModel singleton then holds practice 1 with user 1 as its chosen referee.
        assertTrue(form.getIntent().getBooleanExtra(FormEditorActivity.EXTRA_SPECIFIC_REFEREE, false));
        assertEquals(1, FormModel.getInstance().getReferralPractice().getId());
        assertEquals(1, FormModel.getInstance().getReferralPractice().getChosenReferee().getId());
    }

    @Test
    public void aRefereeChangedOnASavedReferralComesBackToTheFormAndGoesToTheServer() throws Exception {
        StandInServer server = TestServer.get();
        screens = TestApp.logIn("thandi@example.org", "secret1");
        // A referral to Thandi's Burns Unit saved for later: the form keeps the practice and referee chosen.
        String practice = "{\"id\":1,\"name\":\"Burns Unit\",\"facility_id\":1,\"specialisation_id\":3,"
                + "\"selected_user\":{\"id\":1,\"name\":\"Thandi Nkosi\",\"status\":\"on_call\"}}";
        JsonObject patient = new JsonObject();
        patient.addProperty("first_name", "Ayanda");
        patient.addProperty("surname", "Zulu");
        patient.addProperty("specialisation_id", 3);
        JsonObject info = new JsonObject();
        info.addProperty("type", "preferred_practice");
        info.addProperty("value", practice);
        JsonArray patientInfo = new JsonArray();
        patientInfo.add(info);
        patient.add("patient_info", patientInfo);
        // The patient is created on the server under Thandi's session without the UI, and its id
        // is kept so the server record can be polled at the end.
        long id = TestServer.post("patients/add", session("thandi@example.org", "secret1"), patient.toString())
                .get("patient_id").getAsLong();

        // A restart makes the app load the patient that was just added on the server.
        screens = TestApp.restart(screens);
        Activity form = openPatient(screens, "Ayanda Zulu");
        Activity referees = tapInForm(screens, form, R.id.change_action, false);
        assertTrue(referees instanceof RefereesActivity);
        assertListed(screens, Arrays.asList("Thandi Nkosi | On call", "Lerato Dlamini"), referees,
                R.id.recycler_practices, R.id.tv_on_call_name);

        // assertSame shows that picking a referee returns to the very same form instance, not to a
        // newly started one.
        assertSame(form, tap(screens, referees.findViewById(R.id.recycler_practices), "Lerato Dlamini"));
        assertEquals("Lerato Dlamini",
                ((TextView) shownView(form.getWindow().getDecorView(), R.id.referee_name)).getText().toString());
        // The save reaches the server after the tap, so the record is polled until its referee id
        // becomes Lerato's, 3.
        until(screens, () -> preferredReferee(server.patient(id)) == 3);
    }

    @Test
    public void aForwardedReferralGoesToTheColleaguePicked() throws Exception {
        StandInServer server = TestServer.get();
        screens = TestApp.logIn("thandi@example.org", "secret1");
        // Peter refers a patient to the Burns Unit, where Thandi is on call.
        long id = TestServer.refer(session("peter@example.org", "secret2"),
                "{\"first_name\":\"Bongani\",\"surname\":\"Dube\",\"specialisation_id\":3}", 1);

        screens = TestApp.restart(screens);
        Activity form = openPatient(screens, "Bongani Dube");
        Activity referees = tapInForm(screens, form, R.id.forward_referral, false);
        assertTrue(referees instanceof RefereesActivity);
        // The screen is the same one used for changing a referee, told apart here only by its
        // forwarding title.
        assertEquals(form.getString(R.string.title_handover_forward), title(referees));
        assertListed(screens, Arrays.asList("Thandi Nkosi | On call", "Lerato Dlamini"), referees,
                R.id.recycler_practices, R.id.tv_on_call_name);

        tap(screens, referees.findViewById(R.id.recycler_practices), "Lerato Dlamini");
        // Forwarding reassigns the patient on the server; until polls until assignee_id is
        // Lerato's id, 3.
        until(screens, () -> server.patient(id).get("assignee_id").getAsLong() == 3);
    }
}
