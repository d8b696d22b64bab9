/*
 * Edits a variable-assignment action that holds a name and a value; it is written as "VAR", or as
 * "GVAR" when the dialog is constructed with global true. init reads the name from the second
 * field and the value through Chapter.sget. OK cleans the name, writes the cleaned name back into
 * its field and applies the action only if both name and value are non-empty.
 */
package com.garmevia.seen.maker.dialog;

import android.widget.EditText;
import android.widget.LinearLayout;

import com.afollestad.materialdialogs.MaterialDialog;
import com.garmevia.seen.R;
import com.garmevia.seen.maker.MakerActionActivity;
import com.garmevia.seen.maker.MakerActionManager;
import com.garmevia.seen.xml.Chapter;

public class ThenVarDialog extends ActionDialog {
    private EditText etxName, etxValue;

    private String name = "", value = "";
    /**
     * global selects both the title and the "G" prefix of the keyword.
     */
    private boolean global;

    public ThenVarDialog(MakerActionActivity act, int iteIndex, int index, boolean global) {
        super(act, iteIndex, index);
        this.global = global;
    }

    @Override
    protected void init(String action) {
        name = action.split(",")[1];
        value = Chapter.sget(action, 2);
    }

    @Override
    public String build() {
        super.build();

        LinearLayout ly = new LinearLayout(act);
        LinearLayout.inflate(act, R.layout.sdlg_var, ly);

        etxName = ly.findViewById(R.id.etxVarName);
        etxValue = ly.findViewById(R.id.etxVarValue);

        etxName.setText(name);
        etxValue.setText(value);

        dialog = new MaterialDialog.Builder(act)
                .title(global ? R.string.dlg_thengvar_title : R.string.dlg_thenvar_title)
                .customView(ly, false)
                .positiveText(R.string.dlgOk)
                .negativeText(R.string.dlgCancel)
                .autoDismiss(false)
                .onPositive((dialog, which) -> {
                    String vName = etxName.getText().toString();
                    String vValue = etxValue.getText().toString();

                    // With autoDismiss off, returning keeps the dialog open so the input can be
                    // corrected.
                    if (vName.isEmpty() || vValue.isEmpty())
                        return;

                    // Strip every character that is neither a letter nor an underscore
                    for (int c = vName.length() - 1; c >= 0; c--) {
                        char ch = vName.charAt(c);
                        if (!Character.isLetter(ch) && ch != '_') {
                            String head = vName.substring(0, c);
                            String tail = (c < vName.length() - 1) ? vName.substring(c + 1) : "";
                            vName = head + tail;
                        }
                    }

                    // Writing the name back shows the cleaned result, which matters most when it
                    // became empty and nothing is applied.
                    etxName.setText(vName);

                    if (vName.isEmpty())
                        return;

                    // For example, a global variable named "hp" with value "10" gives
                    // "GVAR,hp,10".
                    apply(MakerActionManager.join(
                            (global ? "G" : "") + "VAR", vName, vValue));
                })
                .onNegative((dialog, which) -> dialog.dismiss())
                .build();

        return null;
    }
}
