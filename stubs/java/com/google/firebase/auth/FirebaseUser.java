// Stand-in for Firebase Authentication's FirebaseUser: an anonymous user with its uid.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class FirebaseUser {
    private final String uid;

    FirebaseUser(String uid) {
        this.uid = uid;
    }

    public String getUid() {
        return uid;
    }

    /** The stand-in's users are never deleted, so a reload always succeeds. */
    public Task<Void> reload() {
        return Tasks.forResult(null);
    }
}
