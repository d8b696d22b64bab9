/*
 * Loads an external story for editing off the main thread behind a progress dialog that cannot be
 * cancelled. A story without an error message is installed as MakerStoryActivity's story, and its
 * media is plugged into MakerMediaManager. The editor activity then opens through the StoryView.
 * readStory can also be called directly for the same synchronous load.
 */
package com.garmevia.seen.util;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import com.afollestad.materialdialogs.MaterialDialog;
import com.garmevia.seen.R;
import com.garmevia.seen.maker.MakerStoryActivity;
import com.garmevia.seen.maker.media.MakerMediaManager;
import com.garmevia.seen.view.StoryView;
import com.garmevia.seen.xml.Story;

public class StoryMakerTask extends AsyncTask<Void, Void, Story> {
    private Context context;
    private Dialog dlg;
    private String extLoc;
    private StoryView storyView;

    public StoryMakerTask(StoryView storyView, String extLoc) {
        this.storyView = storyView;
        this.context = storyView.getContext();
        this.extLoc = extLoc;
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
    protected Story doInBackground(Void... voids) {
        return readStory(context, extLoc);
    }

    @Override
    protected void onPostExecute(Story story) {
        // An unreadable story is not opened, so leaving the maker cannot save over it.
        if (story.errorMsg != null) {
            if (storyView != null) storyView.popSnack(story.errorMsg);
            dlg.dismiss();
            return;
        }

        // The story and its media are set before the activity starts, so the editor finds them
        // when it opens.
        MakerStoryActivity.setStory(story);
        MakerMediaManager.plug(context, story);
        if (storyView != null) {
            Intent intent = new Intent(context, MakerStoryActivity.class);
            storyView.startActivityForResult(intent);
        }

        dlg.dismiss();
    }

    /**
     * Reads the story and runs make() on it, and a null result is returned unchanged.
     */
    public static Story readStory(Context context, String extLoc) {
        Story story = Story.readStory(context, extLoc);
        if (story != null) story.make();
        return story;
    }
}
