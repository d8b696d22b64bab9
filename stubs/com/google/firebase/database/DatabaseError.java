// Stand-in for Firebase Realtime Database's DatabaseError (the codes the app compares with).
package com.google.firebase.database;

/**
 * Defines only three of Firebase's error codes; the library's class has more, plus toException().
 */
public class DatabaseError {
    public static final int DISCONNECTED = -4;
    public static final int PERMISSION_DENIED = -3;
    public static final int NETWORK_ERROR = -24;

    private final int code;
    private final String message, details;

    DatabaseError(int code, String message, String details) {
        this.code = code;
        this.message = message;
        this.details = details;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public String getDetails() {
        return details;
    }

    @Override
    public String toString() {
        return "DatabaseError: " + message;
    }
}
