// Stand-in for Firebase Authentication's FirebaseAuthException: a refused auth request with its
// error code (e.g. "ERROR_INVALID_EMAIL", "ERROR_EMAIL_ALREADY_IN_USE", "ERROR_USER_NOT_FOUND",
// "ERROR_WRONG_PASSWORD", "ERROR_WEAK_PASSWORD", "ERROR_USER_DISABLED").
package com.google.firebase.auth;

public class FirebaseAuthException extends Exception {
    private final String errorCode;

    public FirebaseAuthException(String errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public String getErrorCode() {
        return errorCode;
    }
}
