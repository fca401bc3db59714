/*
 * Local stand-in for Firebase push messaging (not served here); NOT the real Firebase SDK.
 * Only the members the app calls, with the same names and packages.
 */
package com.google.firebase.iid;

/** Stand-in InstanceIdResult: the push token. */
public class InstanceIdResult {

    private final String token;

    InstanceIdResult(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }
}
