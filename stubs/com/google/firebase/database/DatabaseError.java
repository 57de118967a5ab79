/*
 * Stand-in for a Firebase database error. The in-memory tree never refuses a read or a write,
 * so none is made; listeners still declare it.
 */
package com.google.firebase.database;

public class DatabaseError {
    private final String message;

    DatabaseError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
