// Stand-in for Firebase Authentication: email/password accounts kept in this process's memory.
// Results go through the real Task API; auth state listeners are called on the main thread when
// added and whenever the signed-in user changes. The static methods at the bottom stand in for
// the Admin SDK the game's server uses (GameServer); reset() starts over for tests.
package com.google.firebase.auth;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

/**
 * Tasks here are already complete on return, and the signed-in user lives only in memory, whereas
 * the SDK completes after a network call and keeps the user on disk across launches.
 */
public class FirebaseAuth {

    public interface AuthStateListener {
        void onAuthStateChanged(FirebaseAuth auth);
    }

    static final class Account {
        final String uid, email;
        String password, displayName;
        boolean verified, verificationSent, disabled;

        Account(String uid, String email, String password) {
            this.uid = uid;
            this.email = email;
            this.password = password;
        }
    }

    private static FirebaseAuth instance;
    // By lower-cased email
    private static final Map<String, Account> accounts = new LinkedHashMap<>();
    private static final Random random = new Random();

    private FirebaseUser currentUser;
    private final List<AuthStateListener> listeners = new ArrayList<>();

    /**
     * Works without FirebaseApp being set up, whereas the SDK's getInstance throws
     * IllegalStateException when the default app isn't initialized.
     */
    public static synchronized FirebaseAuth getInstance() {
        if (instance == null) instance = new FirebaseAuth();
        return instance;
    }

    /** Forgets every account, the signed-in user and the listeners. For tests. */
    public static synchronized void reset() {
        accounts.clear();
        instance = null;
    }

    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    /**
     * An empty email or password fails the task here, where the SDK throws
     * IllegalArgumentException at once.
     */
    public Task<AuthResult> signInWithEmailAndPassword(String email, String password) {
        TaskCompletionSource<AuthResult> tcs = new TaskCompletionSource<>();
        synchronized (FirebaseAuth.class) {
            Account a = accounts.get(email.trim().toLowerCase(Locale.ROOT));
            // Failures carry the SDK's error codes but are plain FirebaseAuthException, not
            // subclasses such as FirebaseAuthInvalidUserException, so instanceof checks on those
            // never match here.
            if (!isValidEmail(email))
                tcs.setException(new FirebaseAuthException("ERROR_INVALID_EMAIL", "The email address is badly formatted."));
            else if (a == null)
                tcs.setException(new FirebaseAuthException("ERROR_USER_NOT_FOUND", "There is no user record corresponding to this identifier. The user may have been deleted."));
            else if (!a.password.equals(password))
                tcs.setException(new FirebaseAuthException("ERROR_WRONG_PASSWORD", "The password is invalid or the user does not have a password."));
            else if (a.disabled)
                tcs.setException(new FirebaseAuthException("ERROR_USER_DISABLED", "The user account has been disabled by an administrator."));
            else {
                FirebaseUser user = signIn(a);
                tcs.setResult(() -> user);
            }
        }
        return tcs.getTask();
    }

    public Task<AuthResult> createUserWithEmailAndPassword(String email, String password) {
        TaskCompletionSource<AuthResult> tcs = new TaskCompletionSource<>();
        synchronized (FirebaseAuth.class) {
            String key = email.trim().toLowerCase(Locale.ROOT);
            if (!isValidEmail(email))
                tcs.setException(new FirebaseAuthException("ERROR_INVALID_EMAIL", "The email address is badly formatted."));
            else if (accounts.containsKey(key))
                tcs.setException(new FirebaseAuthException("ERROR_EMAIL_ALREADY_IN_USE", "The email address is already in use by another account."));
            else if (password == null || password.length() < 6)
                tcs.setException(new FirebaseAuthException("ERROR_WEAK_PASSWORD", "The given password is invalid. [ Password should be at least 6 characters ]"));
            else {
                Account a = new Account(newUid(), email.trim(), password);
                accounts.put(key, a);
                FirebaseUser user = signIn(a);
                tcs.setResult(() -> user);
            }
        }
        return tcs.getTask();
    }

    public Task<Void> sendPasswordResetEmail(String email) {
        TaskCompletionSource<Void> tcs = new TaskCompletionSource<>();
        synchronized (FirebaseAuth.class) {
            // No mail is sent; a known address only makes the task succeed.
            if (!isValidEmail(email))
                tcs.setException(new FirebaseAuthException("ERROR_INVALID_EMAIL", "The email address is badly formatted."));
            else if (!accounts.containsKey(email.trim().toLowerCase(Locale.ROOT)))
                tcs.setException(new FirebaseAuthException("ERROR_USER_NOT_FOUND", "There is no user record corresponding to this identifier. The user may have been deleted."));
            else
                tcs.setResult(null);
        }
        return tcs.getTask();
    }

    public void signOut() {
        if (currentUser == null) return;
        currentUser = null;
        notifyListeners();
    }

    public void addAuthStateListener(AuthStateListener listener) {
        synchronized (listeners) {
            listeners.add(listener);
        }
        post(listener);
    }

    public void removeAuthStateListener(AuthStateListener listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }

    private FirebaseUser signIn(Account a) {
        currentUser = new FirebaseUser(a);
        notifyListeners();
        return currentUser;
    }

    void onUserInvalid(FirebaseUser user) {
        if (currentUser == user) signOut();
    }

    private void notifyListeners() {
        synchronized (listeners) {
            for (AuthStateListener l : listeners) post(l);
        }
    }

    private void post(AuthStateListener l) {
        new Handler(Looper.getMainLooper()).post(() -> {
            synchronized (listeners) {
                if (!listeners.contains(l)) return;
            }
            l.onAuthStateChanged(this);
        });
    }

    private static boolean isValidEmail(String email) {
        return email != null && email.trim().matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
    }

    private static String newUid() {
        String chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 28; i++) sb.append(chars.charAt(random.nextInt(chars.length())));
        return sb.toString();
    }

    static synchronized Account accountByUid(String uid) {
        for (Account a : accounts.values()) if (a.uid.equals(uid)) return a;
        return null;
    }

    // ---- the server's side (Admin SDK) ----

    /** The uid of the account with this email, or null. */
    public static synchronized String getUidByEmail(String email) {
        // Answers null for an unknown email, where the Admin SDK's getUserByEmail throws
        // FirebaseAuthException.
        Account a = email == null ? null : accounts.get(email.trim().toLowerCase(Locale.ROOT));
        return a == null ? null : a.uid;
    }

    /** The email of the account, or null. */
    public static synchronized String getEmailByUid(String uid) {
        Account a = accountByUid(uid);
        return a == null ? null : a.email;
    }

    public static synchronized void setDisplayName(String uid, String displayName) {
        Account a = accountByUid(uid);
        if (a != null) a.displayName = displayName;
    }

    /** A disabled account can't sign in, and a signed-in user of it is signed out at reload. */
    public static synchronized void setDisabled(String uid, boolean disabled) {
        Account a = accountByUid(uid);
        if (a != null) a.disabled = disabled;
    }

    public static synchronized void deleteUser(String uid) {
        Account a = accountByUid(uid);
        if (a != null) accounts.remove(a.email.toLowerCase(Locale.ROOT));
    }
}
