/*
 * Gathers static helpers the app shares: dp-to-pixel conversion backed by a cached density factor,
 * access to two private preference files, bitmap cropping and rounding, expand and collapse height
 * animations, toasts and dialogs, and ad checks that also consult ShopFragment.allowAds(). The
 * moderator helpers store a role flag in the main preference file. They also show dialogs that
 * append the user's answer to the caller's arguments before handing them to
 * SharedFunction.execModOp. The density factor is filled by init or, failing that, on the first
 * toPx call.
 */
package com.garmevia.seen.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;

import com.afollestad.materialdialogs.MaterialDialog;
import com.appodeal.ads.Appodeal;
import com.appodeal.ads.NativeAd;
import com.google.firebase.auth.FirebaseAuth;
import com.garmevia.seen.R;
import com.garmevia.seen.ShopFragment;
import com.garmevia.seen.net.SharedFunction;

import java.io.InputStream;
import java.util.List;

public class Utils {
    /**
     * Pixels per dp; 0 means not yet known, which toPx takes as the signal to compute it.
     */
    private static float pxPerDp = 0;

    public static String PREFS_KEY_GDPR_CONSENT = "gdpr_consent";
    public static String PREFS_KEY_GDPR_CONSENT_ASKED = "gdpr_consent_asked";
    private static String PREFS_KEY_HAS_MOD_ROLE = "hasSixInfinityStones";

    /**
     * Call early with an app or activity context so conversions use that context's display metrics
     * instead of the system fallback in toPx.
     */
    public static void init(Context context) {
        pxPerDp = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, context.getResources().getDisplayMetrics());
    }

    public static float toPx(float dp) {
        // Fallback when init was never called: uses the system display metrics. Example: at a
        // density of 2.0, toPx(16) gives 32.
        if(pxPerDp == 0) pxPerDp = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, Resources.getSystem().getDisplayMetrics());
        return pxPerDp * dp;
    }

    public static float toPx() {
        return toPx(1);
    }

    public static int toPxInt() {
        return toPxInt(1);
    }

    /**
     * The cast truncates toward zero, so 10.6 px becomes 10.
     */
    public static int toPxInt(float dp) {
        return (int) toPx(dp);
    }

    /**
     * Main preference file, which also holds the moderator role flag; its name comes from a string
     * resource.
     */
    public static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(context.getString(R.string.preference_key_save), Context.MODE_PRIVATE);
    }

    /**
     * A separate preference file, kept apart from the one prefs returns.
     */
    public static SharedPreferences preservationPrefs(Context context) {
        return context.getSharedPreferences(context.getString(R.string.preference_key_preserves), Context.MODE_PRIVATE);
    }

    /**
     * Integer division for KB drops the fraction: 1536 gives "1KB", while 3145728 gives "3.0MB"
     * with one decimal. Negative values fall into the first branch, so -5 gives "-5B".
     */
    public static String simplifyFilesize(long bytes) {
        if(bytes < 1024) {
            return bytes + "B";
        } else if(bytes >= 1024 && bytes < 1024 * 1024) {
            return bytes/1024 + "KB";
        } else if(bytes >= 1024 * 1024) {
            return String.format("%.1f", bytes / (1024f * 1024f)) + "MB";
        }

        return "null";
    }

    public static Bitmap centerCrop(InputStream is) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Decodes at half width and half height, a quarter of the pixels, before cropping.
        options.inSampleSize = 2;
        return centerCrop(BitmapFactory.decodeStream(is, null, options));
    }

    /**
     * Takes a centred square whose side is the shorter edge, then scales it to 256 by 256.
     * Example: 400 by 300 gives xOff 200 - 150 = 50 and a 300 by 300 crop starting at x 50; 300 by
     * 400 gives yOff 50 and the same size crop.
     */
    public static Bitmap centerCrop(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int xOff = 0, yOff = 0;
        int diff;
        if(width > height) {
            xOff = width / 2 - height / 2;
            diff = height;
        } else if(width < height) {
            yOff = height / 2 - width / 2;
            height = width;
            diff = width;
        } else diff = width;

        // In both unequal cases the width and height passed here equal the shorter edge, so the
        // crop is square.
        bitmap = Bitmap.createBitmap(bitmap, xOff, yOff, height, diff);
        return Bitmap.createScaledBitmap(bitmap, 256, 256, false);
    }

    public static Bitmap shrinkForCover(InputStream is) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 2;
        // Scales to a fixed 593 by 315 without keeping the aspect ratio, so other shapes are
        // stretched.
        return Bitmap.createScaledBitmap(BitmapFactory.decodeStream(is, null, options), 593, 315, false);
    }

    public static RoundedBitmapDrawable toCircle(Context c, Bitmap bitmap) {
        return toCircle(c.getResources(), bitmap);
    }

    public static RoundedBitmapDrawable toCircle(Resources r, Bitmap bitmap) {
        RoundedBitmapDrawable rBitmap =
                RoundedBitmapDrawableFactory.create(r, bitmap);
        rBitmap.setCircular(true);
        return rBitmap;
    }

    public static RoundedBitmapDrawable withRoundedCorners(Context c, float radius, Bitmap bitmap) {
        return withRoundedCorners(c.getResources(), radius, bitmap);
    }

    public static RoundedBitmapDrawable withRoundedCorners(Resources r, float radius, Bitmap bitmap) {
        RoundedBitmapDrawable rBitmap =
                RoundedBitmapDrawableFactory.create(r, bitmap);
        // The radius is given in dp and converted to pixels here.
        rBitmap.setCornerRadius(toPx(radius));
        return rBitmap;
    }

    public static boolean existsInStringArray(String[] array, String value) {
        if(array != null && array.length > 0) {
            for(String s : array) {
                // value.equals is used, so null entries in the array are fine, but value must be
                // non-null whenever the array has entries.
                if(value.equals(s)) return true;
            }
        }

        return false;
    }

    public static boolean isAppodealLoaded(int type) {
        // True only when Appodeal has an ad of this type ready and the shop still allows ads.
        return Appodeal.isLoaded(type) && ShopFragment.allowAds();
    }

    /**
     * A null context is invalid; an Activity is valid only while it is not finishing; any other
     * non-null context is valid.
     */
    public static boolean validateContextForAsyncTask(Context c) {
        boolean valid = c != null;
        if(c instanceof Activity) valid = !((Activity) c).isFinishing();
        return valid;
    }

    public static void expand(final View view, long dur) {
        int targetHeight;
        // A TextView's height depends on wrapping, so it is measured with the screen width as an
        // upper bound and an unbounded height.
        if(view instanceof TextView) {
            TextView tv = (TextView) view;
            Display display = ((WindowManager) tv.getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            tv.measure(View.MeasureSpec.makeMeasureSpec(size.x, View.MeasureSpec.AT_MOST), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            targetHeight = tv.getMeasuredHeight();
        } else {
            view.measure(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            targetHeight = view.getMeasuredHeight();
        }

        // Starts from 1 px so the view becomes visible at almost no height and then grows.
        view.getLayoutParams().height = 1;
        view.setVisibility(View.VISIBLE);
        Animation a = new Animation()
        {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                // Height grows linearly with time, e.g. a target of 200 at time 0.25 gives 50; on
                // the last frame it returns to WRAP_CONTENT so later content changes still resize
                // the view.
                view.getLayoutParams().height = interpolatedTime == 1
                        ? ViewGroup.LayoutParams.WRAP_CONTENT
                        : (int)(targetHeight * interpolatedTime);
                view.requestLayout();
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };

        a.setDuration(dur);
        view.startAnimation(a);
    }

    public static void collapse(final View v, long dur) {
        // Uses the last measured height, so the view should have been laid out before this call.
        final int initialHeight = v.getMeasuredHeight();

        Animation a = new Animation()
        {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                if(interpolatedTime == 1){
                    v.setVisibility(View.GONE);
                }else{
                    // Height shrinks linearly, e.g. 200 at time 0.5 gives 100; the final frame
                    // hides the view with GONE instead of setting a height.
                    v.getLayoutParams().height = initialHeight - (int)(initialHeight * interpolatedTime);
                    v.requestLayout();
                }
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };

        a.setDuration(dur);
        v.startAnimation(a);
    }

    public static void toast(Context context, String msg, boolean long_dur) {
        Toast.makeText(context, msg, long_dur ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
    }

    public static void toast(Context context, int str_res, boolean long_dur) {
        String msg = context.getResources().getString(str_res);
        toast(context, msg, long_dur);
    }

    public static Dialog message(Context context, String title, String content) {
        return new MaterialDialog.Builder(context)
                .title(title)
                .content(content)
                .show();
    }

    public static Dialog message(Context context, int title_res, int content_res) {
        return new MaterialDialog.Builder(context)
                .title(title_res)
                .content(content_res)
                .show();
    }

    /**
     * Returns a wrapper; nothing is posted to the UI thread until the returned Runnable runs.
     */
    public static Runnable runOnUi(Activity context, Runnable runnable) {
        return () -> context.runOnUiThread(runnable);
    }

    public static String getWorldUid() {
        // Requires a signed-in user: getCurrentUser() returns null otherwise and this line would
        // throw.
        return FirebaseAuth.getInstance().getCurrentUser().getUid();
    }

    public static void putToClipboard(Context context, String str) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        // The clip label is null; only the plain text is carried.
        ClipData clip = ClipData.newPlainText(null, str);
        clipboard.setPrimaryClip(clip);
    }

    /******** mod functions *******/

    public static void modSetRoleEnabled(Context context, boolean enabled) {
        SharedPreferences.Editor editor = prefs(context).edit();
        editor.putBoolean(PREFS_KEY_HAS_MOD_ROLE, enabled);
        // commit writes synchronously, so the flag is stored before this method returns.
        editor.commit();
    }

    public static boolean modHasRole(Context context) {
        // Defaults to false when the flag was never written.
        return prefs(context).getBoolean(PREFS_KEY_HAS_MOD_ROLE, false);
    }

    public static Dialog modShowDialogBool(Context context, int opId, boolean def, String title, Object... objs) {
        return new MaterialDialog.Builder(context)
                .title(title)
                .items("Enabled", "Disabled")
                .itemsCallbackSingleChoice(def ? 0 : 1, (dialog, view, which, text) -> {
                    // Item 0 is "Enabled", so def true preselects it; the chosen item becomes true
                    // for Enabled and false for Disabled, appended after objs.
                    Object[] fObjs = append(objs, which == 0);
                    SharedFunction.execModOp(context, opId, null, fObjs);
                    return true;
                })
                .show();
    }

    public static Dialog modShowDialogText(Context context, int opId, String def, boolean multiLines, String title, Object... objs) {
        MaterialDialog dialog = new MaterialDialog.Builder(context)
                .title(title)
                .input(null, def, false,  (md, input) -> {})
                .positiveText(R.string.dlgDone)
                .negativeText(R.string.dlgCancel)
                .onPositive((md, which) -> {
                    // The text is read here when the positive button is pressed, which is why the
                    // input callback itself does nothing.
                    String input = md.getInputEditText().getText().toString();
                    // Empty input closes the dialog without running the operation.
                    if(input.isEmpty()) return;
                    Object[] fObjs = append(objs, input);
                    SharedFunction.execModOp(context, opId, null, fObjs);
                })
                .show();

        // Applied after show, on the input field of the built dialog.
        dialog.getInputEditText().setSingleLine(!multiLines);
        return dialog;
    }

    /**
     * Copies arr and puts e in the extra last slot, e.g. [a, b] plus c gives [a, b, c]; an empty
     * arr gives [e].
     */
    private static Object[] append(Object[] arr, Object e) {
        Object[] objs = new Object[arr.length + 1];
        for(int i = 0; i < objs.length; i++) {
            if(i + 1 == objs.length) objs[i] = e;
            else objs[i] = arr[i];
        }

        return objs;
    }

    public static NativeAd getNativeAd() {
        List<NativeAd> l = Appodeal.getNativeAds(1);
        // Returns the first of at most one native ad, or null when none is available or ads are
        // not allowed.
        return l != null && !l.isEmpty() && ShopFragment.allowAds() ? l.get(0) : null;
    }
}
