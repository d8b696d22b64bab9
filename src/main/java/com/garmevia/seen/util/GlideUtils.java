/*
 * Tells whether a context is still usable: a finishing Activity yields false, while any other
 * context, including null, yields true.
 */
package com.garmevia.seen.util;

import android.app.Activity;
import android.content.Context;

public class GlideUtils {
    public static boolean validate(Context context) {
        if (context instanceof Activity) {
            return !((Activity) context).isFinishing();
        } else {
            return true;
        }
    }
}
