// Stand-in for Firebase Authentication (com.google.firebase.auth.FirebaseAuth): anonymous sign-in
// only, no server. The signed-in user lives as long as the process; every task it returns is
// already complete.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

public class FirebaseAuth {
    private static final FirebaseAuth instance = new FirebaseAuth();
    private FirebaseUser currentUser;

    public static FirebaseAuth getInstance() {
        return instance;
    }

    public synchronized FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public synchronized Task<AuthResult> signInAnonymously() {
        // This stub makes a new user on every call, while Firebase returns the anonymous user
        // already signed in.
        currentUser = new FirebaseUser(UUID.randomUUID().toString().replace("-", "").substring(0, 28));
        return Tasks.<AuthResult>forResult(new AuthResult() {});
    }

    /** Forgets the signed-in user (a test starts from a fresh install with it). */
    public synchronized void signOut() {
        currentUser = null;
    }
}
