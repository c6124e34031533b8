// Stand-in for Firebase Auth's FirebaseAuthRecentLoginRequiredException (Firebase is served by no
// registry here): a sensitive change asked for long after the last sign-in.
package com.google.firebase.auth;

public class FirebaseAuthRecentLoginRequiredException extends FirebaseAuthException {

    public FirebaseAuthRecentLoginRequiredException(String errorCode, String message) {
        super(errorCode, message);
    }
}
