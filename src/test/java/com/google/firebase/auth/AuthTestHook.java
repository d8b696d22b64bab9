package com.google.firebase.auth;

/**
 * Test-only stand-in for the account owner following the verification mail's link
 * (stubs/com/google/firebase/auth/FirebaseUser): it lies among the tests alone, so the app can't
 * verify an address by itself.
 */
public final class AuthTestHook {
    private AuthTestHook() {
    }

    /**
     * Follows the link of the verification mail sent to this address; without a mail sent it does
     * nothing. The app sees it at its next reload().
     */
    public static void followVerificationLink(String email) {
        synchronized (FirebaseAuth.class) {
            FirebaseAuth.Account a = FirebaseAuth.accountByUid(FirebaseAuth.getUidByEmail(email));
            if (a != null && a.verificationSent) a.verified = true;
        }
    }
}
