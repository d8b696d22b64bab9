package com.garmevia.seen;

import android.os.Environment;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static com.garmevia.seen.Player.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The story picker: listing, playing, importing and deleting stories.
 */
@RunWith(RobolectricTestRunner.class)
public class PickerTest {

    private static String names(StoryPickerActivity picker) {
        LinearLayout rows = picker.findViewById(R.id.llyStoryp);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < rows.getChildCount(); i++)
            sb.append(((TextView) rows.getChildAt(i).findViewById(R.id.txtStorypHead)).getText()).append(';');
        return sb.toString();
    }

    /** A zip in the import folder, entries given as name, content, name, content... */
    private static File zip(String... entries) throws Exception {
        File dir = new File(Environment.getExternalStorageDirectory(), "DIR");
        dir.mkdirs();
        File f = new File(dir, "story.zip");
        try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(f))) {
            for (int i = 0; i < entries.length; i += 2) {
                z.putNextEntry(new ZipEntry(entries[i]));
                z.write(entries[i + 1].getBytes("UTF-8"));
                z.closeEntry();
            }
        }
        return f;
    }

    /** Import → the file dialog → the zip. */
    private static void importZip(StoryPickerActivity picker) {
        picker.importStory(null);
        ShadowAlertDialog files = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        files.clickOnItem(java.util.Arrays.asList(files.getItems()).indexOf("story.zip"));
        idle(50);
    }

    @Test
    public void listsStoriesByNameAndPlaysTheOneTapped() throws Exception {
        place("b", story("Same", false, false));
        place("a", story("Same", false, false));
        place("c", story("Another", false, false));
        StoryPickerActivity picker = picker(menu());
        assertEquals("Another;Same;Same;", names(picker));

        MainActivity main = playFromPicker(picker, 0);
        assertTrue(picker.isFinishing());
        assertEquals("@c", main.story.getLocation());
        assertEquals("Hey Alex\n", chat(main));
    }

    @Test
    public void aStoryForANewerVersionIsNotPlayed() throws Exception {
        place(ID, story("Night Call", false, false).replace("<verCode>9</verCode>", "<verCode>10</verCode>"));
        StoryPickerActivity picker = picker(menu());
        ((LinearLayout) picker.findViewById(R.id.llyStoryp)).getChildAt(0).performClick();
        assertEquals("The story needs a newer version of Seen", text(picker, R.id.txtSnack));
    }

    @Test
    public void longPressDeletesAStory() throws Exception {
        File xml = place(ID, story("Night Call", false, false));
        StoryPickerActivity picker = picker(menu());
        ((LinearLayout) picker.findViewById(R.id.llyStoryp)).getChildAt(0).performLongClick();
        button(DialogAction.POSITIVE);
        assertFalse(xml.getParentFile().exists());
        assertEquals("", names(picker));
    }

    @Test
    public void importedZipIsExtractedAndListed() throws Exception {
        MenuActivity menu = menu();
        StoryPickerActivity picker = picker(menu);
        zip("story.xml", story("Imported", false, false), "story_id.txt", "imp1\n");
        importZip(picker);
        assertEquals("Imported;", names(picker));
        assertTrue(new File(picker.getExternalFilesDir(null), "imp1/story.xml").exists());

        zip("story.xml", story("Imported Again", false, false), "story_id.txt", "imp1\n");
        importZip(picker);
        assertEquals("Story with same ID was overwritten", text(picker, R.id.txtSnack));
        assertEquals("Imported Again;", names(picker(menu)));
    }

    @Test
    public void zipsThatAreNoStoryAreRefused() throws Exception {
        File root = menu().getExternalFilesDir(null);
        String xml = story("Bad", false, false);

        assertEquals("0Invalid ZIP file", StoryPickerActivity.extractStory(Player.context(), zip("story.xml", xml)));
        assertEquals("0Invalid story ID", StoryPickerActivity.extractStory(Player.context(),
                zip("story.xml", xml, "story_id.txt", "../outside")));
        assertEquals("0Invalid story ID", StoryPickerActivity.extractStory(Player.context(),
                zip("story.xml", xml, "story_id.txt", "")));
        assertEquals("0Invalid ZIP file", StoryPickerActivity.extractStory(Player.context(),
                zip("story.xml", xml, "story_id.txt", "bad", "../evil.txt", "x")));
        assertFalse(new File(root, "bad").exists());
        assertFalse(new File(root, "evil.txt").exists());
    }

    @Test
    public void backLeavesThePicker() throws Exception {
        StoryPickerActivity picker = picker(menu());
        picker.onBackPressed(null);
        assertTrue(picker.isFinishing());
    }
}
