// Stand-in for Firebase's FirebaseNetworkException (Firebase is served by no registry here).
package com.google.firebase;

public class FirebaseNetworkException extends FirebaseException {

    public FirebaseNetworkException(String message) {
        super(message);
    }
}
