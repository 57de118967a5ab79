/*
 * Stand-in for the play-services task listener called with the error of a failed Task.
 */
package com.google.android.gms.tasks;

public interface OnFailureListener {
    void onFailure(Exception e);
}
