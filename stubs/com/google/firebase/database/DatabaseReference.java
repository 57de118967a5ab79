/*
 * Stand-in for the Firebase database reference: a path in the in-memory tree of
 * FirebaseDatabase ("" is the root). Writes and listeners go to that tree.
 */
package com.google.firebase.database;

public class DatabaseReference {
    private final FirebaseDatabase db;
    private final String path;

    DatabaseReference(FirebaseDatabase db, String path) {
        this.db = db;
        this.path = path;
    }

    public DatabaseReference child(String name) {
        return new DatabaseReference(db, path.isEmpty() ? name : path + "/" + name);
    }

    /** Null at the root. */
    public DatabaseReference getParent() {
        return path.isEmpty() ? null : new DatabaseReference(db, path.contains("/") ? path.substring(0, path.lastIndexOf('/')) : "");
    }

    public String getKey() {
        return FirebaseDatabase.key(path);
    }

    /** A new child under a key that sorts after every key pushed before it. */
    public DatabaseReference push() {
        return child(db.pushKey());
    }

    public void setValue(Object value) {
        db.set(path, value, null);
    }

    /** The listener is called on the main thread after the listeners of the change. */
    public void setValue(Object value, final CompletionListener listener) {
        db.set(path, value, () -> listener.onComplete(null, this));
    }

    public Query orderByKey() {
        return new Query(this);
    }

    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        db.listen(path, listener, false);
        return listener;
    }

    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        db.listen(path, listener, true);
    }

    public ChildEventListener addChildEventListener(ChildEventListener listener) {
        db.listen(path, listener, false);
        return listener;
    }

    public void removeEventListener(ValueEventListener listener) {
        db.unlisten(listener);
    }

    public void removeEventListener(ChildEventListener listener) {
        db.unlisten(listener);
    }

    public interface CompletionListener {
        void onComplete(DatabaseError error, DatabaseReference ref);
    }
}
