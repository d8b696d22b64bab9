/*
 * Drives the maker's media features end to end under Robolectric: each test writes a story file
 * into the app's external files folder, opens it through the menu and maker screens, and clicks
 * through the media screen as a user would. Screens started by one another are tracked in
 * `opened`, so that `next` builds the started activity from the recorded intent, and `back` or
 * `leave` restarts the caller, hands it any result and resumes it, in that order. Files to import
 * are written to external storage or the cache, and `idle` steps the paused main looper so posted
 * and delayed work runs. Static managers are read directly to check what the screens stored.
 */
package com.garmevia.seen.maker.media;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.test.core.app.ApplicationProvider;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.garmevia.seen.MakerFragment;
import com.garmevia.seen.MenuActivity;
import com.garmevia.seen.R;
import com.garmevia.seen.StartApp;
import com.garmevia.seen.maker.Maker;
import com.garmevia.seen.maker.MakerActionActivity;
import com.garmevia.seen.maker.MakerActionManager;
import com.garmevia.seen.maker.MakerChapterActivity;
import com.garmevia.seen.maker.MakerCoreMsgrActivity;
import com.garmevia.seen.maker.MakerStoryActivity;
import com.garmevia.seen.util.SoundManager;
import com.garmevia.seen.view.CoreMessageView;
import com.garmevia.seen.view.MakerPhotoView;
import com.garmevia.seen.view.MakerSoundView;
import com.garmevia.seen.view.MakerView;
import com.garmevia.seen.view.SoundView;
import com.garmevia.seen.view.StatementView;
import com.garmevia.seen.xml.MsgrMessage;
import com.google.android.material.tabs.TabLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.RandomAccessFile;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The maker's media: the media screen from a story's menu (import, relabel, play), picking a file
 * for a field, optimizing a photo, and the media list kept with the story; then the rules they rest
 * on. The story "mediatest" has one chapter with one buddy line.
 */
@RunWith(RobolectricTestRunner.class)
public class MakerMediaTest {
    /**
     * Names the story's folder under the external files directory, and with an "@" prefix the
     * location registered with the maker list.
     */
    private static final String ID = "mediatest";
    /**
     * Minimal story written as story.xml: one chapter whose single msgr message holds the buddy
     * line "Hi", which the buddy-line test reaches as getMessage(0, 0) core message 0.
     */
    private static final String STORY = "<story><name>Media Test</name><desc>d</desc><author>me</author>"
            + "<verCode>9</verCode><build_number>1</build_number><player_name>Pat Doe</player_name>"
            + "<player_nickname>Pat</player_nickname><custom_names>no</custom_names><chapter no=\"1\">"
            + "<chname>One</chname><chtime>10:00:00</chtime><chdate>01/01/2020</chdate><chdesc>x</chdesc>"
            + "<message no=\"1.1\" type=\"msgr\"><msg no=\"1\"><content>Hi</content><typing><show>yes</show>"
            + "<toggles length=\"1\"><toggle>500</toggle></toggles></typing></msg></message>"
            + "<msgr_dp>default</msgr_dp><msgr_name>Sam Roe</msgr_name><msgr_nickname>Sam</msgr_nickname>"
            + "<custom_names>no</custom_names><custom_dp>no</custom_dp></chapter></story>";

    /**
     * Each activity built by next maps to {its controller, the activity that started it, the
     * starting intent if it was started for result, else null}; back reads all three, and the
     * menu, never a key here, is never paused or restarted by these helpers.
     */
    private final Map<Activity, Object[]> opened = new HashMap<>();
    /**
     * Set by openStory and reused by openStoryFromList to reopen the story, so openStory must run
     * first.
     */
    private MenuActivity menu;

    @Before
    public void setUp() throws Exception {
        // AsyncTasks run inline on the calling thread, so background work started by a click has
        // finished before the next line.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // With the Choreographer paused, frame callbacks run only when idle advances the looper
        // clock.
        ShadowChoreographer.setPaused(true);
        // Every media source reports a 1500 ms duration with no preparation delay, so playback of
        // the zero-filled .wav samples, which hold no real audio, can be prepared.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1500, 0));
        // Granted up front so the screens' external storage access is not refused.
        shadowOf((Application) context()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Rewritten before each test, so every test starts from the one-chapter story; media files
        // exist only in tests that call withMedia.
        write(new File(dir(), "story.xml"), STORY);
    }

    // --- Jobs ------------------------------------------------------------------------------------

    @Test
    public void importsAPhotoFromTheGalleryAndASoundFromAFileAndPlaysIt() throws Exception {
        // Gallery import: the import item starts a pick for result, and the screen is paused,
        // stopped and restarted around the result as it would be when coming back from another
        // app, then resumed.
        MakerMediaActivity media = mediaScreen(openStory());
        assertEquals("Media", media.toolbar.getTitle().toString());
        // A 40×30 PNG in the cache; the stored copy is expected to end in .jpg although the source
        // is .png.
        File picked = photo(new File(context().getCacheDir(), "picked.png"), 40, 30);
        shadowOf(media).clickMenuItem(R.id.action_import);
        Intent gallery = shadowOf(media).getNextStartedActivityForResult().intent;
        controller(media).pause().stop().restart();
        shadowOf(media).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        controller(media).resume();
        idle(50);

        // One grid cell for the one imported photo.
        GridView grid = media.findViewById(R.id.grid_photo);
        assertEquals(1, grid.getChildCount());
        MakerMediaManager.PhotoFile photo = MakerMediaManager.getPhotos().get(0);
        assertTrue(photo.filename.endsWith(".jpg") && photo.getFile(media).exists());

        // Tab 1 is the sound list; tab takes its TabLayout branch because the media screen is not
        // a MenuActivity.
        tab(media, 1);
        importSound(media, sample("beep.wav", 64));
        ListView list = media.findViewById(R.id.listFmms);
        assertEquals(1, list.getChildCount());
        // A length of 64 shows the whole file was copied into the story.
        assertEquals(64, MakerMediaManager.getSound("beep.wav").getFile(media).length());

        // The first click on the row's playback icon starts the clip and the second stops it;
        // SoundManager keys clips by filename.
        SoundView row = (SoundView) list.getChildAt(0);
        row.findViewById(R.id.imgVsPlayback).performClick();
        assertTrue(SoundManager.isClipPlaying("beep.wav"));
        row.findViewById(R.id.imgVsPlayback).performClick();
        assertFalse(SoundManager.isClipPlaying("beep.wav"));
    }

    @Test
    public void picksThePhotoForABuddyLineAndTheSoundForAPlaySoundAction() throws Exception {
        // Called before openStory so that metadata.xml already lists cat.jpg and beep.wav when the
        // story is loaded.
        withMedia();
        MakerStoryActivity story = openStory();
        ((ViewGroup) story.findViewById(R.id.llyMeChapters)).getChildAt(0).findViewById(R.id.rlyVssContainer).performClick();
        // The chapter row starts MakerChapterActivity; next pauses and stops the story screen
        // underneath.
        MakerChapterActivity chapter = next(story, MakerChapterActivity.class);
        block(chapter).findViewById(R.id.rlyMakerPreview).performClick();

        // The first CoreMessageView in the block is the "Hi" buddy line; tapping its text opens
        // the line editor.
        find(block(chapter), CoreMessageView.class).get(0).findViewById(R.id.txtCore).performClick();
        MakerCoreMsgrActivity line = next(chapter, MakerCoreMsgrActivity.class);
        // The photo view opens the media screen for result; pick takes grid cell 0 (cat.jpg),
        // confirms it, and back hands the name to the line editor.
        line.findViewById(R.id.imgVmpPhoto).performClick();
        pick(next(line, MakerMediaActivity.class), R.id.grid_photo);
        assertEquals("cat.jpg", ((MakerPhotoView) line.findViewById(R.id.photoMcm)).getFilename());
        // Finishing the editor writes the choice into the story's MsgrMessage, read back below.
        leave(line);
        assertEquals("cat.jpg", ((MsgrMessage) MakerStoryActivity.getMessage(0, 0).getCoreMessages().get(0)).photo);

        // A new action opens MakerActionActivity; its "then" add button shows a dialog of
        // StatementViews, from which the PLAY_SOUND one is chosen by its head text.
        block(chapter).findViewById(R.id.imgMakerAddAction).performClick();
        MakerActionActivity action = next(chapter, MakerActionActivity.class);
        action.findViewById(R.id.imgMaThenAdd).performClick();
        Dialog choose = ShadowDialog.getLatestDialog();
        find(choose.getWindow().getDecorView(), StatementView.class).stream()
                .filter(v -> "PLAY_SOUND".equals(((TextView) v.findViewById(R.id.txtStatementHead)).getText().toString()))
                .findFirst().get().performClick();
        // Lets the sound editor dialog appear before it is fetched as the latest dialog.
        idle(50);
        MaterialDialog editor = (MaterialDialog) ShadowDialog.getLatestDialog();
        ((ViewGroup) find(editor.getView(), MakerSoundView.class).get(0)).getChildAt(0).performClick();
        // The sound field opened the media screen in sound mode; pick takes list row 0, beep.wav.
        pick(next(action, MakerMediaActivity.class), R.id.listFmms);
        editor.getActionButton(DialogAction.POSITIVE).performClick();
        // The stored then-statement is comma-joined: the statement type, the chosen filename, then
        // the two values the editor left as they were.
        assertEquals("PLAY_SOUND,beep.wav,0,100",
                MakerActionManager.getCondition(0, 0, action.index).thenList().get(0));
    }

    @Test
    public void optimizesAPhotoAsARealTalkBackgroundAndAsAChatBuddyPicture() throws Exception {
        withMedia();
        MakerMediaActivity media = mediaScreen(openStory());

        // A Real Talk background keeps the source's full height of 30 and cuts its width to the
        // screen's aspect ratio; on a 480×800 screen, 30 * 480 / 800 = 18, and the delta of 1
        // allows for rounding.
        optimize(media, R.id.mediaPhotoRealTalk, MakerMediaPhotoOptimizeRealTalkActivity.class);
        // Index 1 shows the optimized copy is added after cat.jpg as a new entry rather than
        // replacing it.
        MakerMediaManager.PhotoFile bg = MakerMediaManager.getPhotos().get(1);
        assertEquals(MakerMediaManager.PhotoFile.TAG_REAL_TALK_BG, bg.tag);
        int[] size = bg.getBitmapResolution(media);
        int screenW = media.getResources().getDisplayMetrics().widthPixels;
        int screenH = media.getResources().getDisplayMetrics().heightPixels;
        assertEquals(30, size[1]);
        assertEquals(30 * screenW / screenH, size[0], 1);

        // The photo selected for the first optimize is still selected, so optimize skips the click
        // on cell 0 this time.
        optimize(media, R.id.mediaPhotoChatBuddy, MakerMediaPhotoOptimizeChatBuddyActivity.class);
        MakerMediaManager.PhotoFile dp = MakerMediaManager.getPhotos().get(2);
        assertEquals(MakerMediaManager.PhotoFile.TAG_CHAT_BUDDY, dp.tag);
        // A chat buddy picture is 256×256 whatever the 40×30 source; arrays are compared as
        // strings so a mismatch shows both sizes.
        assertEquals(Arrays.toString(new int[] {256, 256}), Arrays.toString(dp.getBitmapResolution(media)));
        // The original plus two optimized copies.
        assertEquals(3, ((GridView) media.findViewById(R.id.grid_photo)).getChildCount());
    }

    @Test
    public void theMediaListIsSavedWithTheStoryAndReadWhenItIsOpenedAgain() throws Exception {
        withMedia();
        MakerStoryActivity story = openStory();
        MakerMediaActivity media = mediaScreen(story);
        ((GridView) media.findViewById(R.id.grid_photo)).getChildAt(0).performClick();
        // The relabel button acts on the photo selected by the click on cell 0 just above.
        media.findViewById(R.id.imgFmmpRelabel).performClick();
        MaterialDialog relabel = (MaterialDialog) ShadowDialog.getLatestDialog();
        relabel.getInputEditText().setText("Cat at night");
        relabel.getActionButton(DialogAction.POSITIVE).performClick();
        // Both screens are finished in turn so the new label reaches the saved media list before
        // the story is left.
        leave(media);
        leave(story);

        // Reopens through the maker list on the same menu, so the label and sound below are read
        // back from what was saved.
        openStoryFromList();
        assertEquals("Cat at night", MakerMediaManager.getPhoto("cat.jpg").label);
        assertNotNull(MakerMediaManager.getSound("beep.wav"));
    }

    // --- Rules -----------------------------------------------------------------------------------

    @Test
    public void aSoundOverTheSizeLimitOrWithATakenNameIsRefused() throws Exception {
        withMedia();
        MakerMediaActivity media = mediaScreen(openStory());
        tab(media, 1);
        // Written empty, then stretched to one byte over the limit without writing its bytes.
        File big = sample("big.wav", 0);
        try (RandomAccessFile f = new RandomAccessFile(big, "rw")) {
            f.setLength(MakerMediaManager.SoundFile.MAX_FILESIZE + 1);
        }

        importSound(media, big);
        assertEquals("A sound may be at most 10 MB", snack(media));
        // Same name as the stored beep.wav but only 10 bytes: it is refused, the count stays 1 and
        // the stored file keeps its 64 bytes.
        importSound(media, sample("beep.wav", 10));
        assertEquals("A file named beep.wav is already in this story", snack(media));
        assertEquals(1, MakerMediaManager.getSoundCount());
        assertEquals(64, MakerMediaManager.getSound("beep.wav").getFile(media).length());
    }

    /** Native graphics: the default stand-in decoder makes a bitmap of any bytes. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aPickedFileThatIsNoImageIsNotAdded() throws Exception {
        MakerMediaActivity media = mediaScreen(openStory());
        File picked = new File(context().getCacheDir(), "notes.jpg");
        // Text under a .jpg name, so decoding fails, no photo is added and the error snack is
        // shown.
        write(picked, "not a photo");
        shadowOf(media).clickMenuItem(R.id.action_import);
        Intent gallery = shadowOf(media).getNextStartedActivityForResult().intent;
        shadowOf(media).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        idle(50);
        assertEquals(0, MakerMediaManager.getPhotoCount());
        assertEquals("An internal error occurred (aP)", snack(media));
    }

    @Test
    public void aReusedSoundRowShowsAndStopsTheRightClip() throws Exception {
        withMedia();
        MakerMediaActivity media = mediaScreen(openStory());
        tab(media, 1);
        // Added after beep.wav, so beep.wav is row 0 and two.wav row 1.
        importSound(media, sample("two.wav", 64));
        ListView list = media.findViewById(R.id.listFmms);
        SoundView beep = (SoundView) list.getChildAt(0), two = (SoundView) list.getChildAt(1);

        // Loading another sound into an existing row, as a list does when it reuses a row, must
        // replace the row's text.
        two.load(MakerMediaManager.getSound("beep.wav"));
        assertTrue(((TextView) two.findViewById(R.id.txtVs)).getText().toString().startsWith("beep.wav"));
        // beep.wav plays from row 0; reloading that row with two.wav has to stop beep.wav so the
        // clip does not keep playing behind a row that now shows another sound.
        beep.findViewById(R.id.imgVsPlayback).performClick();
        assertTrue(SoundManager.isClipPlaying("beep.wav"));
        beep.load(MakerMediaManager.getSound("two.wav"));
        assertFalse(SoundManager.isClipPlaying("beep.wav"));
    }

    @Test
    public void aPickReturnsTheChosenNameOrNoDataWhenLeftWithBack() throws Exception {
        withMedia();
        MakerStoryActivity story = openStory();
        // The chat buddy field: tags split but not trimmed, its current photo already chosen
        Intent buddy = new Intent(story, MakerMediaActivity.class).putExtra("mode", 0)
                .putExtra("media_tag", "chat_buddy; rt_bg").putExtra("selected_filename", "cat.jpg");
        // Built directly rather than through next, so it is not in opened and back or leave cannot
        // be used on it.
        MakerMediaActivity media = Robolectric.buildActivity(MakerMediaActivity.class, buddy).setup().get();
        idle(50);
        List<String> tags = new ArrayList<>();
        // Collects every TextView under the tag area, labels included, in depth-first order.
        for (TextView t : find(media.findViewById(R.id.media_tags), TextView.class))
            tags.add(t.getText().toString());
        assertTrue(tags.containsAll(Arrays.asList("Chat Buddy Photo", "Real Talk Background")));
        // Confirmed without clicking any photo: the preselected filename is returned.
        shadowOf(media).clickMenuItem(R.id.action_select);
        assertEquals("cat.jpg", shadowOf(media).getResultIntent().getStringExtra("result_filename"));

        // Mode 1 opens the sound picker; finishing it without a choice leaves RESULT_CANCELED and
        // no result intent.
        Intent sound = new Intent(story, MakerMediaActivity.class).putExtra("mode", 1);
        media = Robolectric.buildActivity(MakerMediaActivity.class, sound).setup().get();
        media.finish();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(media).getResultCode());
        assertNull(shadowOf(media).getResultIntent());
    }

    // --- Driving the app -------------------------------------------------------------------------

    /** App start → Shop: the Story Maker bought with coins → Maker tab → the story → its screen. */
    private MakerStoryActivity openStory() throws Exception {
        // Registers the story by its "@" location and buys the maker before the list row is
        // clicked.
        menu = StartApp.menu();
        idle(50);
        MakerFragment.addStoryLocation(menu, "@" + ID);
        Maker.buyMaker(menu);
        return openStoryFromList();
    }

    private MakerStoryActivity openStoryFromList() {
        ((ViewGroup) menu.getMakerFragment().getView().findViewById(R.id.llyMakerStories)).getChildAt(0).performClick();
        // The menu is not in opened, so next leaves its lifecycle untouched.
        idle(50);
        // Row 0 of the maker list is taken to be this story, the only one added.
        return next(menu, MakerStoryActivity.class);
    }

    private MakerMediaActivity mediaScreen(MakerStoryActivity story) {
        // The story screen's media item starts the media screen in its own mode, not for a field.
        shadowOf(story).clickMenuItem(R.id.action_media);
        return next(story, MakerMediaActivity.class);
    }

    private static void tab(Activity a, int i) {
        // The menu uses its own LinearLayout of tabs; other screens use a TabLayout, whose select
        // switches pages.
        if (a instanceof MenuActivity)
            ((LinearLayout) a.findViewById(R.id.llyMenuTabs)).getChildAt(i).performClick();
        else
            ((TabLayout) a.findViewById(R.id.tabsMm)).getTabAt(i).select();
        idle(50);
    }

    private static MakerView block(MakerChapterActivity chapter) {
        // The first child of the chapter's list, the block holding the story's single message.
        return (MakerView) ((ViewGroup) chapter.findViewById(R.id.llyMc)).getChildAt(0);
    }

    /** Chooses the first photo or sound of a media screen opened for a field and confirms it. */
    private void pick(MakerMediaActivity media, int listId) {
        ((ViewGroup) media.findViewById(listId)).getChildAt(0).performClick();
        // Select sets the result and finishes; back then hands that result to the screen that
        // asked for it.
        shadowOf(media).clickMenuItem(R.id.action_select);
        back(media);
    }

    private void importSound(MakerMediaActivity media, File file) {
        // Sound import lists files of the external storage root in a dialog; each item whose text
        // equals the file's name is clicked, and when none matches nothing is imported.
        shadowOf(media).clickMenuItem(R.id.action_import);
        AlertDialog files = ShadowAlertDialog.getLatestAlertDialog();
        ListView items = files.getListView();
        for (int i = 0; i < items.getAdapter().getCount(); i++)
            if (file.getName().equals(items.getAdapter().getItem(i)))
                shadowOf(files).clickOnItem(i);
        idle(50);
    }

    /** Selects the first photo and optimizes it with the popup's item. */
    private void optimize(MakerMediaActivity media, int item, Class<? extends Activity> cls) {
        GridView grid = media.findViewById(R.id.grid_photo);
        // The first fragment is taken to be the photo fragment, which holds the selection.
        MakerMediaPhotoFragment photos = (MakerMediaPhotoFragment) media.getSupportFragmentManager().getFragments().get(0);
        if (photos.getSelectedPhotoFile() == null)
            grid.getChildAt(0).performClick();
        media.findViewById(R.id.imgFmmpOptimize).performClick();
        // The optimize icon opens a popup whose chosen item is invoked directly through its
        // listener.
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(item));
        // The crop screen is confirmed with its check item and then left, returning its result to
        // the media screen.
        Activity crop = next(media, cls);
        shadowOf(crop).clickMenuItem(R.id.action_check);
        back(crop);
    }

    private static String snack(Activity a) {
        // The text of the screen's snack view, holding its latest message.
        return ((TextView) a.findViewById(R.id.snackView).findViewById(R.id.txtSnack)).getText().toString();
    }

    /** The screen started from {@code from}; {@code from} leaves the screen. */
    private <T extends Activity> T next(Activity from, Class<T> cls) {
        // Asked first so it is known whether the caller expects a result; the started intent
        // itself is then checked against the expected class.
        boolean forResult = shadowOf(from).getNextStartedActivityForResult() != null;
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("nothing started from " + from, intent);
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        // Only tracked screens are paused and stopped, as if covered by the new one.
        if (opened.containsKey(from))
            controller(from).pause().stop();
        ActivityController<T> c = Robolectric.buildActivity(cls, intent).setup();
        // The starting intent is kept only for a start for result, so back knows whether to
        // deliver a result.
        opened.put(c.get(), new Object[] {c, from, forResult ? intent : null});
        idle(50);
        return c.get();
    }

    /**
     * Back on {@code a}. (Robolectric makes every screen a task root, which Back would move to the
     * background instead of finishing.)
     */
    private Activity leave(Activity a) {
        // finish first, then back restores the screen underneath.
        a.finish();
        return back(a);
    }

    /** {@code a} has finished: the screen under it gets the result and comes back. */
    private Activity back(Activity a) {
        // Lets the finish and any work it posted run before the result is read.
        idle(50);
        assertTrue(a.isFinishing());
        Object[] o = opened.get(a);
        Activity from = (Activity) o[1];
        // An untracked caller, such as the menu, gets its result without lifecycle calls.
        ActivityController<?> c = opened.containsKey(from) ? controller(from) : null;
        if (c != null)
            c.restart();
        // Delivered between restart and resume, the same place Android delivers a result before
        // onResume.
        if (o[2] != null)
            shadowOf(from).receiveResult((Intent) o[2], shadowOf(a).getResultCode(), shadowOf(a).getResultIntent());
        if (c != null)
            c.resume();
        idle(50);
        return from;
    }

    private ActivityController<?> controller(Activity a) {
        return (ActivityController<?>) opened.get(a)[0];
    }

    // --- Files -----------------------------------------------------------------------------------

    private static Context context() {
        return ApplicationProvider.getApplicationContext();
    }

    private static File dir() {
        // The story's folder in external files, created if absent; the mkdirs result is not
        // checked.
        File dir = new File(context().getExternalFilesDir(null), ID);
        dir.mkdirs();
        return dir;
    }

    /** The story's media on disk: cat.jpg (40×30), beep.wav (64 bytes) and their list. */
    private static void withMedia() throws Exception {
        photo(new File(dir(), "cat.jpg"), 40, 30);
        // Moves the 64-byte sample from the storage root into the story folder, so it no longer
        // appears in the import file list.
        sample("beep.wav", 64).renameTo(new File(dir(), "beep.wav"));
        // Lists both files with labels equal to their names, as the relabel test expects before it
        // changes the photo's label.
        write(new File(dir(), "metadata.xml"), "<metadata><photo><filename>cat.jpg</filename><label>cat.jpg</label>"
                + "</photo><sound><filename>beep.wav</filename><label>beep.wav</label></sound></metadata>");
    }

    private static File photo(File f, int w, int h) throws Exception {
        Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        // A solid opaque colour, so the file is a valid image.
        bmp.eraseColor(0xFF3366CC);
        try (FileOutputStream out = new FileOutputStream(f)) {
            // PNG for .png names, JPEG at quality 90 otherwise.
            bmp.compress(f.getName().endsWith(".png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 90, out);
        }
        return f;
    }

    /** A file of that size on the device's storage, where the file dialog opens. */
    private static File sample(String name, int bytes) throws Exception {
        File f = new File(Environment.getExternalStorageDirectory(), name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            // A zero-filled array, so the file has exactly that many bytes.
            out.write(new byte[bytes]);
        }
        return f;
    }

    private static void write(File f, String text) throws Exception {
        try (FileWriter w = new FileWriter(f)) {
            w.write(text);
        }
    }

    private static void idle(long ms) {
        // Steps of 10 ms with a shorter last step: idle(25) advances by 10, 10 and 5.
        for (long t = 0; t < ms; t += 10)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(10, ms - t)));
    }

    /**
     * Depth-first and root first, so index 0 is the outermost match; a root that is no ViewGroup
     * yields just itself or nothing.
     */
    private static <T extends View> List<T> find(View root, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(root))
            found.add(type.cast(root));
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++)
                found.addAll(find(((ViewGroup) root).getChildAt(i), type));
        return found;
    }
}
