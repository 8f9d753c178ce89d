package com.cyletix.vula;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.cyletix.vula.activity.HomeActivity;
import com.cyletix.vula.activity.WelcomeActivity;
import com.cyletix.vula.start.Screens;
import com.cyletix.vula.util.VulaPreferences;
import com.cyletix.vula.widget.FormTextField;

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

    private final Screens screens = new Screens();
    private Activity welcome;

    @Before
    public void openWelcome() throws Exception {
        TestServer.get();
        VulaPreferences.setAppHasBeenLaunched(RuntimeEnvironment.getApplication(), true);
        welcome = screens.launch();
        assertTrue(welcome instanceof WelcomeActivity);
    }

    @After
    public void closeApp() {
        screens.close();
    }

    private Activity logIn(String email, String password) throws Exception {
        ((FormTextField) welcome.findViewById(R.id.emailEditText)).setText(email);
        ((FormTextField) welcome.findViewById(R.id.passwordEditText)).setText(password);
        welcome.findViewById(R.id.loginButton).performClick();
        return screens.follow();
    }

    private static String messageOf(Dialog dialog) {
        return ((TextView) dialog.findViewById(R.id.message)).getText().toString();
    }

    @Test
    public void aSeededUserLogsInAndLandsOnHome() throws Exception {
        Activity shown = logIn("thandi@example.org", "secret1");

        assertTrue(shown instanceof HomeActivity);
        assertTrue(VulaPreferences.isLoggedIn(shown));
        assertEquals("Thandi", VulaPreferences.getCurrentUser(shown).getFirstName());
        assertNotNull(VulaPreferences.getSpecialisations(shown));
    }

    @Test
    public void aWrongPasswordShowsTheServersMessageAndATooShortOneIsRefusedAtOnce() throws Exception {
        Activity shown = logIn("thandi@example.org", "wrong-password");
        assertTrue(shown instanceof WelcomeActivity);
        assertEquals("Incorrect email address or password.", messageOf(ShadowDialog.getLatestDialog()));
        ShadowDialog.getLatestDialog().dismiss();

        logIn("thandi@example.org", "abc");
        assertEquals(welcome.getString(R.string.error_invalid_password), ShadowToast.getTextOfLatestToast());
        assertFalse(VulaPreferences.isLoggedIn(welcome));
    }

    @Test
    public void forgotPasswordRefusesAnEmptyAddressThenSendsTheReset() throws Exception {
        ((WelcomeActivity) welcome).forgotPassword(null);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        screens.follow();

        assertEquals(welcome.getString(R.string.error_invalid_email), ShadowToast.getTextOfLatestToast());
        AlertDialog again = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(again != dialog && again.isShowing());

        ((EditText) again.findViewById(R.id.alert_dialog_item)).setText("thandi@example.org");
        Button ok = again.getButton(AlertDialog.BUTTON_POSITIVE);
        ok.performClick();
        screens.follow();
        assertEquals(welcome.getString(R.string.message_text_password_reset), messageOf(ShadowDialog.getLatestDialog()));
    }
}
