package com.cyletix.vula.fragment;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.cyletix.vula.R;
import com.cyletix.vula.util.CameraGalleryHelper;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.HashMap;

/**
 * Helper fragment which is responsible for requesting dangerous permissions (camera and storage).
 */
public class PermissionsHelper extends Fragment {

    /**
     * Each supported permission has its own request code. The code is looked up in
     * permissionsHashMap, filled in onCreate.
     */
    private static final int RC_CAMERA = 0;
    private static final int RC_READ_EXTERNAL_STORAGE = 1;
    private static final int RC_WRITE_EXTERNAL_STORAGE = 2;

    public static final String TAG = PermissionsHelper.class.getSimpleName();

    private HashMap<String, Integer> permissionsHashMap = new HashMap<>();
    private AlertDialog alertDialog;
    private OnRequestPermissionListener onRequestPermissionListener;

    /**
     * Static method to get the PermissionsHelper. If it doesn't exist in the FragmentManager,
     * it'll create a new instance of this class and add it.
     * @param fragmentManager
     * @return Returns an instance of PermissionsHelper. If it already exists in the FragmentManager,
     * the existing instance will be returned.
     */
    public static PermissionsHelper getPermissionsHelper(FragmentManager fragmentManager) {
        // Looking up by tag returns the instance already added, so the listener and the map carry
        // over.
        PermissionsHelper helper = (PermissionsHelper) fragmentManager.findFragmentByTag(PermissionsHelper.TAG);
        if (helper == null) {
            helper = PermissionsHelper.newInstance();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.add(helper, TAG);
            transaction.commit();
        }
        return helper;
    }

    private String getRequestPermissionRationaleMessage(String permission) {
        if (Manifest.permission.CAMERA.equals(permission)) {
            return getString(R.string.message_camera_rationale);
        }

        // Will always return the same request rationale message for READ_EXTERNAL_STORAGE and
        // WRITE_EXTERNAL_STORAGE
        return getString(R.string.message_read_external_storage_rationale);
    }

    /**
     * Process the requestPermissionResults correctly depending on whether the user has granted
     * or denied the requested permission.
     * @param requestCode The code associated with the permission request.
     * @param permission The permission that has been requested.
     * @param grantResults grantResults int array as received from onRequestPermissionsResult.
     *                     <p>
     *                     An empty array (length = 0) indicates that the request was cancelled.
     */
    private void handleRequestPermissionResult(int requestCode, String permission, int[] grantResults) {

        // If the request was cancelled, grantResults will be empty.
        // <p>
        // If the user has granted this permission, call the
        // OnRequestPermissionListener onPermissionGranted(String permission) method to perform the
        // required action and return immediately.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            onRequestPermissionListener.onPermissionGranted(permission);
            return;
        }

        // Show the request permission rationale dialog with just the message (not going to the
        // settings) if the user has denied the permission (or cancelled the request dialog) but
        // hasn't explicitly asked for the request not to come through again.
        // Otherwise, show the request permission rationale dialog with the message and a button to get to
        // the application's settings.
        if (shouldShowRequestPermissionRationale(permission)) {
            showRequestPermissionRationaleDialog(permission, false);
        } else {
            showRequestPermissionRationaleDialog(permission, true);
        }

        // Call the OnRequestPermission onPermissionDenied(String permission) method.
        onRequestPermissionListener.onPermissionDenied(permission);
    }

    /**
     * Get a new instance of the PermissionsHelper.
     * @return PermissionsHelper instance.
     */
    public static PermissionsHelper newInstance() {
        return new PermissionsHelper();
    }

    private void showRequestPermissionRationaleDialog(String permission, boolean showSettings) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(getString(R.string.title_permission_required));

        if (!showSettings) {
            builder.setMessage(getRequestPermissionRationaleMessage(permission));
            builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
        } else {
            builder.setMessage(getString(R.string.message_request_permission_rationale));
            builder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    startApplicationDetailsSettingsActivity();
                    dialog.dismiss();
                }
            });
            builder.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
        }

        // Kept so that onPause can dismiss it and avoid leaving a dialog attached to a paused
        // activity.
        alertDialog = builder.show();
    }


    private void startApplicationDetailsSettingsActivity() {
        Intent applicationDetailsSettingsIntent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);

        applicationDetailsSettingsIntent.addCategory(Intent.CATEGORY_DEFAULT);
        applicationDetailsSettingsIntent.setData(Uri.parse("package:" + getActivity().getPackageName()));
        // The settings screen opens as a separate task, stays out of recents and is not kept in
        // history, so returning goes back to the app.
        applicationDetailsSettingsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS
                | Intent.FLAG_ACTIVITY_NO_HISTORY);

        getActivity().startActivity(applicationDetailsSettingsIntent);
    }

    /**
     * Any throwable, for example with no activity attached, is reported and treated as not
     * granted.
     */
    public boolean hasPermission(String permission) {
        boolean result = false;
        try {
            result = (ContextCompat.checkSelfPermission(getActivity(), permission) == PackageManager.PERMISSION_GRANTED);
        } catch (Throwable t) {
            FirebaseCrashlytics.getInstance().recordException(t);
        }
        return result;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A listener set through setOnRequestPermissionListener is kept rather than replaced by
        // the context.
        if (onRequestPermissionListener != null) {
            return;
        }

        try {
            // A CameraGalleryHelperObserver host gets no listener from the context. One must be
            // supplied through setOnRequestPermissionListener before the lifecycle calls below,
            // which call the listener without a null check.
            if (context instanceof CameraGalleryHelper.CameraGalleryHelperObserver) {
                return;
            }
            // Any other host must implement OnRequestPermissionListener, or attaching throws.
            onRequestPermissionListener = (OnRequestPermissionListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement OnPermissionRequestListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Retained across configuration changes. onDetach still clears the listener, so onAttach
        // casts the new context again.
        setRetainInstance(true);

        // Hashmap to get the corresponding request code used in onRequestPermissionsResult.
        permissionsHashMap.put(Manifest.permission.CAMERA, RC_CAMERA);
        permissionsHashMap.put(Manifest.permission.READ_EXTERNAL_STORAGE, RC_READ_EXTERNAL_STORAGE);
        permissionsHashMap.put(Manifest.permission.WRITE_EXTERNAL_STORAGE, RC_WRITE_EXTERNAL_STORAGE);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so the old activity is not held after detaching.
        onRequestPermissionListener = null;
    }

    @Override
    public void onPause() {
        super.onPause();
        onRequestPermissionListener.onPermissionsHelperPaused();
        if (alertDialog != null) {
            alertDialog.dismiss();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first permission is passed on, matching the single-permission requests made in
        // requestPermission.
        if (permissions.length == 0) {
            return;
        }
        handleRequestPermissionResult(requestCode, permissions[0], grantResults);
    }

    @Override
    public void onResume() {
        super.onResume();
        onRequestPermissionListener.onPermissionsHelperResumed();
    }

    public void requestPermission(String permission) {

        if (onRequestPermissionListener == null) {
            throw new RuntimeException(TAG + " has not been attached to the activity.");
        }

        int requestCode;
        try {
            // A permission missing from the map gives a null Integer, and unboxing it throws
            // NullPointerException, which is rethrown with a clearer message.
            requestCode = permissionsHashMap.get(permission);
        } catch (ClassCastException e) {
            throw new RuntimeException(TAG + " does not handle this permission. Modify the class to add support.", e);
        } catch (NullPointerException e) {
            throw new RuntimeException(TAG + " does not handle this permission. Modify the class to add support.", e);
        } catch (RuntimeException e) {
            throw new RuntimeException(TAG + " does not handle this permission. Modify the class to add support.", e);
        }

        // When the permission is already held, the granted callback runs at once and no system
        // dialog appears.
        if (hasPermission(permission)) {
            onRequestPermissionListener.onPermissionGranted(permission);
        } else {
            requestPermissions(new String[]{permission}, requestCode);
        }
    }

    public void setOnRequestPermissionListener(OnRequestPermissionListener onRequestPermissionListener) {
        this.onRequestPermissionListener = onRequestPermissionListener;
    }

    /**
     * Interface used by an activity that uses the PermissionsHelper.
     */
    public interface OnRequestPermissionListener {
        void onPermissionDenied(String permission);

        void onPermissionGranted(String permission);

        void onPermissionsHelperPaused();

        void onPermissionsHelperResumed();
    }
}
