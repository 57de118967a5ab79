/*
 * Stand-in for Firebase Auth (an outside service): anonymous sign-in always succeeds, in-process.
 */
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;

public class FirebaseAuth {
    private static final FirebaseAuth instance = new FirebaseAuth();

    public static FirebaseAuth getInstance() {
        return instance;
    }

    public Task<AuthResult> signInAnonymously() {
        Task<AuthResult> task = new Task<>();
        task.complete(new AuthResult(), null);
        return task;
    }
}
