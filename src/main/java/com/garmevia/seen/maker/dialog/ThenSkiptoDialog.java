/*
 * Edits a "SKIPTO" action that points at a message in the current chapter, stored 1-based. init
 * converts the stored number to the 0-based highlight. build draws each message of
 * act.chapterIndex as a bubble, right-aligned for player messages and left-aligned otherwise,
 * marks the target in the active style and moves focus to it. Tapping a bubble applies
 * "SKIPTO,<n>" with the tapped position plus one.
 */
package com.garmevia.seen.maker.dialog;

import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.garmevia.seen.R;
import com.garmevia.seen.maker.MakerActionActivity;
import com.garmevia.seen.maker.MakerActionManager;
import com.garmevia.seen.maker.MakerStoryActivity;
import com.garmevia.seen.util.Utils;
import com.garmevia.seen.xml.Chapter;
import com.garmevia.seen.xml.CoreMessage;
import com.garmevia.seen.xml.Message;
import com.garmevia.seen.xml.PlayerMessage;

import java.util.List;

public class ThenSkiptoDialog extends ActionDialog {
    /**
     * -1 means no target is stored; build then falls back to act.messageIndex, but only for
     * focusing.
     */
    private int highlight = -1;

    public ThenSkiptoDialog(MakerActionActivity act, int iteIndex, int index) {
        super(act, iteIndex, index);
    }

    @Override
    protected void init(String action) {
        // For example, "SKIPTO,4" gives a highlight of 3.
        highlight = Integer.valueOf(action.split(",")[1]) - 1;
    }

    @Override
    public String build() {
        super.build();

        Chapter ch = MakerStoryActivity.getChapter(act.chapterIndex);
        List<Message> msgs = ch.getMessageList();

        if (msgs == null || msgs.isEmpty())
            return act.getString(R.string.error_no_msg);

        LinearLayout list = new LinearLayout(act);
        list.setOrientation(LinearLayout.VERTICAL);

        for (int i = 0; i < msgs.size(); i++) {
            Message msg = msgs.get(i);

            int idx = i;
            final TextView txtAct = new TextView(act);

            // pl decides both the alignment and the colors of the bubble.
            boolean pl = msg.isPlayer();

            LinearLayout.LayoutParams txtActParam
                    = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            txtActParam.setMargins(0, 0, 0, Utils.toPxInt(10));
            txtActParam.gravity = msg.isPlayer() ? Gravity.RIGHT : Gravity.LEFT;

            // A message with no core messages gets a placeholder bubble that is never highlighted
            // but can still be tapped.
            if (msg.getCoreMessages() == null || msg.getCoreMessages().isEmpty()) {
                txtAct.setBackgroundResource(R.drawable.empty_maker);
                txtAct.setTextColor(Color.WHITE);
                txtAct.setText(act.getString(R.string.empty_maker));
            }

            else {
                CoreMessage cm = msg.getCoreMessages().get(0);
                txtAct.setTextColor(pl ? Color.WHITE : Color.BLACK);
                // Only the first core message is previewed, using getFullContent for player core
                // messages and getContent otherwise.
                txtAct.setText(cm.isPlayer() ? ((PlayerMessage) cm).getFullContent() : cm.getContent());

                // The active drawables (rcpa/rcma) mark the stored target; the plain ones draw
                // every other bubble.
                if (highlight == i)
                    txtAct.setBackgroundResource(pl ? R.drawable.rcpa_single : R.drawable.rcma_single);
                else
                    txtAct.setBackgroundResource(pl ? R.drawable.rcp_single : R.drawable.rcm_single);
            }

            txtAct.setOnClickListener(v -> onChoose(idx));
            list.addView(txtAct, txtActParam);
        }

        dialog = new MaterialDialog.Builder(act)
                .title(R.string.choose_message)
                .customView(list, true)
                .autoDismiss(false)
                .build();

        // The fallback runs after the bubbles are styled, so it moves focus to the message being
        // edited without highlighting it.
        if (highlight < 0) highlight = act.messageIndex;
        // highlight can be used directly as a child position because exactly one bubble is added
        // per message, in order.
        View target = list.getChildAt(highlight);
        list.requestChildFocus(target, target);

        return null;
    }

    public void onChoose(int index) {
        apply(MakerActionManager.join("SKIPTO", String.valueOf(index + 1)));
    }
}
