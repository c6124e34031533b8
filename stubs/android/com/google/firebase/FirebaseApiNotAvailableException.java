// Stand-in for Firebase's FirebaseApiNotAvailableException (Firebase is served by no registry here).
package com.google.firebase;

public class FirebaseApiNotAvailableException extends FirebaseException {

    public FirebaseApiNotAvailableException(String message) {
        super(message);
    }
}
