package com.garmevia.seen.net;

import android.content.Context;

import androidx.annotation.NonNull;

import com.bumptech.glide.Glide;
import com.bumptech.glide.manager.RequestManagerRetriever;

/**
 * Entry point of the typed Glide API: with() gives a GlideRequests for the context's lifecycle.
 * The first call on a Glide instance registers WorldGlideModule's loaders with it.
 */
public final class GlideApp {
    private static Glide glide;
    private static RequestManagerRetriever retriever;

    private GlideApp() {}

    @NonNull
    public static synchronized GlideRequests with(@NonNull Context context) {
        Glide current = Glide.get(context);
        // A new Glide instance (the first, or one after tearDown) gets the module and a fresh
        // retriever whose managers are GlideRequests.
        if (current != glide) {
            glide = current;
            new WorldGlideModule().registerComponents(context.getApplicationContext(), current, current.getRegistry());
            retriever = new RequestManagerRetriever(GlideRequests::new);
        }

        return (GlideRequests) retriever.get(context);
    }
}
