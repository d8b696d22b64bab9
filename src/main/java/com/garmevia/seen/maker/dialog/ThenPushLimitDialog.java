/*
 * Edits a PUSH_LIMIT statement made of a duration, an extend flag and a reference to a statement
 * group elsewhere in the story. The reference is text of the form chapter.message.action.T or E,
 * with 1-based numbers. setActionRef parses it into the 0-based statementRef array and labels the
 * picker button. Tapping that button opens ActionPickerDialog at statementRef. The picker lists a
 * chapter's messages and expands one into its actions. When an action and group are chosen, it
 * calls setActionRef on this dialog through finalizer. ChapterPickerDialog lets the picker switch
 * chapters by reloading its message list.
 */
package com.garmevia.seen.maker.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.garmevia.seen.R;
import com.garmevia.seen.maker.MakerActionActivity;
import com.garmevia.seen.maker.MakerActionManager;
import com.garmevia.seen.maker.MakerStoryActivity;
import com.garmevia.seen.util.Utils;
import com.garmevia.seen.view.MakerView;
import com.garmevia.seen.xml.Chapter;
import com.garmevia.seen.xml.Condition;
import com.garmevia.seen.xml.Message;

import java.util.List;

public class ThenPushLimitDialog extends ActionDialog {
    private String actionRef;
    private boolean extend;
    private EditText etxDur;
    private CheckBox cbxExtend;
    private TextView txtSg;
    private int duration = 5000;

    /**
     * Picker starting point: chapter, message and action indices, then 1 for Then, 2 for Else, or
     * 0 when no reference is set.
     */
    private int[] statementRef = new int[4];

    public ThenPushLimitDialog(MakerActionActivity act, int iteIndex, int index) {
        super(act, iteIndex, index);
    }

    @Override
    protected void init(String statement) {
        String[] t = statement.split(",");
        // The fields after the action name are the duration, the extend flag ("1" means true) and
        // the action reference.
        duration = Integer.valueOf(t[1]);
        extend = t[2].equals("1");
        actionRef = t[3];
    }

    @Override
    protected String build() {
        super.build();

        LinearLayout lly = new LinearLayout(act);
        lly.inflate(act, R.layout.sdlg_push_limit, lly);
        etxDur = lly.findViewById(R.id.etxSdlgPlDur);
        cbxExtend = lly.findViewById(R.id.cbxSdlgPlExtend);
        txtSg = lly.findViewById(R.id.txtBtnSdlgPl);

        etxDur.setText(String.valueOf(duration));
        cbxExtend.setChecked(extend);
        // Must come after txtSg is found, since setActionRef writes the button label.
        setActionRef(actionRef);
        txtSg.setOnClickListener(v -> {
            // finalizer lets the picker hand the chosen reference back to this dialog.
            ActionPickerDialog apd = new ActionPickerDialog(act, statementRef);
            apd.finalizer = this;
            apd.show();
        });
        // A long press clears the reference, which resets the label and moves the picker's start
        // to the current chapter.
        txtSg.setOnLongClickListener(v -> {
            if (actionRef != null)
                setActionRef(null);
            return true;
        });

        this.dialog = new MaterialDialog.Builder(act)
                .title("Push Limit")
                .customView(lly, false)
                .positiveText(R.string.dlgDone)
                .negativeText(R.string.dlgCancel)
                .onPositive((d, a) -> {
                    // An empty field means 5000. Values are then clamped so 0 or less becomes 5000
                    // and 100000 or more becomes 99999; for example, 150000 is saved as 99999.
                    if (etxDur.length() == 0)
                        duration = 5000;
                    else
                        duration = Integer.valueOf(etxDur.getText().toString());

                    if (duration <= 0) duration = 5000;
                    else if (duration >= 100000) duration = 99999;

                    extend = cbxExtend.isChecked();
                    apply(MakerActionManager.join("PUSH_LIMIT",
                            String.valueOf(duration),
                            extend ? "1" : "0",
                            actionRef
                    ));
                })
                .build();

        return null;
    }

    /**
     * References accepted by Chapter.isValidActionReference are shifted to 0-based indices, so
     * "2.3.1.E" gives {1, 2, 0, 2}. Anything else, null included, clears the reference and points
     * the picker at the current chapter with message -1, which loadMessages treats as nothing to
     * preselect.
     */
    public void setActionRef(String actionRef) {
        if (Chapter.isValidActionReference(actionRef)) {
            String[] t = actionRef.split("\\.");
            statementRef[0] = Integer.parseInt(t[0]) - 1;
            statementRef[1] = Integer.parseInt(t[1]) - 1;
            statementRef[2] = Integer.parseInt(t[2]) - 1;
            statementRef[3] = t[3].equals("T") ? 1 : 2;
        } else {
            actionRef = null;
            statementRef = new int[]{act.chapterIndex, -1, -1, 0};
        }

        this.actionRef = actionRef;
        txtSg.setText(this.actionRef == null ? "Select Statement Group" : actionRef);
    }

    /**
     * Reuses the chapter chooser of ThenSkiptoChapterDialog with -1 indices; choosing a chapter
     * reloads the picker's list without preselection and closes this chooser.
     */
    private static class ChapterPickerDialog extends ThenSkiptoChapterDialog {
        private ActionPickerDialog apd;

        public ChapterPickerDialog(ActionPickerDialog apd) {
            super(apd.finalizer.act, -1, -1);
            this.apd = apd;
        }

        @Override
        protected void onChoose(int chIndex) {
            apd.loadMessages(chIndex, false);
            dialog.dismiss();
        }
    }

    /**
     * Lists a chapter's messages so that one action and its Then or Else group can be picked; the
     * result goes to finalizer through finalize.
     */
    public static class ActionPickerDialog {
        public ActionDialog finalizer;
        public Context context;
        protected Dialog dialog;
        protected LinearLayout llyMsgs;
        /**
         * The starting position comes from statementRef: chIndex picks the chapter shown first and
         * msgIndex the message expanded on open.
         */
        protected int chIndex, msgIndex, condIndex, iteIndex;

        public ActionPickerDialog(Context context, int[] statementRef) {
            this(context, statementRef[0], statementRef[1], statementRef[2], statementRef[3]);
        }

        public ActionPickerDialog(Context context, int chIndex, int msgIndex, int condIndex, int iteIndex) {
            this.context = context;
            this.chIndex = chIndex;
            this.msgIndex = msgIndex;
            this.condIndex = condIndex;
            this.iteIndex = iteIndex;
        }

        /**
         * Builds a fresh view tree each time show is called; autoDismiss is off, so the dialog
         * stays open until finalize dismisses it.
         */
        private void init() {
            ScrollView scroll = new ScrollView(context);
            LinearLayout lly = new LinearLayout(context);
            lly.inflate(context, R.layout.sdlg_read, lly);
            scroll.addView(lly);
            llyMsgs = lly.findViewById(R.id.llySread);
            TextView txtSwCh = lly.findViewById(R.id.txtSreadSwCh);

            loadMessages(chIndex, true);

            txtSwCh.setOnClickListener(v -> new ChapterPickerDialog(this).show());

            this.dialog = new MaterialDialog.Builder(context)
                    .title("Select Action")
                    .customView(scroll, false)
                    .autoDismiss(false)
                    .build();
        }

        /**
         * Rebuilds the list with one single-line row per message, aligned to the end for player
         * messages. Messages without actions get the empty style and no click listener; the others
         * read, for example, "1 Action" or "3 Actions". With doClicking set, the row at msgIndex
         * gets the highlighted background and, after the loop, is expanded and scrolled to.
         */
        private void loadMessages(int chIndex, boolean doClicking) {
            List<Message> messages = MakerStoryActivity.getChapter(chIndex).getMessageList();
            llyMsgs.removeAllViews();

            for (int i = 0; i < messages.size(); i++) {
                Message message = messages.get(i);
                TextView txt = new TextView(context);
                boolean player = message.isPlayer();
                int pad = Utils.toPxInt(10);
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                lp.setMargins(pad, pad/2, pad, pad/2);
                lp.gravity = message.isPlayer() ? Gravity.END : Gravity.START;
                List<Condition> actions = message.getActions();

                if (actions == null || message.getActions().isEmpty()) {
                    txt.setBackgroundResource(R.drawable.empty_maker);
                    txt.setTextColor(Color.WHITE);
                    txt.setText(R.string.empty_maker_cond);
                } else {
                    int count = message.getActions().size();
                    txt.setTextColor(player ? Color.WHITE : Color.BLACK);

                    final int messageIndex = i;
                    txt.setOnClickListener(v -> onMessageClick(chIndex, messageIndex));
                    txt.setText(count + " Action" + (count > 1 ? "s" : ""));

                    if (doClicking && this.msgIndex == i) {
                        txt.setBackgroundResource(player ? R.drawable.rcpa_single : R.drawable.rcma_single);
                    }
                    else {
                        txt.setBackgroundResource(player ? R.drawable.rcp_single : R.drawable.rcm_single);
                    }
                }

                txt.setMaxLines(1);
                txt.setEllipsize(TextUtils.TruncateAt.END);

                llyMsgs.addView(txt, lp);
            }

            // This runs only on first open; msgIndex is -1 when no reference was set, so nothing
            // is expanded then.
            if (this.msgIndex >= 0 && doClicking) {
                onMessageClick(chIndex, this.msgIndex);

                View v = llyMsgs.getChildAt(this.msgIndex);
                llyMsgs.requestChildFocus(v, v);
            }
        }

        /**
         * Replaces the summary row at msgIndex with a full MakerView of that message, while a row
         * that is not a TextView is left unchanged. isSelected marks the message the picker opened
         * on.
         */
        private void onMessageClick(int chIndex, int msgIndex) {
            if (!(llyMsgs.getChildAt(msgIndex) instanceof TextView))
                return;

            boolean isSelected = chIndex == this.chIndex && msgIndex == this.msgIndex;
            Message curMessage = MakerStoryActivity.getMessage(chIndex, msgIndex);

            MakerView msgView = new MakerView(context, curMessage);
            int numActions = curMessage.getActions().size();
            msgView.preload(true);

            // The click handler reloads the view, adjusts it for dialog use, toggles its content
            // and binds each action index to onActionClick. Action numbers show only while the
            // view is expanded.
            msgView.setOnClickListener(() -> {
                msgView.load(false, true);
                msgView.transformForDialogUse(isSelected, true);
                msgView.toggleContent();

                for (int i = 0; i < numActions; i++) {
                    final int actionIndex = i;
                    msgView.setOnActionClickListener(() -> onActionClick(chIndex, msgIndex, actionIndex), i);
                }

                msgView.setIsNumberVisible(msgView.isExpanded());
            });
            // Runs the handler once now, so the view arrives already prepared and bound.
            msgView.fireOnClickListener();

            // Swapping at the same index keeps the rows in message order.
            llyMsgs.removeViewAt(msgIndex);
            llyMsgs.addView(msgView, msgIndex);
        }

        /**
         * Only actions with a non-empty Then list can be chosen. When the Else list is also
         * non-empty, the user picks a group, with Then preselected; otherwise the Then group is
         * used directly.
         */
        private void onActionClick(int chIndex, int msgIndex, int actionIndex) {
            Condition action = MakerActionManager.getCondition(chIndex, msgIndex, actionIndex);
            if (!action.thenList().isEmpty()) {
                if (!action.elseList().isEmpty()) {
                    new MaterialDialog.Builder(context)
                            .title("Select Statement Group")
                            .items("Then Statements", "Else Statements")
                            .itemsCallbackSingleChoice(0, (d, v, i, t) -> {
                                boolean isThen = i == 0;
                                finalize(chIndex, msgIndex, actionIndex, isThen);
                                return true;
                            })
                            .positiveText(R.string.dlgDone)
                            .negativeText(R.string.dlgCancel)
                            .show();
                }
                else finalize(chIndex, msgIndex, actionIndex, true);
            }
        }

        /**
         * Formats the pick as the 1-based reference that setActionRef parses, then closes the
         * picker; for example, chapter 0, message 4, action 1 with Then gives "1.5.2.T".
         * Finalizers of other types are ignored.
         */
        protected void finalize(int chIndex, int msgIndex, int actionIndex, boolean isThen) {
            if (finalizer instanceof ThenPushLimitDialog) {
                ((ThenPushLimitDialog) finalizer).setActionRef(
                        (chIndex+1) + "." + (msgIndex+1) + "." + (actionIndex+1) + "." + (isThen ? "T" : "E")
                );
                dialog.dismiss();
            }
        }

        /**
         * init must run first, since it creates the dialog shown here.
         */
        public void show() {
            init();
            dialog.show();
        }
    }
}
