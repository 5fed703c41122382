// Stand-in for Firestore's CollectionReference.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.*;

import java.util.UUID;

public class CollectionReference {
    private final String path;

    CollectionReference(String path) {
        this.path = path;
    }

    /**
     * Completes at once, unlike Firestore's server-acknowledged task.
     */
    public Task<DocumentReference> add(Object data) {
        DocumentReference document = new DocumentReference(path + "/" + UUID.randomUUID());
        document.set(data);
        return Tasks.forResult(document);
    }
}
