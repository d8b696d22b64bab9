/*
 * Edits a "SHOW" action that lists which core messages of the current message to show, stored
 * 1-based after the keyword. init turns "SHOW,2,3" into the 0-based selectedIndices {1, 2}. For a
 * player message, build offers a multi-choice list of previews limited to three picks; for any
 * other message it shows each core message as a tappable bubble that applies a single choice.
 * onChoose converts the indices back to 1-based and applies the joined string.
 */
package com.garmevia.seen.maker.dialog;

import android.graphics.Color;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.garmevia.seen.R;
import com.garmevia.seen.maker.MakerActionActivity;
import com.garmevia.seen.maker.MakerActionManager;
import com.garmevia.seen.maker.MakerStoryActivity;
import com.garmevia.seen.util.Utils;
import com.garmevia.seen.xml.CoreMessage;
import com.garmevia.seen.xml.Message;
import com.garmevia.seen.xml.PlayerMessage;

public class ThenShowDialog extends ActionDialog {
    /**
     * Null until init runs; only the bubble branch checks for null before reading it.
     */
    private Integer[] selectedIndices = null;


    public ThenShowDialog(MakerActionActivity act, int iteIndex, int index) {
        super(act, iteIndex, index);
    }

    @Override
    protected void init(String action) {
        String[] arr = action.split(",");

        // An action that holds only the keyword yields an empty array.
        selectedIndices = new Integer[arr.length - 1];

        for (int c = 1; c < arr.length; c++)
            selectedIndices[c - 1] = Integer.valueOf(arr[c]) - 1;
    }

    @Override
    public String build() {
        super.build();

        Message msg = MakerStoryActivity.getMessage(act.chapterIndex, act.messageIndex);

        // With no core messages there is nothing to pick, so the error string is returned instead
        // of a dialog.
        if (msg == null || msg.getCoreMessages() == null || msg.getCoreMessages().isEmpty())
            return act.getString(R.string.error_no_msg);

        if (msg.isPlayer()) {
            int size = msg.getCoreMessages().size();
            String[] items = new String[size];

            for (int c = 0; c < size; c++)
                items[c] = ((PlayerMessage) msg.getCoreMessages().get(c)).preview;

            dialog = new MaterialDialog.Builder(act)
                    .title(R.string.choose_message)
                    .positiveText(R.string.dlgOk)
                    .negativeText(R.string.dlgCancel)
                    .autoDismiss(false)
                    .items(items)
                    .itemsCallbackMultiChoice(
                            selectedIndices,
                            (dialog, which, text) -> which.length <= 3)
                    .onPositive((dialog, which) -> {
                        Integer[] indices = dialog.getSelectedIndices();
                        // Because autoDismiss is off, an empty or oversized selection keeps the
                        // dialog open; only a choice of one to three items is applied and then
                        // dismissed.
                        if (indices.length <= 0 || indices.length > 3) return;
                        onChoose(indices);
                        dialog.dismiss();
                    })
                    .onNegative((dialog, which) -> dialog.dismiss())
                    .alwaysCallMultiChoiceCallback()
                    .build();
        }

        else {
            LinearLayout list = new LinearLayout(act);
            list.setOrientation(LinearLayout.VERTICAL);

            for (int i = 0; i < msg.getCoreMessages().size(); i++) {
                CoreMessage cm = msg.getCoreMessages().get(i);

                // idx is a per-iteration copy of i that the click lambda can capture.
                int idx = i;
                final TextView txtAct = new TextView(act);

                // Only the first stored index is highlighted; an empty array highlights none.
                boolean selected = (selectedIndices != null) && (selectedIndices.length > 0) && (selectedIndices[0] == i);

                LinearLayout.LayoutParams txtActParam
                        = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                txtActParam.setMargins(0, 0, 0, Utils.toPxInt(10));

                txtAct.setBackgroundResource(selected ? R.drawable.rcma_single : R.drawable.rcm_single);
                txtAct.setTextColor(Color.BLACK);
                txtAct.setText(cm.getContent());
                txtAct.setLayoutParams(txtActParam);
                // A tap applies a single index; for example, the third bubble (i = 2) yields
                // "SHOW,3".
                txtAct.setOnClickListener(v -> onChoose(idx));
                list.addView(txtAct);
            }

            dialog = new MaterialDialog.Builder(act)
                    .title(R.string.choose_message)
                    .customView(list, true)
                    .autoDismiss(false)
                    .build();
        }

        return null;
    }

    private void onChoose(Integer... indices) {
        // Slot 0 holds the keyword and each index follows it shifted to 1-based, so indices {0, 2}
        // become "SHOW", "1", "3" before joining.
        String[] params = new String[indices.length + 1];
        params[0] = "SHOW";

        for (int c = 0; c < indices.length; c++)
            params[c + 1] = String.valueOf(indices[c] + 1);

        apply(MakerActionManager.join(params));
    }
}
