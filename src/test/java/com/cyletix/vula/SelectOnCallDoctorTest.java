/*
 * Drives the on-call and off-duty switch from Home's toolbar through SelectOnCallDoctorActivity.
 * Each switch is checked in three places: the user held in preferences, the user record on the
 * server, and the toolbar's colour. When the practice lists no colleague, the select screen shows
 * an invite button instead, and that button's share behaviour is also checked. Each test logs in
 * through TestApp and keeps the resulting Screens in a field, so closeApp can close it even after
 * a failed assertion.
 */
package com.cyletix.vula;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.ListView;

import androidx.core.content.ContextCompat;

import com.cyletix.vula.activity.SelectOnCallDoctorActivity;
import com.cyletix.vula.model.user.User;
import com.cyletix.vula.start.Screens;
import com.cyletix.vula.util.VulaPreferences;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.StandInServer;

/** On call / off duty from Home through SelectOnCallDoctorActivity, and its invite, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class SelectOnCallDoctorTest {

    /**
     * Null until a test logs in, which is why closeApp checks it before closing.
     */
    private Screens screens;

    @After
    public void closeApp() {
        if (screens != null) {
            screens.close();
        }
    }

    /** Taps Home's on call / off duty control in its toolbar and returns the activity then shown. */
    private Activity tapStatus(Activity home) throws Exception {
        // Views.tap is given the toolbar and the home_status_button label. It returns whatever
        // Screens shows next, which is Home itself when the tap opens no new screen.
        return Views.tap(screens, home.findViewById(R.id.toolbar), home.getString(R.string.home_status_button));
    }

    private static int toolbarColour(Activity activity) {
        // Assumes the toolbar's background is a ColorDrawable; any other drawable type throws
        // ClassCastException here.
        return ((ColorDrawable) activity.findViewById(R.id.toolbar).getBackground()).getColor();
    }

    @Test
    public void offDutyWithAChosenReplacementThenOnCallAgain() throws Exception {
        StandInServer server = TestServer.get();
        screens = TestApp.logIn("thandi@example.org", "secret1");
        Activity home = screens.shown();
        // Dark blue marks on call and dark turquoise marks off duty, as the later assertions show.
        assertEquals(ContextCompat.getColor(home, R.color.vula_dark_blue), toolbarColour(home));

        Activity select = tapStatus(home);
        assertTrue(select instanceof SelectOnCallDoctorActivity);
        ListView colleagues = select.findViewById(R.id.refereeListView);
        // The seed data gives this practice exactly one colleague, so position 0 is the
        // replacement.
        assertEquals(1, colleagues.getAdapter().getCount());
        assertEquals("Lerato Dlamini", ((User) colleagues.getAdapter().getItem(0)).getName());
        // This fires the list's item listener as a tap would. follow() then takes in what it
        // opens, and Forms.yes() answers the confirmation.
        colleagues.performItemClick(colleagues.getChildAt(0), 0, 0);
        screens.follow();
        Forms.yes();

        // Reference equality checks that the same Home instance comes back rather than a recreated
        // one.
        assertTrue(screens.follow() == home);
        assertEquals(User.STATUS_OFF_DUTY, VulaPreferences.getCurrentUser(home).getStatus());
        // The switch is checked on both sides: the user goes off duty and the chosen colleague is
        // put on call on the server.
        assertEquals(User.STATUS_OFF_DUTY, server.userByEmail("thandi@example.org").get("status").getAsString());
        assertEquals(User.STATUS_ON_CALL, server.userByEmail("lerato@example.org").get("status").getAsString());
        assertEquals(ContextCompat.getColor(home, R.color.vula_dark_turquoise), toolbarColour(home));

        // Going back on call needs no colleague, so the status changes in place and Home stays
        // shown.
        assertTrue(tapStatus(home) == home);
        assertEquals(User.STATUS_ON_CALL, VulaPreferences.getCurrentUser(home).getStatus());
        assertEquals(User.STATUS_ON_CALL, server.userByEmail("thandi@example.org").get("status").getAsString());
        assertEquals(ContextCompat.getColor(home, R.color.vula_dark_blue), toolbarColour(home));
    }

    @Test
    public void inviteAColleagueSharesAtMostOnceInTwoSeconds() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Two apps that accept plain-text sends are registered, so the share has targets to choose
        // between.
        IntentFilter share = new IntentFilter(Intent.ACTION_SEND);
        share.addDataType("text/plain");
        for (String name : new String[] {"org.example.chat", "org.example.mail"}) {
            Device.installApp(new ComponentName(name, name + ".Share"), share);
        }
        // Peter's practice has no one else, so the list is empty and offers the invite.
        screens = TestApp.logIn("peter@example.org", "secret2");
        Activity select = tapStatus(screens.shown());
        View invite = select.findViewById(R.id.button_invite_colleague);
        // The invite is visible because this practice's list is empty.
        assertTrue(invite.isShown());
        // Each call removes one started intent. The loop has no body and empties the queue, so the
        // next read sees only what the invite click starts.
        while (shadowOf(app).getNextStartedActivity() != null) {
            // the screens opened so far
        }

        invite.performClick();
        // The invite starts a chooser that wraps a text send, and that text ends with the
        // share_vula_url string.
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent text = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(text.getStringExtra(Intent.EXTRA_TEXT).endsWith(app.getString(R.string.share_vula_url)));
        // The test does not advance the clock between the clicks, so this second click falls
        // inside the two-second window and starts nothing.
        invite.performClick();
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
