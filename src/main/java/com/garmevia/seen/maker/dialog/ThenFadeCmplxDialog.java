/*
 * Edits a FADE_CMPLX statement, which holds a version, a duration, an action reference and a block
 * of fade messages. init splits the stored fields. build returns an error string for versions
 * above 1; otherwise it wires two buttons. One button picks a statement group through
 * SelectStatementDialog, and a long press clears it. The other opens FadeAdvancedDialog, a
 * ThenFadeAdvancedDialog subclass that loads and saves fadeAdvBlock instead of a stored statement.
 * setActionRef and setFadeAdvBlock keep the fields and the button labels in step. Done applies a
 * statement only when the message block is non-empty, with the duration clamped.
 */
package com.garmevia.seen.maker.dialog;

import android.content.Context;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.garmevia.seen.R;
import com.garmevia.seen.maker.MakerActionActivity;
import com.garmevia.seen.maker.MakerActionManager;
import com.garmevia.seen.xml.Chapter;

import java.util.ArrayList;
import java.util.Arrays;

public class ThenFadeCmplxDialog extends ActionDialog {
    private int version = 1;
    private int duration = 2000;
    private String actionRef, fadeAdvBlock;

    private EditText etxDur;
    private TextView txtSg, txtFa;

    public ThenFadeCmplxDialog(MakerActionActivity activity, int iteIndex, int index) {
        super(activity, iteIndex, index);
    }

    protected void init(String action) {
        String[] arr = action.split(",");
        // E.g. "FADE_CMPLX,1,2000,2.3.1.T,<block>" gives version 1, duration 2000 and reference
        // "2.3.1.T"; the block is read with Chapter.sget because its entries contain commas
        // themselves.
        version = Integer.valueOf(arr[1]);
        duration = Integer.valueOf(arr[2]);
        actionRef = arr[3];
        fadeAdvBlock = Chapter.sget(action, 4);
    }

    protected String build() {
        super.build();

        // A version above 1 returns the message and builds no dialog; 0 or a negative version is
        // treated as 1.
        if (version > 1)
            return "Unsupported FADE_CMPLX version";
        if (version <= 0)
            version = 1;

        LinearLayout llyDlg = new LinearLayout(act);
        LinearLayout.inflate(act, R.layout.sdlg_fade_cmplx, llyDlg);

        etxDur = llyDlg.findViewById(R.id.etxSdlgFcDur);
        txtSg = llyDlg.findViewById(R.id.txtBtnSdlgFcSg);
        txtFa = llyDlg.findViewById(R.id.txtBtnSdlgFcFa);

        txtSg.setOnClickListener(v -> {
            // Without a valid reference, the picker opens on the current chapter with nothing else
            // selected (-1).
            int cc = act.chapterIndex;
            int mc = -1;
            int ac = -1;
            int type = -1;

            // Action reference format: chapter.message.action.(T|E), 1-based
            if (Chapter.isValidActionReference(actionRef)) {
                String[] arr = actionRef.split("\\.");
                // The 1-based reference becomes 0-based picker indexes: "2.3.1.T" gives cc 1, mc
                // 2, ac 0 and type 1 (T is 1, E is 2).
                cc = Integer.valueOf(arr[0]) - 1;
                mc = Integer.valueOf(arr[1]) - 1;
                ac = Integer.valueOf(arr[2]) - 1;
                type = arr[3].equals("T") ? 1 : 2;
            }

            new SelectStatementDialog(act, cc, mc, ac, type).show();
        });

        txtSg.setOnLongClickListener(v -> {
            // A long press clears the reference, and the button goes back to its placeholder text.
            setActionRef(null);
            return true;
        });

        txtFa.setOnClickListener(v -> {
            new FadeAdvancedDialog(act).show();
        });

        etxDur.setText(String.valueOf(duration));
        setActionRef(actionRef);
        setFadeAdvBlock(fadeAdvBlock);

        dialog = new MaterialDialog.Builder(act)
                .title("Complex Fade Message")
                .customView(llyDlg, false)
                .positiveText(R.string.dlgDone)
                .onPositive((dialog, which) -> {
                    // No statement is applied without at least one fade message.
                    if (fadeAdvBlock == null || fadeAdvBlock.isEmpty()) return;
                    // An empty field keeps the loaded duration.
                    if (etxDur.length() > 0)
                        duration = Integer.valueOf(etxDur.getText().toString());
                    // Out-of-range durations are clamped unevenly: 0 or less becomes 2000, and
                    // 10000 or more becomes 10000, so 12000 is stored as 10000.
                    duration = duration <= 0 ? 2000 : duration >= 10000 ? 10000 : duration;
                    apply(MakerActionManager.join("FADE_CMPLX",
                            version + "",
                            duration + "",
                            actionRef,
                            fadeAdvBlock));
                })
                .build();

        return null;
    }

    private class SelectStatementDialog extends ThenPushLimitDialog.ActionPickerDialog {
        public SelectStatementDialog(Context context, int cc, int mc, int ac, int type) {
            super(context, cc, mc, ac, type);
            finalizer = ThenFadeCmplxDialog.this;
        }

        @Override
        protected void finalize(int cc, int mc, int ic, boolean trueBranch) {
            // Converts the 0-based pick back to a 1-based reference: cc 1, mc 2, ic 0 on the true
            // branch gives "2.3.1.T".
            ThenFadeCmplxDialog.this.setActionRef((cc + 1) + "." + (mc + 1) + "." + (ic + 1) + "." + (trueBranch ? "T" : "E"));
            dialog.dismiss();
        }
    }

    public void setActionRef(String actionRef) {
        // A reference that fails Chapter.isValidActionReference is stored as null, and the button
        // then shows the placeholder.
        if (!Chapter.isValidActionReference(actionRef)) actionRef = null;
        this.actionRef = actionRef;
        txtSg.setText(actionRef == null ? "Select Statement Group" : actionRef);
    }

    public void setFadeAdvBlock(String fadeAdvBlock) {
        int num = 0;
        if (fadeAdvBlock != null && !fadeAdvBlock.isEmpty())
            num = fadeAdvBlock.split(ThenFadeAdvancedDialog.SPLITTER).length;
        this.fadeAdvBlock = fadeAdvBlock;
        txtFa.setText("Modify Messages (" + num + ")");
    }

    private class FadeAdvancedDialog extends ThenFadeAdvancedDialog {
        public FadeAdvancedDialog(MakerActionActivity activity) {
            // The -1 indexes mean no stored statement is edited; load and save below use the outer
            // fadeAdvBlock instead.
            super(activity, -1, -1);
        }

        @Override
        public void show() {
            super.show();
            // FADE_CMPLX stores no clear flag, so the checkbox is hidden once the dialog is shown.
            cbxClear.setVisibility(View.GONE);
        }

        @Override
        protected void load(boolean reset) {
            lly.removeAllViews();

            if (reset) {
                // Reopening the dialog starts from the last saved block in the outer dialog.
                if (fadeAdvBlock == null || fadeAdvBlock.isEmpty())
                    messages = new ArrayList<>();
                else {
                    String[] arr = fadeAdvBlock.split(ThenFadeAdvancedDialog.SPLITTER);
                    messages = new ArrayList<>(Arrays.asList(arr));
                }
            }

            for (int i = 0; i < messages.size(); i++) {
                FadeMessageView fmv = new FadeMessageView(act);
                fmv.init(i);
                lly.addView(fmv);
            }
        }

        @Override
        protected void save() {
            if (!messages.isEmpty()) {
                String[] arr = new String[messages.size()];
                messages.toArray(arr);
                String block = MakerActionManager.join(ThenFadeAdvancedDialog.SPLITTER, arr);
                setFadeAdvBlock(block);
            } else {
                // An emptied list stores null, which makes the outer Done button skip applying.
                setFadeAdvBlock(null);
            }
        }
    }
}
