package com.google.android.gms.tasks;

/**
 * Stand-in for the play-services task listener called with the error of a failed Task.
 */
public interface OnFailureListener {
    void onFailure(Exception e);
}
