/*
 * Edits an "RT_SET_BG_ST" action that chooses whether a background is stretched or fitted. init
 * reads the saved choice from the action's second comma field. build opens a single-choice dialog
 * with that choice preselected. Picking an item rewrites the action through apply at once.
 */
package com.garmevia.seen.maker.dialog;

import com.afollestad.materialdialogs.MaterialDialog;
import com.garmevia.seen.R;
import com.garmevia.seen.maker.MakerActionActivity;

public class ThenRtSetBgStDialog extends ActionDialog {

    private boolean stretch = true;

    public ThenRtSetBgStDialog(MakerActionActivity act, int iteIndex, int index) {
        super(act, iteIndex, index);
    }

    @Override
    protected void init(String action) {
        String[] s = action.split(",");
        // Any second field other than exactly "stretch" selects fit. An action with no comma has
        // no s[1], so the indexing throws.
        stretch = s[1].equals("stretch");
    }

    @Override
    protected String build() {
        super.build();


        this.dialog = new MaterialDialog.Builder(act)
                .title("Set Scale Type")
                .items("Stretch", "Fit")
                .itemsCallbackSingleChoice(stretch ? 0 : 1, (mdialog, view, which, text) -> {
                    stretch = which == 0;
                    apply("RT_SET_BG_ST," + (stretch ? "stretch" : "fit"));
                    return true;
                })
                .positiveText(R.string.dlgDone)
                .negativeText(R.string.dlgCancel)
                .build();

        return null;
    }
}
