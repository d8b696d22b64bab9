/*
 * Edits a CHANGE_TIME statement with the platform time picker. It follows the same flag pattern as
 * the date dialog: a positive press sets changeTimeFlag, then the superclass fires the time-set
 * callback. The callback applies a zero-padded HH:MM time only while the flag is set, and it
 * resets the flag first.
 */
package com.garmevia.seen.maker.dialog;

import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.garmevia.seen.maker.MakerActionActivity;
import com.garmevia.seen.maker.MakerActionManager;

public class ThenChangeTimeDialog extends ActionDialog {
    private int hr = 0;
    private int min = 0;

    // Set when the positive button is pressed, so the time is applied only on confirm
    private boolean changeTimeFlag;

    public ThenChangeTimeDialog(MakerActionActivity activity, int iteIndex, int index) {
        super(activity, iteIndex, index);
    }

    protected void init(String action) {
        // Takes the second comma field, e.g. "CHANGE_TIME,14:05" gives hr 14 and min 5; anything
        // after a second colon is dropped.
        String timePart = action.split(",")[1];
        timePart = timePart.split(":")[0]
                + ":" + timePart.split(":")[1];

        hr = Integer.valueOf(timePart.split(":")[0]);
        min = Integer.valueOf(timePart.split(":")[1]);
    }

    public String build() {
        super.build();

        // false selects a 12-hour display, but the callback still delivers hourOfDay from 0 to 23,
        // so 2:05 PM is stored as "14:05".
        ModularTimePickerDialog mtpd = new ModularTimePickerDialog(act, (view, hourOfDay, minute) -> {
            if (changeTimeFlag) {
                changeTimeFlag = false;
                onEnter(pad(hourOfDay) + ":" + pad(minute));
            }
        }, hr, min, false);
        mtpd.attach(this);

        dialog = mtpd;

        return null;
    }

    private String pad(int n) {
        // Single digits are padded: 5 gives "05".
        return (n >= 0 && n <= 9 ? "0" : "") + n;
    }

    private void onEnter(String time) {
        apply(MakerActionManager.join("CHANGE_TIME", time));
    }

    private class ModularTimePickerDialog extends TimePickerDialog {
        private ThenChangeTimeDialog dialog;

        public ModularTimePickerDialog(Context context,
                                    TimePickerDialog.OnTimeSetListener callback,
                                    int hr, int min, boolean is24hr) {
            super(context, callback, hr, min, is24hr);
        }

        public void attach(ThenChangeTimeDialog dialog) {
            this.dialog = dialog;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Setting the flag before super.onClick matters because the superclass calls the
            // time-set listener while it handles the positive button.
            if (which == DialogInterface.BUTTON_POSITIVE)
                this.dialog.changeTimeFlag = true;
            super.onClick(dialog, which);
        }
    }
}
