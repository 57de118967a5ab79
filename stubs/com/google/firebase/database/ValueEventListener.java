package com.google.firebase.database;

/**
 * Stand-in for the Firebase listener of a node's whole value.
 */
public interface ValueEventListener {
    void onDataChange(DataSnapshot snapshot);

    void onCancelled(DatabaseError error);
}
