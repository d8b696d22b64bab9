/*
 * Loads a story off the main thread behind a progress dialog that cannot be cancelled, then starts
 * play through a StoryTaskHelper. The helper supplies the context, launches the play intent and
 * reports failures. A story that has an error message or no chapters is reported as a failure, and
 * otherwise it becomes the Story instance before MainActivity is launched with the save's index.
 */
package com.garmevia.seen.util;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import com.afollestad.materialdialogs.MaterialDialog;
import com.garmevia.seen.MainActivity;
import com.garmevia.seen.R;
import com.garmevia.seen.xml.Savegame;
import com.garmevia.seen.xml.Story;

public class StoryTask extends AsyncTask<Savegame, String, Story> {
    private StoryTaskHelper helper;
    private Dialog dlg;
    private String loc;
    private int index;

    public StoryTask(StoryTaskHelper helper, String loc) {
        this.helper = helper;
        this.loc = loc;
    }

    @Override
    protected void onPreExecute() {
        dlg = new MaterialDialog.Builder(helper.getContext())
                .content(R.string.progress_loading)
                .progress(true, 0)
                .cancelable(false)
                .show();
    }

    @Override
    protected Story doInBackground(Savegame... saves) {
        Story story = Story.readStory(helper.getContext(), loc);
        // Exactly one save is expected. Only the first is read, and only for its index.
        index = saves[0].getIndex();
        return story;
    }

    @Override
    protected void onPostExecute(Story story) {
        boolean failed = story.errorMsg != null;
        // An empty chapter list is turned into a failure with its own message, so the snack has
        // text to show.
        if(!failed && story.chapterList.isEmpty()) {
            story.errorMsg = "Story has no chapters";
            failed = true;
        }

        if(failed) {
            helper.showNegativeSnack(story.errorMsg);
        } else {
            Intent intent = new Intent(helper.getContext(), MainActivity.class);
            intent.putExtra("save_index", index);
            // The instance is set before the intent is handed to the helper, so the activity it
            // launches can read it.
            Story.setInstance(story);
            helper.play(intent);
        }

        // The progress dialog closes on both success and failure.
        dlg.dismiss();
    }

    public interface StoryTaskHelper {
        Context getContext();
        void play(Intent intent);
        void showNegativeSnack(String errorMsg);
    }
}
