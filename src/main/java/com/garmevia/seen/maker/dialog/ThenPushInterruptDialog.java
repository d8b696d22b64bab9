/*
 * Edits a PUSH_INTERRUPT statement as a two-item single choice: init turns the stored flag into
 * the preselected item, and picking an item writes its index straight back.
 */
package com.garmevia.seen.maker.dialog;

import com.afollestad.materialdialogs.MaterialDialog;
import com.garmevia.seen.R;
import com.garmevia.seen.maker.MakerActionActivity;

public class ThenPushInterruptDialog extends ActionDialog {
    private boolean harsh;

    public ThenPushInterruptDialog(MakerActionActivity act, int iteIndex, int index) {
        super(act, iteIndex, index);
    }

    @Override
    protected void init(String statement) {
        // A stored "0" preselects the first item; any other value preselects the second.
        harsh = statement.split(",")[1].equals("0");
    }

    @Override
    protected String build() {
        super.build();

        this.dialog = new MaterialDialog.Builder(act)
                .title("Push Interrupt")
                .items("Interrupt only", "Interrupt then send message")
                .itemsCallbackSingleChoice(harsh ? 0 : 1, (d, v, i, t) -> {
                    // The chosen index becomes the stored value, so picking the first item writes
                    // PUSH_INTERRUPT,0.
                    apply("PUSH_INTERRUPT," + i);
                    return true;
                })
                .positiveText(R.string.dlgDone)
                .negativeText(R.string.dlgCancel)
                .build();

        return null;
    }
}
