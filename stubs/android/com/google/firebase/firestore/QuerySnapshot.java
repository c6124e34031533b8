// Stand-in for Cloud Firestore's QuerySnapshot (Firebase is served by no registry here): the
// documents of a collection and the changes since the snapshot before.
package com.google.firebase.firestore;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Unlike Firestore's QuerySnapshot, this one is not Iterable over its documents and has no size()
 * or getMetadata(), so only the getters below exist.
 */
public class QuerySnapshot {

    private final List<DocumentSnapshot> documents = new ArrayList<>();
    private final List<DocumentChange> changes = new ArrayList<>();

    QuerySnapshot(Map<String, Map<String, Object>> now, Map<String, Map<String, Object>> before) {
        for (Map.Entry<String, Map<String, Object>> entry : now.entrySet()) {
            QueryDocumentSnapshot document = new QueryDocumentSnapshot(entry.getKey(), entry.getValue());
            documents.add(document);
            Map<String, Object> old = before.get(entry.getKey());
            if (old == null) {
                changes.add(new DocumentChange(DocumentChange.Type.ADDED, document));
            } else if (!old.equals(entry.getValue())) {
                changes.add(new DocumentChange(DocumentChange.Type.MODIFIED, document));
            }
        }
        for (Map.Entry<String, Map<String, Object>> entry : before.entrySet()) {
            if (!now.containsKey(entry.getKey())) {
                changes.add(new DocumentChange(DocumentChange.Type.REMOVED, new QueryDocumentSnapshot(entry.getKey(), entry.getValue())));
            }
        }
    }

    public List<DocumentSnapshot> getDocuments() {
        return new ArrayList<>(documents);
    }

    public List<DocumentChange> getDocumentChanges() {
        return new ArrayList<>(changes);
    }

    public boolean isEmpty() {
        return documents.isEmpty();
    }
}
