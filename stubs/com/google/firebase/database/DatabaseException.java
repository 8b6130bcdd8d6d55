// Stand-in for Firebase Realtime Database's DatabaseException: a value that cannot be stored or
// converted.
package com.google.firebase.database;

public class DatabaseException extends RuntimeException {
    DatabaseException(String message) {
        super(message);
    }
}
