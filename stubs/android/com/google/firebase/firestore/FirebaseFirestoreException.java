// Stand-in for Cloud Firestore's FirebaseFirestoreException (Firebase is served by no registry here).
package com.google.firebase.firestore;

import com.google.firebase.FirebaseException;

public class FirebaseFirestoreException extends FirebaseException {

    public FirebaseFirestoreException(String message) {
        super(message);
    }
}
