/*
 * Shows one core message of a maker message as a tappable bubble that opens the matching editor.
 * The constructor inflates the layout, wires the tap in init, then styles the bubble in load,
 * which needs txt already found. The parent message's id has the form chapter.message, both
 * numbers 1-based, and together with index it drives editing and removal. Only views built with a
 * MakerChapterActivity get long-press removal.
 */
package com.garmevia.seen.view;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.garmevia.seen.R;
import com.garmevia.seen.maker.MakerActionManager;
import com.garmevia.seen.maker.MakerChapterActivity;
import com.garmevia.seen.maker.MakerCoreMsgrActivity;
import com.garmevia.seen.maker.MakerCorePlayerActivity;
import com.garmevia.seen.maker.MakerStoryActivity;
import com.garmevia.seen.xml.CoreMessage;
import com.garmevia.seen.xml.Message;
import com.garmevia.seen.xml.PlayerMessage;

public class CoreMessageView extends LinearLayout {

    CoreMessage coreMessage;
    TextView txt;
    Runnable onRelease;

    MakerView makerView;
    /**
     * Slot of this entry in the parent message's core message list.
     */
    int index;

    // For switching to proper CoreMessage activity
    MakerChapterActivity activity;

    public CoreMessageView(Context context, MakerView makerView, int index, CoreMessage coreMessage) {
        super(context);
        inflate(makerView.getContext(), R.layout.view_core_message, this);
        this.makerView = makerView;
        this.index = index;
        init();
        load(coreMessage);
    }

    /**
     * Adds removal on long press; returning true consumes the press, so the tap handler does not
     * also fire.
     */
    public CoreMessageView(MakerChapterActivity activity, MakerView makerView, int index, CoreMessage coreMsg) {
        this((Context) activity, makerView, index, coreMsg);
        this.activity = activity;
        txt.setOnLongClickListener(v -> {
            new MaterialDialog.Builder(activity)
                    .title(R.string.dlg_remove_core_message_title)
                    .content(R.string.dlg_remove_core_message_content)
                    .positiveText(R.string.yes)
                    .negativeText(R.string.no)
                    .onPositive((dialog, which) -> {
                        remove();
                    })
                    .show();

            return true;
        });
    }

    private void init() {
        txt = findViewById(R.id.txtCore);
        onRelease = () -> {
            String coreMsgId = makerView.message.id;
            // Takes the number after the dot of the parent id, e.g. "3.5" gives 5, which becomes
            // the 0-based row 4 passed to setRefreshConfig below.
            int i = Integer.valueOf(coreMsgId.substring(coreMsgId.indexOf(".") + 1));
            // Player messages and messenger messages open different editors, and core_index is
            // converted from the 1-based getIndex to 0-based.
            Intent intent = new Intent(getContext(), coreMessage.isPlayer() ?
                    MakerCorePlayerActivity.class : MakerCoreMsgrActivity.class);
            intent.putExtra("cmid", coreMsgId);
            intent.putExtra("core_index", coreMessage.getIndex() - 1);
            // activity is only set by the MakerChapterActivity constructor. A view built with the
            // plain Context constructor opens the editor from its own context, with no row to
            // refresh.
            if (activity != null)
                activity.setRefreshConfig(i - 1);
            getContext().startActivity(intent);
        };

        txt.setOnClickListener(v -> {
            if (onRelease != null) {
                onRelease.run();
            }
        });
    }

    private void load(CoreMessage coreMessage) {
        this.coreMessage = coreMessage;

        String content = coreMessage.getContent();

        if (coreMessage.isPlayer()) {
            txt.setBackgroundResource(R.drawable.selector_player);
            txt.setTextColor(Color.WHITE);
            // Player bubbles show getFullContent instead of getContent.
            PlayerMessage playerMessage = (PlayerMessage) coreMessage;
            content = playerMessage.getFullContent();
        }
        else {
            txt.setBackgroundResource(R.drawable.selector_msgr);
            txt.setTextColor(Color.BLACK);
        }

        txt.setText(content);
    }

    private void remove() {
        // Removal needs the chapter activity to reload rows, so a view without one does nothing.
        if (activity == null || makerView == null) return;

        String coreMsgrId = makerView.message.id;

        // Splits the id into 0-based chapter and message positions, e.g. "3.5" gives 2 and 4.
        int i = coreMsgrId.indexOf(".");
        int chapterIndex = Integer.valueOf(coreMsgrId.substring(0, i)) - 1;
        int messageIndex = Integer.valueOf(coreMsgrId.substring(i + 1)) - 1;

        Message msg = MakerStoryActivity.getMessage(chapterIndex, messageIndex);
        // The dependency of the removed slot is marked -1 before the loop below reuses that index
        // for the entry that slides into it.
        msg.getCoreMessages().remove(index);

        MakerActionManager.updateCoreDependencies(chapterIndex, messageIndex, index, -1);

        int s = msg.getCoreMessages().size();

        // Renumbers each later entry down by one: removing index 1 of four leaves size 3, so the
        // loop maps 2 to 1 and 3 to 2.
        for (int j = index; j < s; j++)
            MakerActionManager.updateCoreDependencies(chapterIndex, messageIndex, j + 1, j);

        makerView.onRemoveCoreMessage(index);
        activity.loadOnlyExpanded();
    }
}
