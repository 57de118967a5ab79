/*
 * Stand-in for the Firebase Realtime Database (an outside server), in-process: one tree of values
 * in memory (maps are HashMaps, whole numbers Longs; null values and empty maps are dropped, as
 * the service does). Every write tells the listeners whose node it changed, on the main thread,
 * in write order: value listeners get the node's new value, child listeners each added, changed
 * or removed child (children in key order). As with the service, persistence can be set only
 * before the first reference is taken. reset() empties the tree and drops the listeners, for
 * tests.
 */
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

public class FirebaseDatabase {
    private static final FirebaseDatabase instance = new FirebaseDatabase();
    private Object root;
    private final List<Object[]> listeners = new ArrayList<>(); // {path, listener}
    private long lastPushKey;
    private boolean used;

    public static FirebaseDatabase getInstance() {
        return instance;
    }

    public static void reset() {
        synchronized (instance) {
            instance.root = null;
            instance.listeners.clear();
            instance.used = false;
        }
    }

    public DatabaseReference getReference() {
        used = true;
        return new DatabaseReference(this, "");
    }

    /** The tree lives in memory for the life of the process already: nothing to switch on. */
    public void setPersistenceEnabled(boolean enabled) {
        if (used) throw new DatabaseException("persistence must be set before the database is first used");
    }

    /** Keys that sort in the order they were made. */
    synchronized String pushKey() {
        lastPushKey = Math.max(lastPushKey + 1, System.currentTimeMillis() * 1000);
        return "-" + lastPushKey;
    }

    synchronized Object get(String path) {
        Object node = root;
        for (String key : split(path)) {
            node = node instanceof Map ? ((Map) node).get(key) : null;
        }
        return copy(node);
    }

    synchronized void set(String path, Object value, final Runnable done) {
        List<Object[]> related = new ArrayList<>();
        List<Object> before = new ArrayList<>();
        for (Object[] l : listeners) {
            String p = (String) l[0];
            if (p.isEmpty() || path.isEmpty() || p.equals(path) || p.startsWith(path + "/") || path.startsWith(p + "/")) {
                related.add(l);
                before.add(get(p));
            }
        }
        root = put(root, split(path), 0, copy(value));
        final List<Runnable> events = new ArrayList<>();
        for (int i = 0; i < related.size(); i++) {
            String p = (String) related.get(i)[0];
            events.addAll(changes(p, related.get(i)[1], before.get(i), get(p)));
        }
        if (done != null) events.add(done);
        post(() -> {
            for (Runnable r : events) r.run();
        });
    }

    synchronized void listen(String path, Object listener, boolean once) {
        if (!once) listeners.add(new Object[]{path, listener});
        final List<Runnable> events = changes(path, listener, null, get(path));
        if (listener instanceof ValueEventListener && events.isEmpty()) {
            // A node that does not exist is told too, with a null value.
            events.add(() -> ((ValueEventListener) listener).onDataChange(new DataSnapshot(key(path), null)));
        }
        post(() -> {
            for (Runnable r : events) r.run();
        });
    }

    synchronized void unlisten(Object listener) {
        listeners.removeIf(l -> l[1] == listener);
    }

    /** What a listener on path hears when its node goes from old to now. */
    private static List<Runnable> changes(String path, Object listener, Object old, Object now) {
        List<Runnable> events = new ArrayList<>();
        if (listener instanceof ValueEventListener) {
            final DataSnapshot snapshot = new DataSnapshot(key(path), now);
            if (old == null ? now != null : !old.equals(now)) {
                events.add(() -> ((ValueEventListener) listener).onDataChange(snapshot));
            }
            return events;
        }
        final ChildEventListener l = (ChildEventListener) listener;
        Map<?, ?> o = old instanceof Map ? (Map) old : Collections.emptyMap();
        Map<?, ?> n = now instanceof Map ? (Map) now : Collections.emptyMap();
        for (Object k : new TreeSet<>(o.keySet())) {
            if (!n.containsKey(k)) {
                final DataSnapshot s = new DataSnapshot((String) k, o.get(k));
                events.add(() -> l.onChildRemoved(s));
            }
        }
        String previous = null;
        for (Object k : new TreeSet<>(n.keySet())) {
            final DataSnapshot s = new DataSnapshot((String) k, n.get(k));
            final String prev = previous;
            if (!o.containsKey(k)) {
                events.add(() -> l.onChildAdded(s, prev));
            } else if (!o.get(k).equals(n.get(k))) {
                events.add(() -> l.onChildChanged(s, prev));
            }
            previous = (String) k;
        }
        return events;
    }

    @SuppressWarnings("unchecked")
    private static Object put(Object node, String[] keys, int i, Object value) {
        if (i == keys.length) return value;
        Map<String, Object> map = node instanceof Map ? (Map<String, Object>) node : new HashMap<String, Object>();
        Object child = put(map.get(keys[i]), keys, i + 1, value);
        if (child == null) map.remove(keys[i]);
        else map.put(keys[i], child);
        return map.isEmpty() ? null : map;
    }

    /** A deep copy in the service's value types. */
    static Object copy(Object value) {
        if (value instanceof Map) {
            HashMap<String, Object> map = new HashMap<>();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                Object v = copy(e.getValue());
                if (v != null) map.put(String.valueOf(e.getKey()), v);
            }
            return map.isEmpty() ? null : map;
        }
        if (value instanceof Integer || value instanceof Short || value instanceof Byte) {
            return ((Number) value).longValue();
        }
        return value;
    }

    static String[] split(String path) {
        return path.isEmpty() ? new String[0] : path.split("/");
    }

    static String key(String path) {
        return path.isEmpty() ? null : path.substring(path.lastIndexOf('/') + 1);
    }

    private static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }
}
