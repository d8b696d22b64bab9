/*
 * Edits a COPY_VAR statement that names a source variable and a destination variable. init loads
 * both names from the stored statement. build fills the two text fields of the shared variable
 * layout. On confirm, empty input is rejected, both names are reduced to letters and underscores
 * and written back into their fields, and the statement is applied only if neither cleaned name
 * ends up empty.
 */
package com.garmevia.seen.maker.dialog;

import android.widget.EditText;
import android.widget.LinearLayout;

import com.afollestad.materialdialogs.MaterialDialog;
import com.garmevia.seen.R;
import com.garmevia.seen.maker.MakerActionActivity;
import com.garmevia.seen.maker.MakerActionManager;
import com.garmevia.seen.xml.Chapter;

public class ThenCopyVarDialog extends ActionDialog {
    private EditText etxSrc, etxDest;
    private String initSrc = "", initDest = "";

    public ThenCopyVarDialog(MakerActionActivity activity, int iteIndex, int index) {
        super(activity, iteIndex, index);
    }

    protected void init(String action) {
        initSrc = action.split(",")[1];
        // The destination is read with Chapter.sget, while the source comes from a plain comma
        // split.
        initDest = Chapter.sget(action, 2);
    }

    public String build() {
        super.build();

        LinearLayout lly = new LinearLayout(act);
        LinearLayout.inflate(act, R.layout.sdlg_var, lly);
        etxSrc = lly.findViewById(R.id.etxVarName);
        etxDest = lly.findViewById(R.id.etxVarValue);

        etxSrc.setText(initSrc);
        etxDest.setText(initDest);
        etxSrc.setHint("Source variable");
        etxDest.setHint("Destination variable");

        // With auto-dismiss off, an early return from the positive handler leaves the dialog open
        // for correction, and the negative button has to dismiss it itself.
        dialog = new MaterialDialog.Builder(act)
                .title(R.string.dlg_thenvar_title)
                .customView(lly, false)
                .positiveText(R.string.dlgOk)
                .negativeText(R.string.dlgCancel)
                .autoDismiss(false)
                .onPositive((dialog, which) -> {
                    String fsrc = etxSrc.getText().toString();
                    String fdest = etxDest.getText().toString();

                    if (fsrc.isEmpty() || fdest.isEmpty()) return;

                    // Strip everything except letters and underscores from both names
                    for (int i = 0; i < 2; i++) {
                        String cur = i == 0 ? fsrc : fdest;

                        // Walking backwards means that removing the character at c never shifts a
                        // character still waiting to be checked; e.g. "a-b1" becomes "ab".
                        // Character.isLetter also accepts non-ASCII letters.
                        for (int c = cur.length() - 1; c >= 0; c--) {
                            if (!Character.isLetter(cur.charAt(c))
                                    && cur.charAt(c) != '_')
                                cur = cur.substring(0, c)
                                        + (c < cur.length() - 1 ? cur.substring(c + 1) : "");
                        }

                        EditText etx = i == 0 ? etxSrc : etxDest;
                        // The cleaned name is put back into its field so the user sees it and so
                        // the reads below pick up the cleaned text.
                        etx.setText(cur);
                    }

                    String src = etxSrc.getText().toString();
                    String dest = etxDest.getText().toString();
                    // A name made only of stripped characters, such as "123", is empty here, so
                    // nothing is applied.
                    if (src.isEmpty() || dest.isEmpty()) return;
                    apply(MakerActionManager.join("COPY_VAR", src, dest));
                })
                .onNegative((dialog, which) -> {
                    dialog.dismiss();
                })
                .build();

        return null;
    }
}
