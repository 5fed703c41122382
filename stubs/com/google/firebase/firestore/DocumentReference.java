// Stand-in for Firestore's DocumentReference.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.*;

public class DocumentReference {
    private final String path;

    DocumentReference(String path) {
        this.path = path;
    }

    /**
     * Completes at once, unlike Firestore's server-acknowledged task.
     */
    public Task<Void> set(Object data) {
        FirebaseFirestore.getInstance().documents.put(path, data);
        return Tasks.forResult(null);
    }

    public String getId() {
        return path.substring(path.lastIndexOf('/') + 1);
    }
}
