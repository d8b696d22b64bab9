package com.garmevia.seen;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.core.graphics.drawable.RoundedBitmapDrawable;

import com.afollestad.materialdialogs.DialogAction;
import com.garmevia.seen.util.Utils;
import com.garmevia.seen.xml.Savegame;
import com.garmevia.seen.xml.Story;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;

import static com.garmevia.seen.Player.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Playing a story: MainActivity with the story, its chapters and the save.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayTest {

    @Test
    public void chapterIntroThenTypingThenBuddyLine() throws Exception {
        place(ID, story("Night Call", false, false));
        StoryPickerActivity picker = picker(menu());
        ((LinearLayout) picker.findViewById(R.id.llyStoryp)).getChildAt(0).performClick();
        button(DialogAction.POSITIVE);
        MainActivity main = next(picker, MainActivity.class);

        assertEquals(View.VISIBLE, main.findViewById(R.id.rlyBlockade).getVisibility());
        assertEquals("Chapter 1", text(main, R.id.txtBlockade));
        assertTrue(text(main, R.id.txtSubBlockade).startsWith("First Contact"));

        idle(6100);
        assertEquals(View.VISIBLE, main.chat.typingView.getVisibility());
        idle(500);
        assertEquals("Hey Alex\n", chat(main));
        assertEquals("Sam Smith", text(main, R.id.txtTopMsgr));
    }

    @Test
    public void choosingTypingAndSendingLeadsThroughBothChapters() throws Exception {
        MainActivity main = newGame();

        reply(main, 0, 3);
        assertEquals("Hey Alex\nyes\n", chat(main));
        idle(1000);
        assertEquals(1, main.chat.getLastMessage().getSendStatus());
        idle(2000);
        assertEquals(3, main.chat.getLastMessage().getSendStatus());

        idle(1600);
        assertEquals("happy", main.story.getMapValue("mood"));
        idle(600);
        assertEquals("End of Chapter 1", text(main, R.id.txtBlockade));

        idle(3000);
        click(main.findViewById(R.id.rlyBlockade), main.getString(R.string.blk_btn_positive));
        idle(1100);
        closeAd();
        idle(6600);
        assertEquals("Glad you are happy\n", chat(main));
        idle(600);
        assertEquals("The End", text(main, R.id.txtBlockade));
        assertTrue(Savegame.read(0, main).finished);
    }

    @Test
    public void autoTypeTypesTheReplyOnceBought() throws Exception {
        MainActivity main = autoTypedChoice(1);
        idle(1000);
        assertEquals("no", text(main, R.id.etxBottom));
        assertEquals(R.drawable.chatbox_send1, main.findViewById(R.id.imgBottomSend).getTag());
    }

    @Test
    public void tappingTheChatFieldWhileAutoTypingKeepsThePace() throws Exception {
        MainActivity main = autoTypedChoice(0);
        View field = main.findViewById(R.id.etxBottom);
        long t = SystemClock.uptimeMillis();
        field.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 0, 0, 0));
        field.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 0, 0, 0));
        idle(100);
        assertEquals("ye", text(main, R.id.etxBottom));
        idle(1000);
        assertEquals("yes", text(main, R.id.etxBottom));
    }

    @Test
    @Config(qualifiers = "qwerty")
    public void aHardwareKeyPressTypesOneStepAndBackStillLeaves() throws Exception {
        MainActivity main = newGame();
        main.findViewById(R.id.llyBottomBar).performClick();
        dialog().setSelectedIndex(0);
        button(DialogAction.POSITIVE);

        View field = main.findViewById(R.id.etxBottom);
        field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A));
        field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_A));
        assertEquals("y", text(main, R.id.etxBottom));

        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        idle(50);
        assertEquals(main.getString(R.string.dlg_exit_story_title), dialog().getTitleView().getText().toString());
    }

    @Test
    public void aTimerCancelledByAChoiceLeavesTheNextChoiceOpen() throws Exception {
        String replies = "<reply no=\"1\"><preview>Say yes</preview><content>yes</content></reply>"
                + "<reply no=\"2\"><preview>Say no</preview><content>no</content></reply></message>";
        place(ID, story("Night Call", false, false).replaceAll("<chapter no=\"1\">.*</story>", chapter(1, "Timed",
                msgr("1.1", "<msg no=\"1\"><content>Quick</content>" + typing() + "</msg>"
                        + "<condition><if>TRUE</if><then>PUSH_LIMIT,20000,0</then></condition>")
                + "<message no=\"1.2\" type=\"player\">" + replies
                + msgr("1.3", "<msg no=\"1\"><content>Again</content>" + typing() + "</msg>")
                + "<message no=\"1.4\" type=\"player\">" + replies) + "</story>"));
        MainActivity main = playFromPicker(picker(menu()), 0);
        reply(main, 0, 3);
        idle(5000);
        assertEquals("Quick\nyes\nAgain\n", chat(main));

        main.findViewById(R.id.llyBottomBar).performClick();
        idle(100);
        assertTrue(dialog().isShowing());
    }

    /** Buys auto-type, turns it on, starts Night Call and picks the reply at index. */
    private static MainActivity autoTypedChoice(int index) throws Exception {
        MenuActivity menu = menu();
        buy(menu, "AutoType", 40);
        Utils.prefs(menu).edit().putBoolean(InfoActivity.KEY_ATYPE, true).commit();

        place(ID, story("Night Call", false, false));
        MainActivity main = playFromPicker(picker(menu), 0);
        main.findViewById(R.id.llyBottomBar).performClick();
        dialog().setSelectedIndex(index);
        button(DialogAction.POSITIVE);
        return main;
    }

    @Test
    public void playerAndBuddyAreNamedBeforeTheyAppear() throws Exception {
        place(ID, story("Night Call", true, false).replace("<custom_names>no</custom_names><custom_dp>no</custom_dp>",
                "<custom_names>yes</custom_names><custom_dp>yes</custom_dp>"));
        MainActivity main = playFromPicker(picker(menu()), 0);

        CustomNameActivity names = next(main, CustomNameActivity.class);
        assertEquals("Player Name", text(names, R.id.txtCnTitle));
        ((EditText) names.findViewById(R.id.etxCnNick)).setText("Lexi");
        names.findViewById(R.id.txtCnBtn).performClick();
        idle(1500);
        assertEquals(CustomNameActivity.RES_CODE_PLAYER, shadowOf(names).getResultCode());
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent,
                CustomNameActivity.RES_CODE_PLAYER, null);

        names = next(main, CustomNameActivity.class);
        assertEquals("Edit Chat Buddy", text(names, R.id.txtCnTitle));
        ((EditText) names.findViewById(R.id.etxCnFull)).setText("Samantha Smith");
        names.findViewById(R.id.imgCnDp).performClick();
        Intent gallery = shadowOf(names).getNextStartedActivityForResult().intent;
        File picture = new File(names.getCacheDir(), "picture.png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(names).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        names.findViewById(R.id.txtCnBtn).performClick();
        idle(1500);
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent,
                CustomNameActivity.RES_CODE_MSGR, null);
        idle(6600);
        assertEquals("Samantha Smith", text(main, R.id.txtTopMsgr));
        assertEquals("Hey Lexi\n", chat(main));
        assertEquals(256, ((RoundedBitmapDrawable) main.chat.getMsgrDrawable()).getBitmap().getWidth());
    }

    @Test
    public void aSkippableStoryLetsThePlayerPickTheChapter() throws Exception {
        place(ID, story("Night Call", false, true));
        StoryPickerActivity picker = picker(menu());
        ((LinearLayout) picker.findViewById(R.id.llyStoryp)).getChildAt(0).performClick();
        button(DialogAction.POSITIVE);
        MainActivity main = next(picker, MainActivity.class);

        assertEquals("Choose Chapter", dialog().getTitleView().getText().toString());
        dialog().setSelectedIndex(1);
        button(DialogAction.POSITIVE);
        idle(1100);
        closeAd();
        assertEquals("Chapter 2", text(main, R.id.txtBlockade));
        idle(6600);
        assertEquals("Sorry you are %mood%\n", chat(main));
    }

    @Test
    public void infoShowsTheChapterAndTogglesSound() throws Exception {
        MainActivity main = newGame();
        main.findViewById(R.id.imgTopInfo).performClick();
        InfoActivity info = next(main, InfoActivity.class);

        assertEquals("Sam Smith", text(info, R.id.txtIIProfileHead));
        assertEquals("Chapter 1", text(info, R.id.txtIIChapterHead));
        assertEquals("First Contact", text(info, R.id.txtIIChapterFoot));
        assertEquals(info.getString(R.string.locked), text(info, R.id.txtIIAtypeFoot));

        info.onClickSound(null);
        assertEquals(info.getString(R.string.off), text(info, R.id.txtIISoundFoot));
        assertFalse(Utils.prefs(info).getBoolean(InfoActivity.KEY_SOUND, true));
        info.toggleAutowrite(null);
        assertEquals(info.getString(R.string.locked), text(info, R.id.txtIIAtypeFoot));
    }

    @Test
    public void exitAsksFirstThenSavesAndLeaves() throws Exception {
        MainActivity main = newGame();
        main.onBackPressed();
        assertEquals(main.getString(R.string.dlg_exit_story_title), dialog().getTitleView().getText().toString());
        button(DialogAction.POSITIVE);

        assertTrue(main.isFinishing());
        assertEquals(1, shadowOf(main).getResultCode());
        assertTrue(Savegame.isTaken(0, main));
        assertEquals(null, Utils.preservationPrefs(main).getString("story_location", null));
    }

    @Test
    public void aGameLeftMidChapterResumesAfterARestart() throws Exception {
        place(ID, story("Night Call", false, false).replaceAll("<chapter no=\"2\">.*</chapter>", ""));
        MainActivity main = playFromPicker(picker(menu()), 0);
        main.findViewById(R.id.llyBottomBar).performClick();
        dialog().setSelectedIndex(1);
        button(DialogAction.POSITIVE);
        pause(main);

        Story.setInstance(null);
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("Hey Alex\n", chat(again));
        idle(6100);
        type(again, 2);
        assertEquals("no", text(again, R.id.etxBottom));
    }

    @Test
    public void aChapterTestedFromTheMakerPlaysAloneAndIsNotSaved() throws Exception {
        place(ID, story("Night Call", false, false));
        MenuActivity menu = menu();
        MainActivity.testChapter(menu, Story.readStory(menu, "@" + ID), 1);
        MainActivity main = next(menu, MainActivity.class);
        idle(1100);
        closeAd();
        idle(6600);
        assertEquals("Sorry you are %mood%\n", chat(main));

        pause(main);
        assertTrue(main.isFinishing());
        assertFalse(Savegame.isTaken(0, main));
    }

    @Test
    public void aPhotoOpensFullScreen() throws Exception {
        File dir = place(ID, story("Night Call", false, false).replace("<content>Hey %player_nick%</content>",
                "<content>@null</content><photo>pic.png</photo>")).getParentFile();
        Bitmap bmp = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(new File(dir, "pic.png"))) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        MainActivity main = playFromPicker(picker(menu()), 0);

        main.chat.getMessageAt(0).findViewById(R.id.content).performClick();
        PhotoActivity photo = next(main, PhotoActivity.class);
        assertEquals("Sam Smith", text(photo, R.id.txtPhoHead));
        assertEquals("09:30 PM", text(photo, R.id.txtPhoFoot));
    }
}
