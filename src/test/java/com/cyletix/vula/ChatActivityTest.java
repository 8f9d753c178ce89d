package com.cyletix.vula;

import static com.cyletix.vula.RecentFacilitiesScreenTest.shownView;
import static com.cyletix.vula.RecentFacilitiesScreenTest.tap;
import static com.cyletix.vula.RecentFacilitiesScreenTest.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.cyletix.vula.activity.ChatActivity;
import com.cyletix.vula.activity.FormEditorActivity;
import com.cyletix.vula.activity.HomeActivity;
import com.cyletix.vula.activity.WelcomeActivity;
import com.cyletix.vula.main.VulaConstants;
import com.cyletix.vula.model.messages.ChatMessage;
import com.cyletix.vula.start.Screens;
import com.cyletix.vula.widget.FormTextField;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import server.StandInServer;

/** ChatActivity opened from a referral's form: the discussion of two users, its sending rules, burns advice. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class ChatActivityTest {

    private Screens screens;

    @After
    public void closeApp() {
        if (screens != null) {
            screens.close();
        }
    }

    /** Opens the patient's form from Home's list and its chat from the form's chat button. */
    private Activity openChat(String patientName) throws Exception {
        Activity form = tap(screens, screens.shown().findViewById(R.id.patientListView), patientName);
        assertTrue(form instanceof FormEditorActivity);
        form.findViewById(R.id.chat_button).performClick();
        Activity chat = screens.follow();
        assertTrue(chat instanceof ChatActivity);
        return chat;
    }

    private static List<ChatMessage> messages(Activity chat) {
        ListAdapter adapter = ((ListView) chat.findViewById(R.id.listView)).getAdapter();
        List<ChatMessage> messages = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            messages.add((ChatMessage) adapter.getItem(i));
        }
        return messages;
    }

    private static List<String> texts(Activity chat) {
        List<String> texts = new ArrayList<>();
        for (ChatMessage message : messages(chat)) {
            texts.add(message.getText());
        }
        return texts;
    }

    private void send(Activity chat, String text) throws Exception {
        ((EditText) chat.findViewById(R.id.messageEditText)).setText(text);
        chat.findViewById(R.id.sendItem).performClick();
        screens.follow();
    }

    /** Picks a photo for the chat from the device's gallery. */
    private void sendPhoto(Activity chat) throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        File picked = new File(chat.getCacheDir(), "picked.jpg");
        Bitmap picture = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(picked)) {
            picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        RegisterActivityTest.MediaStoreProvider.path = picked.getAbsolutePath();
        Robolectric.setupContentProvider(RegisterActivityTest.MediaStoreProvider.class, MediaStore.AUTHORITY);

        // The photo button sits before the text box.
        ((ViewGroup) chat.findViewById(R.id.messageEditText).getParent()).getChildAt(0).performClick();
        ListView options = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        options.performItemClick(options.getAdapter().getView(1, null, options), 1, 1);
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(chat).peekNextStartedActivityForResult().intent.getAction());
        screens.answer(Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/7")));
    }

    /** Starts the app again, logs out from Home's drawer and logs the other user in through Welcome. */
    private void switchUser(String email, String password) throws Exception {
        screens.close();
        screens = new Screens();
        Activity home = screens.launch();
        DrawerLayout drawer = home.findViewById(R.id.drawer_layout);
        drawer.openDrawer(GravityCompat.START);
        settle(drawer);
        ListView items = home.findViewById(R.id.navList);
        items.performItemClick(items.getChildAt(5), 5, 5);
        settle(drawer);
        Activity welcome = screens.follow();
        assertTrue(welcome instanceof WelcomeActivity);
        ((FormTextField) welcome.findViewById(R.id.emailEditText)).setText(email);
        ((FormTextField) welcome.findViewById(R.id.passwordEditText)).setText(password);
        welcome.findViewById(R.id.loginButton).performClick();
        assertTrue(screens.follow() instanceof HomeActivity);
    }

    private static void settle(DrawerLayout drawer) {
        for (int frame = 0; frame < 40; frame++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            drawer.computeScroll();
        }
    }

    @Test
    public void aTextAndAPhotoReachTheOtherUserWhoseAnswerComesBack() throws Exception {
        StandInServer server = TestServer.get();
        screens = TestApp.logIn("thandi@example.org", "secret1");
        Activity chat = openChat("Naledi Mokoena");
        assertEquals(List.of("Please see this child today, injury to the left eye."), texts(chat));

        send(chat, "She is on her way to you.");
        sendPhoto(chat);
        until(screens, () -> server.lastMessage(2).has("picture_url"));
        String pictureUrl = server.lastMessage(2).get("picture_url").getAsString();
        try (InputStream in = new URL(VulaConstants.WebService.BASE_URL + pictureUrl).openStream()) {
            assertNotNull(BitmapFactory.decodeStream(in));
        }

        switchUser("peter@example.org", "secret2");
        chat = openChat("Naledi Mokoena");
        List<ChatMessage> received = messages(chat);
        assertEquals(3, received.size());
        assertEquals("She is on her way to you.", received.get(1).getText());
        assertNull(received.get(2).getText());
        assertEquals(pictureUrl, received.get(2).getPictureUrl());
        send(chat, "Seen her, booked for theatre.");

        switchUser("thandi@example.org", "secret1");
        chat = openChat("Naledi Mokoena");
        assertEquals("Seen her, booked for theatre.", texts(chat).get(3));
    }

    @Test
    public void aFailedSendIsRetriedByATapAnEmptyOneIsNotSentAndTheDraftIsKept() throws Exception {
        StandInServer server = TestServer.get();
        screens = TestApp.logIn("thandi@example.org", "secret1");
        Activity chat = openChat("Naledi Mokoena");
        JsonObject seedMessage = server.lastMessage(2);

        send(chat, "");
        assertEquals(seedMessage, server.lastMessage(2));
        assertEquals(1, messages(chat).size());

        server.failNext(1, 500);
        send(chat, "Can you see her today?");
        assertEquals(seedMessage, server.lastMessage(2));
        ListView list = chat.findViewById(R.id.listView);
        TextView status = list.getChildAt(1).findViewById(R.id.messageStatus);
        assertEquals(chat.getString(R.string.message_failed_status), status.getText().toString());
        shadowOf(list).performItemClick(1);
        until(screens, () -> "Can you see her today?".equals(server.lastMessage(2).get("text").getAsString()));

        ((EditText) chat.findViewById(R.id.messageEditText)).setText("Her mother will call");
        chat.onBackPressed();
        Activity form = screens.follow();
        assertTrue(form instanceof FormEditorActivity);
        form.findViewById(R.id.chat_button).performClick();
        chat = screens.follow();
        assertEquals("Her mother will call", ((EditText) chat.findViewById(R.id.messageEditText)).getText().toString());
        assertEquals("Can you see her today?", server.lastMessage(2).get("text").getAsString());
    }

    /** What Peter's app sends to the stand-in server; returns the answer's data. */
    private static JsonObject post(String path, String token, String json) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(VulaConstants.WebService.BASE_URL + path).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json");
        if (token != null) {
            connection.setRequestProperty("X-Auth-Token", token);
        }
        connection.getOutputStream().write(json.getBytes(StandardCharsets.UTF_8));
        try (InputStream in = connection.getInputStream()) {
            JsonElement data = JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8))
                    .getAsJsonObject().get("data");
            return data != null && data.isJsonObject() ? data.getAsJsonObject() : null;
        }
    }

    private static boolean adviceSent(JsonObject patient) {
        for (JsonElement info : patient.getAsJsonArray("patient_info")) {
            if ("advice_sent".equals(info.getAsJsonObject().get("type").getAsString())) {
                return Boolean.parseBoolean(info.getAsJsonObject().get("value").getAsString());
            }
        }
        return false;
    }

    @Test
    public void burnsAdviceOnAReceivedBurnsReferralIsSentToTheChatAndRecorded() throws Exception {
        StandInServer server = TestServer.get();
        screens = TestApp.logIn("thandi@example.org", "secret1");
        // Peter refers a burnt child (burns specialisation 3) to Thandi's Burns Unit.
        String peter = post("login", null, "{\"username\":\"peter@example.org\",\"password\":\"secret2\"}")
                .get("session_id").getAsString();
        long id = post("patients/add", peter, "{\"first_name\":\"Lindiwe\",\"surname\":\"Dube\",\"specialisation_id\":3}")
                .get("patient_id").getAsLong();
        post("patients/" + id + "/refer", peter, "{\"practice_id\":1}");
        screens.close();
        screens = new Screens();
        screens.launch();

        Activity form = tap(screens, screens.shown().findViewById(R.id.patientListView), "Lindiwe Dube");
        RecyclerView fields = form.findViewById(R.id.list_view);
        fields.scrollToPosition(fields.getAdapter().getItemCount() - 1);
        screens.follow();
        shownView(form.getWindow().getDecorView(), R.id.send_advice_button).performClick();
        Activity advice = screens.follow();
        assertTrue(advice instanceof FormEditorActivity && advice != form);
        RecyclerView adviceFields = advice.findViewById(R.id.list_view);
        ((EditText) adviceFields.getChildAt(0).findViewById(R.id.text)).setText("Burns unit");
        ((EditText) adviceFields.getChildAt(1).findViewById(R.id.text)).setText("Cool with water, cover with cling film.");
        shownView(advice.getWindow().getDecorView(), R.id.button).performClick();
        Activity chat = screens.follow();

        assertTrue(chat instanceof ChatActivity);
        until(screens, () -> adviceSent(server.patient(id)));
        String sent = server.lastMessage(id).get("text").getAsString();
        assertTrue(sent, sent.contains("Burns unit") && sent.contains("Cool with water, cover with cling film."));
        assertEquals(1, server.lastMessage(id).get("sender_id").getAsLong());
        assertEquals(sent, texts(chat).get(0));

        // Back on the referral, its own form is shown again, not the advice sub-form.
        chat.onBackPressed();
        assertSame(form, screens.follow());
        assertNotNull(shownView(form.getWindow().getDecorView(), R.id.forward_referral));
    }
}
