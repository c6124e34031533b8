// Stand-in for Firebase's FirebaseException (Firebase is served by no registry here).
package com.google.firebase;

public class FirebaseException extends Exception {

    public FirebaseException(String message) {
        super(message);
    }
}
