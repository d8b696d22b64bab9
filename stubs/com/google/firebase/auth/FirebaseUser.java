// Stand-in for Firebase Authentication's FirebaseUser: the signed-in account. Its profile fields
// are those of the last sign-in or reload(). sendEmailVerification() sends the mail; the address
// is verified only once the owner follows its link, outside the app (in tests: AuthTestHook), and
// the app sees that at the next reload().
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

public class FirebaseUser {
    private final FirebaseAuth.Account account;
    private String displayName;
    private boolean emailVerified;

    FirebaseUser(FirebaseAuth.Account account) {
        this.account = account;
        displayName = account.displayName;
        emailVerified = account.verified;
    }

    public String getUid() {
        return account.uid;
    }

    public String getDisplayName() {
        return displayName;
    }

    public boolean isEmailVerified() {
        return emailVerified;
    }

    public Task<Void> reload() {
        TaskCompletionSource<Void> tcs = new TaskCompletionSource<>();
        synchronized (FirebaseAuth.class) {
            if (FirebaseAuth.accountByUid(account.uid) != account) {
                tcs.setException(new FirebaseAuthException("ERROR_USER_NOT_FOUND", "There is no user record corresponding to this identifier. The user may have been deleted."));
            } else if (account.disabled) {
                tcs.setException(new FirebaseAuthException("ERROR_USER_DISABLED", "The user account has been disabled by an administrator."));
            } else {
                displayName = account.displayName;
                emailVerified = account.verified;
                tcs.setResult(null);
            }
        }
        if (!tcs.getTask().isSuccessful()) FirebaseAuth.getInstance().onUserInvalid(this);
        return tcs.getTask();
    }

    public Task<Void> sendEmailVerification() {
        TaskCompletionSource<Void> tcs = new TaskCompletionSource<>();
        synchronized (FirebaseAuth.class) {
            account.verificationSent = true;
        }
        tcs.setResult(null);
        return tcs.getTask();
    }
}
