/*
 * Keeps the story being edited in a static field shared by all maker screens, shows its chapters
 * as a list, and gives other screens static helpers to read and change its chapters, messages and
 * characters. A backup scheme lets the story come back after the process restarts. preserveStory
 * saves a copy under TEMP_STORY_LOCATION and records the real location plus a flag in preferences.
 * story(Context) reloads the story when the static field is null. Warnings gathered by getErrors
 * are listed in a dialog, and picking one opens the screen that can fix it. finish() does not
 * close the screen: it clears the backup record and starts a save task, and superFinish is the
 * method that actually closes.
 */
package com.garmevia.seen.maker;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.afollestad.materialdialogs.MaterialDialog;
import com.appodeal.ads.Appodeal;
import com.getbase.floatingactionbutton.FloatingActionsMenu;
import com.garmevia.seen.MainActivity;
import com.garmevia.seen.MakerFragment;
import com.garmevia.seen.R;
import com.garmevia.seen.maker.media.MakerMediaActivity;
import com.garmevia.seen.maker.media.MakerMediaManager;
import com.garmevia.seen.util.MakerRemoveChapterTask;
import com.garmevia.seen.util.MakerSaveTask;
import com.garmevia.seen.util.SoundManager;
import com.garmevia.seen.util.StoryMakerTask;
import com.garmevia.seen.util.Utils;
import com.garmevia.seen.view.ChapterView;
import com.garmevia.seen.view.SnackView;
import com.garmevia.seen.xml.Chapter;
import com.garmevia.seen.xml.Message;
import com.garmevia.seen.xml.Story;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class MakerStoryActivity extends MakerActivity
{
    /**
     * Preference key for the story's real location, written by setUseBackupStory; story(Context)
     * restores something only when this key is present.
     */
    private static final String PRESERVE_LOCATION_KEY = "maker_story_location";
    /**
     * Preference key for the flag that makes story(Context) read the backup copy (true, also the
     * default when missing) or the real location (false).
     */
    private static final String PRESERVE_USE_TEMP_KEY = "maker_use_location";
    public static final int RC_REFRESH = 1;
    /**
     * Folder that preserveStory saves the backup copy to and that removePreservedStory deletes.
     */
    public static final String TEMP_STORY_LOCATION = "@maker_backup";

    /**
     * The one story shared by every maker screen through the static accessors; when it is null,
     * init does nothing.
     */
    private static Story story;

    public static boolean typoShield;
    public static boolean typoShieldLocked;

    FloatingActionsMenu fam;
    LinearLayout lly;
    SnackView snack;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        enableBack = false;
        setContentView(R.layout.activity_maker_story);

        lly = findViewById(R.id.llyMeChapters);
        fam = findViewById(R.id.famMs);
        snack = findViewById(R.id.snackView);

        Appodeal.setInterstitialCallbacks(null);

        // init runs here only if storage permission is already granted; otherwise it waits for
        // onRequestPermissionsResult, which uses the same request code.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
            ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, 2323);
        else
            init();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // An empty result array does nothing, neither init nor finish; a denial shows a toast and
        // calls finish, which here also clears the backup record and starts a save.
        if (requestCode == 2323 && grantResults.length > 0)
        {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED)
                init();
            else {
                Toast.makeText(this, "Storage permission required", Toast.LENGTH_LONG).show();
                finish();
            }
        }
    }

    /**
     * Returns the field as it is and never tries a restore; callers that can restore from
     * preferences use story(Context).
     */
    public static Story story() { return story; }

    /**
     * Restores only when the field is null and a location was preserved. It reads from
     * TEMP_STORY_LOCATION when the flag is true or absent, otherwise from the real location, then
     * sets the real location on the result so later saves go there and attaches the media manager.
     * With nothing preserved it returns null.
     */
    public static Story story(Context context) { if (story == null) { SharedPreferences prefs = Utils.preservationPrefs(context); String location = prefs.getString(PRESERVE_LOCATION_KEY, null); if (location != null) { Story readStory = StoryMakerTask.readStory(context, prefs.getBoolean(PRESERVE_USE_TEMP_KEY, true) ? TEMP_STORY_LOCATION : location); readStory.setLocation(location); setStory(readStory); MakerMediaManager.plug(context, readStory); } }
        return story; }

    public static void setStory(Story story) { MakerStoryActivity.story = story; }

    /**
     * Starts a save of the current story to the backup folder, then writes the restore flag as
     * true right after starting it; it does nothing when there is no story.
     */
    public static void preserveStory(Context context) { if (story == null) return; new MakerSaveTask(context, TEMP_STORY_LOCATION).execute(); setUseBackupStory(context, true); }
    /**
     * Removes both keys with a synchronous commit and deletes the backup folder, so story(Context)
     * has nothing left to restore.
     */
    public static void removePreservedStory(Context context) { SharedPreferences.Editor editor = Utils.preservationPrefs(context).edit(); editor.remove(PRESERVE_LOCATION_KEY); editor.remove(PRESERVE_USE_TEMP_KEY); editor.commit(); MakerFragment.deleteStoryFolder(context, TEMP_STORY_LOCATION); }
    /**
     * Stores the current story's location and the chosen flag; with no story the preferences stay
     * unchanged.
     */
    public static void setUseBackupStory(Context context, boolean tempUse) { if (story == null) return; SharedPreferences.Editor editor = Utils.preservationPrefs(context).edit(); editor.putString(PRESERVE_LOCATION_KEY, story.getLocation()); editor.putBoolean(PRESERVE_USE_TEMP_KEY, tempUse); editor.commit(); }

    /**
     * Called after the permission grant and again on every resume, so title, subtitle, the lock
     * flag and the chapter list pick up edits made in other screens.
     */
    private void init()
    {
        if (story() == null)
            return;

        toolbar.setTitle(story().name);
        toolbar.setSubtitle(story().author);

        typoShieldLocked = MakerFragment.isTypoShieldLocked(this);

        loadChapters();
    }

    public void loadChapters()
    {
        TextView txtOverlay = findViewById(R.id.txtMsOverlay);
        List<Chapter> chapters = story().chapterList;
        // Views are removed first because this runs on every resume; without it, chapters would be
        // added again each time.
        lly.removeAllViews();

        if (chapters == null || chapters.isEmpty())
        {
            txtOverlay.setVisibility(View.VISIBLE);
            return;
        }

        txtOverlay.setVisibility(View.GONE);

        int divider = Utils.toPxInt(10);
        LinearLayout.LayoutParams params;
        for (int i = 0; i < chapters.size(); i++)
        {
            Chapter chapter = chapters.get(i);

            ChapterView chView = new ChapterView(this, chapter);

            params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

            // Every chapter except the last gets a 10dp bottom margin; with three chapters, the
            // first two get it.
            if (i + 1 < chapters.size())
                params.bottomMargin = divider;

            lly.addView(chView, params);
        }

        // An empty view seven dividers tall (70dp) leaves blank space under the last chapter.
        View pad = new View(this);
        params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 7 * divider);
        lly.addView(pad, params);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.menu_maker_story, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case R.id.action_edit:
                Intent intentSe = new Intent(this, MakerStoryEditActivity.class);
                // With PREMATURE set, the edit screen titles itself as editing and saves the story
                // to its location on confirm.
                intentSe.putExtra(MakerStoryEditActivity.PREMATURE, true);
                startActivity(intentSe);
                return true;

            case R.id.action_media:
                startActivity(new Intent(this, MakerMediaActivity.class));
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    public void addChapter(View view)
    {
        fam.collapse();
        startActivity(new Intent(this, MakerChapterEditActivity.class));
    }

    public void publish(View view)
    {
        fam.collapse();

        startActivity(new Intent(this, MakerWorldActivity.class));
    }

    public void showWarnings(View v)
    {
        fam.collapse();

        // An empty list shows a positive snack; otherwise every warning becomes one row in a
        // dialog.
        List<String[]> warningList = getErrors();

        if (warningList.isEmpty())
        {
            snack.setColorByLevel(SnackView.LEVEL_POSITIVE);
            snack.pop(getString(R.string.no_warnings));
        }
        else
        {
            String[] warnings = new String[warningList.size()];
            ListView listView = new ListView(this);
            // The dialog is built before the rows exist so that the click listener below can
            // dismiss it.
            MaterialDialog dialog = new MaterialDialog.Builder(this)
                    .title(R.string.warnings)
                    .customView(listView, false)
                    .build();

            for (int i = 0; i < warningList.size(); i++)
            {
                String[] warnInfo = warningList.get(i);

                int winfoStrId = -1;

                // The warning text resource is looked up by the warning code's name
                try { winfoStrId = R.string.class.getField(warnInfo[0] + "__winfo").getInt(null); } catch (NoSuchFieldException e) { e.printStackTrace(); } catch (IllegalAccessException e) { e.printStackTrace(); }

                // The whole warning array is passed as the format arguments, so in the resource
                // %1$s is the code and %2$s onward are the numbers.
                warnings[i] = getString(winfoStrId, (Object[]) warnInfo);
            }

            ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, warnings);
            listView.setAdapter(adapter);
            // The adapter's strings and warningList share indices, so the clicked position picks
            // the matching warning.
            listView.setOnItemClickListener((parent, view, position, id) -> {
                dialog.dismiss();
                fixWarning(warningList.get(position));
            });

            int padding = Utils.toPxInt(10);
            listView.setPadding(padding, 0, padding, 0);

            dialog.show();
        }
    }

    /**
     * Maps a warning code to an editor screen. Its numbers are 1-based and become 0-based through
     * wParse. A code not listed here starts nothing.
     */
    private void fixWarning(String[] warnInfo)
    {
        Intent intent = null;

        switch (warnInfo[0])
        {
            case "EMPTY_MESSAGE":
                intent = new Intent(this, MakerChapterActivity.class);
                intent.putExtra("chindex", wParse(warnInfo[1]));
                intent.putExtra("scroll_at", wParse(warnInfo[2]));
                break;

            case "EMPTY_CHAPTER":
                intent = new Intent(this, MakerChapterActivity.class);
                intent.putExtra("chindex", wParse(warnInfo[1]));
                break;

            case "INVALID_ACTION":
                intent = new Intent(this, MakerActionActivity.class);
                // The first two numbers are joined without conversion, e.g. "2.5", while
                // cond_index is made 0-based.
                intent.putExtra("cmid", warnInfo[1] + "." + warnInfo[2]);
                intent.putExtra("cond_index", wParse(warnInfo[3]));
        }

        if (intent != null)
            startActivity(intent);
    }

    /**
     * Turns a 1-based number string into a 0-based index, e.g. "3" gives 2.
     */
    private int wParse(String idStr) { return Integer.valueOf(idStr) - 1; }

    public void removeChapter(Chapter chapter)
    {
        new MakerRemoveChapterTask(this, chapter.getIndex()).execute();
    }

    /**
     * Renumbers ids 1..n in list order; after the second of three chapters is removed, the rest
     * get ids 1 and 2. getErrors and registerCharacters expect id to equal position plus one.
     */
    public static void updateChapters()
    {
        List<Chapter> list = story().chapterList;

        if (list == null || list.isEmpty())
            return;

        int id = 0;
        for (Chapter chapter : list)
            chapter.id = ++id;
    }

    public static Chapter getChapter(int index)
    {
        return story().chapterList.get(index);
    }

    public static Message getMessage(int chapterIndex, int index)
    {
        Chapter chapter = getChapter(chapterIndex);
        return chapter != null ? chapter.getMessageList().get(index) : null;
    }

    /**
     * Both messages are read before either set, so the second set still uses the original first
     * message.
     */
    public static void swapMessage(int chapterIndex, int index1, int index2)
    {
        Message message1 = getMessage(chapterIndex, index1);
        Message message2 = getMessage(chapterIndex, index2);
        Chapter chapter = getChapter(chapterIndex);
        chapter.getMessageList().set(index1, message2);
        chapter.getMessageList().set(index2, message1);
    }

    public static void removeMessage(int chapterIndex, int index)
    {
        getChapter(chapterIndex).getMessageList().remove(index);
    }

    /**
     * Builds warnings in this order: per chapter, one EMPTY_CHAPTER entry if it has no messages,
     * otherwise one EMPTY_MESSAGE entry for each message without core messages; then one
     * INVALID_ACTION entry for each invalid action. Each entry is the code followed by numbers as
     * strings.
     */
    public static List<String[]> getErrors()
    {
        List<String[]> errors = new ArrayList<>();
        for (Chapter chapter : story().chapterList)
        {
            List<Message> messages = chapter.getMessageList();
            if (messages == null || messages.isEmpty()) {
                errors.add(new String[] { "EMPTY_CHAPTER", chapter.id + "" });
            } else {
                for (Message message : messages)
                {
                    if (message.getCoreMessages() != null && !message.getCoreMessages().isEmpty())
                        continue;

                    int[] idInfo = MainActivity.parseMessageID(message.id, false);
                    // The two numbers come from parseMessageID and are used as given; fixWarning
                    // treats them as 1-based.
                    errors.add(new String[] { "EMPTY_MESSAGE", idInfo[0] + "", idInfo[1] + "" });
                }
            }
        }

        for (int[] err : MakerActionManager.getInvalidActions())
            errors.add(new String[] { "INVALID_ACTION", (err[0] + 1) + "", (err[1] + 1) + "", (err[2] + 1) + "" });

        return errors;
    }

    public static Bitmap getChapterBitmap(Context context, int index)
    {
        int chCount = story().chapterList.size();

        // An index outside the list gives null instead of an exception.
        if (index < 0 || index >= chCount)
            return null;

        Chapter chapter = story().chapterList.get(index);
        if (chapter != null)
            return getChapterBitmap(context, chapter);

        return null;
    }

    /**
     * The picture comes from the chat buddy stored under the chapter's msgrName; null when the
     * name is missing or no buddy matches.
     */
    public static Bitmap getChapterBitmap(Context context, Chapter chapter)
    {
        if (chapter.msgrName != null)
        {
            ChatBuddy chatBuddy = story().msgrMap.get(chapter.msgrName);
            if (chatBuddy != null)
                return chatBuddy.getBitmap(context);
        }

        return null;
    }

    public static ChatBuddy getChatBuddy(String id)
    {
        if (id == null)
            return null;

        return story().msgrMap.get(id);
    }

    /**
     * Without exceptID, only map keys are checked. With exceptID, each buddy's full name is
     * compared and the entry under exceptID is skipped, so keeping a buddy's own name is not
     * reported as taken.
     */
    public static boolean isFullNameOccupied(String full, String exceptID)
    {
        if (exceptID == null)
            return story().msgrMap.containsKey(full);
        else {
            for (Map.Entry<String, ChatBuddy> entry : story().msgrMap.entrySet())
                if (entry.getValue().full.equals(full) && !entry.getKey().equals(exceptID))
                    return true;

            return false;
        }
    }

    /**
     * Counts chapters whose msgrName equals msgrId, leaving out the chapter whose id is exceptId.
     */
    public static int getCharacterUsersCount(String msgrId, int exceptId)
    {
        int result = 0;

        for (Chapter chapter : story().chapterList)
            if (chapter.id != exceptId)
                if (chapter.msgrName != null && chapter.msgrName.equals(msgrId))
                    result++;

        return result;
    }

    /**
     * For each buddy, every chapter whose msgrName equals the buddy's key gets the buddy's full
     * name, nick, picture link and yes/no custom flags; afterwards msgrName holds the full name,
     * not the key.
     */
    public static void registerCharacters()
    {
        for (Map.Entry<String, ChatBuddy> entry : story().msgrMap.entrySet())
        {
            ChatBuddy chatBuddy = entry.getValue();

            for (Chapter chapter : story().chapterList)
            {
                if (!entry.getKey().equals(chapter.msgrName))
                    continue;

                // The chapter is written back at id minus one, which is its own slot while ids
                // follow updateChapters numbering.
                int i = chapter.id - 1;
                chapter.msgrName = chatBuddy.full;
                chapter.msgrNick = chatBuddy.nick;
                chapter.msgrDp = chatBuddy.getLink();
                chapter.rawBoolCustom = chatBuddy.customName ? "yes" : "no";
                chapter.rawBoolCustomDp = chatBuddy.customPic ? "yes" : "no";
                story().chapterList.set(i, chapter);
            }
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        init();

        // The dialog shows on every resume until "Understood" writes false; "Read Later" leaves
        // the flag set, so it comes back.
        if (Utils.prefs(this).getBoolean("oome_precaution", true))
        {
            new MaterialDialog.Builder(this)
                    .title("PRECAUTION")
                    .content(R.string.oome_precaution)
                    .positiveText("Understood")
                    .onPositive((dialog, which) -> {
                        SharedPreferences.Editor editor = Utils.prefs(MakerStoryActivity.this).edit();
                        editor.putBoolean("oome_precaution", false);
                        editor.commit();
                    })
                    .negativeText("Read Later")
                    .show();
        }
    }

    /**
     * Does not call super.finish: it clears the backup record, releases sounds and starts the
     * final save; closing is left to superFinish.
     */
    @Override
    public void finish()
    {
        removePreservedStory(this);

        SoundManager.recycle();

        new MakerSaveTask(this).execute();
    }

    /**
     * Closes the screen, clears interstitial callbacks, then shows an interstitial ad only if one
     * is loaded.
     */
    public void superFinish() { super.finish(); Appodeal.setInterstitialCallbacks(null); if (Utils.isAppodealLoaded(Appodeal.INTERSTITIAL)) Appodeal.show(this, Appodeal.INTERSTITIAL); }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
    }

    /**
     * Uses story(), so it reports false without trying a restore.
     */
    public static boolean hasStory() { return story() != null; }
}
