/*
 * Declares a dialog that can be attached to an action activity, shown, and built into a string.
 */
package com.garmevia.seen.maker.dialog;

import com.garmevia.seen.maker.MakerActionActivity;

public interface StatementDialog {
    void show();
    void attach(MakerActionActivity activity);
    String build();
}
