/*
 * Feeds data messages to a MyFirebaseMessagingService set up by Robolectric, then checks the
 * notifications it posts, the WelcomeActivity intent each carries and the screen that intent leads
 * to. It also covers a chat push arriving while that chat is open and a refreshed token being sent
 * to the server. Each test logs in first and closes its own Screens at its end.
 */
package com.cyletix.vula;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.cyletix.vula.activity.ChatActivity;
import com.cyletix.vula.activity.FormEditorActivity;
import com.cyletix.vula.activity.WelcomeActivity;
import com.cyletix.vula.fcm.MyFirebaseMessagingService;
import com.cyletix.vula.model.messages.ChatMessage;
import com.cyletix.vula.start.Screens;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.List;

import server.StandInServer;

/** Pushes handed to the messaging service as the platform would, and the screens they lead to. */
@RunWith(RobolectricTestRunner.class)
public class PushNotificationTest {

    /**
     * Builds the payload the service reads: type, patient_id and the line to show, with
     * notification_count always "1" here. A new service instance handles each push, so the merging
     * checked below happens across instances.
     */
    private static void push(String type, String patientId, String message) {
        Bundle data = new Bundle();
        data.putString("type", type);
        data.putString("patient_id", patientId);
        data.putString("message", message);
        data.putString("notification_count", "1");
        Robolectric.setupService(MyFirebaseMessagingService.class).onMessageReceived(new RemoteMessage(data));
    }

    /**
     * Robolectric's shadow of the system NotificationManager, fetched fresh on each call.
     */
    private static ShadowNotificationManager notifications() {
        Context app = RuntimeEnvironment.getApplication();
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    @Test
    public void aPushPostsANotificationWhoseTapOpensThePatientsChatOrItsNewReferral() throws Exception {
        Screens screens = TestApp.logIn("thandi@example.org", "secret1");
        push("chat", "2", "Peter: seen her");
        push("chat", "2", "Peter: booked for today");

        // One notification after two pushes shows they were merged, not stacked; its title counts
        // the messages and its inbox lines hold one per push.
        List<Notification> posted = notifications().getAllNotifications();
        assertEquals(1, posted.size());
        Notification notification = posted.get(0);
        assertEquals("chat", notification.getChannelId());
        assertEquals("2 new messages", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(2, notification.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES).length);
        // The tap intent is read back from the PendingIntent; it targets WelcomeActivity, which
        // routes on the type and patient_id extras.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(WelcomeActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("chat", tap.getStringExtra("type"));
        assertEquals("2", tap.getStringExtra("patient_id"));

        // Starting it passes through Welcome to the chat of patient 2, titled with her name, and
        // opening that chat clears the notification.
        Activity shown = screens.start(tap);
        assertTrue(shown instanceof ChatActivity);
        assertEquals("Naledi Mokoena", Views.title(shown));
        assertTrue(notifications().getAllNotifications().isEmpty());

        // Peter refers a patient not yet on Thandi's phone: the tap opens its form, fetched from the server.
        long id = TestServer.refer(TestServer.session("peter@example.org", "secret2"),
                "{\"first_name\":\"Lindiwe\",\"surname\":\"Dube\"}", 1);
        // The pushed id is the server's new referral id, so the form is one the phone has never
        // stored.
        push("referral", String.valueOf(id), "Peter referred a patient");
        // get(0) is the referral's notification, since opening the chat above cleared the chat
        // one.
        tap = shadowOf(notifications().getAllNotifications().get(0).contentIntent).getSavedIntent();
        shown = screens.start(tap);
        assertTrue(shown instanceof FormEditorActivity);
        assertEquals("Lindiwe Dube", Views.text(Forms.row(shown, "patient_details"), R.id.first_name_and_surname));
        screens.close();
    }

    @Test
    public void aChatPushForTheOpenChatRefreshesIt() throws Exception {
        Screens screens = TestApp.logIn("thandi@example.org", "secret1");
        // Naledi Mokoena is patient 2 on the server, the same id the push below names.
        Activity chat = ChatActivityTest.openChat(screens, "Naledi Mokoena");
        ListAdapter messages = ((ListView) chat.findViewById(R.id.listView)).getAdapter();
        // The count before the push; the list should grow by exactly Peter's one message.
        int before = messages.getCount();

        // Peter's app sends a message.
        JsonObject message = new JsonObject();
        message.addProperty("text", "Seen her, booked for today.");
        // Posted through Peter's own session, so the message is on the server before the push
        // tells the app.
        TestServer.post("patients/2/discussion", TestServer.session("peter@example.org", "secret2"), message.toString());
        push("chat", "2", "Peter: Seen her, booked for today.");
        // Following lets the refresh started by the push complete while the chat is in front.
        screens.follow();

        // The new message lands at index before, the end of the list.
        assertEquals(before + 1, messages.getCount());
        assertEquals("Seen her, booked for today.", ((ChatMessage) messages.getItem(before)).getText());
        // No notification is posted for a chat that is already open.
        assertTrue(notifications().getAllNotifications().isEmpty());
        screens.close();
    }

    @Test
    public void aNewTokenReachesTheServerWhenLoggedIn() throws Exception {
        StandInServer server = TestServer.get();
        Screens screens = TestApp.logIn("thandi@example.org", "secret1");

        // Called directly on a fresh service while Thandi is logged in; following lets the upload
        // finish before the server is checked.
        Robolectric.setupService(MyFirebaseMessagingService.class).onNewToken("token-after-refresh");
        screens.follow();

        assertEquals("token-after-refresh", server.deviceToken("thandi@example.org"));
        screens.close();
    }
}
