/*
 * Stand-in for the play-services task listener called when a Task finishes, either way.
 */
package com.google.android.gms.tasks;

public interface OnCompleteListener<T> {
    void onComplete(Task<T> task);
}
