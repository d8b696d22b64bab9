/*
 * Robolectric tests for the Saves tab that create saves by really playing stories through Player's
 * helpers and then act on the rows of the saves list. savedGame produces one save by leaving a
 * game through the exit dialog and reloading the list. row forces a layout so the RecyclerView's
 * rows exist before a test reads or taps them. The tests check ordering by play time, continuing,
 * deleting, restarting a finished story, skipping an empty chapter, the save limit and consent.
 */
package com.garmevia.seen;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.garmevia.seen.util.Utils;
import com.garmevia.seen.view.SaveView;
import com.garmevia.seen.xml.Savegame;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.garmevia.seen.Player.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The Saves tab: the saved games, continuing, restarting and deleting them, new games, consent.
 */
@RunWith(RobolectricTestRunner.class)
public class SavesTest {

    /** Plays the picker's story at that row up to its first choice and leaves it through the exit dialog. */
    private static MenuActivity savedGame(MenuActivity menu, int row) {
        // Leaving through back and the positive exit button stores the save. init then reloads the
        // list, and 1000 ms pass so it can refresh.
        MainActivity main = playFromPicker(picker(menu), row);
        main.onBackPressed();
        button(DialogAction.POSITIVE);
        menu.getSaveFragment().init();
        idle(1000);
        return menu;
    }

    private static SaveView row(MenuActivity menu, int i) {
        // Without measure and layout at a fixed 1000 by 2000 size, the layout manager has created
        // no children and findViewByPosition returns null.
        RecyclerView rcy = menu.getSaveFragment().getView().findViewById(R.id.rcySavesContainer);
        rcy.measure(0, 0);
        rcy.layout(0, 0, 1000, 2000);
        return (SaveView) rcy.getLayoutManager().findViewByPosition(i);
    }

    @Test
    public void savesAreListedNewestFirst() throws Exception {
        // Two stories in folders a and b. The tests expect the picker to list them as rows 0 and 1
        // in that order.
        place("a", story("Alpha", false, false));
        place("b", story("Beta", false, false));
        MenuActivity menu = menu();
        savedGame(menu, 0);
        // The play time is stored in whole seconds of the wall clock
        Thread.sleep(1100);
        savedGame(menu, 1);

        // The row head shows the chapter's buddy name and the foot shows the last line, as the
        // assertions on both rows show. The later save, b, is at the top.
        assertEquals("Sam Smith", row(menu, 0).txtHead.getText().toString());
        assertEquals("@b", row(menu, 0).getSave().storyLoc);
        assertEquals("@a", row(menu, 1).getSave().storyLoc);
        assertEquals("Hey Alex", row(menu, 1).txtFoot.getText().toString());
    }

    @Test
    public void tappingASaveContinuesItOrDeletesIt() throws Exception {
        place(ID, story("Night Call", false, false));
        MenuActivity menu = savedGame(menu(), 0);

        // The positive button on the save dialog continues the game, and the chat then holds only
        // the line already shown.
        row(menu, 0).performClick();
        button(DialogAction.POSITIVE);
        MainActivity main = next(menu, MainActivity.class);
        assertEquals("Hey Alex\n", chat(main));

        // The negative button leads to a delete confirmation. After it, slot 0 is free and the
        // empty-list overlay is visible.
        row(menu, 0).performClick();
        button(DialogAction.NEGATIVE);
        button(DialogAction.POSITIVE);
        assertFalse(Savegame.isTaken(0, menu));
        assertEquals(View.VISIBLE, menu.findViewById(R.id.txtSaveOverlay).getVisibility());
    }

    @Test
    public void aFinishedStoryRestartsFromItsFirstChapter() throws Exception {
        // The one-liner ends the game 500 ms after its line, so 600 ms is enough for the blockade
        // screen to appear. Its negative button finishes the activity.
        place(ID, oneLiner("Short"));
        MenuActivity menu = menu();
        MainActivity main = playFromPicker(picker(menu), 0);
        idle(600);
        click(main.findViewById(R.id.rlyBlockade), main.getString(R.string.blk_btn_negative));
        assertTrue(main.isFinishing());
        menu.getSaveFragment().init();

        row(menu, 0).performClick();
        // A finished save offers a restart. After it the chat again starts from the first line,
        // and the save is no longer marked finished.
        assertEquals("Story Finished", text(dialog(), R.id.txtSdlgStoryChapter));
        button(DialogAction.POSITIVE);
        main = next(menu, MainActivity.class);
        idle(6600);
        assertEquals("Bye\n", chat(main));
        assertFalse(Savegame.read(0, main).finished);
    }

    @Test
    public void aSaveContinuesPastAnEmptyChapter() throws Exception {
        // Turns chapter 2 into an empty chapter followed by a chapter 3, and renumbers the mood
        // message from 2.1 to 3.1. The story then has chapter 1, empty chapter 2 and chapter 3.
        place(ID, story("Quiet Middle", false, false)
                .replace("<chapter no=\"2\">", chapter(2, "Late", "") + "<chapter no=\"3\">")
                .replace("\"2.1\"", "\"3.1\""));
        MenuActivity menu = menu();
        MainActivity main = playFromPicker(picker(menu), 0);
        // Replying "yes" sets mood to happy, and after 5200 ms the end-of-chapter blockade is on
        // screen.
        reply(main, 0, 3);
        idle(5200);
        assertEquals("End of Chapter 1", text(main, R.id.txtBlockade));
        idle(3000);
        click(main.findViewById(R.id.rlyBlockade), main.getString(R.string.blk_btn_negative));
        button(DialogAction.POSITIVE);
        menu.getSaveFragment().init();

        row(menu, 0).performClick();
        button(DialogAction.POSITIVE);
        main = next(menu, MainActivity.class);
        // Continuing passes chapter boundaries, so an ad dialog appears and must be closed. The
        // expected happy line shows that play resumed in chapter 3.
        idle(1100);
        closeAd();
        idle(6600);
        assertEquals("Glad you are happy\n", chat(main));
    }

    @Test
    public void aReusedRowShowsNoStaleSeenMarker() throws Exception {
        // Save a is plain, while save b's second buddy line types for 5000 ms instead of 500.
        place("a", story("Alpha", false, false));
        // The buddy types long after the reply is seen
        place("b", story("Beta", false, false).replace("<content>Noted.</content>" + typing(),
                "<content>Noted.</content>" + typing().replace("500", "5000")));
        MenuActivity menu = savedGame(menu(), 0);
        Thread.sleep(1100);
        MainActivity main = playFromPicker(picker(menu), 1);
        // After the reply and 6000 ms, b's reply has been seen but the buddy is still typing.
        // Pausing stores that state, so b is the newest save and row 0 shows the seen marker.
        reply(main, 0, 3);
        idle(6000);
        pause(main);
        menu.getSaveFragment().init();
        idle(1000);
        assertEquals(View.VISIBLE, row(menu, 0).imgStatus.getVisibility());

        // Deleting b moves save a into row 0's view, which must not keep b's seen marker.
        row(menu, 0).performLongClick();
        button(DialogAction.POSITIVE);
        assertEquals("@a", row(menu, 0).getSave().storyLoc);
        assertEquals(View.INVISIBLE, row(menu, 0).imgStatus.getVisibility());
    }

    @Test
    public void longPressDeletesASave() throws Exception {
        place(ID, story("Night Call", false, false));
        MenuActivity menu = savedGame(menu(), 0);

        row(menu, 0).performLongClick();
        button(DialogAction.POSITIVE);
        assertFalse(Savegame.isTaken(0, menu));
    }

    @Test
    public void newGameOpensThePickerUntilAllSlotsAreTaken() throws Exception {
        place(ID, story("Night Call", false, false));
        MenuActivity menu = menu();
        // With the limit set to one, the single save fills every slot. The new-game button then
        // starts no activity and shows the max-save message with the count 1.
        Savegame.setMaxSaves(menu, 1);
        savedGame(menu, 0);

        menu.getSaveFragment().getView().findViewById(R.id.imgFbotSaveNew).performClick();
        assertEquals(null, shadowOf(menu).getNextStartedActivity());
        assertEquals(menu.getString(R.string.max_save_error, 1), text(menu, R.id.txtSnack));
    }

    @Test
    public void consentCanBeChangedFromTheSavesTab() throws Exception {
        MenuActivity menu = menu();
        // Taps the Saves tab's settings button and confirms its dialog. The consent preference is
        // then stored as true.
        View settings = menu.getSaveFragment().getView().findViewById(R.id.imgFbotSaveSettings);
        assertEquals(View.VISIBLE, settings.getVisibility());

        settings.performClick();
        button(DialogAction.POSITIVE);
        assertTrue(Utils.prefs(menu).getBoolean(Utils.PREFS_KEY_GDPR_CONSENT, false));
    }
}
