/*
 * Exercises the story rules under play. Condition.checkCondition evaluates one comma-separated
 * command against a game's story state. processConditions turns a list of conditions into the
 * then-entries to run. A second test plays a placed story whose first buddy line carries a chain
 * of actions and checks variables, snack, sound, chat and mood afterwards. A third saves a game to
 * slot 0 and reads it back.
 */
package com.garmevia.seen;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;

import com.garmevia.seen.util.CustomName;
import com.garmevia.seen.util.SoundManager;
import com.garmevia.seen.xml.Condition;
import com.garmevia.seen.xml.Savegame;
import com.garmevia.seen.xml.Story;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.Arrays;

import static com.garmevia.seen.Player.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The rules under play: the story's conditions and actions, and the savegame.
 */
@RunWith(RobolectricTestRunner.class)
public class StoryRulesTest {

    @Test
    public void conditionsReadChoicesVariablesAndNumbers() throws Exception {
        Story story = newGame().story;
        // Story map values feed VAR_CHECK, VAR_EXISTS and NUM_COMPR. The global variable is stored
        // through the context, apart from the story's map.
        story.setMapValue("x", "Hello");
        story.setMapValue("n", "5");
        Story.setGlobalVariable(context(), "seen_before", "yes");

        // In the new game, message 1.1 is expected to have choice 1 read and not choice 2 (the !
        // negates), message 1.3 skipped, and chapter 2 skipped but not chapter 1.
        assertTrue(Condition.checkCondition(story, "READ,1.1,1"));
        assertTrue(Condition.checkCondition(story, "!READ,1.1,2"));
        assertTrue(Condition.checkCondition(story, "MSG_SKIPPED,1.3"));
        assertTrue(Condition.checkCondition(story, "CH_SKIPPED,2"));
        assertFalse(Condition.checkCondition(story, "CH_SKIPPED,1"));
        // With the flag "no", Hello matches HELLO; with "yes" it does not, so the flag makes the
        // comparison case-sensitive.
        assertTrue(Condition.checkCondition(story, "VAR_CHECK,no,x,HELLO"));
        assertFalse(Condition.checkCondition(story, "VAR_CHECK,yes,x,HELLO"));
        assertTrue(Condition.checkCondition(story, "GVAR_CHECK,no,seen_before,yes"));
        assertFalse(Condition.checkCondition(story, "VAR_EXISTS,y"));
        // A % prefix reads a variable. Here %n is 5 and passes operator 2 against 3. An unset
        // variable passes operator 0 against 0. The non-numeric Hello in x makes the comparison
        // false.
        assertTrue(Condition.checkCondition(story, "NUM_COMPR,2,%n,3"));
        assertTrue(Condition.checkCondition(story, "NUM_COMPR,0,%unset,0"));
        assertFalse(Condition.checkCondition(story, "NUM_COMPR,5,%x,1"));

        Condition noMatch = new Condition(true), match = new Condition(true);
        noMatch.ifList().add("READ,1.1,2");
        match.ifList().add("TRUE");
        match.thenList().add("VAR,a,1");
        // Only the condition whose if-list holds contributes, so the result is exactly match's
        // then-list.
        assertEquals(Arrays.asList("VAR,a,1"), Condition.processConditions(story, Arrays.asList(noMatch, match)));
    }

    @Test
    public void actionsSetVariablesShowSnacksAndSkip() throws Exception {
        // The replacement attaches a condition to the first buddy message, so its actions run when
        // that message plays. a=5 and NUM_OPER operator 2 with 3 stores 15 in b, which COPY_VAR
        // copies to c.
        place(ID, story("Night Call", false, false).replace(
                "<content>Hey %player_nick%</content>" + typing() + "</msg>",
                "<content>Hey %player_nick%</content>" + typing() + "</msg><condition><if>TRUE</if>"
                        + "<then>VAR,a,5</then><then>NUM_OPER,2,%a,3,b</then><then>COPY_VAR,b,c</then>"
                        + "<then>SHOW_SNACK,2,Well done</then><then>PLAY_SOUND,beep.wav,1,50</then>"
                        + "<then>POP_MESSAGE,1.9.1</then><then>SKIPTO,3</then></condition>"));
        MainActivity main = playFromPicker(picker(menu()), 0);

        // The chain traced above gives c = 5 × 3 = 15.
        assertEquals("15", main.story.getMapValue("c"));
        assertEquals("Well done", text(main, R.id.txtSnack));
        // SOUND_PLAYING holds while beep.wav plays; stopAll() then takes the shadow player to its
        // END state.
        assertTrue(Condition.checkCondition(main.story, "SOUND_PLAYING,beep.wav"));
        MediaPlayer beep = SoundManager.getSoundByFile("beep.wav");
        SoundManager.stopAll();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(beep).getState());
        // After SKIPTO,3 the chat holds only the expected line, and mood comes from the story part
        // reached by the skip.
        assertEquals("Noted.\n", chat(main));
        assertEquals("sad", main.story.getMapValue("mood"));
    }

    @Test
    public void aSavegameReadsBackWhatWasPlayed() throws Exception {
        MainActivity main = newGame();
        // The bottom bar opens the reply choice dialog; picking index 1 and confirming records the
        // choice the savegame later reports.
        main.findViewById(R.id.llyBottomBar).performClick();
        dialog().setSelectedIndex(1);
        button(com.afollestad.materialdialogs.DialogAction.POSITIVE);
        main.story.setMapValue("mood", "calm");
        main.story.putCustomName("@PLAYER", new CustomName("Lexi Doe", "Lexi",
                new BitmapDrawable(main.getResources(), Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888))));

        // Written to slot 0 and read back from the same slot.
        Savegame.save(0, main, main.story);
        Savegame save = Savegame.read(0, main);

        // A placed story's location is its folder id prefixed with @.
        assertEquals("@" + ID, save.storyLoc);
        assertTrue(save.chapterOngoing);
        assertEquals(1, save.ch_msgIndex);
        assertEquals("Sam Smith", save.ch_msgrName);
        assertEquals("Hey Alex", save.getLastMessage().content);
        assertEquals("calm", save.variableMap().get("mood"));
        // The first choice entry is expected to be recorded as the three numbers 1, 2, 0.
        assertArrayEquals(new int[]{1, 2, 0}, save.choiceList().get(0));
        assertEquals(Arrays.asList(0, 1), save.crossedChapters());
        CustomName player = save.customNameMap().get("@PLAYER");
        assertEquals("Lexi", player.getNick());
        // The saved custom name keeps its picture as well as its nick.
        assertNotNull(player.getDrawable());
    }
}
