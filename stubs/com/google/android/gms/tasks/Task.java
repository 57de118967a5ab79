/*
 * Stand-in for the play-services Task: the result of an asynchronous call. The stand-in services
 * finish it through complete(); every listener, added before or after that, is called on the
 * main thread.
 */
package com.google.android.gms.tasks;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class Task<T> {
    private final List<Runnable> pending = new ArrayList<>();
    private boolean done;
    private T result;
    private Exception exception;

    /** Finishes the task with a result, or with an error when exception is not null. */
    public synchronized void complete(T result, Exception exception) {
        this.result = result;
        this.exception = exception;
        done = true;
        for (Runnable r : pending) post(r);
        pending.clear();
    }

    public synchronized boolean isSuccessful() {
        return done && exception == null;
    }

    public Task<T> addOnCompleteListener(Activity activity, final OnCompleteListener<T> listener) {
        return whenDone(() -> listener.onComplete(this));
    }

    public Task<T> addOnSuccessListener(final OnSuccessListener<? super T> listener) {
        return whenDone(() -> {
            if (exception == null) listener.onSuccess(result);
        });
    }

    public Task<T> addOnFailureListener(final OnFailureListener listener) {
        return whenDone(() -> {
            if (exception != null) listener.onFailure(exception);
        });
    }

    private synchronized Task<T> whenDone(Runnable r) {
        if (done) post(r);
        else pending.add(r);
        return this;
    }

    private static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }
}
