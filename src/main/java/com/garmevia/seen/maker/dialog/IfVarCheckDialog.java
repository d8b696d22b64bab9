/*
 * Builds the IF variable-check statement from a variable name, an expected value and a
 * case-sensitivity flag. global picks the dialog title and, for new statements, the GVAR_CHECK or
 * VAR_CHECK keyword. init() reads a stored statement back into the fields that build() puts into
 * the layout, and OK passes the normalized name to onEnter(), which joins and applies the
 * statement.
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
import com.garmevia.seen.xml.Condition;
import com.garmevia.seen.xml.Story;

public class IfVarCheckDialog extends ActionDialog
{
    private EditText etxName, etxValue;
    private CheckBox cbxCaseSensitive;
    private String name = "", value = "";
    private boolean cs = false, global;

    public IfVarCheckDialog(MakerActionActivity act, int index, boolean global /* false = local */)
    {
        super(act, 0, index);
        this.global = global;
    }

    @Override
    protected void init(String prefillStatement)
    {
        // Fields are keyword, "yes"/"no" case flag, name and value; the value is read with
        // Chapter.sget at position 3.
        String[] arr = prefillStatement.split(",");
        cs = Story.parseBool(arr[1]);
        name = arr[2];
        value = Chapter.sget(prefillStatement, 3);
    }

    @Override
    public String build()
    {
        super.build();
        LinearLayout lly = new LinearLayout(act);
        LinearLayout.inflate(act, R.layout.sdlg_var_check, lly);
        etxName = lly.findViewById(R.id.etxVarName);
        etxValue = lly.findViewById(R.id.etxVarValue);
        cbxCaseSensitive = lly.findViewById(R.id.cbxCaseSensitive);

        etxName.setText(name);
        etxValue.setText(value);
        cbxCaseSensitive.setChecked(cs);

        dialog = new MaterialDialog.Builder(act)
                .title(this.global ? R.string.dlg_thengvar_check_title : R.string.dlg_thenvar_check_title)
                .customView(lly, false)
                .positiveText(R.string.dlgOk)
                .negativeText(R.string.dlgCancel)
                .autoDismiss(false)
                .onPositive((d, w) ->
                {
                    String txtn = etxName.getText().toString();
                    String txtv = etxValue.getText().toString();

                    // An empty name or value leaves the dialog open, because auto-dismiss is off.
                    if (!txtn.isEmpty() && !txtv.isEmpty())
                    {
                        // The normalized name is written back into the field, so the user sees
                        // what will be stored; a name that normalizes to empty is not applied.
                        String validated = MakerActionManager.validateVarName(txtn);

                        etxName.setText(validated);

                        if (!validated.isEmpty())
                            onEnter(validated, txtv, cbxCaseSensitive.isChecked());
                    }
                })
                .onNegative((d, w) -> d.dismiss())
                .build();

        return null;
    }

    private void onEnter(String name, String value, boolean cs)
    {
        // For example, a global, case-sensitive check of "gold" equal to "5" joins GVAR_CHECK with
        // yes, gold and 5.
        String fields = MakerActionManager.join(cs ? "yes" : "no", name, value);
        String statementPiece = (global ? "G" : "") + "VAR_CHECK";

        // When editing, the stored keyword wins, so the local or global kind of an existing
        // statement is kept whatever global says.
        if (index >= 0)
        {
            Condition co = getCondition();
            statementPiece = MakerActionManager.getStatement(co, 0, index).split(",")[0];
        }

        apply(MakerActionManager.join(statementPiece, fields));
    }
}
