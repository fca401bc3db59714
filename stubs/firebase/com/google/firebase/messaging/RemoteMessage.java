/*
 * Local stand-in for Firebase push messaging (not served here); NOT the real Firebase SDK.
 * Only the members the app calls, with the same names and packages.
 */
package com.google.firebase.messaging;

import android.os.Bundle;

/**
 * Stand-in RemoteMessage: a push message as delivered in the service intent's extras, its
 * notification part under "gcm.notification.title" and "gcm.notification.body".
 */
public class RemoteMessage {

    static final String TITLE = "gcm.notification.title", BODY = "gcm.notification.body";

    private final Bundle extras;

    public RemoteMessage(Bundle extras) {
        this.extras = extras;
    }

    /** The notification part, or null for a message without one. */
    public Notification getNotification() {
        if (!extras.containsKey(TITLE) && !extras.containsKey(BODY))
            return null;
        return new Notification(extras.getString(TITLE), extras.getString(BODY));
    }

    /** Stand-in RemoteMessage.Notification: title and body. */
    public static class Notification {

        private final String title, body;

        Notification(String title, String body) {
            this.title = title;
            this.body = body;
        }

        public String getTitle() {
            return title;
        }

        public String getBody() {
            return body;
        }
    }
}
