// Stand-in for Cloud Firestore's FieldValue: serverTimestamp() is stored as the Date of the write.
package com.google.firebase.firestore;

public abstract class FieldValue {

    public static FieldValue serverTimestamp() {
        return new FieldValue() {};
    }
}
