package com.garmevia.seen.maker;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;

import androidx.test.core.app.ApplicationProvider;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.garmevia.seen.MakerFragment;
import com.garmevia.seen.MenuActivity;
import com.garmevia.seen.R;
import com.garmevia.seen.ShopFragment;
import com.garmevia.seen.SplashActivity;
import com.garmevia.seen.util.ShopItem;
import com.garmevia.seen.util.Utils;
import com.garmevia.seen.xml.Story;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * What the maker tests share: the way from the app's start to the Maker tab, the screens it opens
 * and taps.
 */
public final class Maker {
    private static final Map<Activity, ActivityController<?>> controllers = new HashMap<>();

    static Application context() {
        return ApplicationProvider.getApplicationContext();
    }

    static void idle(long ms) {
        for (long t = 0; t < ms; t += 10)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(10, ms - t)));
    }

    /** Splash → menu, with storage allowed and the ad consent answered; tasks run at once. */
    static MenuActivity menu() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ShadowChoreographer.setPaused(true);
        shadowOf(context()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Utils.prefs(context()).edit().putBoolean(Utils.PREFS_KEY_GDPR_CONSENT_ASKED, true).commit();
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        idle(SplashActivity.SPLASH_DURATION + 50);
        return next(splash, MenuActivity.class);
    }

    static void tab(MenuActivity menu, int index) {
        ((LinearLayout) menu.findViewById(R.id.llyMenuTabs)).getChildAt(index).performClick();
        idle(50);
    }

    /** Buys the Story Maker in the Shop tab with coins, then shows the Maker tab. */
    public static void buyMaker(MenuActivity menu) {
        ShopFragment.addBalance(menu, 100);
        tab(menu, 2);
        GridView grid = menu.getShopFragment().getView().findViewById(R.id.gridShop);
        for (int i = 0; i < grid.getAdapter().getCount(); i++)
            if (((ShopItem) grid.getAdapter().getItem(i)).name().equals("Story Maker")) {
                long t = SystemClock.uptimeMillis();
                grid.getAdapter().getView(i, null, grid)
                        .dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 0, 0, 0));
                idle(50);
            }
        button(DialogAction.POSITIVE);
        tab(menu, 1);
    }

    static View maker(MenuActivity menu) {
        return menu.getMakerFragment().getView();
    }

    /** An own story made earlier, as its folder and its entry in the maker's list. */
    static void place(String id, String xml) throws IOException {
        File dir = new File(context().getExternalFilesDir(null), id);
        dir.mkdirs();
        try (FileWriter w = new FileWriter(new File(dir, "story.xml"))) {
            w.write(xml);
        }
        MakerFragment.addStoryLocation(context(), "@" + id);
    }

    /** An own story placed, then the app started and the maker bought. */
    static MenuActivity ownStory(String id, String xml) throws IOException {
        place(id, xml);
        MenuActivity menu = menu();
        buyMaker(menu);
        return menu;
    }

    /** Story screen → a chapter's row → its blocks. */
    static MakerChapterActivity openChapter(MakerStoryActivity story, int i) {
        ((LinearLayout) story.findViewById(R.id.llyMeChapters)).getChildAt(i).findViewById(R.id.rlyVssContainer).performClick();
        return next(story, MakerChapterActivity.class);
    }

    /** The story.xml of a location. */
    static String xml(String location) throws IOException {
        return new String(Files.readAllBytes(new File(Story.getStoryDirectory(context(), location), "story.xml").toPath()));
    }

    /** Maker tab → the story's row → the story screen, its precaution read. */
    static MakerStoryActivity open(MenuActivity menu, int row) {
        ((LinearLayout) maker(menu).findViewById(R.id.llyMakerStories)).getChildAt(row).performClick();
        idle(50);
        MakerStoryActivity story = next(menu, MakerStoryActivity.class);
        button(DialogAction.POSITIVE);
        return story;
    }

    static <T extends Activity> T next(Activity from, Class<T> cls) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("nothing started from " + from, intent);
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        ActivityController<T> controller = Robolectric.buildActivity(cls, intent).setup();
        controllers.put(controller.get(), controller);
        idle(50);
        return controller.get();
    }

    /** Leaves a screen (as back does) and comes back to the one below it. */
    static void back(Activity top, Activity below) {
        top.finish();
        idle(50);
        controllers.get(below).pause().resume();
        idle(50);
    }

    /** The screen goes to the background without leaving it, as when the user switches apps. */
    static void pause(Activity a) {
        controllers.get(a).pause();
        idle(50);
    }

    static MaterialDialog dialog() {
        return (MaterialDialog) ShadowDialog.getLatestDialog();
    }

    static void button(DialogAction action) {
        dialog().getActionButton(action).performClick();
        idle(50);
    }

    static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }
}
