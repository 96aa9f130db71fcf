// Stand-in for Cloud Firestore (com.google.firebase.firestore.FirebaseFirestore): a small working
// document store held in memory, one per process, with no server behind it. Written values are
// stored as Firestore reads them back: whole numbers as Long, floats as Double, server timestamps
// as the Date of the write. Every task it returns is already complete.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class FirebaseFirestore {
    private static final FirebaseFirestore instance = new FirebaseFirestore();

    /** collection path -> document id -> fields */
    final Map<String, Map<String, Map<String, Object>>> collections = new LinkedHashMap<>();

    public static FirebaseFirestore getInstance() {
        return instance;
    }

    public CollectionReference collection(String collectionPath) {
        return new CollectionReference(this, collectionPath);
    }

    /** Drops every document of the store (a test starts from an empty store with it). */
    public Task<Void> clearPersistence() {
        // This stub empties the store at any time, while Firestore clears only its local cache and
        // fails unless the instance is terminated or not yet used.
        synchronized (collections) {
            collections.clear();
        }
        return Tasks.forResult(null);
    }

    Map<String, Map<String, Object>> documents(String collectionPath) {
        Map<String, Map<String, Object>> documents = collections.get(collectionPath);
        if (documents == null) {
            documents = new LinkedHashMap<>();
            collections.put(collectionPath, documents);
        }
        return documents;
    }

    static Object toStored(Object value) {
        if (value instanceof Integer || value instanceof Short || value instanceof Byte)
            return ((Number) value).longValue();
        if (value instanceof Float)
            return ((Float) value).doubleValue();
        if (value instanceof FieldValue)
            return new Date();
        if (value instanceof Map) {
            Map<String, Object> stored = new LinkedHashMap<>();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet())
                stored.put(String.valueOf(entry.getKey()), toStored(entry.getValue()));
            return stored;
        }
        if (value instanceof List) {
            List<Object> stored = new ArrayList<>();
            for (Object item : (List<?>) value)
                stored.add(toStored(item));
            return stored;
        }
        return value;
    }
}
