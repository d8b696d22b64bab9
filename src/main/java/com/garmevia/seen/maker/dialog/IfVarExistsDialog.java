/*
 * Single-field dialog for the IF variable-exists statement: a stored statement prefills the
 * normalized variable name, and OK applies VAR_EXISTS with the entered name after validateVarName
 * normalizes it.
 */
package com.garmevia.seen.maker.dialog;

import android.text.Editable;

import com.afollestad.materialdialogs.MaterialDialog;
import com.garmevia.seen.R;
import com.garmevia.seen.maker.MakerActionActivity;
import com.garmevia.seen.maker.MakerActionManager;

public class IfVarExistsDialog extends ActionDialog
{
    private String prefill = null;

    public IfVarExistsDialog(MakerActionActivity act, int index)
    {
        super(act, 0, index);
    }

    @Override
    protected void init(String prefillStatement)
    {
        // Field 1 of the stored statement holds the variable name.
        prefill = MakerActionManager.validateVarName(prefillStatement.split(",")[1]);
    }

    @Override
    public String build()
    {
        super.build();

        // Unlike the other dialogs here, auto-dismiss is not turned off.
        this.dialog = new MaterialDialog.Builder(act)
                .title(R.string.dlg_thenvar_check_title)
                .input("Variable name", prefill, false, (d, s) -> { })
                .positiveText(R.string.dlgOk)
                .negativeText(R.string.dlgCancel)
                .onPositive((d, w) ->
                {
                    Editable e = d.getInputEditText().getText();

                    // Empty input, or a name that validateVarName reduces to null or empty, is not
                    // applied.
                    if (e != null && e.length() > 0)
                    {
                        String nm = MakerActionManager.validateVarName(e.toString());

                        if (nm != null && nm.length() > 0)
                            apply("VAR_EXISTS," + nm);
                    }
                })
                .build();

        return null;
    }
}
