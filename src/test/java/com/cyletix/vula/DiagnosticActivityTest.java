package com.cyletix.vula;

import static com.cyletix.vula.Views.text;
import static com.cyletix.vula.Views.title;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.cyletix.vula.activity.FullScreenImageActivity;
import com.cyletix.vula.activity.HomeActivity;
import com.cyletix.vula.activity.diagnostic.DiagnosticActivity;
import com.cyletix.vula.lib.DiagnosticsCache;
import com.cyletix.vula.start.Screens;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import server.StandInServer;

/** Clinical support from Home's drawer: the diagnostic tree of the stand-in server, a leaf's FAQs and picture. */
@RunWith(RobolectricTestRunner.class)
public class DiagnosticActivityTest {

    /**
     * Every test here logs in first, so closeApp needs no null check.
     */
    private Screens screens;

    @After
    public void closeApp() {
        screens.close();
    }

    /** Opens Clinical support from Home's drawer and chooses its only speciality; the tree's root is shown. */
    private DiagnosticActivity openClinicalSupport() throws Exception {
        // Drawer position 2 must open DiagnosticActivity; the cast throws if it does not.
        DiagnosticActivity diagnostics = (DiagnosticActivity) TestApp.openFromDrawer(screens, 2);
        // Tapping the only speciality at position 0 loads the tree's root, and follow lets it
        // appear.
        shadowOf((ListView) diagnostics.findViewById(R.id.specialisationList)).performItemClick(0);
        screens.follow();
        return diagnostics;
    }

    private static View shownFragment(Activity activity) {
        for (Fragment fragment : ((FragmentActivity) activity).getSupportFragmentManager().getFragments()) {
            // Hidden fragments of earlier levels stay in the manager, so only a visible one with a
            // view counts as the level on screen. Returns null if there is none.
            if (fragment.isVisible() && fragment.getView() != null) {
                return fragment.getView();
            }
        }
        return null;
    }

    private static ListView list(Activity activity) {
        // The shown level's list: its children at a branch, or its FAQs at a leaf.
        return shownFragment(activity).findViewById(R.id.listView);
    }

    private void tap(Activity activity, int position) throws Exception {
        shadowOf(list(activity)).performItemClick(position);
        screens.follow();
    }

    private void back(Activity activity) throws Exception {
        // Back pops one level inside the same activity. At the root it leaves for Home.
        activity.onBackPressed();
        screens.follow();
    }

    @Test
    public void theTreeIsBrowsedDownToALeafsFaqsAndPictureAndBackUp() throws Exception {
        screens = TestApp.logIn("thandi@example.org", "secret1");
        DiagnosticActivity diagnostics = openClinicalSupport();
        assertEquals("Ophthalmology", title(diagnostics));
        // The root has two children: a first branch with a leaf below it, and a second branch.
        assertEquals(2, list(diagnostics).getCount());

        tap(diagnostics, 0);
        assertEquals("Burns", title(diagnostics));
        tap(diagnostics, 0);
        assertEquals("Minor burn", title(diagnostics));
        // At a leaf, this view holds the description, urgency icon and picture above the FAQ list.
        View leaf = diagnostics.findViewById(R.id.diagnosticLeafListItem);
        assertEquals("Superficial burn under 10% of body surface", text(leaf, R.id.descriptionTextView));
        ImageView urgency = leaf.findViewById(R.id.severityIcon);
        // The icon is identified by the drawable resource it was created from.
        assertEquals(R.drawable.ic_no_referral, shadowOf(urgency.getDrawable()).getCreatedFromResId());
        ListView faqs = list(diagnostics);
        assertEquals(1, faqs.getCount());
        // The FAQ row is built straight from the adapter, so it is checked without depending on
        // layout.
        View faq = faqs.getAdapter().getView(0, null, faqs);
        assertEquals("Should blisters be popped?", text(faq, R.id.titleTextView));
        assertEquals("No, leave them intact.", text(faq, R.id.descriptionTextView));

        leaf.findViewById(R.id.imageView).performClick();
        Activity picture = screens.follow();
        assertTrue(picture instanceof FullScreenImageActivity);
        // The picture screen gets the leaf's image path as an extra and the leaf's name as its
        // title.
        assertEquals("media/diagnostics/1.png", picture.getIntent().getStringExtra(FullScreenImageActivity.EXTRA_IMAGE_PATH));
        assertEquals("Minor burn", title(picture));

        // Back closes the picture and then climbs leaf to branch to root; the last back leaves for
        // Home.
        back(picture);
        back(diagnostics);
        assertEquals("Burns", title(diagnostics));
        back(diagnostics);
        assertEquals("Ophthalmology", title(diagnostics));
        back(diagnostics);
        assertTrue(screens.shown() instanceof HomeActivity);
    }

    @Test
    public void aSecondVisitWithinTheDayIsAnsweredFromTheCache() throws Exception {
        StandInServer server = TestServer.get();
        screens = TestApp.logIn("peter@example.org", "secret2");
        DiagnosticActivity first = openClinicalSupport();
        assertEquals(2, list(first).getCount());
        // The first visit fetched the tree and filled the cache.
        back(first);

        // Any request now goes unanswered: only the cache can show the tree.
        server.failNext(10, 0);
        DiagnosticActivity second = openClinicalSupport();
        // Both the root and a branch below it come from the cache, so tapping the second child
        // still shows its title.
        assertEquals(2, list(second).getCount());
        tap(second, 1);
        assertEquals("Eyes", title(second));
    }

    @Test
    public void offlineWithNoCacheTheOfflineNoticeIsShown() throws Exception {
        StandInServer server = TestServer.get();
        screens = TestApp.logIn("peter@example.org", "secret2");
        // A new install: no diagnostics cached yet.
        ReflectionHelpers.setStaticField(DiagnosticsCache.class, "instance", null);
        // Offline as well as unanswered, so neither the connectivity check nor a request can
        // supply the tree.
        Device.offline();
        server.failNext(10, 0);

        DiagnosticActivity diagnostics = openClinicalSupport();
        // The list stays empty and a toast gives the no-connection message.
        assertEquals(0, list(diagnostics).getCount());
        assertEquals(diagnostics.getString(R.string.message_internet_connection_not_available),
                ShadowToast.getTextOfLatestToast());
    }
}
