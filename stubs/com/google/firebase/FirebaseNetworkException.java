// Stand-in for com.google.firebase.FirebaseNetworkException (a failure to reach the service). The
// in-process stand-ins always reach their service, so none of them throws it.
package com.google.firebase;

public class FirebaseNetworkException extends Exception {
    public FirebaseNetworkException(String message) {
        super(message);
    }
}
