/*
 * Local stand-in for Firebase push messaging (not served here); NOT the real Firebase SDK.
 * Only the members the app calls, with the same names and packages.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Stand-in FirebaseMessagingService: the service started with the com.google.firebase.MESSAGING_EVENT
 * intent for each push message; the message is that intent's extras, handed to onMessageReceived.
 */
public class FirebaseMessagingService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && intent.getExtras() != null)
            onMessageReceived(new RemoteMessage(intent.getExtras()));
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    /** Called for each message delivered; the app's receiver overrides it. */
    public void onMessageReceived(RemoteMessage message) {
    }
}
