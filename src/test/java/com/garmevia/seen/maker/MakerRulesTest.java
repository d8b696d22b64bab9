/*
 * Robolectric tests that write small stories as XML strings, load them through helpers from Maker
 * and MakerJobsTest, and drive the maker screens with clicks, touches and dialog buttons. After
 * each change, chapter contents are flattened by blocks() and compared with an expected string.
 * msgr, cond and story build the XML so that each test states only its blocks and conditions.
 * touch feeds a drag one event at a time. The purchase flag in ShopFragment is static, so unpaid()
 * clears it after every test and one test's unlock cannot carry into the next.
 */
package com.garmevia.seen.maker;

import android.content.Context;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import com.afollestad.materialdialogs.DialogAction;
import com.garmevia.seen.MakerFragment;
import com.garmevia.seen.MenuActivity;
import com.garmevia.seen.R;
import com.garmevia.seen.ShopFragment;
import com.garmevia.seen.view.CharacterView;
import com.garmevia.seen.view.CoreMessageView;
import com.garmevia.seen.view.MakerView;
import com.garmevia.seen.view.RecorderEditText;
import com.garmevia.seen.xml.Chapter;
import com.garmevia.seen.xml.Condition;
import com.garmevia.seen.xml.Message;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

import static com.garmevia.seen.maker.Maker.*;
import static com.garmevia.seen.maker.MakerJobsTest.block;
import static com.garmevia.seen.maker.MakerJobsTest.chapter;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The rules the maker's jobs rest on: references follow blocks and chapters that move or go, a
 * renamed buddy keeps its chapters, and the purchase locks.
 */
@RunWith(RobolectricTestRunner.class)
public class MakerRulesTest {

    @After
    public void unpaid() {
        // Some tests set this static field to true, and a static field can outlive a single test.
        ReflectionHelpers.setStaticField(ShopFragment.class, "iapBasicPurchased", false);
    }

    /**
     * Builds a buddy block with one line, a shown typing toggle of 500, and the condition XML
     * appended after the line. For example, msgr("1.2", "B", "") gives block 1.2 with line B and
     * no action.
     */
    static String msgr(String no, String line, String condition) {
        return "<message no=\"" + no + "\" type=\"msgr\"><msg no=\"1\"><content>" + line + "</content>"
                + "<typing><show>yes</show><toggles length=\"1\"><toggle>500</toggle></toggles></typing></msg>"
                + condition + "</message>";
    }

    /**
     * The if text goes inside <if>, and thens must already carry its own <then>/<else> tags, e.g.
     * cond("TRUE", "<then>SKIPTO,3</then>").
     */
    static String cond(String ifs, String thens) {
        return "<condition><if>" + ifs + "</if>" + thens + "</condition>";
    }

    /**
     * Wraps the chapters in a story header whose fields are fixed, so only the chapters differ
     * between tests.
     */
    static String story(String chapters) {
        return "<story><name>Rules</name><desc>d</desc><author>Tess</author><verCode>9</verCode><build_number>1</build_number>"
                + "<player_name>Pat Doe</player_name><player_nickname>Pat</player_nickname><custom_names>no</custom_names>"
                + chapters + "</story>";
    }

    /** Each block as "id:first line:statements of its actions". */
    static String blocks(Chapter chapter) {
        // Each entry is the block id, its first line, and the if and then lists of each action,
        // e.g. "1.2:A:[TRUE][SKIPTO,3]". An action with an empty then shows as "[]". A block with
        // no lines would fail at get(0).
        List<String> out = new ArrayList<>();
        for (Message m : chapter.getMessageList()) {
            StringBuilder s = new StringBuilder(m.id + ":" + m.getCoreMessages().get(0).getContent());
            for (Condition c : m.getActions())
                s.append(":").append(c.ifList()).append(c.thenList());
            out.add(s.toString());
        }
        return out.toString();
    }

    @Test
    public void referencesFollowADraggedBlockAndDropAGoneOneInItsChapterOnly() throws Exception {
        // A in 1.1 jumps to block 3, C in 1.3 jumps to block 1 if 1.2 was read, and D in chapter 2
        // refers to C as 1.3.
        MenuActivity menu = ownStory("rules", story(chapter(1, msgr("1.1", "A", cond("TRUE", "<then>SKIPTO,3</then>")) + msgr("1.2", "B", "")
                + msgr("1.3", "C", cond("READ,1.2,1", "<then>SKIPTO,1</then>")))
                + chapter(2, msgr("2.1", "D", cond("READ,1.3,1", "<then>SKIPTO,2</then>")) + msgr("2.2", "E", ""))));
        MakerChapterActivity chapter = openChapter(open(menu, 0), 0);
        idle(100);

        // B is dragged by its handle above A.
        View handle = block(chapter, 1).dragger;
        // The touches go to chapter.lly, so the handle's window position is turned into a point
        // relative to that layout, taken at the handle's centre.
        int[] h = new int[2], l = new int[2];
        handle.getLocationInWindow(h);
        chapter.lly.getLocationInWindow(l);
        float x = h[0] - l[0] + handle.getWidth() / 2f, y = h[1] - l[1] + handle.getHeight() / 2f;
        // Four moves of a quarter row each, ending one row higher. With 100 px rows, y goes down
        // by 25, 50, 75 and 100, which drops B above A.
        int rowHeight = block(chapter, 0).getHeight();
        touch(chapter.lly, MotionEvent.ACTION_DOWN, x, y);
        for (int step = 1; step <= 4; step++)
            touch(chapter.lly, MotionEvent.ACTION_MOVE, x, y - rowHeight * step / 4f);
        touch(chapter.lly, MotionEvent.ACTION_UP, x, y - rowHeight);
        Chapter one = MakerStoryActivity.getChapter(0), two = MakerStoryActivity.getChapter(1);
        // B is now 1.1 and A is 1.2. C's READ follows B (1.2 to 1.1) and its SKIPTO follows A (1
        // to 2). A's SKIPTO,3 still points at C.
        assertEquals("[1.1:B, 1.2:A:[TRUE][SKIPTO,3], 1.3:C:[READ,1.1,1][SKIPTO,2]]", blocks(one));
        assertEquals("B", ((MakerView) chapter.lly.getChildAt(0)).getMessage().getCoreMessages().get(0).getContent());

        // A goes: C's jump to it is dropped, D's reference to C follows, D's own jump stays.
        block(chapter, 1).findViewById(R.id.txtMakerPreview).performLongClick();
        button(DialogAction.POSITIVE);
        // C moves up to 1.2 and loses the jump to A, which leaves an empty then list.
        assertEquals("[1.1:B, 1.2:C:[READ,1.1,1][]]", blocks(one));
        // D's READ,1.3 follows C to 1.2, while its SKIPTO,2 refers to its own chapter and is
        // unchanged.
        assertEquals("[2.1:D:[READ,1.2,1][SKIPTO,2], 2.2:E]", blocks(two));
        assertEquals(2, chapter.lly.getChildCount());
    }

    @Test
    public void removingAChapterRenumbersChaptersBlocksAndReferences() throws Exception {
        MenuActivity menu = ownStory("rules", story(chapter(1, msgr("1.1", "A", ""))
                + chapter(2, msgr("2.1", "B", cond("CH_SKIPPED,1", "<then>SKIPTO_CH,3</then>")) + msgr("2.2", "C", ""))
                + chapter(3, msgr("3.1", "D", cond("READ,2.2,1", "<then>SKIPTO_CH,2</then><else>SKIPTO_CH,4</else>")))
                + chapter(4, "")));
        MakerStoryActivity story = open(menu, 0);
        ((LinearLayout) story.findViewById(R.id.llyMeChapters)).getChildAt(0).findViewById(R.id.imgChapterOverflow).performClick();
        android.widget.PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.menuChapterDelete));
        button(DialogAction.POSITIVE);

        List<Chapter> chapters = MakerStoryActivity.story().chapterList;
        assertEquals(3, chapters.size());
        // Old chapter 2 is now chapter 1. CH_SKIPPED,1 named the removed chapter and is dropped,
        // and SKIPTO_CH,3 becomes 2.
        assertEquals("[1.1:B:[][SKIPTO_CH,2], 1.2:C]", blocks(chapters.get(0)));
        // Old chapter 3 is now 2: READ,2.2 becomes 1.2, and SKIPTO_CH,2 becomes 1.
        assertEquals("[2.1:D:[READ,1.2,1][SKIPTO_CH,1]]", blocks(chapters.get(1)));
        // The else branch is renumbered as well, from 4 to 3.
        assertEquals("[SKIPTO_CH,3]", chapters.get(1).getMessageList().get(0).getActions().get(0).elseList().toString());
        assertEquals(3, chapters.get(2).id);
        assertEquals(4, ((LinearLayout) story.findViewById(R.id.llyMeChapters)).getChildCount());
    }

    @Test
    public void removingALineRenumbersTheShownLinesOfItsBlock() throws Exception {
        StringBuilder lines = new StringBuilder("<message no=\"1.1\" type=\"msgr\">");
        for (int i = 1; i <= 12; i++)
            lines.append("<msg no=\"").append(i).append("\"><content>L").append(i).append("</content>")
                    .append("<typing><show>yes</show><toggles length=\"1\"><toggle>500</toggle></toggles></typing></msg>");
        MenuActivity menu = ownStory("rules", story(chapter(1, lines + cond("TRUE", "<then>SHOW,1,12</then>") + "</message>")));
        MakerChapterActivity chapter = openChapter(open(menu, 0), 0);
        MakerView row = block(chapter, 0);
        // Tapping the preview shows the block's lines, and then the second line is long-pressed
        // for deletion.
        row.findViewById(R.id.txtMakerPreview).performClick();
        ((LinearLayout) row.findViewById(R.id.llyMakerMessages)).getChildAt(1).findViewById(R.id.txtCore).performLongClick();
        button(DialogAction.POSITIVE);
        assertEquals("[SHOW,11]", row.getMessage().getActions().get(0).thenList().toString());
        // Twelve lines minus the deleted one.
        assertEquals(11, row.getMessage().getCoreMessages().size());
    }

    @Test
    public void theReplyRecorderCountsEveryRemovedCharacter() throws Exception {
        MenuActivity menu = ownStory("rules", story(chapter(1, "<message no=\"1.1\" type=\"player\"><reply no=\"1\">"
                + "<preview>Yes</preview><content>yes</content></reply></message>")));
        MakerChapterActivity chapter = openChapter(open(menu, 0), 0);
        block(chapter, 0).findViewById(R.id.imgMakerAddMessage).performClick();
        MakerCorePlayerActivity reply = next(chapter, MakerCorePlayerActivity.class);
        RecorderEditText typer = reply.findViewById(R.id.etxMcpTyper);

        // "ez" goes in one edit, as a keyboard deletes a word.
        reply.findViewById(R.id.imgMcpTyperVar).performClick();
        typer.append("Yez");
        typer.getText().delete(1, 3);
        typer.append("es");
        reply.findViewById(R.id.imgMcpTyperVar).performClick();
        assertEquals("Yes", typer.getMessage().getFullContent());

        // A deletion before anything is typed has no typo to count toward.
        typer.setText("Yes");
        typer.setRecording(true);
        typer.getText().delete(2, 3);
        assertEquals("Ye", typer.getText().toString());
    }

    @Test
    public void aLineOutsideItsChapterScreenOpensItsEditorAndAGoneBuddyCanBeAskedAbout() throws Exception {
        MenuActivity menu = ownStory("rules", story(chapter(1, msgr("1.1", "A", ""))));
        MakerStoryActivity story = open(menu, 0);
        MakerChapterActivity chapter = openChapter(story, 0);
        MakerView row = block(chapter, 0);
        // The line view is built by hand, not placed inside the chapter's layout, and tapping it
        // must still start the buddy line editor.
        new CoreMessageView((Context) chapter, row, 0, row.getMessage().getCoreMessages().get(0))
                .findViewById(R.id.txtCore).performClick();
        assertEquals(MakerCoreMsgrActivity.class.getName(), shadowOf(chapter).getNextStartedActivity().getComponent().getClassName());

        ((LinearLayout) story.findViewById(R.id.llyMeChapters)).getChildAt(0).performLongClick();
        MakerChapterEditActivity edit = next(story, MakerChapterEditActivity.class);
        // The CharacterView is made for a buddy the story does not contain, and the delete prompt
        // must still name it.
        new CharacterView(edit, "Kim Lee").findViewById(R.id.imgCharDel).performClick();
        assertEquals("Are you sure you want to delete Kim Lee?", dialog().getContentView().getText().toString());
    }

    @Test
    public void aRenamedBuddyKeepsItsChaptersAcrossASave() throws Exception {
        MenuActivity menu = ownStory("rules", story(chapter(1, msgr("1.1", "A", "")) + chapter(2, msgr("2.1", "B", ""))));
        MakerStoryActivity story = open(menu, 0);
        ((LinearLayout) story.findViewById(R.id.llyMeChapters)).getChildAt(0).performLongClick();
        MakerChapterEditActivity edit = next(story, MakerChapterEditActivity.class);
        LinearLayout buddies = edit.findViewById(R.id.llyMceMsgr);
        buddies.getChildAt(0).performLongClick();
        ((android.widget.TextView) dialog().findViewById(R.id.etxMsgrFull)).setText("Samuel Roe");
        button(DialogAction.POSITIVE);
        shadowOf(edit).clickMenuItem(R.id.action_check);
        // Called after the save so that the chapters and the buddy map are read as the story now
        // holds them.
        MakerStoryActivity.registerCharacters();

        assertTrue(((com.garmevia.seen.view.CharacterView) buddies.getChildAt(0)).isSelected());
        for (Chapter c : MakerStoryActivity.story().chapterList) {
            assertEquals("Samuel Roe", c.msgrName);
            assertEquals("Samuel Roe", MakerStoryActivity.getChatBuddy(c.msgrName).full);
        }
        // The rename replaces the old entry and does not add a second one.
        assertEquals(1, MakerStoryActivity.story().msgrMap.size());
    }

    @Test
    public void theMakerAndTypoShieldStayLockedUntilBoughtOrAllIsUnlocked() throws Exception {
        place("rules", story(chapter(1, "<message no=\"1.1\" type=\"player\"><reply no=\"1\"><preview>Yes</preview>"
                + "<content>yes</content></reply></message>")));
        MenuActivity menu = menu();
        // Switching to tab 0 and back re-shows the maker tab, so each change of the purchase flag
        // is read again.
        tab(menu, 1);
        assertEquals(View.VISIBLE, maker(menu).findViewById(R.id.llyMakerLocked).getVisibility());
        assertEquals(View.GONE, maker(menu).findViewById(R.id.rlyMakerContent).getVisibility());

        ReflectionHelpers.setStaticField(ShopFragment.class, "iapBasicPurchased", true);
        tab(menu, 0);
        tab(menu, 1);
        assertEquals(View.VISIBLE, maker(menu).findViewById(R.id.rlyMakerContent).getVisibility());
        ReflectionHelpers.setStaticField(ShopFragment.class, "iapBasicPurchased", false);
        tab(menu, 0);
        tab(menu, 1);
        assertEquals(View.GONE, maker(menu).findViewById(R.id.rlyMakerContent).getVisibility());

        // Bought with coins; the TypoShield add-on is not, even when the editor opens by itself.
        buyMaker(menu);
        MakerChapterActivity chapter = openChapter(open(menu, 0), 0);
        // The flag is cleared by hand, yet the shield icon stays hidden and isTypoShieldLocked
        // still reports the lock.
        MakerStoryActivity.typoShieldLocked = false;
        block(chapter, 0).findViewById(R.id.imgMakerAddMessage).performClick();
        MakerCorePlayerActivity reply = next(chapter, MakerCorePlayerActivity.class);
        assertEquals(View.GONE, reply.findViewById(R.id.imgMcpTyperShield).getVisibility());
        assertTrue(MakerFragment.isTypoShieldLocked(menu));
    }

    @Test
    public void anUnreadableStoryIsNotOpenedSoNothingSavesOverIt() throws Exception {
        // The chapter number "one" is not a number, so the story cannot be parsed.
        MenuActivity menu = ownStory("rules", story("<chapter no=\"one\"><chname>Broken</chname></chapter>"));
        ((LinearLayout) maker(menu).findViewById(R.id.llyMakerStories)).getChildAt(0).performClick();
        idle(50);
        // No editor may start for a story that failed to load, and the snack bar explains why.
        assertEquals(null, shadowOf(menu).getNextStartedActivity());
        assertEquals("Story cannot be read properly",
                ((android.widget.TextView) menu.findViewById(R.id.txtSnack)).getText().toString());
    }

    static void touch(View v, int action, float x, float y) {
        // Down time and event time are the same instant, and the meta state is 0.
        long t = SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(t, t, action, x, y, 0);
        v.dispatchTouchEvent(e);
        // The event goes back to the pool once dispatched, and idle(20) lets the next step run.
        e.recycle();
        idle(20);
    }
}
