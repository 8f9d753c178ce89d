/*
 * Runs the Welcome screen's log-in and password-reset flows. Before each test the server is made
 * ready and the app marked as launched, then the launcher activity is opened and must be Welcome;
 * after each test every open activity is closed. The tests go through TestApp.logIn and the Forms
 * helpers, then check the preferences, dialogs and toasts the app leaves behind.
 */
package com.cyletix.vula;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.cyletix.vula.activity.HomeActivity;
import com.cyletix.vula.activity.WelcomeActivity;
import com.cyletix.vula.start.Screens;
import com.cyletix.vula.util.VulaPreferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Logging in and asking for a new password through the Welcome screen, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class WelcomeLoginTest {

    /**
     * One Screens per test instance, so each test starts with an empty stack of activities.
     */
    private final Screens screens = new Screens();
    private Activity welcome;

    @Before
    public void openWelcome() throws Exception {
        // Called before launching so the server is in place for the log-in requests; its return
        // value isn't needed here.
        TestServer.get();
        // Set before launch so the launcher activity opened is the Welcome screen this class
        // tests.
        VulaPreferences.setAppHasBeenLaunched(RuntimeEnvironment.getApplication(), true);
        welcome = screens.launch();
        assertTrue(welcome instanceof WelcomeActivity);
    }

    @After
    public void closeApp() {
        screens.close();
    }

    @Test
    public void aSeededUserLogsInAndLandsOnHome() throws Exception {
        Activity shown = TestApp.logIn(screens, welcome, "thandi@example.org", "secret1");

        assertTrue(shown instanceof HomeActivity);
        assertTrue(VulaPreferences.isLoggedIn(shown));
        assertEquals("Thandi", VulaPreferences.getCurrentUser(shown).getFirstName());
        assertNotNull(VulaPreferences.getSpecialisations(shown));
    }

    @Test
    public void aWrongPasswordShowsTheServersMessageAndATooShortOneIsRefusedAtOnce() throws Exception {
        Activity shown = TestApp.logIn(screens, welcome, "thandi@example.org", "wrong-password");
        assertTrue(shown instanceof WelcomeActivity);
        assertEquals("Incorrect email address or password.", Forms.message());
        // The dialog is dismissed so the next attempt starts with no dialog showing.
        ShadowDialog.getLatestDialog().dismiss();

        // A three-letter password is refused on the device with a toast, and the user stays logged
        // out.
        TestApp.logIn(screens, welcome, "thandi@example.org", "abc");
        assertEquals(welcome.getString(R.string.error_invalid_password), ShadowToast.getTextOfLatestToast());
        assertFalse(VulaPreferences.isLoggedIn(welcome));
    }

    @Test
    public void forgotPasswordRefusesAnEmptyAddressThenSendsTheReset() throws Exception {
        ((WelcomeActivity) welcome).forgotPassword(null);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        Forms.yes();
        screens.follow();

        assertEquals(welcome.getString(R.string.error_invalid_email), ShadowToast.getTextOfLatestToast());
        AlertDialog again = (AlertDialog) ShadowDialog.getLatestDialog();
        // The refusal opens a new dialog, which is showing, rather than leaving the first one.
        assertTrue(again != dialog && again.isShowing());

        ((EditText) again.findViewById(R.id.alert_dialog_item)).setText("thandi@example.org");
        Forms.yes();
        screens.follow();
        assertEquals(welcome.getString(R.string.message_text_password_reset), Forms.message());
    }
}
