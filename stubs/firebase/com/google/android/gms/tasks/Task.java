/*
 * Local stand-in for Firebase push messaging (not served here); NOT the real Firebase SDK.
 * Only the members the app calls, with the same names and packages.
 */
package com.google.android.gms.tasks;

/** Stand-in Task: already complete with its result; listeners run at once, on the caller's thread. */
public class Task<TResult> {

    private final TResult result;

    public Task(TResult result) {
        this.result = result;
    }

    public Task<TResult> addOnSuccessListener(OnSuccessListener<? super TResult> listener) {
        listener.onSuccess(result);
        return this;
    }
}
