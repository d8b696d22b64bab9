/*
 * Records how a player message is typed in the maker. While recording, a text watcher turns each
 * run of appended characters into a Typo and adds deletions to the last Typo's remove count.
 * Stopping splits the first Typo into the message content and keeps the rest as typos. The cursor
 * is pinned to the end while a message is set, and the watcher's tail-substring logic depends on
 * that. load builds the recording watcher and must run before setRecording(true). %name% variables
 * are colored, and a deletion that reaches into the last variable is rolled back with a snack
 * warning. loadForMsgr instead attaches a watcher that only recolors.
 */
package com.garmevia.seen.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.InputType;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.widget.EditText;

import com.afollestad.materialdialogs.MaterialDialog;
import com.garmevia.seen.R;
import com.garmevia.seen.maker.MakerStoryActivity;
import com.garmevia.seen.xml.PlayerMessage;
import com.garmevia.seen.xml.Typo;

import java.util.ArrayList;
import java.util.List;

public class RecorderEditText extends EditText {
    private boolean recording;

    private PlayerMessage message;
    /**
     * A new list is made each time recording starts; onStopRecording reads it.
     */
    private List<Typo> tempTypos;

    private SnackView snack;
    private TextWatcher msgrTextWatcher;
    private TextWatcher defaultTextWatcher;

    /**
     * Exclusive end of the last highlighted variable, or -1 when there is none; set by the
     * instance highlightVariables.
     */
    private int lastVarIndex;

    public RecorderEditText(Context context) {
        this(context, null);
    }

    public RecorderEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public RecorderEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        setTextIsSelectable(false);
        setBackgroundColor(Color.TRANSPARENT);
        setTextColor(getResources().getColor(R.color.even_disabled));
        setSingleLine(false);
        setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
                | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        setTypeface(Typeface.DEFAULT);
    }

    // Load for non-Messenger messages
    public void load() {
        // Created once and reused across recordings; setRecording attaches and detaches it.
        if (defaultTextWatcher == null)
            defaultTextWatcher = new TextWatcher() {
                String oldText;
                boolean wasAddingChars;

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    // Snapshot of the text before the edit; afterTextChanged compares lengths
                    // against it.
                    oldText = s.toString();
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable newEditable) {
                    int newLen = newEditable.length();
                    // Detached so the setText and span rewrites below don't re-enter the watcher
                    // or get recorded.
                    removeTextChangedListener(this);

                    // i is the index of the last Typo, or -1 before the first edit.
                    int i = tempTypos.size() - 1;
                    Typo typo = null;
                    if (i >= 0)
                        typo = tempTypos.get(i);

                    // Because the cursor stays at the end, the added text is the tail past the old
                    // length. Example: "hel" becoming "hello" adds "lo". This joins the last Typo
                    // only if the previous edit also added text; otherwise a new Typo starts.
                    if (newLen > oldText.length()) {
                        if (typo != null && typo.concat == null)
                            typo.concat = "";

                        String added = newEditable.toString().substring(oldText.length());

                        if (typo != null && wasAddingChars)
                            typo.concat += added;
                        else
                            tempTypos.add(new Typo(added, 0));

                        // After a deletion this is false, so the next typed run opens a new Typo.
                        wasAddingChars = true;
                    } else if (newLen < oldText.length()) {
                        // Deleting within or before the last variable is undone by cutting the
                        // text back to the variable's end. A shrink that stays at or past it adds
                        // every removed character to the last Typo's remove count; with no Typo
                        // yet there is nothing recorded to count it toward.
                        if (newLen >= lastVarIndex) {
                            if (typo != null)
                                typo.remove += oldText.length() - newLen;
                            wasAddingChars = false;
                        } else {
                            // Example: "Hi %name%" gives lastVarIndex 9; a backspace to length 8
                            // is under 9, so the text is reset to its first 9 characters. With no
                            // variable (-1), every deletion is counted.
                            setText(oldText.substring(0, lastVarIndex));
                            popSnack(R.string.variable_del_warning);
                        }
                    }

                    if (i >= 0)
                        tempTypos.set(i, typo);
                    highlightVariables();
                    addTextChangedListener(this);
                    // Puts the cursor back at the end after the text and spans were rewritten.
                    setSelection(length());
                }
            };

        // With no message, only the watcher is prepared.
        if (message == null)
            return;

        // Prefills the field with the content already recorded, including its typos, when there is
        // any.
        if (message.content != null || (message.typos != null && !message.typos.isEmpty())) {
            setText(message.getFullContent());
            highlightVariables();
        }
    }

    // Load for Messenger messages
    public void loadForMsgr() {
        if (msgrTextWatcher == null)
            msgrTextWatcher = new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    removeTextChangedListener(this);
                    highlightVariables();
                    addTextChangedListener(this);
                }
            };

        addTextChangedListener(msgrTextWatcher);
    }

    @Override
    protected void onSelectionChanged(int selStart, int selEnd) {
        // While a message is set, any cursor move snaps to the end, so edits happen only at the
        // tail.
        if (message == null)
            super.onSelectionChanged(selStart, selEnd);
        else
            setSelection(length());
    }

    // Used for Maker stuff.

    public boolean isRecording() {
        return this.recording;
    }

    /**
     * Hooks fire only on a real change; setting the same value twice does nothing.
     */
    public void setRecording(boolean rec) {
        if (!recording && rec)
            onStartRecording();

        else if (recording && !rec)
            onStopRecording();

        this.recording = rec;
    }

    private void onStartRecording() {
        // Ensures message.typos exists before anything is recorded.
        if (message != null && message.typos == null)
            message.typos = new ArrayList<>();

        tempTypos = new ArrayList<>();
        addTextChangedListener(defaultTextWatcher);
    }

    private void onStopRecording() {
        // If nothing was typed, message content and typos stay as they were.
        if (tempTypos.size() > 0) {
            // First typo item is always the basis for all typos
            Typo basis = tempTypos.get(0);
            message.typos = new ArrayList<>();

            // Under typoShield, the final visible text becomes the content and typos stays empty.
            if (MakerStoryActivity.typoShield)
                message.content = getText().toString();

            else if (tempTypos.size() == 1 && basis.remove == 0) // Standard
                message.content = basis.concat;

            else {
                // Example: type "Helo", delete 2, then type "llo". The basis is concat "Helo" with
                // remove 2, so justEnough is 2, content is "He", and the basis replays "lo" then
                // removes 2. If everything typed was removed, justEnough is 0 or less; content
                // then keeps the whole concat, and the basis types one space and removes one extra
                // character.
                String concat = basis.concat;
                int justEnough = concat.length() - basis.remove;

                if (justEnough > 0) {
                    message.content = concat.substring(0, justEnough);
                    basis.concat = concat.substring(justEnough);
                } else {
                    message.content = concat;
                    basis.concat = " ";
                    basis.remove++;
                }

                tempTypos.set(0, basis);
                message.typos = tempTypos;
            }
        }

        removeTextChangedListener(defaultTextWatcher);
    }

    public PlayerMessage getMessage() {
        return this.message;
    }

    public void setMessage(PlayerMessage msg) {
        this.message = msg;
    }

    public String getMessageContent() {
        return message == null ? null : message.content;
    }

    public List<Typo> getMessageTypos() {
        return message == null ? null : message.typos;
    }

    public void integrateSnackView(SnackView snack) {
        this.snack = snack;
    }

    /**
     * Warnings are dropped silently until integrateSnackView has run.
     */
    private void popSnack(int stringResId) {
        popSnack(getContext().getString(stringResId));
    }

    private void popSnack(String str) {
        if (snack != null)
            snack.pop(str);
    }

    // Colors each %name% variable in the text
    public void highlightVariables() {
        // A '%' opens a candidate, letters and '_' continue it, and a later '%' with at least one
        // character between closes the span [start, end+1). Any other character cancels it.
        // Example: "a %b_c% %%" yields only 2..7, since the second '%' of "%%" cancels instead of
        // reopening.
        String text = getText().toString();
        char[] cText = text.toCharArray();
        List<int[]> vars = new ArrayList<>();

        boolean onVar = false;
        int startVar = -1;
        for (int i = 0; i < cText.length; i++) {
            char c = cText[i];

            if (onVar)
                if (c == '%' && startVar + 1 < i) {
                    vars.add(new int[] {
                            startVar, i+1
                    });
                    onVar = false;
                }
                else if (!(Character.isLetter(c) || c == '_'))
                    onVar = false;
                else
                    continue;

            else if (c == '%') {
                onVar = true;
                startVar = i;
            }
        }

        int pos = getSelectionStart();
        // Clearing and appending drops old spans before new ones are applied, and the saved
        // position is restored afterwards. Watchers see this change, so the watchers here detach
        // first.
        getText().clear();
        getText().append(text);

        if (!vars.isEmpty()) {
            int varColor = getResources().getColor(R.color.chat_player);
            for (int[] slice : vars) {
                ForegroundColorSpan fgcs = new ForegroundColorSpan(varColor);
                getText().setSpan(fgcs, slice[0], slice[1], Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            // The deletion guard in the recording watcher reads this end.
            lastVarIndex = vars.get(vars.size() - 1)[1];
        }
        else
            lastVarIndex = -1;

        setSelection(pos, pos);
    }

    public void showAddVariableDialog() {
        // autoDismiss(false) keeps the dialog open when the cleaned name comes out empty.
        new MaterialDialog.Builder(getContext())
                .title(R.string.dlg_var_title)
                .content(R.string.dlg_var_content)
                .input("", "", false, (dialog, input) -> {})
                .positiveText(R.string.dlgOk)
                .negativeText(R.string.dlgCancel)
                .onPositive((dialog, which) -> {
                    EditText editInput = dialog.getInputEditText();
                    if (editInput != null) {
                        String cleanVar = editInput.getText().toString();

                        // Walks backward so that removing a character doesn't shift the ones still
                        // to check. Example: "my var1" becomes "myvar".
                        for (int i = cleanVar.length() - 1; i >= 0; i--) {
                            char c = cleanVar.charAt(i);
                            if (!(Character.isLetter(c) || c == '_'))
                                cleanVar = cleanVar.substring(0, i)
                                        + (i < cleanVar.length() - 1 ? cleanVar.substring(i + 1) : "");
                        }

                        // Shows the cleaned name back in the input.
                        editInput.setText(cleanVar);
                        if (!cleanVar.isEmpty()) {
                            putVariable(cleanVar);
                            dialog.dismiss();
                        }
                    }
                })
                .onNegative((dialog, which) -> dialog.dismiss())
                .autoDismiss(false)
                .show();
    }

    private void putVariable(String var) {
        // Inserts at the cursor only while recording or when no message is set; otherwise nothing
        // happens.
        if (recording || message == null) {
            String text = getText().toString();
            int start = getSelectionStart();
            String left = text.substring(0, start);
            String right = text.substring(start);
            var = "%" + var + "%";
            setText(left + var + right);
            setSelection(start + var.length());
        }
    }

    /**
     * Adds spans over the existing text without clearing old spans or touching selection or
     * lastVarIndex.
     */
    public static void highlightVariables(EditText editText) {
        String text = editText.getText().toString();
        char[] cText = text.toCharArray();
        List<int[]> vars = new ArrayList<>();

        boolean onVar = false;
        int startVar = -1;
        for (int i = 0; i < cText.length; i++) {
            char c = cText[i];

            if (onVar)
                if (c == '%' && startVar + 1 < i) {
                    vars.add(new int[] {
                            startVar, i+1
                    });
                    onVar = false;
                }
                else if (!(Character.isLetter(c) || c == '_'))
                    onVar = false;
                else
                    continue;

            else if (c == '%') {
                onVar = true;
                startVar = i;
            }
        }

        if (!vars.isEmpty()) {
            int varColor = editText.getResources().getColor(R.color.chat_player);
            for (int[] slice : vars) {
                ForegroundColorSpan fgcs = new ForegroundColorSpan(varColor);
                editText.getText().setSpan(fgcs, slice[0], slice[1], Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
    }
}
