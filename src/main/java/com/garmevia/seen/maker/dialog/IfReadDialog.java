/*
 * Lets the user pick one core message of a chapter for the IF read statement. switchChapter()
 * fills a scrolling list with one single-line row per message, and clicking a row replaces it with
 * an expanded MakerView whose core messages each call onCoreClick(), which writes and applies the
 * statement. A nested chapter picker swaps the list to another chapter, and a stored statement
 * prefills the chapter and the highlighted message.
 */
package com.garmevia.seen.maker.dialog;

import android.graphics.Color;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.garmevia.seen.MainActivity;
import com.garmevia.seen.R;
import com.garmevia.seen.maker.MakerActionActivity;
import com.garmevia.seen.maker.MakerActionManager;
import com.garmevia.seen.maker.MakerStoryActivity;
import com.garmevia.seen.util.Utils;
import com.garmevia.seen.view.MakerView;
import com.garmevia.seen.xml.Condition;
import com.garmevia.seen.xml.CoreMessage;
import com.garmevia.seen.xml.Message;
import com.garmevia.seen.xml.PlayerMessage;

import java.util.List;

public class IfReadDialog extends ActionDialog
{
    protected TextView txtSwCh;
    protected LinearLayout lly;
    /**
     * The chapter and message of the stored statement, or -1 when creating a new one.
     */
    protected int selChapterIndex = -1;
    protected int selMessageIndex = -1;
    /**
     * Field initializers run after the ActionDialog constructor has stored act, so the list opens
     * on the activity's current chapter unless init() overrides it.
     */
    private int initChIndex = act.chapterIndex;
    private int initMsgIndex = -1;

    public IfReadDialog(MakerActionActivity act, int index)
    {
        super(act, 0, index);
    }

    /**
     * Reuses the chapter-skip picker with no statement position, so it never prefills; choosing a
     * chapter redraws the parent's list instead of writing a statement.
     */
    private class ChapterPickerDialog extends ThenSkiptoChapterDialog
    {
        private IfReadDialog parent;

        public ChapterPickerDialog(MakerActionActivity act, IfReadDialog parent)
        {
            super(act, -1, -1);
            this.parent = parent;
        }

        @Override
        protected void onChoose(int chapterIndex)
        {
            // The stored message is reopened only when returning to its own chapter; any other
            // chapter opens with nothing selected.
            int si = chapterIndex == selChapterIndex ? selMessageIndex : -1;
            parent.switchChapter(chapterIndex, si);
            // This is the picker's own inherited dialog, not the message list dialog.
            dialog.dismiss();
        }
    }

    @Override
    protected void init(String prefillStatement)
    {
        // Field 1 is the "chapter.message" id written by onCoreClick; the core number after it is
        // not used for the prefill.
        String[] arr = prefillStatement.split(",");
        int[] mid = MainActivity.parseMessageID(arr[1], true);
        selChapterIndex = initChIndex = mid[0];
        selMessageIndex = initMsgIndex = mid[1];
    }

    @Override
    public String build()
    {
        super.build();
        ScrollView sv = new ScrollView(act);
        LinearLayout llr = new LinearLayout(act);
        LinearLayout.inflate(act, R.layout.sdlg_read, llr);
        sv.addView(llr);

        lly = llr.findViewById(R.id.llySread);
        txtSwCh = llr.findViewById(R.id.txtSreadSwCh);

        switchChapter(initChIndex, initMsgIndex);

        // There are no buttons: choosing a core message applies the statement, and the chapter
        // label opens the picker.
        txtSwCh.setOnClickListener((v) -> new ChapterPickerDialog(act, this).show());

        dialog = new MaterialDialog.Builder(act)
                .title(R.string.choose_message)
                .customView(sv, false)
                .autoDismiss(false)
                .build();

        return null;
    }

    protected void switchChapter(int chapterIndex, int selectedIndex) { switchChapter(chapterIndex, selectedIndex, true); }

    /**
     * Rebuilds the list from scratch on every call. The highlight only changes the background of
     * row selectedIndex, and triggerChapterSwitch decides whether that row is also opened through
     * onMessageClick.
     */
    protected void switchChapter(int chapterIndex, int selectedIndex, boolean triggerChapterSwitch)
    {
        List<Message> l = MakerStoryActivity.getChapter(chapterIndex).getMessageList();
        lly.removeAllViews();

        for (int i = 0; i < l.size(); i++)
        {
            Message m = l.get(i);
            TextView txt = new TextView(act);

            boolean isPlayerText = m.isPlayer();

            int dp10 = Utils.toPxInt(10);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.setMargins(dp10, dp10 / 2, dp10, dp10 / 2);
            // Player messages sit on the right and the others on the left, matching the chat
            // layout.
            params.gravity = m.isPlayer() ? Gravity.RIGHT : Gravity.LEFT;

            // Messages without core messages show a placeholder and get no click listener, so they
            // cannot be chosen.
            if (m.getCoreMessages() != null && !m.getCoreMessages().isEmpty())
            {
                CoreMessage cm = m.getCoreMessages().get(0);
                int finI = i;

                txt.setTextColor(isPlayerText ? Color.WHITE : Color.BLACK);
                txt.setOnClickListener((v) -> onMessageClick(chapterIndex, finI));
                // A player core message shows its full content rather than getContent().
                txt.setText(cm.isPlayer() ? ((PlayerMessage) cm).getFullContent() : cm.getContent());

                if (selectedIndex == i)
                    txt.setBackgroundResource(isPlayerText ? R.drawable.rcpa_single : R.drawable.rcma_single);
                else
                    txt.setBackgroundResource(isPlayerText ? R.drawable.rcp_single : R.drawable.rcm_single);
            }
            else
            {
                txt.setBackgroundResource(R.drawable.empty_maker);
                txt.setTextColor(Color.WHITE);
                txt.setText(act.getString(R.string.empty_maker));
            }

            txt.setMaxLines(1);
            txt.setEllipsize(TextUtils.TruncateAt.END);
            lly.addView(txt, params);
        }

        // With nothing selected, the activity's current message index is used only for scrolling,
        // not for highlighting.
        if (selectedIndex >= 0 && triggerChapterSwitch)
            onMessageClick(chapterIndex, selectedIndex);
        else if (selectedIndex < 0)
            selectedIndex = act.messageIndex;

        // Scrolls the enclosing ScrollView to the selected row.
        View v = lly.getChildAt(selectedIndex);
        lly.requestChildFocus(v, v);
    }

    public void onMessageClick(int chapterIndex, int messageIndex)
    {
        // Only a row that is still a TextView is opened; any other view at that position is left
        // unchanged.
        final View v = lly.getChildAt(messageIndex);

        if (v instanceof TextView)
        {
            // Computed once, so the expanded view marks the message as the stored choice only when
            // both chapter and message match.
            final boolean selected = chapterIndex == selChapterIndex && messageIndex == selMessageIndex;

            Message message = MakerStoryActivity.getMessage(chapterIndex, messageIndex);
            MakerView mv = new MakerView(act, message);
            final int n = message.getCoreMessages().size();

            mv.preload();
            mv.setOnClickListener(() ->
            {
                mv.load();
                mv.transformForDialogUse(selected);
                mv.toggleContent();

                // Each core message gets its own click target; finI copies the loop index for the
                // lambda.
                for (int i = 0; i < n; i++)
                {
                    final int finI = i;
                    mv.setOnCoreClickListener(() -> onCoreClick(chapterIndex, messageIndex, finI), i);
                }

                mv.setIsNumberVisible(mv.isExpanded());
            });
            // Runs the listener once right away, so the row is loaded and set up before it
            // replaces the TextView.
            mv.fireOnClickListener();

            lly.removeViewAt(messageIndex);
            lly.addView(mv, messageIndex);
        }
    }

    public void onCoreClick(int chapterIndex, int messageIndex, int coreIndex)
    {
        String segment;
        // The id is "chapter.message,core", all 1-based: chapter 0, message 2 and core 0 give
        // "1.3,1".
        String id = (chapterIndex + 1) + "." + (messageIndex + 1) + "," + (coreIndex + 1);

        // When editing, the stored keyword is reused, which lets subclasses that edit their own
        // statements keep it; a new statement uses READ.
        if (this.index >= 0)
        {
            Condition co = getCondition();
            segment = MakerActionManager.getStatement(co, 0, this.index).split(",")[0];
        }
        else segment = "READ";

        apply(MakerActionManager.join(segment, id));
    }
}
