/*
 * Edits a CHANGE_DATE statement with the platform date picker. init reads the stored
 * month/day/year date into the fields that seed the picker. build wraps the picker so that a press
 * of the positive button sets changeDateFlag before the superclass fires the date-set callback.
 * That callback applies a statement only while the flag is set, and it clears the flag first. The
 * applied value is CHANGE_DATE joined with a zero-padded MM/DD/YYYY date.
 */
package com.garmevia.seen.maker.dialog;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.garmevia.seen.maker.MakerActionActivity;
import com.garmevia.seen.maker.MakerActionManager;

public class ThenChangeDateDialog extends ActionDialog {
    /**
     * Initial picker date when init does not overwrite it; month is 0-based here, as
     * DatePickerDialog expects.
     */
    private int year = 2000;
    private int month = 0;
    private int day = 1;

    // Set when the positive button is pressed, so the date is applied only on confirm
    private boolean changeDateFlag;

    public ThenChangeDateDialog(MakerActionActivity activity, int iteIndex, int index) {
        super(activity, iteIndex, index);
    }

    protected void init(String action) {
        // Takes the second comma field, e.g. "CHANGE_DATE,03/07/2021" gives "03/07/2021";
        // rebuilding from the first three slash parts drops anything after a third slash.
        String datePart = action.split(",")[1];
        datePart = datePart.split("/")[0]
                + "/" + datePart.split("/")[1]
                + "/" + datePart.split("/")[2];

        // Stored months are 1-based, so "03" becomes 2 for the picker.
        month = Integer.valueOf(datePart.split("/")[0]) - 1;
        day = Integer.valueOf(datePart.split("/")[1]);
        year = Integer.valueOf(datePart.split("/")[2]);
    }

    public String build() {
        super.build();

        // The callback's month is 0-based, so it is shifted back: March 7, 2021 arrives as month 2
        // and is written as "03/07/2021".
        ModularDatePickerDialog mdpd = new ModularDatePickerDialog(act, (view, year, month, dayOfMonth) -> {
            if (changeDateFlag) {
                changeDateFlag = false;
                onEnter(pad(month + 1) + "/" + pad(dayOfMonth) + "/" + year);
            }
        }, year, month, day);
        // onClick reads the attached dialog's flag, so attach must run before any button can be
        // pressed.
        mdpd.attach(this);

        dialog = mdpd;

        return null;
    }

    private String pad(int n) {
        // Values 0 to 9 gain a leading zero: 7 gives "07", 12 stays "12".
        return (n >= 0 && n <= 9 ? "0" : "") + n;
    }

    private void onEnter(String date) {
        apply(MakerActionManager.join("CHANGE_DATE", date));
    }

    private class ModularDatePickerDialog extends DatePickerDialog {
        private ThenChangeDateDialog dialog;

        public ModularDatePickerDialog(Context context,
                            OnDateSetListener callback,
                            int year, int month, int day) {
            super(context, callback, year, month, day);
        }

        public void attach(ThenChangeDateDialog dialog) {
            this.dialog = dialog;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // The flag is set before super.onClick because the superclass handles the positive
            // button by calling the date-set listener; set afterwards, the listener would see a
            // false flag and apply nothing.
            if (which == DialogInterface.BUTTON_POSITIVE)
                this.dialog.changeDateFlag = true;
            super.onClick(dialog, which);
        }
    }
}
