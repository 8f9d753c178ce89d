// Stand-in for Firebase Cloud Messaging: the service base class that receives pushes and new tokens.
// Nothing delivers pushes here; a test calls onMessageReceived/onNewToken as the platform would.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    public void onNewToken(String token) {
    }
}
