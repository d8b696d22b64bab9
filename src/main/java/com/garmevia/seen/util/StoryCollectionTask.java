/*
 * Collects the available stories off the main thread while a progress dialog that cannot be
 * cancelled is shown. The result map is then handed to a StoryCollector on the main thread. The
 * forLibrary flag is passed through to Story.collect unchanged.
 */
package com.garmevia.seen.util;

import android.app.Dialog;
import android.content.Context;
import android.os.AsyncTask;

import com.afollestad.materialdialogs.MaterialDialog;
import com.garmevia.seen.R;
import com.garmevia.seen.xml.Story;

import java.util.Map;

public class StoryCollectionTask extends AsyncTask<Void, Void, Map<String, Story.Loader>> {
    private Context context;
    private Dialog dlg;
    private StoryCollector collector;
    private boolean forLibrary;

    /**
     * The context itself must implement StoryCollector, or the cast throws a ClassCastException.
     */
    public StoryCollectionTask(Context context) {
        this(context, (StoryCollector)context, false);
    }

    public StoryCollectionTask(Context context, StoryCollector collector, boolean forLibrary) {
        this.context = context;
        this.collector = collector;
        this.forLibrary = forLibrary;
    }

    @Override
    protected void onPreExecute() {
        dlg = new MaterialDialog.Builder(context)
                .content(R.string.progress_loading)
                .progress(true, 0)
                .cancelable(false)
                .show();
    }

    @Override
    protected Map<String, Story.Loader> doInBackground(Void... v) {
        return Story.collect(context, forLibrary);
    }

    @Override
    protected void onPostExecute(Map<String, Story.Loader> collection) {
        // Delivery and dismissal are skipped when the context is no longer valid, but the loaders
        // are flushed either way.
        if(Utils.validateContextForAsyncTask(context)) {
            dlg.dismiss();
            collector.load(collection);
        }

        Story.Loader.flush();
    }
}
