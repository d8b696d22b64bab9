/*
 * Builds a request made of a request name, the caller's uid and a parameter list, and writes it
 * under a freshly pushed key in the "func" database node, where Firebase stores its public fields.
 * For request names listed in RETURN_FUNCS, it also listens at "func/res/<key>". Once a value
 * appears there, it removes the listener and the node, then hands the value to the callbacks. The
 * constructors fill req and param in three ways: plain varargs, a story's fields for pushStory, or
 * a mod-op code placed before the varargs under modOp. getQuery and execModOp are static
 * shortcuts: the first puts filter settings ahead of the caller's query parameters, the second
 * wraps a mod operation in loading and result dialogs.
 */
package com.garmevia.seen.net;

import android.app.Dialog;
import android.content.Context;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.IgnoreExtraProperties;
import com.google.firebase.database.ValueEventListener;
import com.garmevia.seen.R;
import com.garmevia.seen.WorldFragment;
import com.garmevia.seen.util.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@IgnoreExtraProperties
public class SharedFunction {
    /**
     * Receives the raw value from the result node, or the string "1" when an onReturnError
     * listener is also given.
     */
    public interface ResultListener {
        void onResult(Object o);
    }

    public interface ReturnErrorListener {
        void onReturnError(String returnMsg);
    }

    public interface ErrorListener {
        void onError(DatabaseError e);
    }

    public static final String REQ_GET_QUERY = "getQuery";
    public static final String REQ_DOWNLOAD = "download";
    public static final String REQ_LIKE = "like";
    public static final String REQ_DISLIKE = "dislike";
    public static final String REQ_SUBSCRIBE = "subscribe";
    public static final String REQ_PUSH_STORY = "pushStory";
    public static final String REQ_DELETE_STORY = "deleteStory";
    public static final String REQ_CREATE_PROFILE = "createProfile";
    public static final String REQ_DELETE_PROFILE = "deleteProfile";
    public static final String REQ_UPDATE_PROFILE = "updateProfile";
    public static final String REQ_MOD_OP = "modOp";
    public static final String REQ_MOD_ROLE_CHECK = "modRoleCheck";
    public static final String REQ_REGISTER_TOKEN = "registerToken";
    public static final String REQ_UNREGISTER_TOKEN = "unregisterToken";

    /**
     * Only these request names wait for a result node; the others are written and leave the caller
     * with just the write task.
     */
    public static final String[] RETURN_FUNCS = {
            REQ_GET_QUERY,
            REQ_PUSH_STORY,
            REQ_DELETE_STORY,
            REQ_CREATE_PROFILE,
            REQ_DELETE_PROFILE,
            REQ_UPDATE_PROFILE,
            REQ_MOD_OP,
            REQ_MOD_ROLE_CHECK
    };

    public static final int MOD_OP_SEND_MOD_MESSAGE = 44;
    public static final int MOD_OP_REMOVE_STORY_THUMBNAIL = 45;
    public static final int MOD_OP_SET_STORY_TITLE = 46;
    public static final int MOD_OP_SET_STORY_DESC = 47;
    public static final int MOD_OP_SET_STORY_NSFW = 48;
    public static final int MOD_OP_DELETE_STORY = 49;
    public static final int MOD_OP_FEATURE_STORY = 50;
    public static final int MOD_OP_RESET_PROFILE_LAST_PUB = 51;
    public static final int MOD_OP_SET_PROFILE_BIO = 52;
    public static final int MOD_OP_REMOVE_PROFILE_PICTURE = 53;
    public static final int MOD_OP_REMOVE_COVER_PICTURE = 54;
    public static final int MOD_OP_BAN_PROFILE = 55;
    public static final int MOD_OP_SET_PROFILE_TOP_RATED = 57;
    public static final int MOD_OP_SET_MOD_ROLE = 58;
    public static final int MOD_OP_MODIFY_COMMENT = 59;
    public static final int MOD_OP_DELETE_COMMENT = 60;

    /**
     * Public so that setValue writes them; src is the signed-in user's uid, or null when signed
     * out.
     */
    public String req, src;
    public List<Object> param;

    /**
     * Every other constructor calls this first, so src always reflects the user current at
     * construction time.
     */
    public SharedFunction() {
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        if (user != null) src = user.getUid();
    }

    public SharedFunction(String req, Object... param) {
        this();
        this.req = req;
        // Copied into an ArrayList so getQuery can append to it later; the list from Arrays.asList
        // alone has a fixed size.
        this.param = new ArrayList<>(Arrays.asList(param));
    }

    public SharedFunction(String req, SharedStory story) {
        this();
        // For any other request name, or a null story, req and param stay null, so execute reports
        // an error. The param list built here has a fixed size.
        if (story != null && req.equals(REQ_PUSH_STORY)) {
            this.req = req;
            param = Arrays.asList(
                    story.getID(),
                    story.title,
                    story.desc,
                    story.genre,
                    story.rev,
                    story.color,
                    story.nsfw,
                    story.state,
                    story.flow,
                    story.labels
            );
        }
    }

    public SharedFunction(int modOpCode, Object... param) {
        this();
        req = REQ_MOD_OP;

        // The code becomes the first parameter, e.g. code 46 with ("id", "title") gives [46, "id",
        // "title"].
        Object[] mOP = new Object[param.length + 1];
        mOP[0] = modOpCode;
        for (int i = 1; i < mOP.length; i++) mOP[i] = param[i - 1];

        this.param = new ArrayList<>(Arrays.asList(mOP));
    }

    /**
     * Checks the name passed in, not this.req.
     */
    public boolean isReturnFunction(String req) {
        return Utils.existsInStringArray(RETURN_FUNCS, req);
    }

    public Task<Void> execute() {
        return execute(null);
    }

    public Task<Void> execute(final ResultListener onResult) {
        return execute(onResult, null, null);
    }

    public Task<Void> execute(final ResultListener onResult, final ErrorListener onError) {
        return execute(onResult, onError, null);
    }

    public Task<Void> execute(final ResultListener onResult, final ErrorListener onError, final ReturnErrorListener onReturnError) {
        // createProfile must come from a signed-out user, every other request from a signed-in one
        if (req == null || param == null || (src == null ^ req.equals(REQ_CREATE_PROFILE))) {
            // onError receives null rather than a DatabaseError, and the method returns null
            // instead of a Task, so callers must check for null.
            if (onError != null) onError.onError(null);
            return null;
        }

        // push() makes a unique key; the request is written there, and the same key names its
        // result node.
        DatabaseReference dbRef = WorldFragment.getDatabaseRef("func").push();
        // The result listener below is attached at once, without waiting for this write to finish.
        Task<Void> task = dbRef.setValue(this);
        String key = dbRef.getKey();

        if (isReturnFunction(req)) {
            DatabaseReference resRef = WorldFragment.getDatabaseRef("func/res").child(key);
            // A value listener fires once with the current value, usually none, and again on every
            // change, so it stays attached until a value arrives.
            resRef.addValueEventListener(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot snapshot) {
                    Object res = snapshot.getValue();
                    // Waits for a non-null value, since the result node is empty until the request
                    // is answered; with no onResult the result is only cleaned up.
                    if (res != null) {
                        // Removing the listener and the node before the callbacks run means each
                        // result is handled only once.
                        recycleResult();
                        if (onResult != null) processResult(res);
                    }
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                    recycleResult();
                    if (onError != null) onError.onError(databaseError);
                }

                public void recycleResult() {
                    resRef.removeEventListener(this);
                    resRef.removeValue();
                }

                public void processResult(Object res) {
                    // With onReturnError given, the result must be a String: exactly "1" goes to
                    // onResult and any other text goes to onReturnError.
                    if (onReturnError != null) {
                        String resStr = (String) res;
                        if (resStr.equals("1")) onResult.onResult(resStr);
                        else onReturnError.onReturnError(resStr);
                    } else onResult.onResult(res);
                }
            });
        }

        return task;
    }

    /**
     * The parameters sent are [callPath, nsfwLvl, qID, keyword list, then queryParam]. Keywords
     * "a, b" give ["a", " b"], because only the whole string is trimmed; a blank setting gives an
     * empty list.
     */
    public static SharedFunction getQuery(Context context, String callPath, long qID, ResultListener resultListener, Object... queryParam) {
        int nsfwLvl = WorldSettingsActivity.getNsfwFilterLevel(context);
        String fk = WorldSettingsActivity.getFilterKeywords(context).trim();
        List<String> fkl = fk.length() > 0 ? Arrays.asList(fk.split(",")) : new ArrayList<String>();

        SharedFunction function = new SharedFunction(SharedFunction.REQ_GET_QUERY, callPath, nsfwLvl, qID, fkl);
        // addAll works here because the varargs constructor stores an ArrayList.
        if (queryParam != null && queryParam.length > 0) function.param.addAll(Arrays.asList(queryParam));
        // Only a result listener is passed, so errors do not reach the caller.
        function.execute(resultListener);
        return function;
    }

    /**
     * The dialog cannot be cancelled, so each of the three callbacks dismisses it. If execute
     * refuses the request, for example when signed out, onError gets null and the dialog reads
     * "Operation failed".
     */
    public static void execModOp(final Context context, int modOp, final Runnable successCallback, Object... param) {
        final Dialog loadingDial = new MaterialDialog.Builder(context)
                .content(R.string.progress_loading)
                .progress(true, 0)
                .cancelable(false)
                .show();

        // Passing all three listeners means the result is read as a String, and only "1" shows the
        // success dialog.
        new SharedFunction(modOp, param).execute(res -> {
            loadingDial.dismiss();

            new MaterialDialog.Builder(context)
                    .title("Success")
                    .content("Operation successful")
                    .show();

            // Runs after the success dialog has been shown.
            if (successCallback != null) successCallback.run();
        }, e -> {
            loadingDial.dismiss();

            new MaterialDialog.Builder(context)
                    .title("Error")
                    .content(e != null ? e.getMessage() : "Operation failed")
                    .show();
        }, err -> {
            loadingDial.dismiss();

            new MaterialDialog.Builder(context)
                    .title("Error")
                    .content(err)
                    .show();
        });
    }
}
