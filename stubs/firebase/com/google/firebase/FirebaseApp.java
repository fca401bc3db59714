/*
 * Local stand-in for Firebase push messaging (not served here); NOT the real Firebase SDK.
 * Only the members the app calls, with the same names and packages.
 */
package com.google.firebase;

import android.content.Context;

/** Stand-in FirebaseApp: one default app per process, made by initializeApp. */
public class FirebaseApp {

    private static FirebaseApp instance;

    public static synchronized FirebaseApp initializeApp(Context context) {
        if (instance == null)
            instance = new FirebaseApp();
        return instance;
    }

    /** The default app, or null before initializeApp. */
    public static synchronized FirebaseApp getInstance() {
        return instance;
    }
}
