/*
 * Checks the mandatory-version gate at launch. Each test sets MandatoryAppVersion in Firebase
 * Remote Config before starting the app. Welcome then either shows the upgrade-required dialog or
 * lets the login form through. 2.4.0 is refused while 2.3.1 passes, and the third test raises the
 * installed versionName to 2.4.0 to make 2.4.0 pass, so the gate compares against the installed
 * package version. Each test resets the server through TestServer.get and closes its own Screens.
 */
package com.cyletix.vula;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.widget.TextView;

import com.cyletix.vula.activity.WelcomeActivity;
import com.cyletix.vula.start.Screens;
import com.cyletix.vula.util.VulaPreferences;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class UpgradeGateTest {

    @Test
    public void aNewerMandatoryVersionAsksForTheUpgrade() throws Exception {
        TestServer.get();
        // Set before launch so the start sees it; Welcome is shown beneath the dialog.
        FirebaseRemoteConfig.getInstance().setRemoteValue("MandatoryAppVersion", "2.4.0");
        Screens screens = new Screens();
        Activity shown = screens.launch();

        // The most recent dialog created in this test.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(shown instanceof WelcomeActivity);
        assertTrue(dialog.isShowing());
        assertEquals(shown.getString(R.string.version_upgrade_required),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        screens.close();
    }

    @Test
    public void theSameMandatoryVersionLetsTheLoginFormThrough() throws Exception {
        TestServer.get();
        VulaPreferences.setAppHasBeenLaunched(RuntimeEnvironment.getApplication(), true);
        // Lower than the 2.4.0 refused in the first test; here no dialog is expected.
        FirebaseRemoteConfig.getInstance().setRemoteValue("MandatoryAppVersion", "2.3.1");
        Screens screens = new Screens();
        Activity shown = screens.launch();

        Dialog dialog = ShadowDialog.getLatestDialog();
        // getLatestDialog can be null when no dialog was created, which counts as no dialog.
        assertFalse(dialog != null && dialog.isShowing());
        assertTrue(shown instanceof WelcomeActivity);
        assertTrue(shown.findViewById(R.id.loginButton).isShown());
        screens.close();
    }

    @Test
    public void anInstalledUpdateThatIsTheMandatoryVersionLetsTheLoginFormThrough() throws Exception {
        TestServer.get();
        Application app = RuntimeEnvironment.getApplication();
        VulaPreferences.setAppHasBeenLaunched(app, true);
        // Changes the versionName that the package manager reports for the app, so the installed
        // version now equals the mandatory one.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "2.4.0";
        FirebaseRemoteConfig.getInstance().setRemoteValue("MandatoryAppVersion", "2.4.0");
        Screens screens = new Screens();
        Activity shown = screens.launch();

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertFalse(dialog != null && dialog.isShowing());
        assertTrue(shown.findViewById(R.id.loginButton).isShown());
        screens.close();
    }
}
