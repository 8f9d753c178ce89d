/*
 * Forms an abstract activity base that checks the installed version against versions published in
 * Firebase Remote Config and offers shared helpers for theming, toasts, popups and push-token
 * sync. initFirebaseRemoteConfig calls blockUI(true), fetches and activates the config, calls
 * blockUI(false) and then runs isAppVersionValid. That check compares the mandatory version first
 * and then the current version using hasNewVersion. If neither is newer it calls the
 * appVersionValid hook; otherwise showUpgradeDialog takes over, and its ignore button also leads
 * to appVersionValid. mAlertDialog is shared by the upgrade dialog and showPopupMessage, and
 * onStop dismisses whichever one is showing.
 */
package com.cyletix.vula.activity;

import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.cyletix.vula.R;
import com.cyletix.vula.main.DialogUtils;
import com.cyletix.vula.model.user.SetToken;
import com.cyletix.vula.util.VulaPreferences;
import com.cyletix.vula.webservice.controller.UserApiController;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;

import java.util.regex.Pattern;

public abstract class SuperBaseActivity extends AppCompatActivity {

    /**
     * Holds the dialog created most recently by showUpgradeDialog or showPopupMessage; only the
     * upgrade path dismisses the previous dialog before replacing this reference.
     */
    protected AlertDialog mAlertDialog;

    /**
     * Remote Config key for the newest version, whose upgrade the user may ignore.
     */
    private static final String FRC_CURRENT_APP_VERSION = "CurrentAppVersion";
    /**
     * Remote Config key for the lowest version allowed to run; an older install gets an
     * upgrade-or-quit dialog.
     */
    private static final String FRC_MANDATORY_APP_VERSION = "MandatoryAppVersion";
    /**
     * Makes showPopupMessage ignore new messages until the OK button of the open popup resets this
     * flag.
     */
    protected boolean showingPopup = false;

    private FirebaseRemoteConfig mFirebaseRemoteConfig;

    /**
     * Returns true only when str is strictly newer than the installed versionName. A suffix of any
     * character plus "bld" plus digits is stripped first, so "2.3.1.bld45" becomes "2.3.1". A
     * missing package, or either string failing the pattern, gives false.
     */
    private boolean hasNewVersion(String str) {
        String currentAppVersion;
        try {
            currentAppVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionName
                    .replaceFirst(".bld\\d*", "");
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
        // Accepts digits optionally followed by dot-separated digit groups, so "2.3.1" passes and
        // "2.3-beta" fails.
        Pattern versionNumberRegex = Pattern.compile("^(\\d+(\\.\\d*)*)$");
        if (!versionNumberRegex.matcher(currentAppVersion).matches() || !versionNumberRegex.matcher(str).matches()) {
            return false;
        } else {
            // Compares token by token, treating a missing installed token as 0: installed "2.3"
            // against remote "2.3.1" gives 2=2, 3=3, then 1>0, which is true; installed "2.4"
            // against remote "2.3.9" stops at 3<4, which is false.
            String[] versionTokens = currentAppVersion.split("\\.");
            String[] freshTokens = str.split("\\.");

            int tokenIndex = 0;
            for (String freshToken : freshTokens) {
                int currentVersionToken = tokenIndex < versionTokens.length ?
                        Integer.valueOf(versionTokens[tokenIndex]) : 0;
                if (Integer.valueOf(freshToken) > currentVersionToken) {
                    return true;
                } else {
                    if (currentVersionToken > Integer.valueOf(freshToken)) {
                        return false;
                    }
                    tokenIndex++;
                }
            }
            // Every remote token matched, so equal versions give false; extra installed tokens are
            // never read, so installed "2.3.1" against remote "2.3" is also false.
            return false;
        }
    }

    /**
     * Builds a non-cancelable dialog; isMandatory selects both the message and whether the
     * negative button quits or ignores.
     */
    private void showUpgradeDialog(final boolean isMandatory, final String latestVersion) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(false);
        builder.setMessage(getString(isMandatory ? R.string.version_upgrade_required : R.string.version_upgrade_available));
        builder.setPositiveButton(getString(R.string.upgrade), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                try {
                    // Tries the Play Store app through the market scheme first, then falls back to
                    // the web store page when no activity handles that URI.
                    startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("market://details?id=com.cyletix.vula")));
                } catch (ActivityNotFoundException anfe) {
                    startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("https://play.google.com/store/apps/details?id=com.cyletix" +
                                    ".vula")));
                }

                // Closes this activity after sending the user to the store, for mandatory and
                // optional upgrades alike.
                finish();
            }
        });
        builder.setNegativeButton(getString(isMandatory ? R.string.quit : R.string.ignore), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();

                // A mandatory upgrade can only be accepted or quit, so appVersionValid is never
                // reached from this branch.
                if (isMandatory) {
                    finish();
                } else {
                    // Records the exact remote version string so isAppVersionValid stops offering
                    // it, then continues as if the version were valid.
                    VulaPreferences.setIgnoredVersion(SuperBaseActivity.this, latestVersion);
                    appVersionValid();
                }
            }
        });
        // Dismisses the previous dialog before the reference is overwritten, so it cannot stay on
        // screen without a handle.
        if (mAlertDialog != null) {
            mAlertDialog.dismiss();
        }
        mAlertDialog = builder.create();
        mAlertDialog.setCanceledOnTouchOutside(false);
        // Skips showing a dialog on an activity that is already going away.
        if (!SuperBaseActivity.this.isFinishing()) {
            mAlertDialog.show();
        }
    }

    /**
     * Hook that runs after the version check passes or an optional upgrade is ignored; it is empty
     * here.
     */
    protected void appVersionValid() {

    }

    /**
     * Hook called with true before the Remote Config fetch and with false when it completes,
     * whether or not it succeeded; it is empty here.
     */
    protected void blockUI(boolean block) {

    }

    /**
     * Fetches the instance token asynchronously and returns silently on failure. Only a token that
     * differs from the stored one is saved and, for a logged-in user, sent with the stored device
     * id; because it is saved first, a later call with the same token does nothing more.
     */
    protected void checkPushToken() {
        FirebaseInstanceId.getInstance().getInstanceId()
                .addOnCompleteListener(new com.google.android.gms.tasks.OnCompleteListener<InstanceIdResult>() {
                    @Override
                    public void onComplete(com.google.android.gms.tasks.Task<InstanceIdResult> task) {
                        if (!task.isSuccessful()) {
                            return;
                        }
                        // Get new Instance ID token
                        String newPushToken = task.getResult().getToken();
                        if (!newPushToken.equals(VulaPreferences.getPushToken(getApplicationContext()))) {
                            VulaPreferences.setPushToken(getApplicationContext(), newPushToken);

                            if (VulaPreferences.isLoggedIn(getApplicationContext())) {
                                String currentDeviceId = VulaPreferences.getDeviceId(getApplicationContext());
                                SetToken setToken = new SetToken(currentDeviceId, newPushToken);
                                UserApiController.setDeviceToken(setToken);
                            }
                        }

                    }
                });
    }

    /**
     * Builds a themed text field for dialogs; the float dimensions are truncated to whole pixels
     * by the cast.
     */
    public EditText getEditTextForDialog() {
        EditText editText = new EditText(this);
        editText.setBackgroundResource(R.drawable.vula_theme_edittext);
        int horizontalPadding = (int) getResources().getDimension(R.dimen.form_text_field_padding);
        int verticalPadding = (int) getResources().getDimension(R.dimen.form_field_vertical_padding);
        editText.setPadding(horizontalPadding, verticalPadding, horizontalPadding, verticalPadding);

        return editText;
    }

    /**
     * Must run before isAppVersionValid, which reads mFirebaseRemoteConfig set here.
     */
    protected void initFirebaseRemoteConfig() {
        // Obtain the FirebaseAnalytics instance.
        FirebaseAnalytics mFirebaseAnalytics =
                FirebaseAnalytics.getInstance(this);

        // Tags every analytics user of this build with a fixed deployment_type value.
        mFirebaseAnalytics.setUserProperty("deployment_type", "LIVE");

        // Get Remote Config instance.
        mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance();

        // Create & Set Firebase Remote Configuration Settings.
        FirebaseRemoteConfigSettings.Builder remoteConfigSettings =
                new FirebaseRemoteConfigSettings.Builder();
        // Developer mode is turned off, so the check below keeps the 86400-second (one day) cache,
        // and a fetch within a day can be served from the cache.
        remoteConfigSettings.setDeveloperModeEnabled(false);
        FirebaseRemoteConfigSettings configSettings =
                remoteConfigSettings.build();
        mFirebaseRemoteConfig.setConfigSettings(configSettings);

        // Set default Remote Config parameter values
        mFirebaseRemoteConfig.setDefaults(R.xml.remote_config_defaults);

        long cacheExpiration = 86400;
        if (mFirebaseRemoteConfig.getInfo().getConfigSettings().isDeveloperModeEnabled()) {
            // If developer mode is enabled, reduce cache time to 0 seconds.
            cacheExpiration = 0;
        }
        blockUI(true);
        // The listener is registered with this activity, which scopes the callback to the
        // activity's lifecycle.
        mFirebaseRemoteConfig.fetch(cacheExpiration)
                .addOnCompleteListener(this, new com.google.android.gms.tasks.OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(com.google.android.gms.tasks.Task<Void> task) {
                        if (task.isSuccessful()) {
                            // A failed fetch activates nothing, so the check below uses the
                            // previously active values or the XML defaults.
                            mFirebaseRemoteConfig.activateFetched();
                        }

                        // Unblocks the UI before any upgrade dialog can appear.
                        blockUI(false);
                        if (isAppVersionValid()) {
                            appVersionValid();
                        }
                    }
                });
    }

    /**
     * Returns false whenever it has shown an upgrade dialog. The mandatory check runs first, so it
     * wins over an optional upgrade, and an ignored version only suppresses the optional one.
     * Empty config values skip their check.
     */
    private boolean isAppVersionValid() {
        // Look for currentAppVersion & mandatoryAppVersion remote config parameters
        String firebaseCurrentAppVersion = mFirebaseRemoteConfig.getString(FRC_CURRENT_APP_VERSION);
        String firebaseMandatoryAppVersion = mFirebaseRemoteConfig.getString(FRC_MANDATORY_APP_VERSION);
        // compare the Mandatory and Current versions against the local version

        if (!firebaseMandatoryAppVersion.isEmpty() && hasNewVersion(firebaseMandatoryAppVersion)) {
            // app out of date, quit & get latest app
            showUpgradeDialog(true, firebaseMandatoryAppVersion);
            return false;
        }
        if (!firebaseCurrentAppVersion.isEmpty() && hasNewVersion(firebaseCurrentAppVersion) && !VulaPreferences.hasIgnoredVersion(this, firebaseCurrentAppVersion)) {
            // upgrade available, give option to ignore or upgrade
            showUpgradeDialog(false, firebaseCurrentAppVersion);
            return false;
        }
        // local version is up to date
        return true;
    }

    /**
     * Takes a colour resource id, not a colour value, and ignores alpha. It averages the squared
     * 0–1 channels: white gives (1+1+1)/3=1, which is light, while 0xEEEEEE gives about 0.871 and
     * yellow 0xFFFF00 gives 0.667, both dark.
     */
    public boolean isLightColour(int colour) {
        int color = androidx.core.content.ContextCompat.getColor(this, colour);
        double red = ((0xff0000 & color) >> 16) / 255.0;
        double green = ((0x00ff00 & color) >> 8) / 255.0;
        double blue = (0x0000ff & color) / 255.0;
        double threshold = 0.9;

        return (red * red + blue * blue + green * green) / 3 > threshold;
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Dismisses a showing dialog when the activity leaves the screen; the posted runnable
        // reads mAlertDialog only when it runs.
        if (mAlertDialog != null && mAlertDialog.isShowing()) {
            runOnUiThread(new Runnable() {
                public void run() {
                    mAlertDialog.dismiss();
                }
            });
        }
    }

    /**
     * Changes only the light-status-bar flag, keeping the other system UI flags, which makes
     * status bar icons dark when enabled.
     */
    protected void setLightStatusBar(boolean enable) {
        View view = getWindow().getDecorView();
        int flags = view.getSystemUiVisibility();
        if (enable) {
            flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        } else {
            flags &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        }

        view.setSystemUiVisibility(flags);
    }

    /**
     * setStatusBarColor needs API 21, so callers must check the version first, as setThemeColour
     * does.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    protected void setStatusBarColour(int colour) {
        Window window = getWindow();
        window.setStatusBarColor(androidx.core.content.ContextCompat.getColor(this, colour));
    }

    /**
     * On API 21 and above, colours the status bar and picks dark icons for light colours. The
     * toolbar is coloured on any version, but only if the layout has R.id.toolbar.
     */
    public void setThemeColour(int colour) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            setStatusBarColour(colour);

            if (isLightColour(colour)) {
                setLightStatusBar(true);
            } else {
                setLightStatusBar(false);
            }
        }

        Toolbar toolbar = findViewById(R.id.toolbar);
        if (toolbar != null) {
            toolbar.setBackgroundColor(androidx.core.content.ContextCompat.getColor(this, colour));
        }
    }

    protected void showGenericToast() {
        Toast.makeText(this, getString(R.string.error_general), Toast.LENGTH_LONG).show();
    }

    protected void showInternetUnavailableToast() {
        Toast.makeText(this, getString(R.string.message_internet_connection_not_available), Toast.LENGTH_LONG).show();
    }

    /**
     * Drops the call while a popup is open; the flag is cleared only by the OK button's runnable.
     */
    protected void showPopupMessage(String title, String message) {
        if (showingPopup) {
            return;
        }
        showingPopup = true;
        mAlertDialog = DialogUtils.createAlertDialog(this, title, message, null, false,
                getString(R.string.ok), new Runnable() {
                    @Override
                    public void run() {
                        showingPopup = false;
                    }
                });
    }
}
