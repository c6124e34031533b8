// Stand-in for Cloud Firestore's DocumentReference (Firebase is served by no registry here); the
// store is FirebaseFirestore.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Map;

public class DocumentReference {

    private final FirebaseFirestore store;
    private final String path;

    DocumentReference(FirebaseFirestore store, String path) {
        this.store = store;
        this.path = path;
    }

    static String idOf(String path) {
        return path.substring(path.lastIndexOf('/') + 1);
    }

    public String getId() {
        return idOf(path);
    }

    public CollectionReference collection(String collectionPath) {
        // Firestore rejects a path that names no collection with IllegalArgumentException; this
        // stub joins it unchecked.
        return new CollectionReference(store, path + "/" + collectionPath);
    }

    @SuppressWarnings("unchecked")
    public Task<Void> set(Object data) {
        Object encoded = FirebaseFirestore.encode(data);
        if (!(encoded instanceof Map)) {
            return Tasks.forException(new IllegalArgumentException("Invalid data: a document must be an object or a map"));
        }
        return store.write(path, (Map<String, Object>) encoded);
    }

    public Task<Void> delete() {
        return store.write(path, null);
    }

    public Task<DocumentSnapshot> get() {
        return Tasks.forResult(new DocumentSnapshot(getId(), store.single(path).get(path)));
    }

    public ListenerRegistration addSnapshotListener(EventListener<DocumentSnapshot> listener) {
        return store.listen(path, false, listener);
    }
}
