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
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.cyletix.vula.activity.ChatActivity;
import com.cyletix.vula.activity.FormEditorActivity;
import com.cyletix.vula.activity.WelcomeActivity;
import com.cyletix.vula.fcm.MyFirebaseMessagingService;
import com.cyletix.vula.model.messages.ChatMessage;
import com.cyletix.vula.start.Screens;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;

import server.StandInServer;

/** Pushes handed to the messaging service as the platform would, and the screens they lead to. */
@RunWith(RobolectricTestRunner.class)
public class PushNotificationTest {

    private static void push(String type, String patientId, String message) {
        Bundle data = new Bundle();
        data.putString("type", type);
        data.putString("patient_id", patientId);
        data.putString("message", message);
        data.putString("notification_count", "1");
        Robolectric.setupService(MyFirebaseMessagingService.class).onMessageReceived(new RemoteMessage(data));
    }

    private static ShadowNotificationManager notifications() {
        Context app = RuntimeEnvironment.getApplication();
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    /** Sends a chat message to the server from another user's app. */
    private static void sendAs(StandInServer server, String email, String password, long patientId, String text)
            throws Exception {
        JsonObject login = new JsonObject();
        login.addProperty("username", email);
        login.addProperty("password", password);
        String session = JsonParser.parseString(post(server, "login", null, login))
                .getAsJsonObject().getAsJsonObject("data").get("session_id").getAsString();
        JsonObject message = new JsonObject();
        message.addProperty("text", text);
        post(server, "patients/" + patientId + "/discussion", session, message);
    }

    private static String post(StandInServer server, String path, String session, JsonObject body) throws Exception {
        HttpURLConnection http = (HttpURLConnection) new URL(server.baseUrl() + "api/2.6/app/android/" + path)
                .openConnection();
        http.setRequestMethod("POST");
        http.setRequestProperty("Content-Type", "application/json");
        if (session != null) {
            http.setRequestProperty("X-Auth-Token", session);
        }
        http.setDoOutput(true);
        try (OutputStream out = http.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(200, http.getResponseCode());
        return new String(http.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    @Test
    public void aChatPushPostsANotificationWhoseTapOpensThePatientsChat() throws Exception {
        Screens screens = TestApp.logIn("thandi@example.org", "secret1");
        push("chat", "2", "Peter: seen her");
        push("chat", "2", "Peter: booked for today");

        List<Notification> posted = notifications().getAllNotifications();
        assertEquals(1, posted.size());
        Notification notification = posted.get(0);
        assertEquals("chat", notification.getChannelId());
        assertEquals("2 new messages", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(2, notification.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES).length);
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(WelcomeActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("chat", tap.getStringExtra("type"));
        assertEquals("2", tap.getStringExtra("patient_id"));

        Activity shown = screens.start(tap);
        assertTrue(shown instanceof ChatActivity);
        assertEquals("Naledi Mokoena", ((AppCompatActivity) shown).getSupportActionBar().getTitle().toString());
        assertTrue(notifications().getAllNotifications().isEmpty());
        screens.close();
    }

    @Test
    public void aChatPushForTheOpenChatRefreshesIt() throws Exception {
        StandInServer server = TestServer.get();
        Screens screens = TestApp.logIn("thandi@example.org", "secret1");
        RecyclerView patients = screens.shown().findViewById(R.id.patientListView);
        for (int i = 0; i < patients.getChildCount(); i++) {
            View item = patients.getChildAt(i);
            if (((TextView) item.findViewById(R.id.patientName)).getText().toString().contains("Naledi")) {
                item.performClick();
            }
        }
        Activity form = screens.follow();
        assertTrue(form instanceof FormEditorActivity);
        form.findViewById(R.id.chat_button).performClick();
        Activity chat = screens.follow();
        assertTrue(chat instanceof ChatActivity);
        ListAdapter messages = ((ListView) chat.findViewById(R.id.listView)).getAdapter();
        int before = messages.getCount();

        sendAs(server, "peter@example.org", "secret2", 2, "Seen her, booked for today.");
        push("chat", "2", "Peter: Seen her, booked for today.");
        screens.follow();

        assertEquals(before + 1, messages.getCount());
        assertEquals("Seen her, booked for today.", ((ChatMessage) messages.getItem(before)).getText());
        assertTrue(notifications().getAllNotifications().isEmpty());
        screens.close();
    }

    @Test
    public void aNewTokenReachesTheServerWhenLoggedIn() throws Exception {
        StandInServer server = TestServer.get();
        Screens screens = TestApp.logIn("thandi@example.org", "secret1");

        Robolectric.setupService(MyFirebaseMessagingService.class).onNewToken("token-after-refresh");
        screens.follow();

        assertEquals("token-after-refresh", server.deviceToken("thandi@example.org"));
        screens.close();
    }
}
