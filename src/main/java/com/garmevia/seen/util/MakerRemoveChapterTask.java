/*
 * Removes one chapter from the story being edited on a background thread behind a progress dialog,
 * then reloads the activity's chapter list. Before removing it, the task walks every chapter from
 * the target onward and asks MakerActionManager to remap dependencies for each message position.
 * Messages of the removed chapter map to chapter -1, and later chapters shift down by one.
 */
package com.garmevia.seen.util;

import android.app.Dialog;
import android.os.AsyncTask;

import com.afollestad.materialdialogs.MaterialDialog;
import com.garmevia.seen.R;
import com.garmevia.seen.maker.MakerActionManager;
import com.garmevia.seen.maker.MakerStoryActivity;
import com.garmevia.seen.xml.Chapter;
import com.garmevia.seen.xml.Message;

import java.util.List;

public class MakerRemoveChapterTask extends AsyncTask<Void, Void, Void> {
    private MakerStoryActivity activity;
    private Dialog dialog;
    private int target;

    public MakerRemoveChapterTask(MakerStoryActivity activity, int chapterToRemove) {
        this.activity = activity;
        this.target = chapterToRemove;
    }

    @Override
    protected void onPreExecute() {
        dialog = new MaterialDialog.Builder(activity)
                .content(R.string.progress_loading)
                .progress(true, 0)
                .cancelable(false)
                .show();
    }

    @Override
    protected Void doInBackground(Void... voids) {
        List<Chapter> chapterList = MakerStoryActivity.story().chapterList;

        if (chapterList != null && !chapterList.isEmpty()) {
            for (int i = target; i < chapterList.size(); i++) {
                List<Message> messageList = chapterList.get(i).getMessageList();

                // An empty chapter still gets one pass, which moves its id and references.
                for (int j = 0; j < Math.max(1, messageList.size()); j++) {
                    // Example: removing chapter 2 of 5 maps chapter 2 to -1 and chapters 3 and 4
                    // to 2 and 3, with message positions unchanged.
                    int posCh = i == target ? -1 : i - 1;
                    int posMsg = j;
                    MakerActionManager.updateDependencies(i, j, posCh, posMsg);
                }
            }

            // Removal comes after the remapping loop, so the indices used above still match the
            // list.
            MakerStoryActivity.story().chapterList.remove(target);
            MakerStoryActivity.updateChapters();
        }

        return null;
    }

    @Override
    protected void onPostExecute(Void voids) {
        activity.loadChapters();

        if (dialog != null)
            dialog.dismiss();
    }
}
