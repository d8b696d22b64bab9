/*
 * Shows an info screen for the current chapter: the chat buddy's picture and name, the chapter
 * number, name and date, and a live clock. It also has sound and auto-type switches kept in shared
 * preferences. plug fills the views from the Story and registers a listener that keeps the clock
 * text updated. Leaving the screen in any way finishes it, and outside test mode progress is saved
 * and the Story instance preserved first.
 */
package com.garmevia.seen;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.garmevia.seen.util.CustomName;
import com.garmevia.seen.util.Utils;
import com.garmevia.seen.xml.Chapter;
import com.garmevia.seen.xml.Story;

public class InfoActivity extends Activity {

    public static final String KEY_SOUND = "sound_enabled";
    public static final String KEY_ATYPE = "atype_enabled";
    /**
     * Result set when the screen closes in test mode.
     */
    public static final int RES_CODE_FINISH = 1000;

    private TextView txtSound, txtAtype;
    private boolean atypeLocked;
    private Story story;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_info);
        MenuActivity.initAppodeal(this);
        plug(Story.instance(this));
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pausing always finishes the screen, so it never stays behind another one.
        if (story.act.isTestMode()) {
            setResult(RES_CODE_FINISH);
        } else {
            story.saveProgress();
            Story.preserveInstance(this);
        }
        finish();
    }

    public void plug(Story story) {
        this.story = story;
        Chapter chapter = story.getCurrentChapter();
        Drawable chatDp = story.getChatView().getMsgrDrawable();

        String name, chapterHead, chapterName, date, time, sound, atype;

        name = story.act.getMsgrName();
        chapterHead = getString(R.string.save_chapter_info, story.indChapterNo);
        chapterName = chapter.name;
        date = chapter.getLocalizedDate();
        time = chapter.getChapterTime();
        // Sound defaults to on and auto-type to off when no preference is stored; toggleSetting
        // uses the same defaults.
        sound = Utils.prefs(this).getBoolean(KEY_SOUND, true) ? getString(R.string.on) : getString(R.string.off);

        atypeLocked = MakerFragment.isAutoTypeLocked(this);
        boolean atypeEnabled = Utils.prefs(this).getBoolean(KEY_ATYPE, false);
        // A locked auto-type shows the locked text whatever the stored setting, and its icon is
        // tinted grey.
        atype = atypeLocked ? getString(R.string.locked) :
                (atypeEnabled ? getString(R.string.on) : getString(R.string.off));

        Drawable chatDpDrawable;

        if (atypeLocked)
            ((ImageView) findViewById(R.id.imgIIAtype)).setColorFilter(Color.GRAY, PorterDuff.Mode.SRC_IN);

        // When the chapter allows a custom name and one is stored under chapter.msgrName, its full
        // form replaces the name from story.act.
        if (chapter.isNameCustom()) {
            CustomName cn = Story.instance().getCustomName(chapter.msgrName);
            if (cn != null)
                name = cn.getFull();
        }

        if (chatDp == null)
            chatDpDrawable = getResources().getDrawable(R.drawable.default_dp);
        else
            chatDpDrawable = chatDp;

        ((ImageView) findViewById(R.id.imgIIProfile)).setImageDrawable(chatDpDrawable);
        ((TextView) findViewById(R.id.txtIIProfileHead)).setText(name);
        ((TextView) findViewById(R.id.txtIIChapterHead)).setText(chapterHead);
        ((TextView) findViewById(R.id.txtIIChapterFoot)).setText(chapterName);
        ((TextView) findViewById(R.id.txtIIDateFoot)).setText(date);

        TextView
                txtTime = findViewById(R.id.txtIITimeFoot);
        txtSound = findViewById(R.id.txtIISoundFoot);
        txtAtype = findViewById(R.id.txtIIAtypeFoot);

        txtTime.setText(time);
        txtSound.setText(sound);
        txtAtype.setText(atype);

        // The listener is wrapped by Utils.runOnUi before the chapter gets it, and it re-reads the
        // time through getChapterTime(true) on each call.
        chapter.setTimeListener(Utils.runOnUi(this, () -> {
            txtTime.setText(chapter.getChapterTime(true));
        }));
    }

    /**
     * Click handler from the layout that takes a View, so it doesn't override the system back
     * handling.
     */
    public void onBackPressed(View v) {
        finish();
    }

    public void onClickSound(View v) {
        toggleSetting(txtSound, KEY_SOUND, true);
    }

    public void toggleAutowrite(View v) {
        if (!atypeLocked)
            toggleSetting(txtAtype, KEY_ATYPE, false);
    }

    /**
     * Shows the opposite of the stored value, passes a sound change to story.act at once, and
     * commits the flipped value synchronously. Example: a stored sound value of true shows off and
     * stores false.
     */
    private void toggleSetting(TextView txt, String key, boolean defVal) {
        SharedPreferences prefs = Utils.prefs(this);
        SharedPreferences.Editor editor = prefs.edit();

        boolean enabled = prefs.getBoolean(key, defVal);

        if (enabled)
            txt.setText(getString(R.string.off));
        else
            txt.setText(getString(R.string.on));

        if (key.equals(KEY_SOUND))
            story.act.setSoundEnabled(!enabled);

        editor.putBoolean(key, !enabled);
        editor.commit();
    }

    /**
     * A lock overrides the stored preference, so a locked auto-type gives false even if it was
     * switched on.
     */
    public static boolean isAutoTypeEnabled(Context c) {
        return !MakerFragment.isAutoTypeLocked(c) && Utils.prefs(c).getBoolean(KEY_ATYPE, false);
    }
}
