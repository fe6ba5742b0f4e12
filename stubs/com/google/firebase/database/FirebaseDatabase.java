/*
 * Stand-in for the Firebase Realtime Database, its SDK and its server, which no registry here
 * serves: one database a process, held in memory as a tree, with only the members that the app
 * calls. Written from the app's calls, not from Firebase's code.
 */
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

public class FirebaseDatabase {

    private static final FirebaseDatabase INSTANCE = new FirebaseDatabase();

    /** Nested maps under keys, with the written values as leaves. Never changed in place. */
    private Object root;
    private final Map<ValueEventListener, List<String>> listeners = new LinkedHashMap<>();
    private boolean readsRefused;

    public static FirebaseDatabase getInstance() {
        return INSTANCE;
    }

    public DatabaseReference getReference(String path) {
        return new DatabaseReference(this, keys(path));
    }

    /** As the database's rules may: while set, each read is refused and its listener cancelled. */
    public void setReadsRefused(boolean refused) {
        readsRefused = refused;
    }

    static List<String> keys(String path) {
        return Arrays.stream(path.split("/")).filter(k -> !k.isEmpty()).collect(Collectors.toList());
    }

    void listen(List<String> path, ValueEventListener listener) {
        listeners.put(listener, path);
        deliver(listener, path);
    }

    void unlisten(ValueEventListener listener) {
        listeners.remove(listener);
    }

    /** Writes at the path and tells each listener whose value that changes. */
    void write(List<String> path, Object value) {
        Object before = root;
        root = put(root, path, 0, copy(value));
        for (Map.Entry<ValueEventListener, List<String>> l : new LinkedHashMap<>(listeners).entrySet()) {
            if (!Objects.equals(get(before, l.getValue()), get(root, l.getValue()))) {
                deliver(l.getKey(), l.getValue());
            }
        }
    }

    /** Hands the value on to the listener on the main thread, after the current call returns. */
    private void deliver(ValueEventListener listener, List<String> path) {
        Handler main = new Handler(Looper.getMainLooper());
        if (readsRefused) {
            listeners.remove(listener);
            main.post(() -> listener.onCancelled(new DatabaseError()));
        } else {
            DataSnapshot snapshot = new DataSnapshot(get(root, path));
            main.post(() -> listener.onDataChange(snapshot));
        }
    }

    private static Object get(Object node, List<String> path) {
        for (String key : path) {
            node = node instanceof Map ? ((Map<?, ?>) node).get(key) : null;
        }
        return node;
    }

    private static Object put(Object node, List<String> path, int i, Object value) {
        if (i == path.size()) {
            return value;
        }
        Map<String, Object> map = node instanceof Map ? new HashMap<>(castMap(node)) : new HashMap<>();
        Object child = put(map.get(path.get(i)), path, i + 1, value);
        if (child == null) {
            map.remove(path.get(i));
        } else {
            map.put(path.get(i), child);
        }
        return map.isEmpty() ? null : map;
    }

    /** A private copy of a written value, so that the caller's later changes don't reach it. */
    private static Object copy(Object value) {
        if (!(value instanceof Map)) {
            return value;
        }
        Map<String, Object> map = new HashMap<>();
        ((Map<?, ?>) value).forEach((k, v) -> {
            Object child = copy(v);
            if (child != null) {
                map.put(String.valueOf(k), child);
            }
        });
        return map.isEmpty() ? null : map;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> castMap(Object node) {
        return (Map<String, Object>) node;
    }
}
