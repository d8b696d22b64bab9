/*
 * Edits a NUM_OPER statement made of an operator chosen by spinner position, two operands that are
 * each a number or a variable, and an output variable. init parses the stored statement into
 * fields. build creates the views from those fields and wires a Done button that runs validate and
 * then onEnter. onEnter writes the fields back in the order init reads them. A '%' prefix on an
 * operand marks it as a variable; it is stripped for editing, tracked by a checkbox and added back
 * on save.
 */
package com.garmevia.seen.maker.dialog;

import android.text.InputType;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.afollestad.materialdialogs.MaterialDialog;
import com.garmevia.seen.MainActivity;
import com.garmevia.seen.R;
import com.garmevia.seen.maker.MakerActionActivity;
import com.garmevia.seen.maker.MakerActionManager;

public class ThenNumOperDialog extends ActionDialog {
    private int spinnerIndex = 0;
    /**
     * Operand and output texts as loaded by init; the operands are held without their '%' prefix.
     */
    private String str1 = "", str2 = "", strOut = "";
    private boolean uvar1 = false, uvar2 = false;

    private EditText etx1, etx2, etxOut;
    private CheckBox cbx1, cbx2;
    private Spinner spinner;

    public ThenNumOperDialog(MakerActionActivity act, int iteIndex, int index) {
        super(act, iteIndex, index);
    }

    @Override
    protected void init(String statement) {
        // Fields are read by position after the action name, so a statement such as
        // NUM_OPER,2,%x,5,y gives spinnerIndex 2, str1 "x" with uvar1 set, str2 "5" and strOut
        // "y".
        String[] tokens = statement.split(",");
        spinnerIndex = Integer.valueOf(tokens[1]);
        str1 = tokens[2];
        str2 = tokens[3];
        strOut = tokens[4];
        // A leading '%' marks the operand as a variable name
        if (str1.length() > 0 && str1.charAt(0) == '%')
            uvar1 = true;
        if (str2.length() > 0 && str2.charAt(0) == '%')
            uvar2 = true;
        if (uvar1)
            str1 = str1.substring(1);
        if (uvar2)
            str2 = str2.substring(1);
    }

    @Override
    public String build() {
        super.build();

        LinearLayout lly = new LinearLayout(act);
        lly.inflate(act, R.layout.sdlg_num_oper, lly);
        etx1 = lly.findViewById(R.id.etxNumOper1);
        etx2 = lly.findViewById(R.id.etxNumOper2);
        etxOut = lly.findViewById(R.id.etxNumOperOut);
        cbx1 = lly.findViewById(R.id.cbxNumOper1);
        cbx2 = lly.findViewById(R.id.cbxNumOper2);
        spinner = lly.findViewById(R.id.spinnerNumOper);

        // One listener serves both checkboxes and picks its field by view id; a toggle clears the
        // field and swaps between text and number input, so a number typed as a constant cannot
        // remain once the operand is marked as a variable, or the reverse.
        CompoundButton.OnCheckedChangeListener listener = (v, isChecked) -> {
            EditText etx = null;
            switch (v.getId()) {
                case R.id.cbxNumOper1:
                    etx = etx1;
                    break;
                case R.id.cbxNumOper2:
                    etx = etx2;
                    break;
            }
            if (etx == null)
                return;
            MainActivity.hideSoftKeyboard(v);
            etx.clearFocus();
            etx.setText("");
            etx.setInputType(isChecked ? InputType.TYPE_CLASS_TEXT : InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED);
            etx.requestFocus();
        };

        // The checkboxes are set before the listener is attached, so restoring the saved state
        // does not fire the listener and wipe the text loaded below.
        cbx1.setChecked(uvar1);
        cbx2.setChecked(uvar2);
        cbx1.setOnCheckedChangeListener(listener);
        cbx2.setOnCheckedChangeListener(listener);

        spinner.setSelection(spinnerIndex);
        etx1.setText(str1);
        etx2.setText(str2);
        etxOut.setText(strOut);
        // Input type is set to follow the checkbox here because the listener only reacts to later
        // changes.
        etx1.setInputType(cbx1.isChecked() ? InputType.TYPE_CLASS_TEXT : InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED);
        etx2.setInputType(cbx2.isChecked() ? InputType.TYPE_CLASS_TEXT : InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED);

        this.dialog = new MaterialDialog.Builder(act)
                .title(R.string.sdlg_num_oper)
                .customView(lly, false)
                .positiveText(R.string.dlgDone)
                .onPositive((d, a) -> {
                    // autoDismiss is off, so when validation fails nothing here closes the dialog
                    // and the user's input stays in place for correction.
                    if (validate())
                        onEnter();
                })
                .autoDismiss(false)
                .build();

        return null;
    }

    /**
     * Any empty field fails. A field marked as a variable, and the output always, has its text
     * replaced by what MakerActionManager.validateVarName returns, and fails if that is empty. A
     * constant must parse as an int, so "12" and "-3" pass while "1.5" or a value beyond int range
     * fails.
     */
    private boolean validate() {
        EditText[] etxs = {etx1, etx2, etxOut};

        for (int i = 0; i < 3; i++) {
            // For the output (i == 2) the checkbox picked here has no effect, since the test below
            // forces name validation.
            CheckBox cbx = i == 0 ? cbx1 : cbx2;
            EditText etx = etxs[i];

            String input = etx.getText().toString();
            if (input.length() <= 0)
                return false;

            if (cbx.isChecked() || i == 2) {
                etx.setText(MakerActionManager.validateVarName(input));
                if (etx.length() <= 0)
                    return false;
            }
            else {
                try {
                    Integer.valueOf(input);
                }
                catch (NumberFormatException e) {
                    return false;
                }
            }
        }

        return true;
    }

    private void onEnter() {
        // The '%' prefix is put back on variable operands, so the saved text round-trips through
        // init unchanged.
        apply(MakerActionManager.join("NUM_OPER",
                spinner.getSelectedItemPosition() + "",
                (cbx1.isChecked() ? "%" : "") + etx1.getText().toString(),
                (cbx2.isChecked() ? "%" : "") + etx2.getText().toString(),
                etxOut.getText().toString()
        ));
    }
}
