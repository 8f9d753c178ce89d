package com.cyletix.vula;

import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.cyletix.vula.activity.HomeActivity;
import com.cyletix.vula.start.Screens;
import com.cyletix.vula.util.VulaPreferences;
import com.cyletix.vula.widget.FormTextField;

import org.robolectric.RuntimeEnvironment;

/** Starts the app for a test, as the start does. */
public final class TestApp {

    private TestApp() {
    }

    /** Launches the app (terms already accepted) and logs the user in through Welcome's form; Home is shown. */
    public static Screens logIn(String email, String password) throws Exception {
        TestServer.get();
        VulaPreferences.setAppHasBeenLaunched(RuntimeEnvironment.getApplication(), true);
        Screens screens = new Screens();
        Activity welcome = screens.launch();
        ((FormTextField) welcome.findViewById(R.id.emailEditText)).setText(email);
        ((FormTextField) welcome.findViewById(R.id.passwordEditText)).setText(password);
        welcome.findViewById(R.id.loginButton).performClick();
        assertTrue(screens.follow() instanceof HomeActivity);
        return screens;
    }
}
