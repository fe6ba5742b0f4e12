/*
 * Stand-in for Firebase's DataSnapshot: the value at a path when it was read.
 */
package com.google.firebase.database;

import java.util.Map;

public class DataSnapshot {

    private final Object value;

    DataSnapshot(Object value) {
        this.value = value;
    }

    public DataSnapshot child(String key) {
        return new DataSnapshot(value instanceof Map ? ((Map<?, ?>) value).get(key) : null);
    }

    /** The stored value, or null where nothing is stored. */
    public <T> T getValue(Class<T> type) {
        return type.cast(value);
    }
}
