/*
 * Stand-in for a Firebase data snapshot: a node's key and a copy of its value at one moment
 * (a HashMap for a node with children, null when the node does not exist).
 */
package com.google.firebase.database;

import java.util.Map;

public class DataSnapshot {
    private final String key;
    private final Object value;

    DataSnapshot(String key, Object value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public Object getValue() {
        return FirebaseDatabase.copy(value);
    }

    public DataSnapshot child(String path) {
        Object node = value;
        for (String k : FirebaseDatabase.split(path)) {
            node = node instanceof Map ? ((Map) node).get(k) : null;
        }
        return new DataSnapshot(FirebaseDatabase.key(path), node);
    }

    public boolean exists() {
        return value != null;
    }
}
