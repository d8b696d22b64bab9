/*
 * Edits a FADE_MSG statement, which holds one message and a clear flag. init accepts both the
 * flagged form and an older form without a flag, and confirming always writes the flagged form.
 */
package com.garmevia.seen.maker.dialog;

import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.afollestad.materialdialogs.MaterialDialog;
import com.garmevia.seen.R;
import com.garmevia.seen.maker.MakerActionActivity;
import com.garmevia.seen.maker.MakerActionManager;
import com.garmevia.seen.xml.Chapter;

public class ThenFadeMessageDialog extends ActionDialog {
    private EditText etxMessage;
    private CheckBox cbxClear;
    private String oldMsg;
    private boolean clear;

    public ThenFadeMessageDialog(MakerActionActivity activity, int iteIndex, int index) {
        super(activity, iteIndex, index);

        oldMsg = "";
        clear = false;
    }

    protected void init(String action) {
        String[] arr = action.split(",");
        // Older statements have no clear flag: "FADE_MSG," followed by the message
        if (arr.length <= 2 || (!arr[1].equals("0") && !arr[1].equals("1"))) {
            oldMsg = action.substring(9);
            return;
        }
        clear = arr[1].equals("1");
        oldMsg = Chapter.sget(action, 2);
    }

    public String build() {
        super.build();

        LinearLayout lly = new LinearLayout(act);
        LinearLayout.inflate(act, R.layout.sdlg_fade_msg, lly);
        etxMessage = lly.findViewById(R.id.etxFmMessage);
        cbxClear = lly.findViewById(R.id.cbxFmClear);

        etxMessage.setText(oldMsg);
        cbxClear.setChecked(clear);

        dialog = new MaterialDialog.Builder(act)
                .title(R.string.fade_message)
                .customView(lly, false)
                .positiveText(R.string.dlgOk)
                .negativeText(R.string.dlgCancel)
                .onPositive((dialog, which) -> {
                    String newMsg = etxMessage.getText().toString();
                    // An older-form statement is rewritten with its flag here, e.g. clear
                    // unchecked gives the fields FADE_MSG, 0 and the text.
                    apply(MakerActionManager.join("FADE_MSG", cbxClear.isChecked() ? "1" : "0", newMsg));
                })
                .build();

        return null;
    }
}
