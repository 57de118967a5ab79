/*
 * Stand-in for a Firebase query on a reference. The app only builds one and takes its reference
 * back with getRef() (the ordering and limit then no longer apply), so the query keeps only the
 * reference.
 */
package com.google.firebase.database;

public class Query {
    private final DatabaseReference ref;

    Query(DatabaseReference ref) {
        this.ref = ref;
    }

    public Query limitToLast(int limit) {
        return this;
    }

    public DatabaseReference getRef() {
        return ref;
    }
}
