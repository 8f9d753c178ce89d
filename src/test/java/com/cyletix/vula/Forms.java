package com.cyletix.vula;

import static com.cyletix.vula.Views.shownView;
import static com.cyletix.vula.Views.tap;
import static com.cyletix.vula.Views.text;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.cyletix.vula.activity.FormEditorActivity;
import com.cyletix.vula.activity.PracticesActivity;
import com.cyletix.vula.controller.adapters.FormEditorAdapter;
import com.cyletix.vula.start.Screens;
import com.cyletix.vula.widget.FormTextField;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Taps on the referral screens as a user makes them: the practices list, the form's rows, pop-up lists, dialogs. */
final class Forms {

    private Forms() {
    }

    /** Opens the form of the practice at this row of a facility's practices, as the app does from its list. */
    static Activity openNewReferral(Screens screens, long facilityId, String facilityName, int row) throws Exception {
        PracticesActivity.start(screens.shown(), null, facilityId, facilityName);
        RecyclerView practices = screens.follow().findViewById(R.id.recycler_practices);
        practices.findViewHolderForAdapterPosition(row).itemView.performClick();
        return screens.follow();
    }

    /** Taps the patient's row in Home's list; returns the patient's form, shown then. */
    static Activity openPatient(Screens screens, String patientName) throws Exception {
        Activity form = tap(screens, screens.shown().findViewById(R.id.patientListView), patientName);
        assertTrue(form instanceof FormEditorActivity);
        return form;
    }

    /** Taps the shown view of the given id in the form, scrolled to its end first for the footer's. */
    static Activity tapInForm(Screens screens, Activity form, int id, boolean footer) throws Exception {
        if (footer) {
            RecyclerView fields = form.findViewById(R.id.list_view);
            fields.scrollToPosition(fields.getAdapter().getItemCount() - 1);
            screens.follow();
        }
        shownView(form.getWindow().getDecorView(), id).performClick();
        return screens.follow();
    }

    /** The row of a field of the form shown, or its footer for null, scrolled into view. */
    static View row(Activity form, String fieldId) {
        RecyclerView list = form.findViewById(R.id.list_view);
        FormEditorAdapter adapter = (FormEditorAdapter) list.getAdapter();
        int position = fieldId == null ? adapter.getItemCount() - 1
                : adapter.getHeaderViewsCount() + adapter.getFieldPosition(fieldId);
        list.scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idle();
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** The header's row for the referee of a new or saved referral (its third row), scrolled into view. */
    static View refereeRow(Activity form) {
        RecyclerView list = form.findViewById(R.id.list_view);
        list.scrollToPosition(0);
        shadowOf(Looper.getMainLooper()).idle();
        return ((ViewGroup) list.findViewHolderForAdapterPosition(0).itemView).getChildAt(2);
    }

    static void type(Activity form, String fieldId, String text) {
        ((FormTextField) row(form, fieldId)).setText(text);
    }

    static void open(Activity form, String fieldId) {
        row(form, fieldId).findViewById(R.id.subform_layout).performClick();
    }

    static void refer(Activity form) {
        row(form, null).findViewById(R.id.button).performClick();
    }

    static void saveForLater(Activity form) {
        row(form, null).findViewById(R.id.link).performClick();
    }

    /** Fills the required fields of the seeded form; the gender and complaint are the first options. */
    static void fillRequired(Activity form, String firstName, String surname) {
        type(form, "first_name", firstName);
        type(form, "surname", surname);
        type(form, "age", "30");
        row(form, "gender").findViewById(0).performClick();
        row(form, "complaint").findViewById(R.id.text).performClick();
        pick(0);
    }

    /** Taps the item at this position of the pop-up list shown last. */
    static void pick(int position) {
        ListView list = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        list.performItemClick(null, position, position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The message of the app's dialog shown last. */
    static String message() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return ((TextView) dialog.findViewById(R.id.message)).getText().toString();
    }

    /** Taps a button (DialogInterface.BUTTON_POSITIVE...) of the alert shown last. */
    static void answer(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void yes() {
        answer(DialogInterface.BUTTON_POSITIVE);
    }

    /** Taps an item of the list the alert shown last offers. */
    static void choose(int item) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, item, item);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The texts of a Home list row: the patient's name and who it went to (or its saved state). */
    static String homeRow(Activity home, int position) {
        RecyclerView list = home.findViewById(R.id.patientListView);
        View row = list.findViewHolderForAdapterPosition(position).itemView;
        return text(row, R.id.patientName) + ": " + text(row, R.id.referalName);
    }

    static void tapHomeRow(Activity home, int position) {
        RecyclerView list = home.findViewById(R.id.patientListView);
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
    }
}
