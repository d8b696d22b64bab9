/*
 * Edits a "VIBRATE" action that holds a duration in milliseconds. The numeric input is prefilled
 * with the stored value when it is positive, and Done applies "VIBRATE,<ms>" with the duration
 * capped at 5000.
 */
package com.garmevia.seen.maker.dialog;

import android.text.InputType;

import com.afollestad.materialdialogs.MaterialDialog;
import com.garmevia.seen.R;
import com.garmevia.seen.maker.MakerActionActivity;

public class ThenVibrateDialog extends ActionDialog {
    private int ms = 0;

    public ThenVibrateDialog(MakerActionActivity act, int iteIndex, int index) {
        super(act, iteIndex, index);
    }

    @Override
    protected void init(String action) {
        String[] arr = action.split(",");
        // For example, "VIBRATE,300" gives ms = 300.
        ms = Integer.valueOf(arr[1]);
    }

    @Override
    public String build() {
        super.build();

        dialog = new MaterialDialog.Builder(act)
                .title("Vibrate Device")
                .input("Duration (in ms)", ms > 0 ? ms + "" : null, false, (dialog, input) -> {})
                .inputType(InputType.TYPE_CLASS_NUMBER)
                .inputRange(1, 4)
                .positiveText(R.string.dlgDone)
                .negativeText(R.string.dlgCancel)
                .onPositive((dialog, which) -> {
                    String msStr = dialog.getInputEditText().getText().toString();
                    // This local ms shadows the field, which keeps its initial value.
                    int ms = Integer.valueOf(msStr);
                    // A zero entry, such as "0000", closes the dialog without applying anything.
                    if (ms <= 0) {
                        dialog.dismiss();
                        return;
                    }

                    // For example, 8000 is reduced to 5000.
                    if (ms > 5000) ms = 5000;

                    apply("VIBRATE," + ms);
                })
                .build();

        return null;
    }
}
