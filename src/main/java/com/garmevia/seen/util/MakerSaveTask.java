/*
 * Saves the story being edited after registering its characters, then runs a follow-up chosen by
 * the constructor. With an Activity, it finishes a MakerStoryActivity or calls test on a
 * MakerChapterActivity. With a Runnable, it runs it. With a custom location, it saves there
 * without a progress dialog and with no follow-up.
 */
package com.garmevia.seen.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.AsyncTask;

import com.afollestad.materialdialogs.MaterialDialog;
import com.garmevia.seen.MakerFragment;
import com.garmevia.seen.R;
import com.garmevia.seen.maker.MakerChapterActivity;
import com.garmevia.seen.maker.MakerStoryActivity;
import com.garmevia.seen.xml.Story;

public class MakerSaveTask extends AsyncTask<Void, Void, Void> {
    private Activity activity;
    private Context context;
    private Dialog dlg;
    private String customLoc;
    private Runnable runnable;

    public MakerSaveTask(Activity activity) {
        this.activity = activity;
        this.context = activity;
    }

    public MakerSaveTask(Context context, Runnable runnable) {
        this.context = context;
        this.runnable = runnable;
    }

    public MakerSaveTask(Context context, String customLoc) {
        this.context = context;

        // Only a location starting with '@' is kept. Any other value leaves customLoc null, so the
        // save goes to the story's own location and the dialog is shown.
        if (customLoc.charAt(0) == '@')
            this.customLoc = customLoc;
    }

    @Override
    protected void onPreExecute() {
        // Custom-location saves run without a progress dialog.
        if (customLoc != null)
            return;

        dlg = new MaterialDialog.Builder(context)
                .title(R.string.saving)
                .content(R.string.saving_with_warn)
                .progress(true, 0)
                .cancelable(false)
                .show();
    }

    @Override
    protected Void doInBackground(Void... voids) {
        Story story = MakerStoryActivity.story();
        // Uses the story's own location when no custom location was accepted.
        String loc = customLoc != null ? customLoc : story.getLocation();
        MakerStoryActivity.registerCharacters();
        MakerFragment.saveStory(context, story, loc);
        return null;
    }

    @Override
    protected void onPostExecute(Void voids) {
        if (dlg != null)
            dlg.dismiss();

        if (activity != null) {
            if (activity instanceof MakerStoryActivity)
                ((MakerStoryActivity) activity).superFinish();
            else if (activity instanceof MakerChapterActivity)
                ((MakerChapterActivity) activity).test();
        } else if (runnable != null) {
            runnable.run();
        }
    }
}
