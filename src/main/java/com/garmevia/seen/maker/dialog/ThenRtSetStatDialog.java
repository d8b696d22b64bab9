/*
 * Edits an "RT_SET_STAT" action through a single text input: init pulls the stored text out of the
 * action string, and build prefills the input with it and applies "RT_SET_STAT,<text>" when Done
 * is pressed.
 */
package com.garmevia.seen.maker.dialog;

import com.afollestad.materialdialogs.MaterialDialog;
import com.garmevia.seen.R;
import com.garmevia.seen.maker.MakerActionActivity;
import com.garmevia.seen.xml.Chapter;

public class ThenRtSetStatDialog extends ActionDialog {
    private String prefill = null;

    public ThenRtSetStatDialog(MakerActionActivity act, int iteIndex, int index) {
        super(act, iteIndex, index);
    }

    @Override
    protected void init(String action) {
        // prefill stays null until init runs.
        prefill = Chapter.sget(action, 1);
    }

    @Override
    public String build() {
        super.build();

        dialog = new MaterialDialog.Builder(act)
                .title("Set Real Talk Status")
                .input("Variables are allowed", prefill, false, (dialog, input) -> {
                })
                .positiveText(R.string.dlgDone)
                .negativeText(R.string.dlgCancel)
                .onPositive((dialog, which) -> {
                    // An empty field applies nothing, so the existing action is left as it was;
                    // any other text is appended after the comma exactly as typed.
                    if (dialog.getInputEditText().length() > 0)
                        apply("RT_SET_STAT," + dialog.getInputEditText().getText().toString());
                })
                .build();

        // Null is returned here, while ThenShowDialog returns an error string when it cannot
        // build.
        return null;
    }
}
