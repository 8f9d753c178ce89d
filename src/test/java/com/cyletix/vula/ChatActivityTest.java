package com.cyletix.vula;

import static com.cyletix.vula.Forms.openPatient;
import static com.cyletix.vula.Forms.tapInForm;
import static com.cyletix.vula.Views.shownView;
import static com.cyletix.vula.Views.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.cyletix.vula.activity.ChatActivity;
import com.cyletix.vula.activity.FormEditorActivity;
import com.cyletix.vula.main.FormModel;
import com.cyletix.vula.model.messages.ChatMessage;
import com.cyletix.vula.start.Screens;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import server.StandInServer;

/** ChatActivity opened from a referral's form: the discussion of two users, its sending rules, burns advice. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class ChatActivityTest {

    /**
     * The running app for the current test. It is null until the test logs in, and it is
     * reassigned by switchUser, so later steps act on the new user's app.
     */
    private Screens screens;

    @After
    public void closeApp() {
        // Runs after each test, passed or failed. The null check covers a test that throws before
        // it logs in.
        if (screens != null) {
            screens.close();
        }
    }

    /** Opens the patient's form from Home's list and its chat from the form's chat button. */
    static Activity openChat(Screens screens, String patientName) throws Exception {
        // The chat is reached only through the patient's form, as a user would reach it.
        Activity form = openPatient(screens, patientName);
        form.findViewById(R.id.chat_button).performClick();
        Activity chat = screens.follow();
        // Fails fast if the chat button started some other screen.
        assertTrue(chat instanceof ChatActivity);
        return chat;
    }

    private static List<ChatMessage> messages(Activity chat) {
        // Reads items from the adapter rather than from child views, so messages scrolled off
        // screen are counted too. Each item is cast to ChatMessage.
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
            // Keeps list order. A photo message adds null here, since it carries only a picture
            // URL.
            texts.add(message.getText());
        }
        return texts;
    }

    private void send(Activity chat, String text) throws Exception {
        ((EditText) chat.findViewById(R.id.messageEditText)).setText(text);
        // An empty draft goes through the same click, which is how the second test checks that
        // nothing is sent.
        chat.findViewById(R.id.sendItem).performClick();
        // Lets the app handle the click before the caller checks the server or the list.
        screens.follow();
    }

    /** Picks a photo for the chat from the device's gallery. */
    private void sendPhoto(Activity chat) throws Exception {
        // Read permission is granted before the pick, so the chat's gallery path is not held up by
        // a permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // Writes a red JPEG into the gallery and gets the content Uri that the media store
        // resolves to that file.
        Uri picked = Device.galleryPicture(Color.RED);

        // The photo button sits before the text box.
        ((ViewGroup) chat.findViewById(R.id.messageEditText).getParent()).getChildAt(0).performClick();
        // Index 1 of the choice dialog the photo button opens, the gallery path this helper is
        // named for.
        Forms.choose(1);
        // The app must have started a chooser for a result. Peeking leaves it queued, so answer
        // can reply to it.
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(chat).peekNextStartedActivityForResult().intent.getAction());
        // Replies RESULT_OK with the picked Uri, as a gallery app would.
        screens.answer(Activity.RESULT_OK, new Intent().setData(picked));
    }

    @Test
    public void aTextAndAPhotoReachTheOtherUserWhoseAnswerComesBack() throws Exception {
        StandInServer server = TestServer.get();
        screens = TestApp.logIn("thandi@example.org", "secret1");
        Activity chat = openChat(screens, "Naledi Mokoena");
        // The conversation starts with one seed message, so in later lists index 1 is the sent
        // text, 2 the photo and 3 the reply.
        assertEquals(List.of("Please see this child today, injury to the left eye."), texts(chat));

        send(chat, "She is on her way to you.");
        sendPhoto(chat);
        // The photo is uploaded after the pick returns, so wait until server.lastMessage(2)
        // carries a picture_url.
        until(screens, () -> server.lastMessage(2).has("picture_url"));
        String pictureUrl = server.lastMessage(2).get("picture_url").getAsString();
        // The URL must name a picture the server actually stored, not just a field value.
        assertNotNull(TestServer.picture(pictureUrl));

        // switchUser returns a new Screens, which leaves the old chat activity stale, so the chat
        // is reopened for the second user.
        screens = TestApp.switchUser(screens, "peter@example.org", "secret2");
        chat = openChat(screens, "Naledi Mokoena");
        List<ChatMessage> received = messages(chat);
        assertEquals(3, received.size());
        assertEquals("She is on her way to you.", received.get(1).getText());
        // A photo message has no text, only the URL the upload produced.
        assertNull(received.get(2).getText());
        assertEquals(pictureUrl, received.get(2).getPictureUrl());
        send(chat, "Seen her, booked for theatre.");

        screens = TestApp.switchUser(screens, "thandi@example.org", "secret1");
        chat = openChat(screens, "Naledi Mokoena");
        // Index 3: the seed, the text, the photo, then the other user's reply.
        assertEquals("Seen her, booked for theatre.", texts(chat).get(3));
    }

    @Test
    public void aFailedSendIsRetriedByATapAnEmptyOneIsNotSentAndTheDraftIsKept() throws Exception {
        StandInServer server = TestServer.get();
        screens = TestApp.logIn("thandi@example.org", "secret1");
        Activity chat = openChat(screens, "Naledi Mokoena");
        // Kept for comparison: while the server's last message still equals this, nothing new was
        // stored.
        JsonObject seedMessage = server.lastMessage(2);

        send(chat, "");
        assertEquals(seedMessage, server.lastMessage(2));
        // The empty draft reached neither the server nor the list, which still holds only the
        // seed.
        assertEquals(1, messages(chat).size());

        // The next single request is answered with HTTP 500, so this send fails.
        server.failNext(1, 500);
        send(chat, "Can you see her today?");
        assertEquals(seedMessage, server.lastMessage(2));
        ListView list = chat.findViewById(R.id.listView);
        // Row 1, below the seed, is the failed message. Its status line shows the failure text.
        TextView status = list.getChildAt(1).findViewById(R.id.messageStatus);
        assertEquals(chat.getString(R.string.message_failed_status), status.getText().toString());
        // Tapping the failed row resends it. The resend is asynchronous, so wait until the server
        // holds it as its last message.
        shadowOf(list).performItemClick(1);
        until(screens, () -> "Can you see her today?".equals(server.lastMessage(2).get("text").getAsString()));

        ((EditText) chat.findViewById(R.id.messageEditText)).setText("Her mother will call");
        // A draft typed and then left with back must survive a return to the form and a reopening
        // of the chat.
        chat.onBackPressed();
        Activity form = screens.follow();
        assertTrue(form instanceof FormEditorActivity);
        form.findViewById(R.id.chat_button).performClick();
        chat = screens.follow();
        // The draft box is refilled on reopening.
        assertEquals("Her mother will call", ((EditText) chat.findViewById(R.id.messageEditText)).getText().toString());
        // The draft was not sent on leaving: the server's last message is still the retried text.
        assertEquals("Can you see her today?", server.lastMessage(2).get("text").getAsString());
    }

    @Test
    public void aPickedFileThatIsNoPictureLeavesTheChatReadyToSendAgain() throws Exception {
        screens = TestApp.logIn("thandi@example.org", "secret1");
        Activity chat = openChat(screens, "Naledi Mokoena");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // galleryPicture writes a real JPEG to picked.jpg in the cache dir. The next line
        // overwrites that same file, so the Uri it returns now resolves to text.
        Uri picked = Device.galleryPicture(Color.RED);
        // The gallery's file holds text, not a picture.
        Files.write(new File(RuntimeEnvironment.getApplication().getCacheDir(), "picked.jpg").toPath(), "not a picture".getBytes());

        ((ViewGroup) chat.findViewById(R.id.messageEditText).getParent()).getChildAt(0).performClick();
        Forms.choose(1);
        // The bad file comes back as an ordinary gallery result.
        screens.answer(Activity.RESULT_OK, new Intent().setData(picked));

        // The unreadable file adds no message, the upload spinner is hidden again and send is
        // enabled, so the user can carry on.
        assertEquals(1, messages(chat).size());
        assertEquals(View.GONE, chat.findViewById(R.id.upload_progress).getVisibility());
        assertTrue(chat.findViewById(R.id.sendItem).isEnabled());
    }

    @Test
    public void aPhotoTheServerHoldsAlreadyCountsAsUploaded() throws Exception {
        StandInServer server = TestServer.get();
        screens = TestApp.logIn("thandi@example.org", "secret1");
        Activity chat = openChat(screens, "Naledi Mokoena");

        // The chat's reload on return from the gallery, then the upload, are answered with 409: the server
        // has that picture already.
        server.failNext(2, 409);
        sendPhoto(chat);
        // Row 1 is the photo message sent after the seed.
        TextView status = ((ListView) chat.findViewById(R.id.listView)).getChildAt(1).findViewById(R.id.messageStatus);
        // The 409 answers must not mark the photo's row as failed. Only the absence of the failure
        // text is asserted.
        assertNotEquals(chat.getString(R.string.message_failed_status), status.getText().toString());
    }

    @Test
    public void burnsAdviceOnAReceivedBurnsReferralIsSentToTheChatAndRecorded() throws Exception {
        StandInServer server = TestServer.get();
        // Peter refers a burnt child through the Burns Unit, where Thandi is on call, and logs out.
        screens = TestApp.logIn("peter@example.org", "secret2");
        // The referring user makes a new referral. Its referee is the user who later sends the
        // burns advice.
        Activity referral = Forms.openNewReferral(screens, 1, "City General Hospital", 1);
        Forms.fillRequired(referral, "Lindiwe", "Dube");
        Forms.refer(referral);
        screens.follow();
        // The referral's server id, read from the form model before switchUser replaces the app.
        long id = FormModel.getInstance().getPatient().getPatientId();
        screens = TestApp.switchUser(screens, "thandi@example.org", "secret1");

        Activity form = openPatient(screens, "Lindiwe Dube");
        // The advice button must open a second FormEditorActivity, a sub-form, not refresh the
        // referral's own.
        Activity advice = tapInForm(screens, form, R.id.send_advice_button, true);
        assertTrue(advice instanceof FormEditorActivity && advice != form);
        // Fields 0 and 1 of the advice sub-form get the text. The later check looks for both
        // pieces in the sent message.
        RecyclerView adviceFields = advice.findViewById(R.id.list_view);
        ((EditText) adviceFields.getChildAt(0).findViewById(R.id.text)).setText("Burns unit");
        ((EditText) adviceFields.getChildAt(1).findViewById(R.id.text)).setText("Cool with water, cover with cling film.");
        // Submits the sub-form through its visible button.
        shownView(advice.getWindow().getDecorView(), R.id.button).performClick();
        Activity chat = screens.follow();

        assertTrue(chat instanceof ChatActivity);
        // The advice is sent in the background, so wait until the patient's info on the server
        // reports advice_sent as true.
        until(screens, () -> Boolean.parseBoolean(TestServer.info(server.patient(id), "advice_sent")));
        String sent = server.lastMessage(id).get("text").getAsString();
        assertTrue(sent, sent.contains("Burns unit") && sent.contains("Cool with water, cover with cling film."));
        // The sender is the referee now logged in, id 1 on this server, not the referring user.
        assertEquals(1, server.lastMessage(id).get("sender_id").getAsLong());
        // The advice shows in the chat as its first entry.
        assertEquals(sent, texts(chat).get(0));

        // Back on the referral, its own form is shown again, not the advice sub-form.
        chat.onBackPressed();
        // Back from the chat returns to the very same referral activity, and its forward_referral
        // view shows the referral's own form.
        assertSame(form, screens.follow());
        assertNotNull(shownView(form.getWindow().getDecorView(), R.id.forward_referral));
    }
}
