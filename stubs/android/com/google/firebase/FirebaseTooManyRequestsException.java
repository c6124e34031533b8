// Stand-in for Firebase's FirebaseTooManyRequestsException (Firebase is served by no registry here).
package com.google.firebase;

public class FirebaseTooManyRequestsException extends FirebaseException {

    public FirebaseTooManyRequestsException(String message) {
        super(message);
    }
}
