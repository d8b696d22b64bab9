/*
 * Robolectric tests for the statement editors of MakerActionActivity. setUp builds a two-chapter
 * story in memory, hands it to MakerStoryActivity, makes its folder, and adds one photo and one
 * sound through MakerMediaManager. It then opens the editor for a new action of block 1.2. Each
 * test picks commands from "Choose Statement" with pick(), fills the shown dialog, and confirms
 * with positive(). Many tests then re-open each box with reopenAll, so an editor that loses a
 * field on re-opening shows up as a different statement. assertStatements reads the action's lists
 * back through MakerActionManager. Dialog views are found by walking each dialog window's view
 * tree with find().
 */
package com.garmevia.seen.maker.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.test.core.app.ApplicationProvider;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.garmevia.seen.MakerFragment;
import com.garmevia.seen.R;
import com.garmevia.seen.maker.MakerActionActivity;
import com.garmevia.seen.maker.MakerActionManager;
import com.garmevia.seen.maker.MakerStoryActivity;
import com.garmevia.seen.maker.media.MakerMediaManager;
import com.garmevia.seen.view.ChapterView;
import com.garmevia.seen.view.ConditionView;
import com.garmevia.seen.view.CoreMessageView;
import com.garmevia.seen.view.MakerSoundView;
import com.garmevia.seen.view.StatementView;
import com.garmevia.seen.xml.Chapter;
import com.garmevia.seen.xml.Condition;
import com.garmevia.seen.xml.Message;
import com.garmevia.seen.xml.MsgrMessage;
import com.garmevia.seen.xml.PlayerMessage;
import com.garmevia.seen.xml.Story;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The statement each IF/THEN/ELSE editor writes (the catalogue of the maker map), picked from the
 * action editor's "Choose Statement" list as a user does, and what a re-opened editor keeps.
 */
@RunWith(RobolectricTestRunner.class)
public class StatementDialogsTest {
    /**
     * Indices into the add-button, box-layout and list choices used by pick, box and
     * assertStatements.
     */
    private static final int IF = 0, THEN = 1, ELSE = 2;
    /**
     * The action editor now shown. open() replaces it, and later picks, boxes and asserts act on
     * the most recently opened block.
     */
    private MakerActionActivity act;

    /**
     * Chapter 1: block 1.1 (buddy, two lines, one action "IF TRUE THEN CLEAR_CHAT"), block 1.2
     * (player, three options) whose new action is edited; chapter 2: one block. Media: bg.jpg,
     * beep.wav.
     */
    @Before
    public void setUp() throws Exception {
        Context ctx = ApplicationProvider.getApplicationContext();
        Story story = new Story();
        story.make();
        story.setLocation("@dlgtest");
        // A buddy block with two lines and one ready action, which gives pickFirstAction its THEN
        // (1.1.1.T) and the SHOW and SKIPTO pickers two lines to list.
        Message m11 = message("1.1", false, "Hi", "How are you?");
        Condition c = new Condition(true);
        c.ifList().add("TRUE");
        c.thenList().add("CLEAR_CHAT");
        m11.getActions().add(c);
        // Block 1.2 is a player block with three options, so SHOW there lists three entries.
        story.chapterList.add(chapter(1, m11, message("1.2", true, "Fine", "Bad", "Meh")));
        story.chapterList.add(chapter(2, message("2.1", false, "Bye")));
        MakerStoryActivity.setStory(story);
        // The folder is made and the media manager plugged to this story before the photo and the
        // sound are added.
        MakerFragment.makeStoryFolder(ctx, story.getLocation());
        MakerMediaManager.plug(ctx, story);
        MakerMediaManager.addPhoto(ctx, "bg.jpg", Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888), 90, null);
        File wav = new File(ctx.getCacheDir(), "beep.wav");
        // A 64-byte file of zeros written to the cache, only so that addSound has a file named
        // beep.wav to copy.
        try (FileOutputStream out = new FileOutputStream(wav)) { out.write(new byte[64]); }
        MakerMediaManager.addSound(ctx, wav, "beep.wav");
        // Every test starts on a new action of block 1.2, unless it opens another block itself.
        open("1.2");
    }

    @Test
    public void ghostCommandsWriteTheBareCommandAndKeepTheirInversion() {
        pick(IF, "TRUE");
        pick(IF, "IS_REAL_TALK");
        for (String cmd : new String[] {"CLEAR_CHAT", "PULL_LIMIT", "PULL_INTERRUPT", "END_GAME"})
            pick(THEN, cmd);
        pick(ELSE, "END_CHAPTER");
        // Inverting the first IF statement and confirming its box again writes it as "!TRUE". The
        // other ghost commands stay bare, with no arguments.
        MakerActionManager.invertResult(act, 0);
        box(IF, 0);
        assertStatements(IF, "!TRUE", "IS_REAL_TALK");
        assertStatements(THEN, "CLEAR_CHAT", "PULL_LIMIT", "PULL_INTERRUPT", "END_GAME");
        assertStatements(ELSE, "END_CHAPTER");
    }

    @Test
    public void variableEditorsCleanNamesAndKeepCommasInValues() {
        Dialog d = pick(IF, "VAR_CHECK");
        fill(d, R.id.etxVarName, "mood1", R.id.etxVarValue, "Happy, really");
        ((CheckBox) d.findViewById(R.id.cbxCaseSensitive)).setChecked(true);
        positive(d);
        positive(fill(pick(IF, "GVAR_CHECK"), R.id.etxVarName, "met", R.id.etxVarValue, "yes"));
        d = pick(IF, "VAR_EXISTS");
        ((MaterialDialog) d).getInputEditText().setText("my_var2");
        positive(d);
        positive(fill(pick(THEN, "VAR"), R.id.etxVarName, "score!", R.id.etxVarValue, "10"));
        positive(fill(pick(THEN, "GVAR"), R.id.etxVarName, "seen", R.id.etxVarValue, "1"));
        positive(fill(pick(THEN, "COPY_VAR"), R.id.etxVarName, "a-b", R.id.etxVarValue, "c"));
        // The names lose digits and other marks: "mood1" becomes "mood", "my_var2" becomes
        // "my_var", "score!" becomes "score" and "a-b" becomes "ab". The underscore stays, and
        // commas inside values stay too.
        reopenAll(IF, 3);
        reopenAll(THEN, 3);
        assertStatements(IF, "VAR_CHECK,yes,mood,Happy, really", "GVAR_CHECK,no,met,yes", "VAR_EXISTS,my_var");
        assertStatements(THEN, "VAR,score,10", "GVAR,seen,1", "COPY_VAR,ab,c");
    }

    @Test
    public void numberEditorsWriteOperatorIndexAndMarkVariables() {
        Dialog d = pick(IF, "NUM_COMPR");
        Spinner op = d.findViewById(R.id.spinnerNumCompr);
        // Six comparison operators. The statement stores the selected index, here 4, not a symbol.
        assertEquals(6, op.getCount());
        op.setSelection(4);
        ((CheckBox) d.findViewById(R.id.cbxNumCompr2)).setChecked(true);
        positive(fill(d, R.id.etxNumCompr1, "5", R.id.etxNumCompr2, "hp"));
        d = pick(THEN, "NUM_OPER");
        op = d.findViewById(R.id.spinnerNumOper);
        // Four arithmetic operators, with index 3 chosen. The first operand is marked as a
        // variable ("%a"), and "res" is the output name.
        assertEquals(4, op.getCount());
        op.setSelection(3);
        ((CheckBox) d.findViewById(R.id.cbxNumOper1)).setChecked(true);
        positive(fill(d, R.id.etxNumOper1, "a", R.id.etxNumOper2, "7", R.id.etxNumOperOut, "res"));
        reopenAll(IF, 1);
        reopenAll(THEN, 1);
        assertStatements(IF, "NUM_COMPR,4,5,%hp");
        assertStatements(THEN, "NUM_OPER,3,%a,7,res");
    }

    @Test
    public void storyPickersWriteOneBasedReferences() {
        LinearLayout rows = pick(IF, "READ").findViewById(R.id.llySread);
        // The first row is chapter 1's block 1.1. Tapping it shows its lines, and tapping the
        // second line gives "READ,1.1,2".
        rows.getChildAt(0).performClick();
        find(rows.getChildAt(0), CoreMessageView.class).get(1).findViewById(R.id.txtCore).performClick();
        ((LinearLayout) pick(IF, "MSG_SKIPPED").findViewById(R.id.llySread)).getChildAt(1).performClick();
        // Rows and lines are zero-based in the view and one-based in the statement, so row 1
        // becomes chapter 2.
        chapterRow(pick(IF, "CH_SKIPPED"), 1).performClick();
        ((View) textView(pick(THEN, "SET_CHAT_BUDDY"), "Buddy").getParent()).performClick();
        Dialog d = pick(THEN, "SHOW");
        ((MaterialDialog) d).setSelectedIndices(new Integer[] {0, 2});
        positive(d);
        chapterRow(pick(ELSE, "SKIPTO_CH"), 1).performClick();
        assertStatements(IF, "READ,1.1,2", "MSG_SKIPPED,1.2", "CH_SKIPPED,2");
        assertStatements(THEN, "SET_CHAT_BUDDY,*Buddy,*Buddy", "SHOW,1,3");
        assertStatements(ELSE, "SKIPTO_CH,2");
        // A buddy block shows one line; SKIPTO lists the chapter's blocks.
        open("1.1");
        textView(pick(THEN, "SHOW"), "How are you?").performClick();
        ((LinearLayout) textView(pick(ELSE, "SKIPTO"), "Hi").getParent()).getChildAt(1).performClick();
        assertStatements(THEN, "SHOW,2");
        assertStatements(ELSE, "SKIPTO,2");
    }

    @Test
    public void popupAndTimingEditorsWriteTheirFields() {
        DatePickerDialog date = (DatePickerDialog) pick(THEN, "CHANGE_DATE");
        // The month is zero-based, so month 2 is written as "03" in the date.
        date.updateDate(2021, 2, 5);
        positive(date);
        TimePickerDialog time = (TimePickerDialog) pick(THEN, "CHANGE_TIME");
        time.updateTime(21, 5);
        positive(time);
        Dialog d = fill(pick(THEN, "SHOW_SNACK"), R.id.etxSdlgSs, "Saved, really");
        d.findViewById(R.id.radNeutral).performClick();
        positive(d);
        // 9000 is entered and the statement expects 5000.
        input(pick(THEN, "VIBRATE"), "9000");
        input(pick(THEN, "RT_SET_STAT"), "Online, now");
        choose(pick(THEN, "RT_SET_BG_ST"), 1);
        choose(pick(THEN, "PUSH_INTERRUPT"), 1);
        // 150000 is entered and the statement expects 99999. The extend box adds ",1", and the
        // picked action is 1.1.1.T.
        d = fill(pick(THEN, "PUSH_LIMIT"), R.id.etxSdlgPlDur, "150000");
        ((CheckBox) d.findViewById(R.id.cbxSdlgPlExtend)).setChecked(true);
        pickFirstAction(d.findViewById(R.id.txtBtnSdlgPl));
        positive(d);
        d = fill(pick(THEN, "FADE_MSG"), R.id.etxFmMessage, "Later, that day");
        ((CheckBox) d.findViewById(R.id.cbxFmClear)).setChecked(true);
        positive(d);
        d = pick(ELSE, "FADE_ADV");
        // Each fade message is written as its duration and text, with "!SpLiT!" between messages,
        // so commas inside the text need no escaping.
        addFade(d, "Hi, you", "800");
        addFade(d, "Bye", "1200");
        positive(d);
        // Nine THEN boxes are confirmed again without change, so each field has to survive a
        // re-open.
        reopenAll(THEN, 9);
        reopenAll(ELSE, 1);
        assertStatements(THEN, "CHANGE_DATE,03/05/2021", "CHANGE_TIME,21:05", "SHOW_SNACK,1,Saved, really",
                "VIBRATE,5000", "RT_SET_STAT,Online, now", "RT_SET_BG_ST,fit", "PUSH_INTERRUPT,1",
                "PUSH_LIMIT,99999,1,1.1.1.T", "FADE_MSG,1,Later, that day");
        assertStatements(ELSE, "FADE_ADV,0,800,Hi, you,!SpLiT!,1200,Bye");
        // The complex fade picks a statement group and builds its messages in a nested editor.
        complexFade("2500");
        reopenAll(THEN, 1);
        assertStatements(THEN, "FADE_CMPLX,1,2500,1.1.1.T,800,Hi");
    }

    @Test
    public void mediaEditorsWriteThePickedAndClearedFiles() {
        Dialog d = pick(THEN, "RT_SET_BG");
        media(d.findViewById(R.id.imgVmpPhoto), "bg.jpg");
        // Fill with id 0 types into the first EditText of the dialog window. 12000 is entered and
        // the re-opened statement expects 9999.
        positive(fill(d, 0, "12000"));
        d = pick(THEN, "FLASH_IMG");
        media(d.findViewById(R.id.imgVmpPhoto), "bg.jpg");
        positive(fill(d, 0, "500"));
        d = pick(THEN, "SET_REAL_TALK");
        // The two check boxes are found by order in the window and set to checked and unchecked,
        // which writes "1".
        List<CheckBox> boxes = find(d.getWindow().getDecorView(), CheckBox.class);
        boxes.get(0).setChecked(true);
        boxes.get(1).setChecked(false);
        media(d.findViewById(R.id.imgVmpPhoto), "bg.jpg");
        positive(d);
        d = pick(THEN, "PLAY_SOUND");
        sound(d);
        // Volume 40 on the seek bar and the first box checked give "PLAY_SOUND,beep.wav,1,40".
        find(d.getWindow().getDecorView(), SeekBar.class).get(0).setProgress(40);
        find(d.getWindow().getDecorView(), CheckBox.class).get(0).setChecked(true);
        positive(d);
        for (String cmd : new String[] {"SET_VOLUME", "PAUSE_SOUND", "STOP_SOUND"})
            positive(sound(pick(THEN, cmd)));
        for (String cmd : new String[] {"SOUND_PLAYING", "SOUND_STOPPED"})
            positive(sound(pick(IF, cmd)));
        // A sound picked and deleted again writes nothing.
        d = sound(pick(THEN, "PAUSE_SOUND"));
        ((ViewGroup) find(d.getWindow().getDecorView(), MakerSoundView.class).get(0)).getChildAt(2).performClick();
        positive(d);
        // Re-opened: the cleared RT_SET_BG photo is dropped, the other files are kept.
        d = box(THEN, 0);
        // The first box is RT_SET_BG. Clearing its photo and confirming writes "null" in place of
        // the file.
        d.findViewById(R.id.txtVmpPhotoClear).performClick();
        positive(d);
        reopenAll(THEN, 7);
        assertStatements(IF, "SOUND_PLAYING,beep.wav", "SOUND_STOPPED,beep.wav");
        assertStatements(THEN, "RT_SET_BG,9999,null", "FLASH_IMG,500,bg.jpg", "SET_REAL_TALK,1,bg.jpg,fit",
                "PLAY_SOUND,beep.wav,1,40", "SET_VOLUME,beep.wav,100", "PAUSE_SOUND,beep.wav", "STOP_SOUND,beep.wav");
    }

    @Test
    public void editorsTakeClearedAndPartialInput() {
        // A lone minus as a fade duration is refused; the message builder stays open.
        Dialog d = pick(ELSE, "FADE_ADV");
        d.findViewById(R.id.txtFadvAdd).performClick();
        Dialog builder = ShadowDialog.getLatestDialog();
        // The message builder's fields are reused for the text and the duration, and "-" is not
        // accepted as a duration.
        positive(fill(builder, R.id.etxVarName, "Hi", R.id.etxVarValue, "-"));
        assertTrue(builder.isShowing());
        // A complex fade whose duration was cleared keeps the one it had.
        complexFade("");
        assertStatements(THEN, "FADE_CMPLX,1,2000,1.1.1.T,800,Hi");
        // A SHOW with no message number opens with none marked.
        MakerActionManager.getCondition(act.chapterIndex, act.messageIndex, act.index).thenList().set(0, "SHOW");
        textView(box(THEN, 0), "Hi").performClick();
        assertStatements(THEN, "SHOW,1");
    }

    @Test
    public void pickersWaitForTheUsersChoice() {
        // A picker opened after another expands its own entries.
        act.findViewById(R.id.imgMaIfAdd).performClick();
        // Picking an entry's spinner icon on one list and then on another checks that each list
        // expands its own entries.
        entry("SOUND_PLAYING").findViewById(R.id.imgStatementSpinner).performClick();
        ShadowDialog.getLatestDialog().dismiss();
        act.findViewById(R.id.imgMaThenAdd).performClick();
        entry("SHOW").findViewById(R.id.imgStatementSpinner).performClick();
        ShadowDialog.getLatestDialog().dismiss();
        // The message-skipped editor, re-opened and back on its chapter, still waits for a pick.
        ((LinearLayout) pick(IF, "MSG_SKIPPED").findViewById(R.id.llySread)).getChildAt(1).performClick();
        Dialog d = box(IF, 0);
        // Switching to another chapter and choosing chapter 1 again must leave the editor open
        // until a block is chosen.
        d.findViewById(R.id.txtSreadSwCh).performClick();
        chapterRow(ShadowDialog.getLatestDialog(), 0).performClick();
        assertTrue(d.isShowing());
        ((LinearLayout) d.findViewById(R.id.llySread)).getChildAt(0).performClick();
        assertStatements(IF, "MSG_SKIPPED,1.1");
        // A buddy added through the plain helper is saved and its editor closes.
        ChatBuddyDialog.show(act, null);
        d = ShadowDialog.getLatestDialog();
        positive(fill(d, R.id.etxMsgrFull, "Kim Lee", R.id.etxMsgrNick, "Kim"));
        assertFalse(d.isShowing());
        assertEquals("Kim", MakerStoryActivity.story().msgrMap.get("Kim Lee").nick);
    }

    // --- The story -------------------------------------------------------------------------------

    private static Chapter chapter(int id, Message... messages) {
        // Fixed chapter fields with buddy "Buddy", nick "B" and the default picture, so statements
        // that name a buddy are predictable.
        Chapter ch = new Chapter();
        ch.make();
        ch.id = id;
        ch.name = "Chapter " + id;
        ch.date = "01/01/2020";
        ch.time = "10:00:00";
        ch.msgrName = "Buddy";
        ch.msgrNick = "B";
        ch.msgrDp = "default";
        ch.rawBoolCustom = ch.rawBoolCustomDp = "no";
        ch.getMessageList().addAll(Arrays.asList(messages));
        return ch;
    }

    private static Message message(String id, boolean player, String... lines) {
        Message m = new Message(id, player);
        // Lines are numbered from 1. A player block gets options whose preview and content are
        // both the line, and a buddy block gets plain lines.
        for (int i = 0; i < lines.length; i++) {
            if (player) {
                PlayerMessage p = new PlayerMessage(i + 1);
                p.preview = p.content = lines[i];
                m.getCoreMessages().add(p);
            } else {
                MsgrMessage msg = new MsgrMessage(i + 1);
                msg.content = lines[i];
                m.getCoreMessages().add(msg);
            }
        }
        return m;
    }

    // --- Driving the action editor ---------------------------------------------------------------

    /** Opens the action editor for a new action of a block ("c.m"). */
    private void open(String cmid) {
        // The "cmid" extra names the block, e.g. "1.2". setup() runs the activity through its
        // start-up, so its views exist.
        act = Robolectric.buildActivity(MakerActionActivity.class, new Intent().putExtra("cmid", cmid)).setup().get();
    }

    /** Taps the list's add button and the command in "Choose Statement"; returns the editor shown. */
    private Dialog pick(int list, String command) {
        // The list index picks the IF, THEN or ELSE add button. The looper is idled so the chosen
        // editor is shown before it is returned.
        act.findViewById(new int[] {R.id.imgMaIfAdd, R.id.imgMaThenAdd, R.id.imgMaElseAdd}[list]).performClick();
        entry(command).performClick();
        ShadowLooper.idleMainLooper();
        return ShadowDialog.getLatestDialog();
    }

    /** The command's entry in the open "Choose Statement" list. */
    private static StatementView entry(String command) {
        // get() fails the test when no entry's head text matches the command.
        return find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), StatementView.class).stream()
                .filter(v -> command.equals(((TextView) v.findViewById(R.id.txtStatementHead)).getText().toString()))
                .findFirst().get();
    }

    /** In message 1.1, a complex fade over the first statement group, with one message "Hi" of 800 ms. */
    private void complexFade(String duration) {
        open("1.1");
        // An empty duration is typed as given, which is the case editorsTakeClearedAndPartialInput
        // tests.
        Dialog d = fill(pick(THEN, "FADE_CMPLX"), R.id.etxSdlgFcDur, duration);
        pickFirstAction(d.findViewById(R.id.txtBtnSdlgFcSg));
        // This button opens a nested dialog that builds the fade messages; it is confirmed before
        // the outer editor.
        d.findViewById(R.id.txtBtnSdlgFcFa).performClick();
        Dialog messages = ShadowDialog.getLatestDialog();
        addFade(messages, "Hi", "800");
        positive(messages);
        positive(d);
    }

    /** Taps the k-th statement box of a list; returns the editor shown. */
    private Dialog box(int list, int k) {
        LinearLayout lly = act.findViewById(new int[] {R.id.llyMaIf, R.id.llyMaThen, R.id.llyMaElse}[list]);
        // Child 0 of each list layout is not a box, so the k-th box is child k + 1.
        lly.getChildAt(k + 1).performClick();
        ShadowLooper.idleMainLooper();
        return ShadowDialog.getLatestDialog();
    }

    /** Re-opens the first n boxes of a list and confirms each unchanged. */
    private void reopenAll(int list, int n) {
        for (int k = 0; k < n; k++)
            positive(box(list, k));
    }

    private void assertStatements(int list, String... expected) {
        Condition c = MakerActionManager.getCondition(act.chapterIndex, act.messageIndex, act.index);
        // The lists are compared as written, including any ! prefix and argument order.
        assertEquals(Arrays.asList(expected), list == IF ? c.ifList() : list == THEN ? c.thenList() : c.elseList());
    }

    /** Taps the view that opens the action picker and chooses block 1.1's first action (THEN). */
    private static void pickFirstAction(View opener) {
        opener.performClick();
        // The first row is block 1.1. Tapping it shows its actions, and the first ConditionView is
        // its action with CLEAR_CHAT.
        LinearLayout rows = ShadowDialog.getLatestDialog().findViewById(R.id.llySread);
        rows.getChildAt(0).performClick();
        find(rows.getChildAt(0), ConditionView.class).get(0).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Adds one message through the fade message builder of an advanced fade editor. */
    private static void addFade(Dialog editor, String message, String ms) {
        editor.findViewById(R.id.txtFadvAdd).performClick();
        // The builder takes the message text in the name field and the milliseconds in the value
        // field.
        positive(fill(ShadowDialog.getLatestDialog(), R.id.etxVarName, message, R.id.etxVarValue, ms));
    }

    /** Taps a media view and answers the media screen with the file. */
    private void media(View view, String filename) {
        view.performClick();
        // The media screen is not run. The intent it was started with is answered with RESULT_OK
        // and the file name under "result_filename".
        Intent sent = shadowOf(act).getNextStartedActivityForResult().intent;
        shadowOf(act).receiveResult(sent, Activity.RESULT_OK, new Intent().putExtra("result_filename", filename));
        ShadowLooper.idleMainLooper();
    }

    /** Picks beep.wav through the editor's sound view (its first child is the add icon). */
    private Dialog sound(Dialog d) {
        // Child 0 of the sound view is the add icon that starts the media screen.
        media(((ViewGroup) find(d.getWindow().getDecorView(), MakerSoundView.class).get(0)).getChildAt(0), "beep.wav");
        return d;
    }

    private static View chapterRow(Dialog d, int index) {
        // Chapter rows are taken in tree order, and the tap goes to the row's inner container.
        return find(d.getWindow().getDecorView(), ChapterView.class).get(index).findViewById(R.id.rlyVssContainer);
    }

    private static TextView textView(Dialog d, String text) {
        // get() fails the test when no TextView shows exactly this text.
        return find(d.getWindow().getDecorView(), TextView.class).stream()
                .filter(t -> text.equals(t.getText().toString())).findFirst().get();
    }

    /** Types into fields given as id, text, ...; id 0 is the editor's first EditText. */
    private static Dialog fill(Dialog d, Object... idText) {
        for (int i = 0; i < idText.length; i += 2) {
            int id = (Integer) idText[i];
            // Fields come in pairs, and an id of 0 picks the first EditText found in the window.
            EditText etx = id == 0 ? find(d.getWindow().getDecorView(), EditText.class).get(0) : d.findViewById(id);
            etx.setText((String) idText[i + 1]);
        }
        return d;
    }

    private static void input(Dialog d, String text) {
        ((MaterialDialog) d).getInputEditText().setText(text);
        positive(d);
    }

    private static void choose(Dialog d, int item) {
        ((MaterialDialog) d).setSelectedIndex(item);
        positive(d);
    }

    /** The positive button of a MaterialDialog or a platform picker dialog. */
    private static void positive(Dialog d) {
        // DatePickerDialog and TimePickerDialog are AlertDialogs, so they take the platform button
        // path. The looper is idled so the dialog's work finishes before the next step.
        if (d instanceof MaterialDialog)
            ((MaterialDialog) d).getActionButton(DialogAction.POSITIVE).performClick();
        else
            ((AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    /**
     * A depth-first walk that lists the root before its children, so indices follow the order in
     * which views are drawn.
     */
    private static <T extends View> List<T> find(View root, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(root)) found.add(type.cast(root));
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++)
                found.addAll(find(((ViewGroup) root).getChildAt(i), type));
        return found;
    }
}
