package com.google.android.gms.tasks;

/**
 * Stand-in for the play-services task listener called when a Task finishes, either way.
 */
public interface OnCompleteListener<T> {
    void onComplete(Task<T> task);
}
