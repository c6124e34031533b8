// Stand-in for Cloud Firestore's QueryDocumentSnapshot (Firebase is served by no registry here):
// a document that a collection snapshot holds, so it always exists.
package com.google.firebase.firestore;

import java.util.Map;

public class QueryDocumentSnapshot extends DocumentSnapshot {

    QueryDocumentSnapshot(String id, Map<String, Object> data) {
        super(id, data);
    }
}
