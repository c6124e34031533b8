// Stand-in for Cloud Firestore's ListenerRegistration (Firebase is served by no registry here).
package com.google.firebase.firestore;

public interface ListenerRegistration {

    void remove();
}
