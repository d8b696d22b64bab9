/*
 * Rebuilds a chapter's messages as views inside a LinearLayout behind a modal progress dialog. The
 * background step copies each message, the text of its first core message and its core count into
 * parallel arrays. The UI step then creates one MakerView per message, either for the chapter
 * editor (after attachViewHelper with a MakerChapterActivity) or for the if-read dialog (after
 * attachViewHelper with an activity and an IfReadDialog). In editor mode the views become
 * draggable when the layout is a DragLinearLayout. Finally the view at scrollAt, if it is in
 * range, is focused and optionally expanded.
 */
package com.garmevia.seen.util;

import android.app.Activity;
import android.app.Dialog;
import android.os.AsyncTask;
import android.view.View;
import android.widget.LinearLayout;

import com.afollestad.materialdialogs.MaterialDialog;
import com.jmedeisis.draglinearlayout.DragLinearLayout;
import com.garmevia.seen.R;
import com.garmevia.seen.maker.MakerChapterActivity;
import com.garmevia.seen.maker.dialog.IfReadDialog;
import com.garmevia.seen.view.MakerView;
import com.garmevia.seen.xml.Chapter;
import com.garmevia.seen.xml.CoreMessage;
import com.garmevia.seen.xml.Message;
import com.garmevia.seen.xml.PlayerMessage;

import java.util.ArrayList;
import java.util.List;

public class MakerAssemblyTask extends AsyncTask<Void, Void, Void> {
    private LinearLayout lly;
    private Chapter chapter;
    private MakerChapterActivity mca;
    private IfReadDialog ird;
    private Activity irdAct;
    /**
     * Parallel arrays indexed by message position: the message, its preview text and its core
     * message count.
     */
    private Message[] messages;
    private String[] previews;
    private int[] numPreview;
    private Dialog dlg;

    /**
     * Index of the view to focus after assembly; -1 or any other out-of-range value skips
     * focusing.
     */
    private int scrollAt = -1;
    private boolean scrollExpand;

    public MakerAssemblyTask(LinearLayout lly, Chapter chapter, int scrollAt, boolean scrollExpand) {
        this.lly = lly;
        this.chapter = chapter;
        this.scrollAt = scrollAt;
        this.scrollExpand = scrollExpand;
    }

    public void attachViewHelper(MakerChapterActivity mca) {
        this.mca = mca;
    }

    public void attachViewHelper(Activity irdAct, IfReadDialog ird) {
        this.irdAct = irdAct;
        this.ird = ird;
    }

    @Override
    protected void onPreExecute() {
        dlg = new MaterialDialog.Builder(lly.getContext())
                .content(R.string.progress_loading)
                .progress(true, 0)
                .cancelable(false)
                .show();
    }

    @Override
    protected Void doInBackground(Void... voids) {
        int size = 0;

        // A chapter without a list gets an empty one and the arrays stay null, so onPostExecute
        // takes the empty path.
        if (chapter.getMessageList() == null) {
            chapter.setMessageList(new ArrayList<>());
        } else {
            size = chapter.getMessageList().size();
            messages = new Message[size];
            previews = new String[size];
            numPreview = new int[size];
        }

        for (int i = 0; i < size; i++) {
            Message m = chapter.getMessageList().get(i);
            List<CoreMessage> list = m.getCoreMessages();

            messages[i] = m;
            numPreview[i] = list.size();

            // A message with no core messages keeps a null preview.
            if (list.size() > 0) {
                CoreMessage n = list.get(0);
                // Player messages preview their full content instead of getContent.
                previews[i] = n.isPlayer() ? ((PlayerMessage) n).getFullContent() : n.getContent();
            }
        }

        return null;
    }

    @Override
    protected void onPostExecute(Void voids) {
        lly.removeAllViews();

        // An empty chapter shows the editor's overlay and creates no views.
        if (messages == null || messages.length == 0) {
            if (mca != null) mca.setOverlayVisibility(View.VISIBLE);
            dismissDialog();
            return;
        }

        if (mca != null) mca.setOverlayVisibility(View.GONE);

        for (int i = 0; i < messages.length; i++) {
            Message m = messages[i];

            if (mca != null) {
                MakerView v = new MakerView(mca, m);
                v.preload(previews[i], numPreview[i], false);
                lly.addView(v);
            } else if (ird != null && irdAct != null) {
                MakerView v = new MakerView(irdAct, m);

                // Copies the loop index into a final local so the click lambda can capture it.
                final int ii = i;
                int nc = m.getCoreMessages().size();
                v.preload(previews[ii], numPreview[ii], false);
                v.transformForDialogUse();

                // Dialog-mode views load their content only when clicked. Each click also gives
                // every core message a listener that reports the chapter index (id minus one), the
                // message index and the core index; for example, chapter id 3, message 2 and core
                // 0 call onCoreClick(2, 2, 0).
                v.setOnClickListener(() -> {
                    v.load();
                    v.transformForDialogUse(ii == scrollAt);
                    v.toggleContent();

                    for (int j = 0; j < nc; j++) {
                        int k = j;
                        v.setOnCoreClickListener(() -> {
                            ird.onCoreClick(chapter.id - 1, ii, k);
                        }, j);
                    }
                });

                lly.addView(v);
            }
        }
        // Dragging is set up only in editor mode and only for a DragLinearLayout, with the
        // activity's scroll view as the container.
        if (messages != null && messages.length > 0 && lly instanceof DragLinearLayout && mca != null) {
            DragLinearLayout d = (DragLinearLayout) lly;
            d.setContainerScrollView(mca.scr);

            for (int i = 0; i < lly.getChildCount(); i++) {
                MakerView v = (MakerView) lly.getChildAt(i);
                d.setViewDraggable(v, v.dragger);
                v.modifyOnDragListener();
            }
        }

        // With five views and scrollAt 2, the third view is focused; if scrollExpand is set, its
        // click listener fires first.
        if (scrollAt >= 0 && scrollAt < lly.getChildCount()) {
            MakerView v = (MakerView) lly.getChildAt(scrollAt);
            if (scrollExpand) v.fireOnClickListener();
            lly.requestChildFocus(v, v);
        }

        dismissDialog();
    }

    private void dismissDialog() {
        if (dlg != null)
            dlg.dismiss();
    }
}
