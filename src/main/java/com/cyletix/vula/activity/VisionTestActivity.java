/*
 * Runs one eye's vision test as a fixed sequence of screens and returns a score string to the
 * caller. onCreate builds an ordered list of shells, one instruction screen, one tumbling-E chart
 * and three more instruction screens. Each shell builds the fragment for its step. goToNext and
 * the button handlers use the back stack entry count to work out which step is showing and which
 * comes next. Alongside this, onResume checks the camera permission, opens the camera and starts a
 * preview so that the flash can act as a light for the last step. onStop releases the camera.
 */
package com.cyletix.vula.activity;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.cyletix.vula.R;
import com.cyletix.vula.analytics.GenericAnalytics;
import com.cyletix.vula.fragment.BaseFragment;
import com.cyletix.vula.fragment.EyeTestFragment;
import com.cyletix.vula.fragment.InstructionFragment;
import com.cyletix.vula.fragment.TumblingEFragment;
import com.cyletix.vula.main.Dbug;
import com.cyletix.vula.main.DialogUtils;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class VisionTestActivity extends BaseEyeTestActivity implements SurfaceHolder.Callback {

    private static final String TAG = VisionTestActivity.class.getSimpleName();

    /**
     * Argument key that carries the screen title into both the instruction and the tumbling-E
     * fragments.
     */
    private static final String TITLE_BUNDLE_KEY = "TITLE";

    private AlertDialog alertDialog;
    private Camera camera;
    private FrameLayout frameLayout;
    /**
     * Ordered steps built in onCreate. Index 0 is the distance instruction, 1 the tumbling-E
     * chart, 2 to 4 the fingers, hand and light screens. goToNext takes the list size as the point
     * at which the test ends.
     */
    private List<EyeTestShell> eyeTests;
    /**
     * Tracks whether startPreview has run since the last stopPreview, so neither call is made
     * twice on the camera.
     */
    private boolean previewOn;
    private boolean lightOn;
    private SurfaceView surfaceView;
    /**
     * Cleared once a permission result is handled and set again in onPause. A resume caused by the
     * system permission dialog therefore does not ask again, but a later return to the activity
     * checks again after onStop has released the camera.
     */
    private boolean requestPermissionOnResume = true;

    /**
     * Opens the default camera only when none is held. On failure the error is logged and
     * reported, and camera stays null, so the preview and light methods quietly do nothing.
     */
    private void getCamera() {
        if (camera == null) {
            try {
                camera = Camera.open();
            } catch (RuntimeException e) {
                final String msg = "Camera.open() failed: " + e.getMessage();
                Dbug.log(msg);
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }
    }

    /**
     * Ends the activity with RESULT_OK, putting the score and a key for the current eye
     * ("score_left" or "score_right") into the result intent.
     */
    private void goToNextActivity(String result) {
        GenericAnalytics.logEvent("VisionTestView", "VisionResult", result, null);
        Intent data = new Intent();
        data.putExtra("EXTRA_EYE_SCORE", result);
        data.putExtra("EXTRA_EYE_CURRENT", isLeftEye() ? "score_left" : "score_right");
        this.setResult(RESULT_OK, data);
        finish();
    }

    private void initSurfaceHolder() {
        surfaceView.getHolder().addCallback(this);
    }

    /**
     * Describes one step of the test. createFragment picks the fragment type from the runtime
     * subclass and returns null for any other subclass.
     */
    private abstract class EyeTestShell {

        public String title;

        EyeTestShell(String title) {
            this.title = title;
        }

        public EyeTestFragment createFragment() {
            if (this instanceof InstructionShell) {
                return ((InstructionShell) this).createFragment();
            } else if (this instanceof TumblingEShell) {
                TumblingEFragment fragment = new TumblingEFragment();
                Bundle args = new Bundle();
                args.putString(TITLE_BUNDLE_KEY, title);
                fragment.setArguments(args);
                return fragment;
            } else {
                return null;
            }
        }
    }

    /**
     * Instruction step: an image, a text resource and a type value, all passed to the fragment as
     * arguments. The type also sets the fragment's button bar.
     */
    private class InstructionShell extends EyeTestShell {

        int imageResourceId;
        int textResourceId;
        int type;

        InstructionShell(String title, int imageResourceId, int textResourceId, int type) {
            super(title);
            this.imageResourceId = imageResourceId;
            this.textResourceId = textResourceId;
            this.type = type;
        }

        @Override
        public EyeTestFragment createFragment() {
            InstructionFragment instructionFragment = new InstructionFragment();
            Bundle args = new Bundle();
            args.putString(TITLE_BUNDLE_KEY, title);
            args.putInt("IMAGE_ID", imageResourceId);
            args.putInt("TEXT_RESOURCE_ID", textResourceId);
            args.putInt("TYPE_ID", type);
            instructionFragment.setArguments(args);
            instructionFragment.setButtonBarType(type);
            return instructionFragment;
        }
    }

    private class TumblingEShell extends EyeTestShell {

        TumblingEShell(String title) {
            super(title);
        }
    }

    /**
     * Starts the test for a result. Bit 2 of type decides the starting eye value. For example type
     * 6 gives EXTRA_EYE_CURRENT 2, and type 4 (bit 2 clear) gives 4.
     */
    public static void startTest(Activity activity, int requestCode, int type) {
        Intent intent = new Intent(activity, VisionTestActivity.class);
        intent.putExtra("EXTRA_TYPES", type);
        if ((type & 2) != 0) {
            intent.putExtra("EXTRA_EYE_CURRENT", 2);
        } else {
            intent.putExtra("EXTRA_EYE_CURRENT", 4);
        }
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * neverMore is true when the system will no longer show the permission prompt. In that case
     * the dialog offers a Yes button that opens the app's settings page. Otherwise it only
     * explains why the light needs the camera.
     */
    private void showRequestPermissionRationaleDialog(boolean neverMore) {
        if (neverMore) {
            String message = getString(R.string.message_request_permission_rationale);
            Runnable posRunnable = new Runnable() {
                @Override
                public void run() {
                    startApplicationDetailsSettingsActivity();
                }
            };
            alertDialog = DialogUtils.createAlertDialog(this, null, message, null, true,
                    getString(R.string.yes),
                    getString(R.string.no),
                    posRunnable, null);
        } else {
            String message = getString(R.string.message_camera_light_rationale);
            alertDialog = DialogUtils.createAlertDialog(this, null, message, null, true, getString(
                    R.string.ok), null);
        }
    }

    /**
     * Opens this app's system details page so the user can grant the camera permission there. With
     * NO_HISTORY the settings screen is not kept once the user leaves it.
     */
    private void startApplicationDetailsSettingsActivity() {
        Intent applicationInfoIntent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        applicationInfoIntent.addCategory(Intent.CATEGORY_DEFAULT);
        applicationInfoIntent.setData(Uri.parse("package:" + getPackageName()));
        applicationInfoIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        applicationInfoIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        applicationInfoIntent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        startActivity(applicationInfoIntent);
    }

    /**
     * Guarded by previewOn and a null check, so repeated calls, or calls made without a camera, do
     * nothing.
     */
    private void startPreview() {
        if (!previewOn && camera != null) {
            camera.startPreview();
            previewOn = true;
        }
    }

    private void stopPreview() {
        if (previewOn && camera != null) {
            camera.stopPreview();
            previewOn = false;
        }
    }

    /**
     * Plays the reverse of the slide animation that onCreate sets, for every way this activity
     * closes.
     */
    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    /**
     * Advances to the next step. The back stack entry count is taken as the index of the step on
     * screen, so count + 1 is the next index. Example: count 3 means the hand screen is showing.
     * Next is index 4, the light screen, which is last (size - 1 = 4) and so gets the flash. From
     * count 4 the next index is 5, which is not less than size 5, so the test ends with
     * results[8].
     */
    public void goToNext() {
        if (frameLayout != null) {
            Fragment fragment;
            FragmentManager fragmentManager = getSupportFragmentManager();
            Dbug.log(fragmentManager.getFragments().toString());
            int count = fragmentManager.getBackStackEntryCount() + 1;
            Dbug.log("count: " + (fragmentManager.getFragments().size() - 1));
            if (count >= eyeTests.size()) {
                String[] results = getResources().getStringArray(R.array.eye_test_results);
                String result = results[8];
                goToNextActivity(result);
            } else {
                fragment = eyeTests.get(count).createFragment();
                if (count == eyeTests.size() - 1) {
                    ((EyeTestFragment) fragment).setHasFlash(true);
                }
                openFragment(R.id.frameLayout, fragment, fragment.getTag(), false);
            }

        }
    }

    /**
     * Shared handler for both real permission results and the synthetic grant built by
     * onRequestPermission. Results for any other request code are ignored.
     */
    @TargetApi(Build.VERSION_CODES.M)
    public void handleRequestPermission(int requestCode, String[] permissions,
            int[] grantResults) {
        if (RequestCode.REQUEST_CODE_CAMERA_PERMISSION != RequestCode.fromInteger(requestCode)) {
            return;
        }

        // Cleared before the outcome is known, so the resume that follows the permission dialog
        // does not trigger another request.
        requestPermissionOnResume = false;
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // allowed
            initSurfaceHolder();
            getCamera();
            startPreview();
        } else {
            // An empty permissions array with no grant can occur when the request is interrupted.
            // In that case no dialog is shown.
            if (permissions.length == 0) return;
            // The system returns false here after the user has chosen not to be asked again, and
            // that case is sent to the settings dialog.
            if (shouldShowRequestPermissionRationale(permissions[0])) {
                // denied
                showRequestPermissionRationaleDialog(false);
            } else {
                // never more
                showRequestPermissionRationaleDialog(true);
            }
        }
    }

    /**
     * Returns true only if the permission is already held. Otherwise it starts the system request
     * and returns false, and the answer later arrives in onRequestPermissionsResult.
     */
    public boolean hasPermission(Activity activity, String permission, int requestCode) {
        boolean hasPermission = true;
        int permissionCheck = ContextCompat.checkSelfPermission(activity, permission);
        if (permissionCheck == PackageManager.PERMISSION_DENIED) {
            hasPermission = false;
            // No explanation needed, we can request the permission.
            ActivityCompat
                    .requestPermissions(activity, new String[] { permission }, requestCode);
        }
        return hasPermission;
    }

    /**
     * Lets the fragment on top of the back stack handle back first. The back stack entry's name is
     * used as the fragment tag. A true return from the fragment consumes the press, and otherwise
     * the default handling runs.
     */
    @Override
    public void onBackPressed() {
        FragmentManager fm = getSupportFragmentManager();
        int backStackEntryCount = fm.getBackStackEntryCount();
        if (backStackEntryCount != 0) {
            int backStackCount = backStackEntryCount - 1;
            String fragmentTag = fm.getBackStackEntryAt(backStackCount).getName();
            BaseFragment currentFragment = (BaseFragment) fm.findFragmentByTag(fragmentTag);
            if (currentFragment != null) {
                if (currentFragment.onBackPressed()) {
                    return;
                }
            }
        }
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        setContentView(R.layout.activity_eye_test);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setLogo(R.drawable.ic_actionbar);
        setSupportActionBar(toolbar);
        frameLayout = findViewById(R.id.frameLayout);
        surfaceView = findViewById(R.id.surface_view);
        String title = getResources().getString(R.string.eye_test_right_title);
        int fingerMessageId;
        int movementMessageId;
        int lightImageId;
        int lightMessageId;
        int twoFtMessageId;
        if (isLeftEye()) {
            title = getResources().getString(R.string.eye_test_left_title);
            fingerMessageId = R.string.eye_test_left_fingers;
            movementMessageId = R.string.eye_test_left_movement;
            lightImageId = R.drawable.eye_test_left_light;
            lightMessageId = R.string.eye_test_left_light_perception;
            twoFtMessageId = R.string.eye_test_left_intro;
        } else {
            fingerMessageId = R.string.eye_test_right_fingers;
            movementMessageId = R.string.eye_test_right_movement;
            lightImageId = R.drawable.eye_test_right_light;
            lightMessageId = R.string.eye_test_right_light_perception;
            twoFtMessageId = R.string.eye_test_right_intro;
        }
        // The order of these entries is the order of the test, and the button handlers tie back
        // stack counts to these positions.
        eyeTests = new ArrayList<>();
        eyeTests.add(new InstructionShell(title, R.drawable.two_metres, twoFtMessageId, 2));
        eyeTests.add(new TumblingEShell(title));
        eyeTests.add(new InstructionShell(title, R.drawable.eye_test_fingers, fingerMessageId, 5));
        eyeTests.add(new InstructionShell(title, R.drawable.eye_test_hand, movementMessageId, 5));
        eyeTests.add(new InstructionShell(title, lightImageId, lightMessageId, 5));
        // Shows the first instruction screen. goToNext counts it as the step at back stack count
        // 0.
        Fragment fragment = eyeTests.get(0).createFragment();
        openFragment(R.id.frameLayout, fragment, fragment.getTag(), true);
    }

    /**
     * A count of 1 means the tumbling-E chart is showing. At level 0 the test moves on to the
     * instruction steps. At any later level it ends with the chart's own score. On the other
     * screens the test always advances.
     */
    public void onNegativeButtonClicked(View view) {
        FragmentManager fm = getSupportFragmentManager();
        if (fm.getBackStackEntryCount() == 1) {
            List<Fragment> list = fm.getFragments();
            Fragment lastFragment = list.get(list.size() - 1);
            int level = ((TumblingEFragment) lastFragment).getCurrentLevel();
            if (level == 0) {
                goToNext();
            } else {
                String score = ((TumblingEFragment) lastFragment).getScore();
                goToNextActivity(score);
            }
        } else {
            goToNext();
        }
    }

    public void onNeutralButtonClicked(View view) {
        this.goToNext();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (alertDialog != null) {
            alertDialog.dismiss();
        }
        requestPermissionOnResume = true;
    }

    /**
     * On the chart (count 1) a positive answer either ends the test with the score for the current
     * level, once the smallest size is reached, or shows the next smaller size. On screens 2 to 4
     * it ends the test at once with the result tied to that screen.
     */
    public void onPositiveButtonClicked(View view) {
        FragmentManager fm = getSupportFragmentManager();
        int count = fm.getBackStackEntryCount();
        if (count == 1) {
            List<Fragment> list = fm.getFragments();
            Fragment lastFragment = list.get(list.size() - 1);
            boolean final_level = ((TumblingEFragment) lastFragment).isSmallestSize();
            if (final_level) {
                int level = ((TumblingEFragment) lastFragment).getCurrentLevel();
                String score = ((TumblingEFragment) lastFragment).getScoreForLevel(level);
                goToNextActivity(score);
            } else {
                ((TumblingEFragment) lastFragment).goToNextSize();
            }
        } else {
            String[] results = getResources().getStringArray(R.array.eye_test_results);
            String result;
            // Worked mapping: count 2 (fingers) gives results[5], count 3 (hand) gives results[6]
            // and count 4 (light) gives results[7]. Any other count yields the literal "no
            // result".
            switch (count) {
                case 4:
                    result = results[7];
                    break;
                case 3:
                    result = results[6];
                    break;
                case 2:
                    result = results[5];
                    break;
                default:
                    result = "no result";
            }

            goToNextActivity(result);
        }
    }

    /**
     * When the permission is already held, the grant handling runs straight away with a made-up
     * granted result, so both paths share handleRequestPermission.
     */
    public void onRequestPermission(String permission, int requestCode) {
        if (!hasPermission(this, permission, requestCode)) {
            return;
        }
        // allowed
        handleRequestPermission(requestCode, new String[] { permission },
                new int[] { PackageManager.PERMISSION_GRANTED });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
            int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        handleRequestPermission(requestCode, permissions, grantResults);
    }

    @Override
    protected void onResume() {
        super.onResume();

        GenericAnalytics.logPageView("VisionTestView");

        // The permission check runs on each resume while the flag is set. This also reopens the
        // camera after onStop has released it.
        if (requestPermissionOnResume) {
            onRequestPermission(android.Manifest.permission.CAMERA, RequestCode.REQUEST_CODE_CAMERA_PERMISSION
                    .getIntegerCode());
        }
    }

    /**
     * The camera is released whenever the activity is no longer visible, so other apps can open
     * it. Clearing the field lets getCamera open it again on the next grant.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (camera != null) {
            stopPreview();
            camera.release();
            camera = null;
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

    }

    /**
     * Attaches the preview to the surface once it exists. The callback is registered only after
     * the permission is granted.
     */
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        try {
            camera.setPreviewDisplay(holder);
        } catch (IOException e) {
            e.printStackTrace();
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {

    }

    /**
     * Clears lightOn even when there is no camera, so a later turnLightOff returns at once. The
     * flash mode is changed only if the camera lists OFF among its supported modes.
     */
    public void turnLightOff() {
        if (!lightOn) return;

        lightOn = false;

        if (camera == null) {
            return;
        }
        Camera.Parameters parameters = camera.getParameters();
        // getSupportedFlashModes returns null on cameras with no flash, and the method stops
        // there.
        if (parameters == null) {
            return;
        }

        List<String> flashModes = parameters.getSupportedFlashModes();
        // Check if camera flash exists
        if (flashModes == null) {
            return;
        }
        String flashMode = parameters.getFlashMode();
        if (!Camera.Parameters.FLASH_MODE_OFF.equals(flashMode)) {
            // Turn off the flash
            if (flashModes.contains(Camera.Parameters.FLASH_MODE_OFF)) {
                parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                camera.setParameters(parameters);
            }
        }
    }

    /**
     * Sets lightOn before any checks, so turnLightOff will try to switch the torch off even if
     * turning it on failed. Runtime errors from the camera parameters are reported rather than
     * thrown.
     */
    public void turnLightOn() {
        if (camera == null) {
            return;
        }

        lightOn = true;

        try {
            Camera.Parameters parameters = camera.getParameters();
            if (parameters == null) {
                return;
            }
            List<String> flashModes = parameters.getSupportedFlashModes();
            // Check if camera flash exists
            if (flashModes == null)

            {
                return;
            }
            String flashMode = parameters.getFlashMode();
            // Parameters are written back only when the mode is not already torch and the camera
            // supports torch.
            if (!Camera.Parameters.FLASH_MODE_TORCH.equals(flashMode)) { // Turn on the flash

                if (flashModes.contains(Camera.Parameters.FLASH_MODE_TORCH)) {
                    parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                    camera.setParameters(parameters);
                }
            }
        } catch (RuntimeException re) {
            FirebaseCrashlytics.getInstance().recordException(re);
        }
    }

}
