/*
 * Edits a statement as raw text, for any section given by iteIndex. The input is prefilled with
 * the stored statement when editing, and OK writes the text through apply() without any parsing or
 * validation.
 */
package com.garmevia.seen.maker.dialog;

import com.afollestad.materialdialogs.MaterialDialog;
import com.garmevia.seen.R;
import com.garmevia.seen.maker.MakerActionActivity;

public class StatementDebugDialog extends ActionDialog
{
    private String prefill = "";

    public StatementDebugDialog(MakerActionActivity act, int iteIndex, int index)
    {
        super(act, iteIndex, index);
    }

    @Override
    protected void init(String prefillStatement)
    {
        prefill = prefillStatement;
    }

    @Override
    public String build()
    {
        super.build();
        dialog = new MaterialDialog.Builder(act)
                .title("Debug Statement")
                .input("", prefill, false, (dlg, txt) -> { })
                .positiveText(R.string.dlgOk)
                .negativeText(R.string.dlgCancel)
                .onPositive((dlg, which) -> apply(dlg.getInputEditText().getText().toString()))
                .build();
        return null;
    }
}
