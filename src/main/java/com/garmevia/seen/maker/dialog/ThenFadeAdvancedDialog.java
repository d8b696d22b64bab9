/*
 * Edits a FADE_ADV statement, which holds a clear flag and a list of timed messages. load(true)
 * reads the current statement, splits its message block on SPLITTER into "duration,message"
 * entries in messages, and sets the checkbox from the flag. Each entry then gets a FadeMessageView
 * row. A row click edits that entry in a FadeBuilderDialog, the add button opens the builder with
 * index -1 to append, and the remove icon deletes the entry. After each change, load(false)
 * rebuilds the rows from the list without re-reading the statement. On Done, save writes the
 * joined entries back, or deletes an existing statement when the list is empty.
 */
package com.garmevia.seen.maker.dialog;

import android.app.Dialog;
import android.content.Context;
import android.text.InputFilter;
import android.text.InputType;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.garmevia.seen.R;
import com.garmevia.seen.maker.MakerActionActivity;
import com.garmevia.seen.maker.MakerActionManager;
import com.garmevia.seen.xml.Chapter;
import com.garmevia.seen.xml.Condition;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ThenFadeAdvancedDialog extends ActionDialog {
    /**
     * The builder refuses any message that contains this separator, so splitting a saved block
     * gives back the same entries.
     */
    public static final String SPLITTER = ",!SpLiT!,";

    protected CheckBox cbxClear;
    protected LinearLayout lly;
    /**
     * Shared by the rows, the builder callback and save; each entry is "duration,message", e.g.
     * "2000,Hi, there".
     */
    protected List<String> messages = new ArrayList<>();

    public ThenFadeAdvancedDialog(MakerActionActivity activity, int iteIndex, int index) {
        super(activity, iteIndex, index);
    }

    public String build() {
        super.build();

        LinearLayout llyDlg = new LinearLayout(act);
        LinearLayout.inflate(act, R.layout.sdlg_fade_adv, llyDlg);

        TextView txtAdd = llyDlg.findViewById(R.id.txtFadvAdd);
        txtAdd.setOnClickListener(v -> showBuilder(-1));

        lly = llyDlg.findViewById(R.id.llyFadv);
        cbxClear = llyDlg.findViewById(R.id.cbxFadvClear);

        load(true);

        dialog = new MaterialDialog.Builder(act)
                .title("Advanced Fade Message")
                .positiveText(R.string.dlgDone)
                .customView(llyDlg, false)
                .onPositive((dialog, which) -> save())
                .build();

        return null;
    }

    // Each message is stored as "duration,message"
    protected int getDuration(int index) {
        String s = messages.get(index);
        // The duration is read up to the first comma only, so commas in the text survive:
        // "2000,Hi, there" gives 2000 here and "Hi, there" from getMessage.
        return Integer.valueOf(s.substring(0, s.indexOf(',')));
    }

    protected String getMessage(int index) {
        String s = messages.get(index);
        return s.substring(s.indexOf(',') + 1);
    }

    protected void load(boolean reset) {
        // Rows are rebuilt from scratch so that each row's index matches its list position after
        // an add or a remove.
        lly.removeAllViews();

        if (reset) {
            messages = new ArrayList<>();

            // A negative index marks a new statement, which starts with no messages.
            if (index >= 0) {
                Condition c = getCondition();
                String stmt = MakerActionManager.getStatement(c, iteIndex, index);
                if (stmt.startsWith("FADE_ADV")) {
                    String msgs = Chapter.sget(stmt, 2);
                    String[] arr = msgs.split(SPLITTER);
                    messages = new ArrayList<>(Arrays.asList(arr));
                    // A second comma field of "1" checks the clear box; any other value leaves it
                    // as it is.
                    cbxClear.setChecked(stmt.split(",")[1].equals("1"));
                }
            }
        }

        for (int i = 0; i < messages.size(); i++) {
            FadeMessageView fmv = new FadeMessageView(act);
            fmv.init(i);
            lly.addView(fmv);
        }
    }

    protected void showBuilder(int index) {
        String msg = "";
        // Defaults for a new message: empty text and 2000 ms.
        int dura = 2000;

        if (index >= 0) {
            msg = getMessage(index);
            dura = getDuration(index);
        }

        new FadeBuilderDialog(index, msg, dura) {
            @Override
            public void onEnter(int index, String msg, int dura) {
                String full = dura + "," + msg;
                // Index -1 appends the entry; any other index replaces the entry in place.
                if (index < 0) messages.add(full);
                else messages.set(index, full);
                load(false);
            }
        }.show();
    }

    protected void save() {
        // The condition is fetched with the activity's chapter, message and action indices,
        // changed, and then handed back through act.setCondition.
        Condition c = MakerActionManager.getCondition(act.chapterIndex,
                act.messageIndex, act.index);

        if (!messages.isEmpty()) {
            String[] arr = new String[messages.size()];
            messages.toArray(arr);
            String msgs = MakerActionManager.join(SPLITTER, arr);
            String stmt = MakerActionManager.join("FADE_ADV", cbxClear.isChecked() ? "1" : "0", msgs);
            MakerActionManager.setStatement(c, iteIndex, index, stmt);
        } else {
            // An empty list writes nothing for a new statement and deletes the statement when one
            // already exists.
            if (index >= 0)
                MakerActionManager.removeStatement(c, iteIndex, index);
        }

        act.setCondition(c);
    }

    public class FadeMessageView extends RelativeLayout {
        private ImageView imgRemove;
        private TextView txtMessage, txtDuration;
        /**
         * List position captured at init; it stays valid only until the next load rebuilds the
         * rows.
         */
        private int index = -1;

        public FadeMessageView(Context context) {
            super(context);
        }

        public void init(int index) {
            inflate(act, R.layout.view_fade_adv, this);
            txtMessage = findViewById(R.id.txtFadvMessage);
            txtDuration = findViewById(R.id.txtFadvDuration);
            imgRemove = findViewById(R.id.imgFadvRemove);

            this.index = index;

            txtMessage.setText(getMessage(index));
            txtDuration.setText(getDuration(index) + " ms");

            setOnClickListener((v) -> {
                showBuilder(this.index);
            });

            imgRemove.setOnClickListener((v) -> {
                // Removing an entry shifts the later ones down, so load(false) rebuilds the rows
                // to renumber their indexes.
                messages.remove(this.index);
                load(false);
            });
        }
    }

    public abstract class FadeBuilderDialog {
        private Dialog dialog;
        private EditText etxMessage, etxDuration;

        public FadeBuilderDialog(int index, String message, int duration) {
            LinearLayout lly = new LinearLayout(act);
            LinearLayout.inflate(act, R.layout.sdlg_var, lly);
            etxMessage = lly.findViewById(R.id.etxVarName);
            // Reuses the two-field variable layout: the name field holds the message and the value
            // field holds the duration.
            etxMessage.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
            etxMessage.setHint("Message");
            etxMessage.setText(message);
            etxDuration = lly.findViewById(R.id.etxVarValue);
            etxDuration.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED);
            // At most four characters can be typed, so the largest duration is 9999.
            etxDuration.setFilters(new InputFilter[] { new InputFilter.LengthFilter(4) });
            etxDuration.setHint("Duration (in ms)");
            etxDuration.setText("" + duration);

            dialog = new MaterialDialog.Builder(act)
                    .title(R.string.fade_message)
                    .customView(lly, false)
                    .positiveText(R.string.dlgOk)
                    .negativeText(R.string.dlgCancel)
                    .autoDismiss(false)
                    .onPositive((dialog, which) -> {
                        // An empty field leaves the dialog open, because auto-dismiss is off.
                        if (etxMessage.length() > 0 && etxDuration.length() > 0) {
                            String sDur = etxDuration.getText().toString();
                            String msg = etxMessage.getText().toString();
                            // A lone "-", which the signed number input allows, is refused like
                            // any other invalid duration.
                            int dur = sDur.equals("-") ? 0 : Integer.valueOf(sDur);
                            // Only durations from 1 to 9999 ms are accepted; for 0, a negative
                            // value or a message containing SPLITTER, the dialog stays open.
                            if (dur > 0 && dur < 10000 && !msg.contains(SPLITTER)) {
                                onEnter(index, msg, dur);
                                dialog.dismiss();
                            }
                        }
                    })
                    .onNegative((dialog, which) -> {
                        dialog.dismiss();
                    })
                    .build();
        }

        public void show() {
            dialog.show();
        }

        /**
         * Receives the index passed to the constructor, -1 for a new entry.
         */
        public abstract void onEnter(int index, String msg, int dur);
    }
}
