/*
 * Builds and shows AlertDialog and ProgressDialog instances, and dismisses them from any thread.
 * Each public createAlertDialog overload fills in nulls for the parts it doesn't take and passes
 * them to one private builder. That builder inflates a shared custom layout holding the title, the
 * message and any extra view, wires up the buttons, and shows the dialog. Both show paths swallow
 * a stale window token, so callers still get a dialog object back even when nothing appeared on
 * screen.
 */
package com.cyletix.vula.main;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.cyletix.vula.R;

/**
 * DialogUtils Helper Class
 *
 */
@SuppressWarnings("unused")
public class DialogUtils {

    public static AlertDialog createAlertDialog(Context con, String title, String message, Integer theme, boolean cancel) {
        // The positive button gets the platform's OK label and no callback, so tapping it only
        // closes the dialog.
        return createAlertDialog(con, title, message, theme, cancel, null, null, null, con.getString(android.R.string.ok), null, null, null, null, null);
    }

    public static AlertDialog createAlertDialog(Context con, String title, String message, Integer theme, boolean cancel, String posText, Runnable run) {
        return createAlertDialog(con, title, message, theme, cancel, null, null, null, posText, null, null, run, null, null);
    }

    public static AlertDialog createAlertDialog(Context con, String title, String message, Integer theme, boolean cancel, String posText, String negText,  Runnable run, Runnable negRun) {
        return createAlertDialog(con, title, message, theme, cancel, null, null, null, posText, negText, null, run, negRun, null);
    }

    public static AlertDialog createAlertDialog(Context con, String title, String message, Integer theme, boolean cancel, View view, String posText, String negText,  Runnable run, Runnable negRun) {
        return createAlertDialog(con, title, message, theme, cancel, view, null, null, posText, negText, null, run, negRun, null);
    }

    public static AlertDialog createAlertDialog(Context con, String title, Integer theme, boolean cancel, CharSequence[] items, DialogInterface.OnClickListener listener, String posText, Runnable run) {
        return createAlertDialog(con, title, null, theme, cancel, null, items, listener, posText, null, null, run, null, null);
    }

    /**
     * Takes a null theme to mean the context's own theme. A null or empty button text leaves that
     * button out. When items are given, the inflated layout becomes the custom title and the list
     * fills the body. Otherwise the layout is the whole body.
     */
    private static AlertDialog createAlertDialog(Context con, String title, String message, Integer theme, boolean cancel, View view, CharSequence[] items,
                                               DialogInterface.OnClickListener listener, String posText, String negText,  String neutralText, final Runnable run, final Runnable negRun, final Runnable neutralRun) {
        AlertDialog.Builder builder;
        if (theme == null) {
            builder = new AlertDialog.Builder(con);
        } else {
            builder = new AlertDialog.Builder(new ContextThemeWrapper(con, theme));
        }

        LayoutInflater inflater = (LayoutInflater) con.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View vulaView = inflater.inflate(R.layout.custom_dialog_view, null);

        // A non-null but empty items array counts as "no items" here, so the layout is still used
        // as the body.
        if (items != null && items.length != 0) {
            builder.setCustomTitle(vulaView);
        } else {
            builder.setView(vulaView);
        }

        LinearLayout root = (LinearLayout) vulaView.findViewById(R.id.root_view);
        TextView titleTV = (TextView) vulaView.findViewById(R.id.title);
        TextView messageTV = (TextView) vulaView.findViewById(R.id.message);

        // TextUtils.isEmpty covers both null and "", so a missing title shows as blank text.
        titleTV.setText(!TextUtils.isEmpty(title) ? title : "");
        if (items != null && items.length != 0) {
            // A list dialog hides the message field, so any message passed alongside items is not
            // displayed.
            messageTV.setVisibility(View.GONE);
        } else {
            messageTV.setText(!TextUtils.isEmpty(message) ? message : "");
        }
        builder.setCancelable(cancel);

        if (!TextUtils.isEmpty(posText)) {
            // The caller's callback runs before the dismiss, so it can still read the dialog's
            // state.
            builder.setPositiveButton(posText, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    if (run != null) {
                        run.run();
                    }
                    dialog.dismiss();
                }
            });
        }

        if (!TextUtils.isEmpty(negText)) {
            builder.setNegativeButton(negText, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    if (negRun != null) {
                        negRun.run();
                    }
                    dialog.dismiss();
                }
            });
        }

        if (!TextUtils.isEmpty(neutralText)) {
            builder.setNeutralButton(neutralText, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    if (neutralRun != null) {
                        neutralRun.run();
                    }
                    dialog.dismiss();
                }
            });
        }

        // This only checks for null, so an empty array still reaches setItems even though the
        // layout was set as the body above.
        if (items != null) {
            builder.setItems(items, listener);
        }

        // The extra view gets a fixed id so callers can find it later with findViewById. It goes
        // into root_view after the title and message.
        if (view != null) {
            view.setId(R.id.alert_dialog_item);
            root.addView(view);
        }

        // If show() throws, this unshown dialog from create() is what gets returned, so the result
        // is never null.
        AlertDialog dialog = builder.create();
        try {
            dialog = builder.show();
        } catch (WindowManager.BadTokenException e) {
            // Window token is no longer valid; the activity may not be running
        }

        return dialog;
    }

    /**
     * Posting to the UI thread lets background work close the dialog. A null dialog is ignored.
     */
    public static void dismissAlertDialog(Activity act, final AlertDialog dialog) {
        if (dialog != null) {
            act.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        dialog.dismiss();
                    } catch (IllegalArgumentException e) {
                        // View may already be detached from the window manager
                    }
                }
            });
        }
    }

    public static ProgressDialog createProgressDialog(Context con, String title, String message) {
        // With this overload, the progress dialog can be cancelled by default.
        return createProgressDialog(con, title, message, true);
    }

    public static ProgressDialog createProgressDialog(Context con, String title, String message, boolean cancel) {
        ProgressDialog dialog = new ProgressDialog(con);
        dialog.setTitle(title);
        dialog.setMessage(message);
        dialog.setCancelable(cancel);
        // Touching outside never closes it, even when it is cancelable. Only the back key can
        // cancel it.
        dialog.setCanceledOnTouchOutside(false);
        try {
            dialog.show();
        } catch (WindowManager.BadTokenException e) {
            // Window token is no longer valid; the activity may not be running
        }
        return dialog;
    }

    public static void dismissProgressDialog(Activity act, final ProgressDialog dialog) {
        if (dialog != null) {
            act.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        dialog.dismiss();
                    } catch (IllegalArgumentException e) {
                        // View may already be detached from the window manager
                    }
                }
            });
        }
    }
}
