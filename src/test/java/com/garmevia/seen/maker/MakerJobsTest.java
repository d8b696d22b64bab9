/*
 * Drives the story maker through its screens with Robolectric, using the Maker helpers. A test
 * either starts from an empty Maker tab or places STORY as the own story "@shift" with ownStory().
 * Each screen is opened by building the activity from the intent its caller started. back()
 * finishes a screen and resumes the one below. The XML checks after back() show the edits stored
 * by then. The local helpers block, statement and rowMenu find the views a user would tap.
 */
package com.garmevia.seen.maker;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.garmevia.seen.MainActivity;
import com.garmevia.seen.MakerFragment;
import com.garmevia.seen.MenuActivity;
import com.garmevia.seen.R;
import com.garmevia.seen.maker.media.MakerMediaManager;
import com.garmevia.seen.view.MakerView;
import com.garmevia.seen.view.RecorderEditText;
import com.garmevia.seen.view.StatementView;
import com.garmevia.seen.xml.MsgrMessage;
import com.garmevia.seen.xml.PlayerMessage;
import com.garmevia.seen.xml.Story;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipFile;

import static com.garmevia.seen.maker.Maker.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The maker's jobs, from the Maker tab as a user goes: make a story with a chapter, a buddy line,
 * a reply and an action; play, delete and test it; the warnings; the crash backup.
 */
@RunWith(RobolectricTestRunner.class)
public class MakerJobsTest {
    /**
     * Chapter 1 holds one buddy message, 1.1, and chapter 2 is empty, which the warnings test
     * reports. build_number starts at 1 so the test-run check can see it become 2.
     */
    static final String STORY = "<story><name>Night Shift</name><desc>d</desc><author>Tess</author><verCode>9</verCode><build_number>1</build_number>"
            + "<player_name>Pat Doe</player_name><player_nickname>Pat</player_nickname><custom_names>no</custom_names>"
            + chapter(1, "<message no=\"1.1\" type=\"msgr\"><msg no=\"1\"><content>Hi</content>"
            + "<typing><show>yes</show><toggles length=\"1\"><toggle>500</toggle></toggles></typing></msg></message>")
            + chapter(2, "") + "</story>";

    /**
     * The chapter's messages go between chdesc and msgr_dp. The time, date and buddy are fixed,
     * and the deletion test reuses this helper.
     */
    static String chapter(int no, String messages) {
        return "<chapter no=\"" + no + "\"><chname>Ch" + no + "</chname><chtime>10:00:00</chtime><chdate>01/01/2020</chdate>"
                + "<chdesc>x</chdesc>" + messages + "<msgr_dp>default</msgr_dp><msgr_name>Sam Roe</msgr_name>"
                + "<msgr_nickname>Sam</msgr_nickname><custom_names>no</custom_names><custom_dp>no</custom_dp></chapter>";
    }

    @Test
    public void makesAStoryWithAChapterALineAReplyAndAnActionAndSavesIt() throws Exception {
        MenuActivity menu = menu();
        buyMaker(menu);
        maker(menu).findViewById(R.id.txtFbotMakerNew).performClick();
        MakerStoryEditActivity edit = next(menu, MakerStoryEditActivity.class);
        // Saving with empty fields keeps the screen open and shows the mandatory-field warning in
        // its snack.
        shadowOf(edit).clickMenuItem(R.id.action_check);
        assertEquals(edit.getString(R.string.mandatory_field_warning),
                ((TextView) edit.findViewById(R.id.snackView).findViewById(R.id.txtSnack)).getText().toString());
        type(edit, R.id.etxMseTitle, "Pilot");
        type(edit, R.id.etxMseAuthor, "Tess");
        type(edit, R.id.etxMseDesc, "A first try.");
        type(edit, R.id.etxMsePlayerFull, "Pat Doe");
        type(edit, R.id.etxMsePlayerNick, "Pat");
        shadowOf(edit).clickMenuItem(R.id.action_check);
        // With every field filled, saving opens the story screen. The positive button then
        // dismisses the precaution dialog it shows.
        MakerStoryActivity story = next(edit, MakerStoryActivity.class);
        button(DialogAction.POSITIVE);

        // A chapter with a new chat buddy; it opens at once.
        story.findViewById(R.id.fabMsChapter).performClick();
        MakerChapterEditActivity chEdit = next(story, MakerChapterEditActivity.class);
        type(chEdit, R.id.etxMceTitle, "Night one");
        type(chEdit, R.id.etxMceDesc, "It begins.");
        LinearLayout buddies = chEdit.findViewById(R.id.llyMceMsgr);
        // The first click opens the new-buddy dialog. The row is clicked again once that buddy is
        // confirmed.
        buddies.getChildAt(0).performClick();
        ((TextView) dialog().findViewById(R.id.etxMsgrFull)).setText("Sam Roe");
        ((TextView) dialog().findViewById(R.id.etxMsgrNick)).setText("Sam");
        button(DialogAction.POSITIVE);
        buddies.getChildAt(0).performClick();
        shadowOf(chEdit).clickMenuItem(R.id.action_check);
        MakerChapterActivity chapter = next(chEdit, MakerChapterActivity.class);

        // A buddy block with one line.
        chapter.findViewById(R.id.fabMcMsgr).performClick();
        // Block 0 is the buddy block the FAB just added, and its add-message icon opens the line
        // editor.
        block(chapter, 0).findViewById(R.id.imgMakerAddMessage).performClick();
        MakerCoreMsgrActivity line = next(chapter, MakerCoreMsgrActivity.class);
        type(line, R.id.etxMcmContent, "Are you awake?");
        // The line is stored when its editor is left and the chapter screen resumes.
        back(line, chapter);

        // A player block with one reply, typed with a typo.
        chapter.findViewById(R.id.fabMcPlayer).performClick();
        // The player block follows the buddy block, so it is block 1.
        block(chapter, 1).findViewById(R.id.imgMakerAddMessage).performClick();
        MakerCorePlayerActivity reply = next(chapter, MakerCorePlayerActivity.class);
        type(reply, R.id.etxMcpPreview, "Yes");
        // The typer icon starts and stops recording. Typing "Yez", deleting index 2 (the z) and
        // appending "s" is recorded as content "Ye" followed by the concat steps z and s, as the
        // XML checks expect.
        reply.findViewById(R.id.imgMcpTyperVar).performClick();
        RecorderEditText typer = reply.findViewById(R.id.etxMcpTyper);
        typer.append("Yez");
        typer.getText().delete(2, 3);
        typer.append("s");
        reply.findViewById(R.id.imgMcpTyperVar).performClick();
        back(reply, chapter);

        // An action on the buddy block: IF TRUE THEN END_CHAPTER.
        block(chapter, 0).findViewById(R.id.imgMakerAddAction).performClick();
        // The action editor gets one IF statement, TRUE, and one THEN statement, END_CHAPTER, both
        // picked from the statement list.
        MakerActionActivity action = next(chapter, MakerActionActivity.class);
        action.findViewById(R.id.imgMaIfAdd).performClick();
        statement(action, "TRUE").performClick();
        action.findViewById(R.id.imgMaThenAdd).performClick();
        statement(action, "END_CHAPTER").performClick();
        back(action, chapter);
        back(chapter, story);
        // llyMeChapters holds one row per chapter plus one more child, so subtracting 1 leaves the
        // one chapter made.
        assertEquals(1, ((LinearLayout) story.findViewById(R.id.llyMeChapters)).getChildCount() - 1);
        back(story, menu);

        // The new story is the only location listed, so it is at index 0.
        String xml = xml(MakerFragment.getStoryLocations(menu)[0]);
        // The buddy block's line is numbered 1.1 and the reply 1.2, in block order.
        for (String s : new String[] {"<name>Pilot</name>", "<chname>Night one</chname>", "<msgr_name>Sam Roe</msgr_name>",
                "<message no=\"1.1\" type=\"msgr\">", "<content>Are you awake?</content>", "<if>TRUE</if>",
                "<then>END_CHAPTER</then>", "<message no=\"1.2\" type=\"player\">", "<preview>Yes</preview>",
                "<content>Ye</content>", "<concat>z</concat>", "<concat>s</concat>", "<build_number>"})
            assertTrue(s + " in " + xml, xml.contains(s));
        LinearLayout rows = maker(menu).findViewById(R.id.llyMakerStories);
        assertEquals("Pilot", ((TextView) rows.getChildAt(0).findViewById(R.id.txtStory1)).getText().toString());
    }

    @Test
    public void playsExportsAndDeletesItsStoryFromItsRow() throws Exception {
        // ownStory places STORY at "@shift" and buys the maker, so the row list has exactly one
        // row.
        MenuActivity menu = ownStory("shift", STORY);
        LinearLayout rows = maker(menu).findViewById(R.id.llyMakerStories);
        rowMenu(rows, R.id.menuStoryPlay);
        // Only the started intent is checked; the game screen is not built.
        assertEquals(MainActivity.class.getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());

        rowMenu(rows, R.id.menuStoryExport);
        // Confirming the export writes "Seen Story shift.zip" to external storage, holding at
        // least story.xml and story_id.txt.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(50);
        List<String> names = new ArrayList<>();
        try (ZipFile zip = new ZipFile(new File(Environment.getExternalStorageDirectory(), "Seen Story shift.zip"))) {
            zip.stream().forEach(e -> names.add(e.getName()));
        }
        assertTrue(names.toString(), names.containsAll(Arrays.asList("story.xml", "story_id.txt")));

        // Deleting removes the row, the story folder and the location entry.
        rowMenu(rows, R.id.menuStoryDelete);
        button(DialogAction.POSITIVE);
        assertEquals(0, rows.getChildCount());
        assertFalse(new File(Story.getStoryDirectory(menu, "@shift")).exists());
        assertEquals(0, MakerFragment.getStoryLocations(menu).length);
    }

    @Test
    public void testsAChapterAfterSavingIt() throws Exception {
        MenuActivity menu = ownStory("shift", STORY);
        MakerChapterActivity chapter = openChapter(open(menu, 0), 0);
        // Starting a test run saves the story first, so build_number goes from 1 to 2, and the
        // intent carries chapter index 0.
        shadowOf(chapter).clickMenuItem(R.id.action_test);
        idle(50);
        assertEquals(0, shadowOf(chapter).getNextStartedActivity().getIntExtra("chapter_test_index", -1));
        assertTrue(xml("@shift").contains("<build_number>2</build_number>"));
    }

    @Test
    public void warningsListTheEmptyChapterAndOpenIt() throws Exception {
        MenuActivity menu = ownStory("shift", STORY);
        MakerStoryActivity story = open(menu, 0);
        // The warnings dialog's custom view is a ListView. Tapping the empty-chapter entry opens
        // that chapter, with index 1 for chapter 2.
        story.findViewById(R.id.fabMsWarnings).performClick();
        android.widget.ListView list = (android.widget.ListView) dialog().getCustomView();
        assertEquals("Chapter 2 has no message blocks", list.getAdapter().getItem(0));
        shadowOf(list).performItemClick(0);
        idle(50);
        assertEquals(1, shadowOf(story).getNextStartedActivity().getIntExtra("chindex", -1));
    }

    @Test
    public void aScreenLeftInTheBackgroundIsRestoredFromTheBackup() throws Exception {
        MenuActivity menu = ownStory("shift", STORY);
        MakerStoryActivity story = open(menu, 0);
        MakerChapterActivity chapter = openChapter(story, 1);
        // The new player block becomes chapter 2's first message, 2.1. Pausing then writes the
        // story to the backup location.
        chapter.findViewById(R.id.fabMcPlayer).performClick();
        pause(chapter);

        // The process dies; the next maker screen finds the story again.
        MakerStoryActivity.setStory(null);
        // Clearing the static story stands for a process that died. story(context) rebuilds it
        // from the backup, and it keeps its own location "@shift".
        Story restored = MakerStoryActivity.story(context());
        assertNotNull(restored);
        assertEquals("@shift", restored.getLocation());
        assertEquals("2.1", restored.chapterList.get(1).getMessageList().get(0).id);
        assertTrue(xml(MakerStoryActivity.TEMP_STORY_LOCATION).contains("no=\"2.1\""));
        // The story's own story.xml still lacks 2.1, since only the backup was written.
        assertFalse(xml("@shift").contains("no=\"2.1\""));
    }

    @Test
    public void clearedDelayFieldsWarnOrKeepTheDelayTheyHad() throws Exception {
        MenuActivity menu = ownStory("shift", STORY);
        MakerChapterActivity chapter = openChapter(open(menu, 0), 0);
        // The photo is stored in the maker's media, so the file name returned below names an
        // existing photo.
        MakerMediaManager.addPhoto(context(), "p.jpg", Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888), 90, null);

        // A buddy line with only a photo and no delay, "None" ticked, is kept open with the warning.
        block(chapter, 0).findViewById(R.id.imgMakerAddMessage).performClick();
        MakerCoreMsgrActivity line = next(chapter, MakerCoreMsgrActivity.class);
        line.findViewById(R.id.imgVmpPhoto).performClick();
        // Delivers the picker's result as if a photo had been chosen.
        shadowOf(line).receiveResult(shadowOf(line).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putExtra("result_filename", "p.jpg"));
        // A line with only a photo, no delay and None ticked is refused: leaving it leaves the
        // editor open with the warning.
        type(line, R.id.etxMcmAdvDelay, "");
        line.findViewById(R.id.radMcmAdvNone).performClick();
        back(line, chapter);
        assertFalse(line.isFinishing());
        assertEquals(line.getString(R.string.mandatory_field_warning),
                ((TextView) line.findViewById(R.id.snackView).findViewById(R.id.txtSnack)).getText().toString());
        // A delay of 0 lets the editor close. The photo line then follows the existing "Hi" line
        // as core message 1 of block 0.
        type(line, R.id.etxMcmAdvDelay, "0");
        back(line, chapter);
        assertEquals("p.jpg", ((MsgrMessage) MakerStoryActivity.getMessage(0, 0).getCoreMessages().get(1)).photo);

        // A reply whose sent delay was cleared keeps the one it had.
        chapter.findViewById(R.id.fabMcPlayer).performClick();
        // The reply goes into a new player block, block 1 of chapter 1.
        block(chapter, 1).findViewById(R.id.imgMakerAddMessage).performClick();
        MakerCorePlayerActivity reply = next(chapter, MakerCorePlayerActivity.class);
        type(reply, R.id.etxMcpPreview, "Yes");
        reply.findViewById(R.id.imgMcpTyperVar).performClick();
        ((RecorderEditText) reply.findViewById(R.id.etxMcpTyper)).append("Yes");
        reply.findViewById(R.id.imgMcpTyperVar).performClick();
        // Clearing the sent delay keeps the 1000 ms it held; it does not become 0.
        type(reply, R.id.etxMcpSenderSent, "");
        back(reply, chapter);
        assertEquals(1000, ((PlayerMessage) MakerStoryActivity.getMessage(0, 1).getCoreMessages().get(0)).sendDur.sent);
    }

    @Test
    public void deletingABlockDropsEveryStatementThatReadsIt() throws Exception {
        // Messages 1.1 A, 1.2 B and 1.3 C. C carries two conditions: one whose only if reads 1.2,
        // with no then, and one with two ifs reading 1.2 (the injected </if><if> splits them) and
        // a CLEAR_CHAT then.
        MenuActivity menu = ownStory("shift", MakerRulesTest.story(chapter(1, MakerRulesTest.msgr("1.1", "A", "")
                + MakerRulesTest.msgr("1.2", "B", "") + MakerRulesTest.msgr("1.3", "C", MakerRulesTest.cond("READ,1.2,1", "")
                + MakerRulesTest.cond("READ,1.2,1</if><if>MSG_SKIPPED,1.2", "<then>CLEAR_CHAT</then>")))));
        MakerChapterActivity chapter = openChapter(open(menu, 0), 0);
        // A long press on block 1 (message 1.2) asks to delete it, and the positive button
        // confirms.
        block(chapter, 1).findViewById(R.id.txtMakerPreview).performLongClick();
        button(DialogAction.POSITIVE);
        // Both statements reading 1.2 are gone. The first condition disappears, the second keeps
        // only CLEAR_CHAT, and C is renumbered 1.2.
        assertEquals("[1.1:A, 1.2:C:[][CLEAR_CHAT]]", MakerRulesTest.blocks(MakerStoryActivity.getChapter(0)));
    }

    @Test
    public void aThumbnailThatDoesNotDecodeLeavesTheStoryAsItWas() throws Exception {
        // With invalid image data refused, the shadow BitmapFactory fails to decode the text file
        // below instead of producing a bitmap.
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        MenuActivity menu = menu();
        buyMaker(menu);
        maker(menu).findViewById(R.id.txtFbotMakerNew).performClick();
        MakerStoryEditActivity edit = next(menu, MakerStoryEditActivity.class);
        edit.findViewById(R.id.imgMseBasic).performClick();
        File picked = new File(context().getCacheDir(), "broken.jpg");
        Files.write(picked.toPath(), "not a picture".getBytes());
        shadowOf(edit).receiveResult(shadowOf(edit).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(picked)));
        idle(50);
        // The undecodable pick leaves the edit screen open.
        assertFalse(edit.isFinishing());
    }

    @Test
    public void helpShowsTheBundledPage() throws Exception {
        MenuActivity menu = menu();
        buyMaker(menu);
        maker(menu).findViewById(R.id.txtFbotMakerHelp).performClick();
        MakerHelpActivity help = next(menu, MakerHelpActivity.class);
        // Help loads the page bundled in the assets, and the asset itself must exist.
        assertEquals("file:///android_asset/maker_help/index.html",
                shadowOf((android.webkit.WebView) help.findViewById(R.id.webView)).getLastLoadedUrl());
        assertNotNull(help.getAssets().open("maker_help/index.html"));
    }

    static MakerView block(MakerChapterActivity chapter, int i) {
        // The chapter screen's list holds one MakerView per block, in block order.
        return (MakerView) chapter.lly.getChildAt(i);
    }

    /** The entry of the "Choose Statement" list. */
    static View statement(MakerActionActivity action, String command) {
        // The list also holds views that are not statements. Matching is on the exact head text,
        // and a missing command fails with its name.
        for (int i = 0; i < action.llyNs.getChildCount(); i++) {
            View v = action.llyNs.getChildAt(i);
            if (v instanceof StatementView && ((TextView) v.findViewById(R.id.txtStatementHead)).getText().toString().equals(command))
                return v;
        }
        throw new AssertionError(command + " is not offered");
    }

    static void rowMenu(LinearLayout rows, int item) {
        // Always acts on the first row. The popup's listener is invoked directly with the item
        // found in the popup's menu, then the looper is idled so the action's work runs.
        rows.getChildAt(0).findViewById(R.id.imgStoryOverflow).performClick();
        android.widget.PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(item));
        idle(50);
    }
}
