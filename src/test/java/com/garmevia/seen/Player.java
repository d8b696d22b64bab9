/*
 * Test helpers that build story XML, write it where the app looks for stories, and drive the app
 * from the menu through the story picker into a running chat. Each helper that starts something
 * then advances the main looper with idle, so its posted work and frames have run before the
 * caller asserts. menu must come first in a test because it calls setUp, which configures the
 * Robolectric shadows before the app starts. A story must be placed before the picker opens so
 * that it gets listed. Activities opened through next are kept in a shared map, and pause looks
 * them up there.
 */
package com.garmevia.seen;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.test.core.app.ApplicationProvider;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.garmevia.seen.util.ShopItem;
import com.garmevia.seen.view.KeyboardView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * What the player tests share: the test story, the way from the menu into a game, and taps.
 */
final class Player {
    /**
     * Folder name of the default test story, used by newGame and by tests that place the story
     * themselves.
     */
    static final String ID = "nightcall";

    /**
     * Two chapters; the reply chosen in chapter 1 sets the variable "mood" through a condition,
     * and chapter 2 picks its line by that variable.
     */
    static String story(String name, boolean customNames, boolean skippable) {
        // The name is inserted without XML escaping, so it must hold no markup characters.
        // custom_names is written as yes or no, but skippable_ch as true or false. Each buddy line
        // shows a typing indicator with one 500 ms toggle, and each end tag waits 500 ms before
        // ending the chapter or game.
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<story>"
                + "<name>" + name + "</name><desc>A test story.</desc><author>Tess</author>"
                + "<verCode>9</verCode><build_number>1</build_number>"
                + "<player_name>Alex Doe</player_name><player_nickname>Alex</player_nickname>"
                + "<custom_names>" + (customNames ? "yes" : "no") + "</custom_names>"
                + "<skippable_ch>" + skippable + "</skippable_ch>"
                + chapter(1, "First Contact",
                    msgr("1.1", "<msg no=\"1\"><content>Hey %player_nick%</content>" + typing() + "</msg>")
                    + "<message no=\"1.2\" type=\"player\">"
                    + "<reply no=\"1\"><preview>Say yes</preview><content>yes</content></reply>"
                    + "<reply no=\"2\"><preview>Say no</preview><content>no</content></reply></message>"
                    + msgr("1.3", "<msg no=\"1\"><content>Noted.</content>" + typing()
                        + "<end>chapter</end><end_delay>500</end_delay></msg>"
                        + "<condition><if>READ,1.2,1</if><then>VAR,mood,happy</then><else>VAR,mood,sad</else></condition>"))
                + chapter(2, "Second Night",
                    msgr("2.1", "<msg no=\"1\"><content>Glad you are %mood%</content>" + typing()
                        + "<end>game</end><end_delay>500</end_delay></msg>"
                        + "<msg no=\"2\"><content>Sorry you are %mood%</content>" + typing()
                        + "<end>game</end><end_delay>500</end_delay></msg>"
                        + "<condition><if>VAR_CHECK,no,mood,HAPPY</if><then>SHOW,1</then><else>SHOW,2</else></condition>"))
                + "</story>";
    }

    /** One chapter whose only line ends the story. */
    static String oneLiner(String name) {
        // Has no skippable_ch element, and its single line ends the game 500 ms after it is shown.
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<story>"
                + "<name>" + name + "</name><desc>Short.</desc><author>Tess</author>"
                + "<verCode>9</verCode><build_number>1</build_number>"
                + "<player_name>Alex Doe</player_name><player_nickname>Alex</player_nickname>"
                + "<custom_names>no</custom_names>"
                + chapter(1, "Only", msgr("1.1", "<msg no=\"1\"><content>Bye</content>" + typing()
                    + "<end>game</end><end_delay>500</end_delay></msg>"))
                + "</story>";
    }

    /**
     * Wraps the given message XML in a chapter with a fixed time, date, description and buddy name
     * "Sam Smith". An empty messages string gives a chapter with no messages.
     */
    static String chapter(int no, String name, String messages) {
        return "<chapter no=\"" + no + "\"><chname>" + name + "</chname><chtime>21:30</chtime>"
                + "<chdate>01/15/2019</chdate><chdesc>Night " + no + ".</chdesc><msgr_dp>default</msgr_dp>"
                + "<msgr_name>Sam Smith</msgr_name><msgr_nickname>Sam</msgr_nickname>"
                + "<custom_names>no</custom_names><custom_dp>no</custom_dp>" + messages + "</chapter>";
    }

    /**
     * The body holds the buddy's msg elements and, optionally, a condition that picks among them.
     */
    static String msgr(String no, String body) {
        return "<message no=\"" + no + "\" type=\"msgr\">" + body + "</message>";
    }

    static String typing() {
        return "<typing><show>yes</show><toggles length=\"1\"><toggle>500</toggle></toggles></typing>";
    }

    static Context context() {
        return ApplicationProvider.getApplicationContext();
    }

    /**
     * Background tasks run at once, media players accept any source, and animation frames wait
     * for the clock instead of moving it.
     */
    static void setUp() {
        // Runs AsyncTask work synchronously on the calling thread, so loading is done before the
        // next step.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // With the choreographer paused, frame callbacks fire only when the looper clock is
        // advanced, which is why idle moves the clock in steps.
        ShadowChoreographer.setPaused(true);
        // Every source reports a 100 ms duration and no preparation delay, so media preparation
        // never fails in tests.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
    }

    /**
     * Writes story.xml into a folder named by id under the app's external files directory,
     * overwriting any earlier file there.
     */
    static File place(String id, String xml) throws IOException {
        File dir = new File(context().getExternalFilesDir(null), id);
        dir.mkdirs();
        File f = new File(dir, "story.xml");
        try (FileWriter w = new FileWriter(f)) {
            w.write(xml);
        }
        return f;
    }

    /**
     * Lets time pass in small steps, so the frames that hold back other tasks run on time.
     */
    static void idle(long ms) {
        // Advances the clock in 10 ms slices, with the last slice shortened. For example, idle(25)
        // idles 10, 10 and then 5 ms, and idle(0) does nothing.
        for (long t = 0; t < ms; t += 10)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(10, ms - t)));
    }

    /**
     * Asserts that the activity started from the given one is of the expected class, then builds
     * it from that intent through its full setup lifecycle. The controller is recorded so pause
     * can reach it later.
     */
    static <T extends Activity> T next(Activity from, Class<T> cls) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("nothing started from " + from, intent);
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        ActivityController<T> controller = Robolectric.buildActivity(cls, intent).setup();
        controllers.put(controller.get(), controller);
        idle(50);
        return controller.get();
    }

    /**
     * Static, so it fills up across every call to next within the test JVM.
     */
    private static final Map<Activity, ActivityController<?>> controllers = new HashMap<>();

    /** The activity leaves the screen, as when the user switches apps. */
    static void pause(Activity a) {
        // Only works for activities opened through next, because others have no controller in the
        // map.
        controllers.get(a).pause().stop();
        idle(50);
    }

    static MenuActivity menu() throws Exception {
        setUp();
        MenuActivity menu = StartApp.menu();
        idle(50);
        return menu;
    }

    /**
     * Menu → Saves tab → new game → the story picker.
     */
    static StoryPickerActivity picker(MenuActivity menu) {
        // Taps the Saves tab's new-game button; next then asserts that the picker is what was
        // started.
        menu.getSaveFragment().getView().findViewById(R.id.imgFbotSaveNew).performClick();
        return next(menu, StoryPickerActivity.class);
    }

    /**
     * Plays the test story from the app's start up to the buddy's first line.
     */
    static MainActivity newGame() throws Exception {
        // The story is written before the menu and picker are opened so that the picker lists it
        // in row 0.
        place(ID, story("Night Call", false, false));
        StoryPickerActivity picker = picker(menu());
        return playFromPicker(picker, 0);
    }

    /**
     * Tapping a row opens a confirmation dialog, whose positive button starts MainActivity from
     * the picker. 6600 ms then pass before the activity is returned.
     */
    static MainActivity playFromPicker(StoryPickerActivity picker, int row) {
        ((LinearLayout) picker.findViewById(R.id.llyStoryp)).getChildAt(row).performClick();
        button(DialogAction.POSITIVE);
        MainActivity main = next(picker, MainActivity.class);
        idle(6000 + 600);
        return main;
    }

    /** Opens the Shop tab and taps the item with that name, as a finger lifted on its tile. */
    static void tapItem(MenuActivity menu, String name) {
        ((LinearLayout) menu.findViewById(R.id.llyMenuTabs)).getChildAt(2).performClick();
        // Lets the tab switch settle before the shop fragment's grid is read.
        idle(50);
        GridView grid = menu.getShopFragment().getView().findViewById(R.id.gridShop);
        // Matches items by exact name and uses the first match. The AssertionError below is
        // reached only if no item matches.
        for (int i = 0; i < grid.getAdapter().getCount(); i++)
            if (((ShopItem) grid.getAdapter().getItem(i)).name().equals(name)) {
                // The tile is built fresh from the adapter without a recycled view, and an
                // ACTION_UP at (0,0) is dispatched to it with equal down and event times.
                View tile = grid.getAdapter().getView(i, null, grid);
                long t = SystemClock.uptimeMillis();
                tile.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 0, 0, 0));
                idle(50);
                return;
            }
        throw new AssertionError(name + " is not in the shop");
    }

    /** Buys a coin item with coins given for it. */
    static void buy(MenuActivity menu, String name, int price) {
        // The coins added equal the given price, so the purchase is funded only if that price
        // covers the item's cost.
        ShopFragment.addBalance(menu, price);
        tapItem(menu, name);
        button(DialogAction.POSITIVE);
    }

    /**
     * Casts the most recent dialog, so a non-Material dialog shown last would fail the cast.
     */
    static MaterialDialog dialog() {
        return (MaterialDialog) ShadowDialog.getLatestDialog();
    }

    /** Taps an entry of a plain list dialog. */
    static void item(int i) {
        MaterialDialog d = dialog();
        // Calls the list callback directly, passing a throwaway view and the entry's own text,
        // instead of clicking a rendered row.
        d.onItemSelected(d, new View(d.getContext()), i, d.getItems().get(i), false);
        idle(50);
    }

    static void button(DialogAction action) {
        dialog().getActionButton(action).performClick();
        idle(50);
    }

    /**
     * Picks a reply in the choice dialog, types it on the app's keyboard and sends it.
     */
    static void reply(MainActivity main, int choice, int keys) {
        // The bottom bar opens the single-choice reply dialog. Index 0 is the first reply, which
        // for the test story is "yes".
        main.findViewById(R.id.llyBottomBar).performClick();
        MaterialDialog d = dialog();
        d.setSelectedIndex(choice);
        d.getActionButton(DialogAction.POSITIVE).performClick();
        idle(50);
        type(main, keys);
        main.findViewById(R.id.imgBottomSend).performClick();
        idle(50);
    }

    static void type(MainActivity main, int keys) {
        // Presses children of the keyboard's first row, cycling through the first ten. For
        // example, 12 keys press children 0 to 9, then 0 and 1.
        KeyboardView kbd = main.findViewById(R.id.mainKeyboard);
        for (int i = 0; i < keys; i++)
            kbd.rows[0].getChildAt(i % 10).performClick();
        idle(50);
    }

    /**
     * Closes the placeholder ad the ads stand-in shows between chapters.
     */
    static void closeAd() {
        Dialog ad = ShadowDialog.getLatestDialog();
        // Searches the dialog's decor view for a text view reading exactly "Close" and taps it.
        click(ad.getWindow().getDecorView(), "Close");
        idle(50);
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static String text(Dialog d, int id) {
        return ((TextView) d.findViewById(id)).getText().toString();
    }

    /**
     * Depth-first search that clicks the first TextView whose text equals the given text and
     * returns performClick's result. If that click returns false, the search continues with later
     * siblings. Returns false when nothing matches.
     */
    static boolean click(View v, String text) {
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText()))
            return v.performClick();
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                if (click(((ViewGroup) v).getChildAt(i), text))
                    return true;
        return false;
    }

    /**
     * All texts of the chat, one line each.
     */
    static String chat(MainActivity main) {
        StringBuilder sb = new StringBuilder();
        // Appends a newline after every message, so an empty chat gives "" and one line "Bye"
        // gives "Bye\n".
        for (int i = 0; i < main.chat.getMessageCount(); i++)
            sb.append(main.chat.getMessageAt(i).getRawContent()).append('\n');
        return sb.toString();
    }
}
