/*
 * Describes a query either as ready JSON or as a code with parameters that is resolved remotely
 * through SharedFunction.getQuery. getJSON hides which of the two cases applies, and title and
 * colors give the query a gradient card look. Instances are Serializable.
 */
package com.garmevia.seen.net;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;

import java.io.Serializable;

public class SharedQuery implements Serializable {
    public static final GradientDrawable.Orientation ORIENTATION = GradientDrawable.Orientation.TL_BR;

    private String code, json;
    private int[] colors;
    private String title;
    private SharedQuery.Params params;

    public SharedQuery(String json) {
        this.json = json;
    }

    public SharedQuery(String code, SharedQuery.Params params) {
        this.code = code;
        this.params = params;
    }

    public SharedQuery(String title, String code, int[] colors, SharedQuery.Params params) {
        this(code, params);
        this.title = title;
        this.colors = colors;
    }

    public String getTitle() {
        return title;
    }

    public GradientDrawable getBackground() {
        // Null colors give no background at all rather than an empty gradient.
        return colors != null ? new GradientDrawable(ORIENTATION, colors) : null;
    }

    public int[] getColors() {
        return colors;
    }

    public void getJSON(Context context, SharedQuery.GetQueryListener gqListener) {
        // Stored JSON takes priority and is delivered synchronously. Otherwise params are
        // evaluated only now, at fetch time, and the current time is passed along with them.
        if (json != null) {
            gqListener.onRetrieve(json);
            return;
        }

        SharedFunction.getQuery(
                context,
                code,
                System.currentTimeMillis(),
                gqListener::onRetrieve,
                params == null ? null : params.get()
        );
    }

    public interface Params {
        Object[] get();
    }

    public interface GetQueryListener {
        void onRetrieve(Object json);
    }
}
