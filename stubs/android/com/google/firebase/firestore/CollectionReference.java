// Stand-in for Cloud Firestore's CollectionReference (Firebase is served by no registry here); the
// store is FirebaseFirestore.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashMap;

public class CollectionReference {

    private final FirebaseFirestore store;
    private final String path;

    CollectionReference(FirebaseFirestore store, String path) {
        this.store = store;
        this.path = path;
    }

    public DocumentReference document(String documentPath) {
        if (documentPath == null) {
            throw new NullPointerException("Provided document path must not be null.");
        }
        // Firestore rejects a path that names no document with IllegalArgumentException; this stub
        // joins the path unchecked.
        return new DocumentReference(store, path + "/" + documentPath);
    }

    public Task<QuerySnapshot> get() {
        return Tasks.forResult(new QuerySnapshot(store.children(path), new HashMap<>()));
    }

    public ListenerRegistration addSnapshotListener(EventListener<QuerySnapshot> listener) {
        return store.listen(path, true, listener);
    }
}
