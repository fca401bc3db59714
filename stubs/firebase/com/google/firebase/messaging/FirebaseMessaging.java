/*
 * Local stand-in for Firebase push messaging (not served here); NOT the real Firebase SDK.
 * Only the members the app calls, with the same names and packages.
 */
package com.google.firebase.messaging;

import android.util.Log;

import com.google.android.gms.tasks.Task;

/** Stand-in FirebaseMessaging: topic subscriptions are recorded in the log only. */
public class FirebaseMessaging {

    private static final FirebaseMessaging instance = new FirebaseMessaging();

    public static FirebaseMessaging getInstance() {
        return instance;
    }

    /** No push server here: the subscription completes at once. */
    public Task<Void> subscribeToTopic(String topic) {
        Log.d("FirebaseMessaging", "subscribeToTopic (local stand-in): " + topic);
        return new Task<>(null);
    }
}
