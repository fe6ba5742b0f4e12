/*
 * Stand-in for Firebase's DatabaseReference: a path in the in-memory FirebaseDatabase stand-in.
 */
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.List;

public class DatabaseReference {

    private final FirebaseDatabase database;
    private final List<String> path;

    DatabaseReference(FirebaseDatabase database, List<String> path) {
        this.database = database;
        this.path = path;
    }

    public DatabaseReference child(String key) {
        List<String> childPath = new ArrayList<>(path);
        childPath.addAll(FirebaseDatabase.keys(key));
        return new DatabaseReference(database, childPath);
    }

    /** Gets the current value after this call, and again after each change of it. */
    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        database.listen(path, listener);
        return listener;
    }

    /** Stops the listener's values. */
    public void removeEventListener(ValueEventListener listener) {
        database.unlisten(listener);
    }

    /** Writes the value (a map makes a node with children; null deletes) at this path. */
    public void setValue(Object value) {
        database.write(path, value);
    }
}
