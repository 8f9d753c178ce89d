package com.cyletix.vula;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.ListView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.cyletix.vula.activity.HomeActivity;
import com.cyletix.vula.activity.WelcomeActivity;
import com.cyletix.vula.start.Screens;
import com.cyletix.vula.util.VulaPreferences;
import com.cyletix.vula.widget.FormTextField;

import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/** Starts the app for a test, as the start does, and drives what many tests pass through: login, a restart, a change of user, Home's drawer. */
public final class TestApp {

    private TestApp() {
    }

    /** Launches the app (terms already accepted) and logs the user in through Welcome's form; Home is shown. */
    public static Screens logIn(String email, String password) throws Exception {
        TestServer.get();
        VulaPreferences.setAppHasBeenLaunched(RuntimeEnvironment.getApplication(), true);
        Screens screens = new Screens();
        assertTrue(logIn(screens, screens.launch(), email, password) instanceof HomeActivity);
        return screens;
    }

    /** Fills Welcome's form and taps its login button; returns the activity shown then. */
    public static Activity logIn(Screens screens, Activity welcome, String email, String password) throws Exception {
        ((FormTextField) welcome.findViewById(R.id.emailEditText)).setText(email);
        ((FormTextField) welcome.findViewById(R.id.passwordEditText)).setText(password);
        welcome.findViewById(R.id.loginButton).performClick();
        return screens.follow();
    }

    /** Starts the app again, as after its process ended; the user stays logged in, so Home is shown. */
    public static Screens restart(Screens screens) throws Exception {
        screens.close();
        Screens again = new Screens();
        assertTrue(again.launch() instanceof HomeActivity);
        return again;
    }

    /** Starts the app again, logs out from Home's drawer and logs the other user in through Welcome. */
    public static Screens switchUser(Screens screens, String email, String password) throws Exception {
        Screens again = restart(screens);
        Activity welcome = openFromDrawer(again, 5);
        assertTrue(welcome instanceof WelcomeActivity);
        assertTrue(logIn(again, welcome, email, password) instanceof HomeActivity);
        return again;
    }

    /**
     * Opens Home's drawer and taps the item at this position of menu_array; the item acts once the drawer has
     * closed, so the drawer's slide is run to its end both ways.
     */
    public static void tapDrawerItem(Activity home, int position) {
        DrawerLayout drawer = home.findViewById(R.id.drawer_layout);
        drawer.openDrawer(GravityCompat.START);
        settle(drawer);
        ListView items = home.findViewById(R.id.navList);
        items.performItemClick(items.getChildAt(position), position, position);
        settle(drawer);
    }

    /** Taps the item of the drawer of the Home shown; returns the activity shown then. */
    public static Activity openFromDrawer(Screens screens, int position) throws Exception {
        tapDrawerItem(screens.shown(), position);
        return screens.follow();
    }

    /** Lets the drawer's slide run to its end, as the frames of a device would (Robolectric draws none). */
    private static void settle(DrawerLayout drawer) {
        for (int frame = 0; frame < 40; frame++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            drawer.computeScroll();
        }
    }
}
