// Stand-in for Firebase Realtime Database's DatabaseError: why a transaction failed.
package com.google.firebase.database;

public class DatabaseError {
    private final String message;

    DatabaseError(String message) {
        this.message = message;
    }

    public static DatabaseError fromException(Throwable e) {
        // Carries no error code, unlike Firebase's USER_CODE_EXCEPTION.
        return new DatabaseError("User code threw an exception: " + e);
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return "DatabaseError: " + message;
    }
}
