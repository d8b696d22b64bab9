/*
 * Email/password sign-in, registration hand-off, sign-out, password recovery and entry to the home
 * activity, plus static helpers used elsewhere. Auth state changes drive the screen: the listener
 * is registered in onStart and removed in onStop, and onAuthStateChanged stores the current user
 * and relabels the two buttons. onClick then picks an action from that stored user. The static
 * profile and profilePic fields act as a process-wide cache, filled by attachProfile and cleared
 * in signOut. The remaining static helpers turn Firebase errors into strings, shorten counts and
 * time differences, and look up genre strings by reflection.
 */
package com.garmevia.seen;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseNetworkException;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseAuthException;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.garmevia.seen.net.NotificationService;
import com.garmevia.seen.net.SharedProfile;
import com.garmevia.seen.net.SharedProfileTask;
import com.garmevia.seen.net.WorldHomeActivity;
import com.garmevia.seen.net.WorldRegisterActivity;
import com.garmevia.seen.util.Utils;
import com.garmevia.seen.view.SnackView;

import java.io.File;
import java.lang.reflect.Field;

public class WorldFragment extends Fragment implements View.OnClickListener, FirebaseAuth.AuthStateListener {

    /**
     * Shared by every instance. Null means not yet fetched. It is set only when SharedProfileTask
     * returns a non-null profile and is cleared in signOut.
     */
    private static SharedProfile profile;
    private static Bitmap profilePic;

    private FirebaseAuth auth;
    private FirebaseUser user;
    private View root;
    private TextView txtFooter;
    private ImageView img;
    private EditText etxEmail, etxPass;
    private TextView txtBtnL, txtBtnR, txtBtnRecoverPass;
    private ProgressBar progBar;
    private View overlay;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // While this instance lives, the first inflated hierarchy is reused, so the views and
        // click listeners bound below are kept rather than rebuilt.
        if (root != null) return root;

        root = inflater.inflate(R.layout.fragment_world, container, false);
        txtFooter = root.findViewById(R.id.txtFwFooter);
        img = root.findViewById(R.id.imgFw);
        etxEmail = root.findViewById(R.id.etxFwEmail);
        etxPass = root.findViewById(R.id.etxFwPassword);
        txtBtnL = root.findViewById(R.id.txtFwBtnLeft);
        txtBtnR = root.findViewById(R.id.txtFwBtnRight);
        txtBtnRecoverPass = root.findViewById(R.id.txtFwBtnRecoverPass);
        overlay = root.findViewById(R.id.overlayFw);
        progBar = root.findViewById(R.id.progressFw);

        etxPass.setTypeface(Typeface.DEFAULT);
        txtBtnL.setOnClickListener(this);
        txtBtnR.setOnClickListener(this);
        txtBtnRecoverPass.setOnClickListener(this::recoverPassword);

        clearZipCache(); // Remove any leftover temporary zip file

        // Must be set here because onStart, which runs after onCreateView, registers the auth
        // listener on it.
        auth = FirebaseAuth.getInstance();

        return root;
    }

    @Override
    public void onClick(View v) {
        // A visible overlay means an auth request is still running, so taps are ignored until it
        // completes.
        if (overlay.getVisibility() == View.VISIBLE) return;

        // Each button has two meanings that depend on user: left is sign-in or enter, right is
        // register or sign-out.
        switch (v.getId()) {
            case R.id.txtFwBtnLeft:
                if (user == null)
                    signIn();
                else
                    enter();
                break;

            case R.id.txtFwBtnRight:
                if (user == null)
                    registerAccount();
                else
                    signOut();
                break;
        }
    }

    private void signIn() {
        String email = etxEmail.getText().toString();
        String pass = etxPass.getText().toString();

        // Empty fields are rejected without a network call. On success nothing changes here; the
        // auth listener's onAuthStateChanged updates the screen.
        if (!email.isEmpty() && !pass.isEmpty()) {
            showOverlay(true);
            auth.signInWithEmailAndPassword(email, pass)
                    .addOnCompleteListener(task -> {
                        showOverlay(false);
                        if (!task.isSuccessful()) showErrorSnack(task.getException());
                    });
        } else showErrorSnack(R.string.mandatory_field_warning);
    }

    private void signOut() {
        // Token unregistration runs first. A null task stops here, so the user stays signed in.
        // Signing out fires onAuthStateChanged with a null user, which resets the form.
        Task unregisterTask = NotificationService.instance.unregisterToken();
        if (unregisterTask == null)
            return;

        // The profile and picture are cleared before signing out, so the next signed-in user
        // cannot see the previous user's cached profile.
        unregisterTask.addOnCompleteListener(task -> {
            profile = null;
            profilePic = null;
            auth.signOut();
        });
    }

    private void enter() {
        Dialog dlgPleasewait = new MaterialDialog.Builder(getContext())
                .progress(true, 0)
                .content("Loading...")
                .cancelable(false)
                .show();

        // The user is reloaded first, so the verification flag reflects a link clicked in the
        // email after sign-in. A deleted or disabled account fails the reload and is signed out.
        user.reload().addOnCompleteListener(reload -> {
            // user can become null while the reload runs, because onAuthStateChanged may clear it.
            // checkVerification returns false after showing its own dialog, so only the wait
            // dialog needs closing here.
            if (user == null || !checkVerification()) {
                dlgPleasewait.dismiss();
                return;
            }

            // The "swmandver" node holds the minimum required version. For example, a stored 5
            // against SW_MAND_VER 4 shows the update snack, while a stored 4 opens
            // WorldHomeActivity.
            getDatabaseRef("swmandver").addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    // Unboxing into int throws if the node has no value. A value above
                    // SW_MAND_VER blocks entry, and anything else opens the home screen.
                    int mandatoryVersion = dataSnapshot.getValue(int.class);
                    dlgPleasewait.dismiss();
                    if (mandatoryVersion > MainActivity.SW_MAND_VER) {
                        showErrorSnack("An update to the latest version is required");
                    }
                    else {
                        Intent i = new Intent(getContext(), WorldHomeActivity.class);
                        startActivity(i);
                    }
                    dlgPleasewait.dismiss();
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                    showErrorSnack("Error retrieving SWMandVer WF146");
                    dlgPleasewait.dismiss();
                }
            });
        });
    }

    private boolean checkVerification() {
        // An account with no display name skips the verification check. Only accounts that have a
        // name must have a verified email.
        if (user.getDisplayName() == null || user.isEmailVerified()) return true;

        // The context is captured once so the toast callbacks, which run after the dialog closes,
        // use the same context.
        Context context = getContext();

        new MaterialDialog.Builder(context)
                .title("Unverified Account")
                .content("Please check your email account for verification first")
                .neutralText("Resend Email")
                .positiveText(R.string.dlgOk)
                .onNeutral((dialog, which) -> {
                    Utils.toast(context, R.string.fb_auth_verification_sending, false);
                    user.sendEmailVerification()
                            .addOnSuccessListener(v ->
                                    Utils.toast(context, R.string.fb_auth_verification_sent, true))
                            .addOnFailureListener(e ->
                                    Utils.toast(context, "Email send err: " + getExceptionDesc(context, e), true));
                })
                .show();

        return false;
    }

    /**
     * Registered as a method reference on the recovery button. The id check ignores calls from any
     * other view.
     */
    public void recoverPassword(View v) {
        if (overlay.getVisibility() == View.VISIBLE) return;
        if (v == null) return;
        if (v.getId() != R.id.txtFwBtnRecoverPass) return;

        String email = etxEmail.getText().toString();
        // An empty email shows the invalid-email message without calling Firebase.
        if (!email.isEmpty()) {
            showOverlay(true);
            auth.sendPasswordResetEmail(email).addOnCompleteListener(task -> {
                showOverlay(false);
                if (task.isSuccessful())
                    ((MenuActivity) getActivity()).showSnack(getString(R.string.fb_auth_recovery_sent), SnackView.LEVEL_POSITIVE);
                else
                    showErrorSnack(task.getException());
            });
        } else showErrorSnack(R.string.fbex_auth_invalid_email);
    }

    public void registerAccount() {
        // Passes on whatever has been typed, possibly an empty string, so the register screen can
        // prefill it.
        Intent i = new Intent(getContext(), WorldRegisterActivity.class);
        i.putExtra("email", etxEmail.getText().toString());
        startActivity(i);
    }

    private void clearZipCache() {
        // Deletes cacheDir/temp only when it exists.
        String path = getContext().getCacheDir() + File.separator + "temp";
        File zip = new File(path);
        if (zip.exists()) zip.delete();
    }

    @Override
    public void onAuthStateChanged(FirebaseAuth firebaseAuth) {
        // user is updated before the isAdded check, so onClick sees the current state even if the
        // views were not updated.
        user = auth.getCurrentUser();
        if (!isAdded()) return;
        if (user == null) {
            // In the signed-out state the default picture is restored and both fields are cleared,
            // so a previous user's input is not left on screen.
            img.setImageResource(R.drawable.story_world);
            etxEmail.setText(R.string.empty);
            etxPass.setText(R.string.empty);
            txtBtnL.setText(R.string.fw_btn_signin);
            txtBtnR.setText(R.string.fw_btn_register);
            txtFooter.setVisibility(View.GONE);
        }
        else {
            txtBtnL.setText(R.string.fw_btn_enter);
            txtBtnR.setText(R.string.fw_btn_signout);

            // The profile fetch is deferred by 1000 ms after sign-in is detected. The callbacks
            // that need resources or the activity do nothing once the fragment is detached.
            new Handler()
                    .postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            attachProfile(new SharedProfileTask.OnRetrieveProfileListener() {
                                @Override
                                public void onRetrieve(SharedProfile profile) {
                                    // This parameter shadows the static profile field. Only the
                                    // value passed in is shown.
                                    if (profile == null) return;

                                    txtFooter.setText(
                                            txtFooter.getContext().getString(R.string.fw_btn_loggedas, profile.username)
                                    );
                                    txtFooter.setVisibility(View.VISIBLE);
                                }

                                @Override
                                public void onDownloadPicture(Bitmap profilePic) {
                                    if (profilePic != null && isAdded())
                                        img.setImageDrawable(Utils.toCircle(getResources(), profilePic));
                                }

                                @Override
                                public void onDatabaseError(DatabaseError e) {
                                    if (isAdded())
                                        showErrorSnack(getDatabaseErrorDesc(getContext(), e));
                                }
                            });
                        }
                    }, 1000);
        }

        // Email, password and recovery controls are visible only when no user is signed in.
        int visibility = (user == null) ? View.VISIBLE : View.GONE;
        etxEmail.setVisibility(visibility);
        etxPass.setVisibility(visibility);
        txtBtnRecoverPass.setVisibility(visibility);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Firebase calls an AuthStateListener once when it is added, so this also sets up the
        // screen's initial state.
        auth.addAuthStateListener(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Removing the listener here stops auth callbacks while the fragment is not started.
        auth.removeAuthStateListener(this);
    }

    /**
     * While busy, every view under root is disabled except the overlay and progress bar, and both
     * are shown. Calling this with false reverses it.
     */
    private void showOverlay(boolean b) {
        int visibility = b ? View.VISIBLE : View.GONE;
        overlay.setVisibility(visibility);
        progBar.setVisibility(visibility);
        WorldRegisterActivity.setViewGroupEnabled(root, !b, overlay.getId(), progBar.getId());
    }

    /**
     * Each overload ends in the String version, which requires the host activity to be a
     * MenuActivity.
     */
    private void showErrorSnack(Exception e) {
        showErrorSnack(getExceptionDesc(getActivity(), e));
    }

    private void showErrorSnack(int strRes) {
        showErrorSnack(getString(strRes));
    }

    @SuppressWarnings("all")
    private void showErrorSnack(String err) {
        ((MenuActivity) getActivity()).showSnack(err);
    }

    /**
     * A network exception maps to the network message. An auth exception maps by error code, and
     * an unknown code gets the default. Any other exception returns its own message if it has one.
     * A null exception, or one without a message, gets the default string.
     */
    public static String getExceptionDesc(Context context, Exception e) {
        if (e != null) {
            if (e instanceof FirebaseNetworkException)
                return context.getString(R.string.fbex_net_default);
            else if (e instanceof FirebaseAuthException) {
                FirebaseAuthException authEx = (FirebaseAuthException) e;
                String errCode = authEx.getErrorCode();

                if (errCode.equals("ERROR_INVALID_EMAIL"))
                    return context.getString(R.string.fbex_auth_invalid_email);
                else if (errCode.equals("ERROR_EMAIL_ALREADY_IN_USE"))
                    return context.getString(R.string.fbex_auth_email_exists);
                else if (errCode.equals("ERROR_USER_NOT_FOUND"))
                    return context.getString(R.string.fbex_auth_no_user);
                else if (errCode.equals("ERROR_WRONG_PASSWORD"))
                    return context.getString(R.string.fbex_auth_invalid_pass);
                else
                    return context.getString(R.string.fbex_default);
            }
            else if (e.getMessage() != null)
                return e.getMessage();
        }
        
        return context.getString(R.string.fbex_default);
    }

    /**
     * NETWORK_ERROR and DISCONNECTED share the network message. Any other code except
     * PERMISSION_DENIED is inserted as text into the default-with-code string.
     */
    public static String getDatabaseErrorDesc(Context context, DatabaseError e) {
        if (e == null)
            return context.getString(R.string.fbex_default);

        int code = e.getCode();
        switch (code) {
            case DatabaseError.NETWORK_ERROR:
            case DatabaseError.DISCONNECTED:
                return context.getString(R.string.fbex_net_default);
            case DatabaseError.PERMISSION_DENIED:
                return context.getString(R.string.fbex_access_denied);
            default:
                return context.getString(R.string.fbex_default_code, "" + e.getCode());
        }
    }

    /**
     * Builds a reference from a fixed bucket URL and appends child as the path beneath it.
     */
    public static StorageReference getStorageRef(String child) {
        return FirebaseStorage
                .getInstance()
                .getReferenceFromUrl("gs://YOUR_PROJECT_ID.appspot.com")
                .child(child);
    }

    public static DatabaseReference getDatabaseRef(String child) {
        return FirebaseDatabase.getInstance().getReference(child);
    }

    /**
     * The result is truncated, not rounded. 1234 gives thou 1 and top 234/100 = 2, so "1.2K". 1050
     * gives top 0, so "1K". 1999 gives "1.9K". 250000 gives "250K", 2500000 gives "2M", and
     * 3000000000 cannot occur in an int, so "B" covers 1000000000 and up. Values below 1000,
     * including negatives, are returned unchanged.
     */
    public static String simplifyInt(int i) {
        String simplified;

        if (i >= 1000 && i < 100000) {
            int thou = i / 1000;
            int top = i - (thou * 1000);
            top /= 100;

            simplified = thou + (top == 0 ? "" : "." + top) + "K";
        }
        else if (i >= 100000 && i < 1000000)
            simplified = (i/1000) + "K";
        else if (i >= 1000000 && i < 1000000000)
            simplified = (i/1000000) + "M";
        else if (i >= 1000000000)
            simplified = (i/1000000000) + "B";
        else
            simplified = String.valueOf(i);

        return simplified;
    }

    /**
     * Returns null when then is later than now. Otherwise the difference in milliseconds is
     * truncated to one unit. For example, 90000 gives "1m", 200000000 gives 200000000/86400000 =
     * "2d", and 1209600000 gives "2w". Weeks have no upper bound.
     */
    public static String compareTimestamps(long now, long then) {
        if (now < then) return null;
        long dif = now - then;
        String str;

        if (dif < 60000) {
            // Seconds
            str = (dif / 1000) + "s";
        }
        else if (dif >= 60000 && dif < 3600000) {
            // Minutes
            str = (dif / 60000) + "m";
        }
        else if (dif >= 3600000 && dif < 86400000) {
            // Hours
            str = (dif / 3600000) + "h";
        }
        else if (dif >= 86400000 && dif < 604800000) {
            // Days
            str = (dif / 86400000) + "d";
        }
        else {
            // Weeks
            str = (dif / 604800000) + "w";
        }

        return str;
    }

    /**
     * A story counts as installed only when MakerFragment.dir returns a non-null path that exists
     * on disk.
     */
    public static boolean isStoryInstalled(Context context, String storyId) {
        String path = MakerFragment.dir(context, storyId);
        return path != null && new File(path).exists();
    }

    /**
     * The string resource is found by name through reflection. For example, value 3 reads
     * R.string.genre_3. A missing field falls back to error_no_info, so an unknown genre still
     * yields a string.
     */
    public static String getGenre(Context context, int value) {
        int resVal;

        try {
            Class res = R.string.class;
            Field field = res.getField("genre_" + value);
            resVal = field.getInt(null);
        }
        catch (IllegalAccessException ex) {
            ex.printStackTrace();
            resVal = R.string.error_no_info;
        }
        catch (NoSuchFieldException ex) {
            ex.printStackTrace();
            resVal = R.string.error_no_info;
        }

        return context.getString(resVal);
    }

    /**
     * Requests the profile picture as well as the profile.
     */
    @SuppressWarnings("unused")
    public static void attachProfile(SharedProfileTask.OnRetrieveProfileListener listener) {
        attachProfile(listener, true);
    }

    /**
     * With no signed-in user it returns without calling the listener. On a cache hit the listener
     * is called synchronously with the cached profile and, if requested, the cached picture, which
     * may be null. On a miss, SharedProfileTask fetches the data. Non-null results are cached
     * before being forwarded, while null results are forwarded but not cached, so the next call
     * fetches again.
     */
    public static void attachProfile(SharedProfileTask.OnRetrieveProfileListener listener, boolean attachPic) {
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        if (user == null) return;

        if (profile == null)
            new SharedProfileTask(user.getUid(), new SharedProfileTask.OnRetrieveProfileListener() {
                @Override
                public void onRetrieve(SharedProfile sw) {
                    if (sw != null)
                        profile = sw;

                    listener.onRetrieve(sw);
                }

                @Override
                public void onDownloadPicture(Bitmap bitmap) {
                    if (bitmap != null)
                        profilePic = bitmap;

                    listener.onDownloadPicture(bitmap);
                }

                @Override
                public void onDatabaseError(DatabaseError e) {
                    listener.onDatabaseError(e);
                }
            }).run(attachPic);
        else if (listener != null) {
            listener.onRetrieve(profile);
            if (attachPic)
                listener.onDownloadPicture(profilePic);
        }
    }

}
