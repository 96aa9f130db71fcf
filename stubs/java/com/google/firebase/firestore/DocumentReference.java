// Stand-in for Cloud Firestore's DocumentReference: writes one document of the in-memory store.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Map;

public class DocumentReference {
    private final FirebaseFirestore firestore;
    private final String collectionPath;
    private final String id;

    DocumentReference(FirebaseFirestore firestore, String collectionPath, String id) {
        this.firestore = firestore;
        this.collectionPath = collectionPath;
        this.id = id;
    }

    public Task<Void> set(Object data) {
        synchronized (firestore.collections) {
            // This stub takes only a Map, and any other object fails the cast, while Firestore
            // also maps a plain Java object's properties to fields.
            firestore.documents(collectionPath).put(id, (Map<String, Object>) FirebaseFirestore.toStored(data));
        }
        return Tasks.forResult(null);
    }

    public Task<Void> set(Object data, SetOptions options) {
        if (!options.merge)
            return set(data);
        synchronized (firestore.collections) {
            Map<String, Map<String, Object>> documents = firestore.documents(collectionPath);
            Map<String, Object> fields = (Map<String, Object>) FirebaseFirestore.toStored(data);
            // This stub merges top-level fields only, so a nested map replaces the stored one
            // whole, while Firestore merges nested maps field by field.
            if (documents.containsKey(id))
                documents.get(id).putAll(fields);
            else
                documents.put(id, fields);
        }
        return Tasks.forResult(null);
    }

    /** Like Firestore, an update of a document that does not exist fails and writes nothing. */
    public Task<Void> update(String field, Object value, Object... moreFieldsAndValues) {
        synchronized (firestore.collections) {
            Map<String, Object> fields = firestore.documents(collectionPath).get(id);
            if (fields == null)
                return Tasks.forException(new IllegalStateException("NOT_FOUND: no document " + collectionPath + "/" + id));
            // This stub stores a dotted name as one literal key, while Firestore reads it as a
            // path into nested maps.
            fields.put(field, FirebaseFirestore.toStored(value));
            for (int i = 0; i + 1 < moreFieldsAndValues.length; i += 2)
                fields.put((String) moreFieldsAndValues[i], FirebaseFirestore.toStored(moreFieldsAndValues[i + 1]));
        }
        return Tasks.forResult(null);
    }

    public Task<Void> delete() {
        synchronized (firestore.collections) {
            firestore.documents(collectionPath).remove(id);
        }
        return Tasks.forResult(null);
    }
}
