/*
 * Edits a "SHOW_SNACK" action that holds a level and a message text. init reads the level from the
 * second field and the text through Chapter.sget. build inflates sdlg_show_snack with a text
 * field, a level radio group and a snackbar preview, keeps the preview's text and background in
 * step with the inputs, and applies "SHOW_SNACK,<level>,<text>" on OK. The level field is shared
 * state: onSelectColor both recolors the preview and stores the level that OK writes out.
 */
package com.garmevia.seen.maker.dialog;

import android.content.res.Resources;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.garmevia.seen.R;
import com.garmevia.seen.maker.MakerActionActivity;
import com.garmevia.seen.maker.MakerActionManager;
import com.garmevia.seen.view.SnackView;
import com.garmevia.seen.xml.Chapter;

public class ThenShowSnackDialog extends ActionDialog {
    private EditText etx;
    private RadioGroup rag;
    private RelativeLayout rly, snack;
    private TextView txtSnack;

    /**
     * When initMsg stays empty, the text field and the preview start with their layout defaults.
     */
    private String initMsg = "";
    // 0 = negative, 1 = neutral, 2 = positive
    private int level = SnackView.LEVEL_POSITIVE;

    public ThenShowSnackDialog(MakerActionActivity act, int iteIndex, int index) {
        super(act, iteIndex, index);
    }

    @Override
    protected void init(String action) {
        String[] arr = action.split(",");
        // The second field must be an integer, or Integer.valueOf throws.
        level = Integer.valueOf(arr[1]);
        initMsg = Chapter.sget(action, 2);
    }

    @Override
    public String build() {
        super.build();

        rly = new RelativeLayout(act);
        RelativeLayout.inflate(act, R.layout.sdlg_show_snack, rly);

        etx = rly.findViewById(R.id.etxSdlgSs);
        rag = rly.findViewById(R.id.radioGroup);
        snack = rly.findViewById(R.id.rlySnackbar);
        txtSnack = rly.findViewById(R.id.txtSnackbar);

        if (initMsg.length() > 0) {
            etx.setText(initMsg);
            txtSnack.setText(initMsg);
        }

        // A level outside the three constants checks no radio button, yet onSelectColor below
        // still stores it and shows the snack_0 color.
        switch (level) {
            case SnackView.LEVEL_NEGATIVE:
                rag.check(R.id.radNegative);
                break;
            case SnackView.LEVEL_NEUTRAL:
                rag.check(R.id.radNeutral);
                break;
            case SnackView.LEVEL_POSITIVE:
                rag.check(R.id.radPositive);
                break;
        }

        // The listener is attached after the initial check, so restoring the saved level does not
        // trigger it; the preview color is set explicitly further down instead.
        rag.setOnCheckedChangeListener((group, checked)-> {
            switch (checked) {
                case R.id.radNegative:  onSelectColor(SnackView.LEVEL_NEGATIVE); break;
                case R.id.radNeutral:   onSelectColor(SnackView.LEVEL_NEUTRAL); break;
                case R.id.radPositive:  onSelectColor(SnackView.LEVEL_POSITIVE); break;
                default: break;
            }
        });

        // Only afterTextChanged does work, copying each edit into the preview text.
        etx.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                txtSnack.setText(s.toString());
            }
        });

        onSelectColor(level);   // Gives the preview the correct background

        dialog = new MaterialDialog.Builder(act)
                .title(R.string.show_message)
                .customView(rly, true)
                .positiveText(R.string.dlgOk)
                .negativeText(R.string.dlgCancel)
                .onPositive((dialog, which) -> {
                    // With autoDismiss off, an empty text keeps the dialog open and applies
                    // nothing; for the same reason Cancel has to dismiss explicitly.
                    if (etx.length() <= 0) return;
                    String msg = etx.getText().toString();
                    apply(MakerActionManager.join(
                            "SHOW_SNACK",
                            String.valueOf(level),
                            msg
                    ));
                })
                .onNegative((dialog, which) -> dialog.dismiss())
                .autoDismiss(false)
                .build();

        return null;
    }

    public void onSelectColor(int level) {
        Resources res = act.getResources();
        // snack_0 is the color for LEVEL_NEGATIVE and for any unrecognised level, because the
        // switch overrides only neutral and positive.
        int co = res.getColor(R.color.snack_0);

        switch (level) {
            case SnackView.LEVEL_NEUTRAL: co = res.getColor(R.color.snack_1); break;
            case SnackView.LEVEL_POSITIVE: co = res.getColor(R.color.snack_2); break;
        }

        snack.setBackgroundColor(co);
        // Storing the level here is how the radio choice reaches the action saved on OK.
        this.level = level;
    }
}
