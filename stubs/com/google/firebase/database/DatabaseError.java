/*
 * Stand-in for Firebase's DatabaseError: handed to onCancelled when a read is refused.
 */
package com.google.firebase.database;

public class DatabaseError {

    DatabaseError() {
    }
}
