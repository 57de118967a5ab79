/*
 * Stand-in for Firebase's database exception: what the database throws on a call it refuses.
 */
package com.google.firebase.database;

public class DatabaseException extends RuntimeException {
    public DatabaseException(String message) {
        super(message);
    }
}
