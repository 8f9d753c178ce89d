package com.cyletix.vula;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.cyletix.vula.start.Screens;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** What a screen shows, found as a user sees it, and taps on it; waits for the server's answers to show. */
final class Views {

    private Views() {
    }

    /** The texts shown by the views of the given id in the list's rows, in order. */
    static List<String> shown(Activity activity, int listId, int textId) {
        RecyclerView list = activity.findViewById(listId);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView text = list.getChildAt(i).findViewById(textId);
            if (text != null && text.isShown()) {
                texts.add(text.getText().toString().replace('\u00A0', ' '));
            }
        }
        return texts;
    }

    /** Lets the app run until the condition holds or 20 turns have passed: the server answers in its own time. */
    private static void waitFor(Screens screens, BooleanSupplier condition) throws Exception {
        for (int i = 0; i < 20 && !condition.getAsBoolean(); i++) {
            screens.follow();
        }
    }

    /** Lets the app run until the condition holds. */
    static void until(Screens screens, BooleanSupplier condition) throws Exception {
        waitFor(screens, condition);
        assertTrue(condition.getAsBoolean());
    }

    /** Waits for the list to show the texts (views of textId in its rows), then checks them. */
    static void assertListed(Screens screens, List<String> expected, Activity activity, int listId, int textId)
            throws Exception {
        waitFor(screens, () -> expected.equals(shown(activity, listId, textId)));
        assertEquals(expected, shown(activity, listId, textId));
    }

    private static boolean shows(View view, String text) {
        if (view instanceof TextView && view.isShown()
                && ((TextView) view).getText().toString().replace('\u00A0', ' ').equals(text)) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Taps the view showing the text (a button, or a list row) and returns the screen shown after. */
    static Activity tap(Screens screens, View within, String text) throws Exception {
        View found = find(within, text);
        assertNotNull("Nothing shows " + text, found);
        found.performClick();
        return screens.follow();
    }

    /** The shown text view of the text, or the row of a list that shows it; null if none. */
    static View find(View view, String text) {
        if (view instanceof RecyclerView) {
            RecyclerView list = (RecyclerView) view;
            for (int i = 0; i < list.getChildCount(); i++) {
                if (shows(list.getChildAt(i), text)) {
                    return list.getChildAt(i);
                }
            }
        }
        if (view instanceof TextView && shows(view, text)) {
            return view;
        }
        if (view instanceof ViewGroup && view.isShown()) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The row of the list that shows the text. */
    static View row(Activity activity, int listId, String text) {
        View row = find(activity.findViewById(listId), text);
        assertNotNull("No row shows " + text, row);
        return row;
    }

    /** The shown view of the given id (layouts repeat ids in hidden parts). */
    static View shownView(View view, int id) {
        if (!view.isShown()) {
            return null;
        }
        if (view.getId() == id) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = shownView(((ViewGroup) view).getChildAt(i), id);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The text of the view of this id within the view. */
    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** The title of the activity's action bar. */
    static String title(Activity activity) {
        return ((AppCompatActivity) activity).getSupportActionBar().getTitle().toString();
    }
}
