/*
 * Builds the IF numeric-comparison statement from two operands and a comparison picked in the
 * spinner. Each operand is either an integer or, when its checkbox is ticked, a variable name
 * written with a leading '%'. init() splits a stored statement into these fields, build() fills
 * the layout and wires the checkboxes, and Done runs validate() before onEnter() joins the fields
 * and applies them.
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

public class IfNumComprDialog extends ActionDialog
{
    private EditText etx1, etx2;
    private CheckBox cbx1, cbx2;
    private Spinner spinner;

    private int spinnerIndex = 0;
    private String str1 = "", str2 = "";
    private boolean uvar1 = false, uvar2 = false;

    public IfNumComprDialog(MakerActionActivity act, int index)
    {
        super(act, 0, index);
    }

    @Override
    protected void init(String prefillStatement)
    {
        // The fields are keyword, spinner position, first operand and second operand;
        // "NUM_COMPR,2,%score,10" gives spinnerIndex 2, str1 "score" with uvar1 true, and str2
        // "10" with uvar2 false.
        String[] arr = prefillStatement.split(",");

        spinnerIndex = Integer.valueOf(arr[1]);
        str1 = arr[2];
        str2 = arr[3];

        // The length check keeps an empty operand from failing on charAt(0).
        if(str1.length() > 0 && str1.charAt(0) == '%')
        {
            str1 = str1.substring(1);
            uvar1 = true;
        }

        if(str2.length() > 0 && str2.charAt(0) == '%')
        {
            str2 = str2.substring(1);
            uvar2 = true;
        }
    }

    @Override
    public String build()
    {
        // Runs the prefill first, so the field values below are the stored ones when editing.
        super.build();
        LinearLayout lly = new LinearLayout(act);
        LinearLayout.inflate(act, R.layout.sdlg_num_compr, lly);
        etx1 = lly.findViewById(R.id.etxNumCompr1);
        etx2 = lly.findViewById(R.id.etxNumCompr2);
        cbx1 = lly.findViewById(R.id.cbxNumCompr1);
        cbx2 = lly.findViewById(R.id.cbxNumCompr2);
        spinner = lly.findViewById(R.id.spinnerNumCompr);

        // Switching an operand between number and variable clears its text, because input typed
        // for one kind may not fit the other, and the input type is changed to match.
        CompoundButton.OnCheckedChangeListener listener = (b, checked) ->
        {
            EditText etx;

            switch (b.getId())
            {
                case R.id.cbxNumCompr1:
                    etx = etx1;
                    break;

                case R.id.cbxNumCompr2:
                    etx = etx2;
                    break;

                default:
                    etx = null;
                    break;
            }

            if (etx == null) return;

            MainActivity.hideSoftKeyboard(b);
            etx.clearFocus();
            etx.setText("");
            etx.setInputType(checked ? InputType.TYPE_CLASS_TEXT : InputType.TYPE_CLASS_NUMBER);
            etx.requestFocus();
        };

        // The boxes are checked before the listener is attached, so the prefill does not run the
        // clearing listener.
        cbx1.setChecked(uvar1);
        cbx2.setChecked(uvar2);
        cbx1.setOnCheckedChangeListener(listener);
        cbx2.setOnCheckedChangeListener(listener);
        spinner.setSelection(spinnerIndex);
        etx1.setText(str1);
        etx2.setText(str2);
        // Input types follow the checkboxes: text input for a variable, numeric input for a
        // number.
        etx1.setInputType(cbx1.isChecked() ? InputType.TYPE_CLASS_TEXT : InputType.TYPE_CLASS_NUMBER);
        etx2.setInputType(cbx2.isChecked() ? InputType.TYPE_CLASS_TEXT : InputType.TYPE_CLASS_NUMBER);

        // With auto-dismiss off and no cancel button, Done with invalid input simply leaves the
        // dialog open.
        this.dialog = new MaterialDialog.Builder(act)
                .title(R.string.sdlg_num_compr)
                .customView(lly, false)
                .positiveText(R.string.dlgDone)
                .onPositive((d, w) ->
                {
                    if (validate())
                        onEnter();
                })
                .autoDismiss(false)
                .build();

        return null;
    }

    /**
     * Both operands must be non-empty. A number operand must parse as an int, so values outside
     * int range or with decimals are rejected. A variable operand is rewritten in place by
     * validateVarName, so the user sees the corrected name, and it is rejected if nothing is left.
     */
    private boolean validate()
    {
        for (int i = 0; i < 2; i++)
        {
            CheckBox cbx = i == 0 ? cbx1 : cbx2;
            EditText etx = i == 0 ? etx1 : etx2;
            String value = etx.getText().toString();

            if (value.length() <= 0)
                return false;
            else if (!cbx.isChecked()) // Number
            {
                try
                {
                    Integer.valueOf(value);
                }
                catch (NumberFormatException e)
                {
                    return false;
                }
            }
            else if (cbx.isChecked()) // Variable
            {
                String fixed = MakerActionManager.validateVarName(value);

                etx.setText(fixed);

                if (etx.length() <= 0)
                    return false;
            }
        }

        return true;
    }

    private void onEnter()
    {
        // The keyword is always NUM_COMPR, and apply() restores a '!' when an inverted statement
        // is edited; for example, position 1 with variable "hp" and number 3 gives the fields
        // NUM_COMPR, 1, %hp, 3.
        String statement = MakerActionManager.join(
                "NUM_COMPR",
                spinner.getSelectedItemPosition() + "",
                (cbx1.isChecked() ? "%" : "") + etx1.getText().toString(),
                (cbx2.isChecked() ? "%" : "") + etx2.getText().toString()
        );

        apply(statement);
    }
}
