// Stand-in for Cloud Firestore's SnapshotMetadata (Firebase is served by no registry here). The
// in-process store commits each write at once, so no snapshot has writes pending.
package com.google.firebase.firestore;

public class SnapshotMetadata {

    public boolean hasPendingWrites() {
        return false;
    }
}
