/*
 * Receives Firebase Cloud Messaging data pushes and turns each one into a system notification that
 * opens WelcomeActivity. It also sets the launcher badge count and rebroadcasts the push's type
 * and patient id inside the app. getNotificationId gives each patient and type its own
 * notification slot; onMessageReceived posts into that slot, and cancelNotification clears the
 * slot along with the chat lines saved for it in VulaPreferences. Chat pushes add to those saved
 * lines, so repeated chats about one patient collapse into a single inbox-style notification.
 * onNewToken stores every new push token and sends it to the server with the device id when a user
 * is logged in.
 */
package com.cyletix.vula.fcm;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.cyletix.vula.R;
import com.cyletix.vula.activity.WelcomeActivity;
import com.cyletix.vula.main.VulaUtils;
import com.cyletix.vula.model.user.SetToken;
import com.cyletix.vula.util.VulaPreferences;
import com.cyletix.vula.webservice.controller.UserApiController;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import me.leolin.shortcutbadger.ShortcutBadger;

import java.util.ArrayList;
import java.util.List;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    /**
     * Handles push notifications: shows a system notification and broadcasts the payload to the app.
     */

    public static final String FCM_PAYLOAD_TYPE = "type";
    public static final String FCM_PAYLOAD_MESSAGE = "message";
    public static final String FCM_PAYLOAD_NOTIFICATION_COUNT = "notification_count";
    public static final String FCM_PAYLOAD_PATIENT_ID = "patient_id";

    //Broadcast
    public final static String FCM_RECEIVED_INTENT = "com.cyletix.vula.fcm.PUSH_NOTIFICATION";
    public final static String FCM_EXTRA_BUNDLE = "FCM_BUNDLE";
    public final static String FCM_EXTRA_PATIENT_ID = "FCM_PATIENT_ID";
    public final static String FCM_EXTRA_TYPE = "FCM_TYPE";

    //Types of notification - this are the types we'll be working with.
    public final static String FCM_TYPE_CHAT = "chat";
    public final static String FCM_TYPE_PATIENT_UPDATE = "patient_update";
    public final static String FCM_TYPE_REFERRAL = "referral";
    public final static String FCM_TYPE_STATUS = "status";
    public final static String FCM_TYPE_ARCHIVAL = "close_comment";
    public final static String FCM_TYPE_HANDOVER = "handover";

    private static final String TAG = MyFirebaseMessagingService.class.getSimpleName();

    /**
     * Builds the id as the patient id times ten plus a per-type offset, then negates it. For
     * example, patient 42 with type chat gives 420 + 2 = 422, so the id is -422. Types without an
     * offset (patient_update, handover and any unknown type) all add 0 and share the slot -420. A
     * patient's types stay in separate slots only while every offset stays below ten.
     */
    public static int getNotificationId(String type, long patientId) {

        int notificationId = (int) patientId * 10;
        // type must not be null because equalsIgnoreCase is called on it; onMessageReceived
        // returns early on a null type before it gets here.
        if (type.equalsIgnoreCase(FCM_TYPE_ARCHIVAL))
            notificationId++;
        else if (type.equalsIgnoreCase(FCM_TYPE_CHAT))
            notificationId += 2;
        else if (type.equalsIgnoreCase(FCM_TYPE_REFERRAL))
            notificationId += 3;
        else if (type.equalsIgnoreCase(FCM_TYPE_STATUS))
            notificationId += 4;

        return -notificationId;
    }

    /**
     * Uses the same id derivation as onMessageReceived, so it clears exactly the slot that a push
     * of this type and patient posted into. Clearing the stored lines means the next chat push
     * starts a fresh single notification instead of appending to old ones.
     */
    public static void cancelNotification(Context context, String type, long patientId) {

        int notificationId = getNotificationId(type, patientId);
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);
        if (notificationManager != null)
            notificationManager.cancel(notificationId);

        //also remove it from the preference for this id
        VulaPreferences.removeNotificationsForId(context, notificationId);
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        super.onMessageReceived(remoteMessage);
        String message, type;
        if (remoteMessage == null)
            return;

        type = remoteMessage.getData().get(FCM_PAYLOAD_TYPE);
        message = remoteMessage.getData().get(FCM_PAYLOAD_MESSAGE);
        int notificationCount = VulaUtils.parseInt(remoteMessage.getData().get(FCM_PAYLOAD_NOTIFICATION_COUNT), 0);
        long patientId = VulaUtils.parseLong(remoteMessage.getData().get(FCM_PAYLOAD_PATIENT_ID), 0);

        // A payload without a type or message is dropped before anything is shown, badged or
        // broadcast.
        if (null == type || null == message)
            return;

        // Carried by the in-app broadcast at the end; the patient id goes in as a long here, while
        // the activity intent below gets it as a string.
        Bundle extraBundle = new Bundle();
        extraBundle.putString(FCM_EXTRA_TYPE, type);
        extraBundle.putLong(FCM_EXTRA_PATIENT_ID, patientId);

        int notificationId = getNotificationId(type, patientId);

        Intent notificationIntent = new Intent(this, WelcomeActivity.class);
        notificationIntent.putExtra("type", type);
        notificationIntent.putExtra("patient_id", String.valueOf(patientId));
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // The notification id is the request code, so pairs that share an id share one
        // PendingIntent, and its extras are replaced with those of the latest push.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, notificationId, notificationIntent,
                PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);

        // The raw type string doubles as the channel id; on Oreo and above a channel with that id
        // is created just before notify.
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, type);
        notificationBuilder.setAutoCancel(true);
        notificationBuilder.setPriority(NotificationCompat.PRIORITY_HIGH);
        notificationBuilder.setTicker(message);
        notificationBuilder.setContentIntent(pendingIntent);
        notificationBuilder.setDefaults(NotificationCompat.DEFAULT_LIGHTS | NotificationCompat.DEFAULT_VIBRATE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            notificationBuilder.setColor(ContextCompat.getColor(this, R.color.pn_color));
        }

        notificationBuilder.setSmallIcon(R.drawable.ic_stat_vula);

        Uri sound;
        try {
            // Points at the bundled notify_new sound; if building the URI throws, the system
            // default notification sound is used instead.
            sound = Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.notify_new);
        } catch (RuntimeException runtimeException) {
            sound = Settings.System.DEFAULT_NOTIFICATION_URI;
        }

        /**
         * Set notification sound for pre-oreo devices, else on oreo and above we use a channel and the user
         * has full control via the system settings
         */
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
            notificationBuilder.setSound(sound, AudioManager.STREAM_RING);

        //get the list of stored notifications for the current id if one exists
        List<String> notificationsForId = VulaPreferences.getNotificationsForId(getApplicationContext(), notificationId);

        // A chat push whose slot already has stored lines appends the new message, shows every
        // line in the inbox, and saves the longer list back. For example, two stored lines plus
        // this message give three lines, and the title is formatted with 3. A non-chat type or a
        // null list goes to the single-message branch.
        if (type.equalsIgnoreCase(FCM_TYPE_CHAT) && null != notificationsForId) {
            //collate all notifications for this id - we use inbox style
            NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();

            notificationsForId.add(message);
            for (String n : notificationsForId)
                inboxStyle.addLine(n);

            notificationBuilder.setContentTitle(getString(R.string.fcm_content_title_chat_multiple, notificationsForId.size()));
            notificationBuilder.setStyle(inboxStyle);

            VulaPreferences.setNotificationsForId(getApplicationContext(), notificationId, notificationsForId);
        } else {
            // patient_update and handover match none of these branches, so they get no content
            // title.
            if (type.equalsIgnoreCase(FCM_TYPE_ARCHIVAL))
                notificationBuilder.setContentTitle(getString(R.string.fcm_content_title_archival));
            else if (type.equalsIgnoreCase(FCM_TYPE_CHAT))
                notificationBuilder.setContentTitle(getString(R.string.fcm_content_title_chat_single));
            else if (type.equalsIgnoreCase(FCM_TYPE_REFERRAL))
                notificationBuilder.setContentTitle(getString(R.string.fcm_content_title_referral));
            else if (type.equalsIgnoreCase(FCM_TYPE_STATUS))
                notificationBuilder.setContentTitle(getString(R.string.fcm_content_title_status));

            notificationBuilder.setContentText(message);
            NotificationCompat.BigTextStyle notificationStyle = new NotificationCompat.BigTextStyle();
            notificationStyle.bigText(message);
            notificationBuilder.setStyle(notificationStyle);

            //save this notification for display later if applicable
            if (type.equalsIgnoreCase(MyFirebaseMessagingService.FCM_TYPE_CHAT)) {
                notificationsForId = new ArrayList<>();
                notificationsForId.add(message);
                VulaPreferences.setNotificationsForId(getApplicationContext(), notificationId, notificationsForId);
            }
        }

        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        if (null != notificationManager) {

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

                //create the channel for oreo and above, sound settings are taken care of by the system
                NotificationChannel notificationChannel = new NotificationChannel(type, type, NotificationManager.IMPORTANCE_DEFAULT);
                notificationChannel.enableLights(true);
                notificationChannel.enableVibration(true);
                notificationChannel.setSound(sound, new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                        .build());

                notificationBuilder.setChannelId(type);
                notificationManager.createNotificationChannel(notificationChannel);
            }

            // Posting under an id that is already shown replaces that notification rather than
            // adding a second one.
            notificationManager.notify(notificationId, notificationBuilder.build());
        }

        //set the overall unread count
        if (ShortcutBadger.isBadgeCounterSupported(this)) {
            // The badge shows the count sent in the payload (0 if the payload had none), not a
            // count kept on the device.
            ShortcutBadger.applyCount(this, notificationCount);
        }

        //broadcast to notify the app, so the update can be handled if the app is running
        Intent intent = new Intent(FCM_RECEIVED_INTENT);
        intent.putExtra(FCM_EXTRA_BUNDLE, extraBundle);
        sendBroadcast(intent);
    }

    @Override
    public void onNewToken(String token) {

        // Saved before the login check, so the token is kept even when nobody is logged in and
        // only the server call is skipped.
        VulaPreferences.setPushToken(getApplicationContext(), token);

        if (VulaPreferences.isLoggedIn(getApplicationContext())) {
            //post the updated token and device id to the server
            String deviceId = VulaPreferences.getDeviceId(this);
            UserApiController.setDeviceToken(new SetToken(deviceId, token));
        }
    }
}
