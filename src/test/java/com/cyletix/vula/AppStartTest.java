/*
 * A Robolectric test of the first launch. The terms page opens first, accepting it leads to the
 * welcome screen, and that screen shows the email and password fields with the login button
 * enabled.
 */
package com.cyletix.vula;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.cyletix.vula.activity.WebActivity;
import com.cyletix.vula.activity.WelcomeActivity;
import com.cyletix.vula.start.Screens;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void theFirstStartShowsTheTermsThenWelcomesLoginForm() throws Exception {
        TestServer.get();
        Screens screens = new Screens();
        Activity shown = screens.launch();
        assertTrue(shown instanceof WebActivity);

        shown.findViewById(R.id.accept_button).performClick();
        // After the click, follow returns the activity that is now shown.
        shown = screens.follow();

        assertTrue(shown instanceof WelcomeActivity);
        assertNotNull(shown.findViewById(R.id.emailEditText));
        assertNotNull(shown.findViewById(R.id.passwordEditText));
        assertTrue(shown.findViewById(R.id.loginButton).isEnabled());
        screens.close();
    }
}
