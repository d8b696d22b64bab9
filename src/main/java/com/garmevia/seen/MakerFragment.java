package com.garmevia.seen;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.garmevia.seen.maker.MakerHelpActivity;
import com.garmevia.seen.maker.MakerStoryActivity;
import com.garmevia.seen.maker.MakerStoryEditActivity;
import com.garmevia.seen.maker.media.MakerMediaManager;
import com.garmevia.seen.util.Utils;
import com.garmevia.seen.view.StoryView;
import com.garmevia.seen.xml.Story;

import org.simpleframework.xml.core.Persister;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/**
 * Maker tab in the menu. While the Story Maker is not bought it only shows the lock; otherwise it
 * lists the user's own stories and starts new ones. Its statics hold the story folders, the own
 * stories list and the lock flags of the maker's shop items.
 */
public class MakerFragment extends Fragment {
    private static final String PREFS_KEY_LOCKED = "maker_locked";
    private static final String PREFS_KEY_TYPOSHIELD_LOCKED = "maker_typoshield_locked";
    private static final String PREFS_KEY_AUTOTYPE_LOCKED = "maker_autotype_locked";
    // Own stories as "@id" locations, comma separated (ids hold letters and digits only)
    private static final String PREFS_KEY_STORIES = "maker_stories";

    private View root;
    private View lock, content;
    private LinearLayout lly;
    private TextView overlay;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (root != null) return root;

        View v = inflater.inflate(R.layout.fragment_maker, container, false);

        lock = v.findViewById(R.id.llyMakerLocked);
        content = v.findViewById(R.id.rlyMakerContent);
        lly = v.findViewById(R.id.llyMakerStories);
        overlay = v.findViewById(R.id.txtMakerOverlay);

        v.findViewById(R.id.txtFbotMakerNew).setOnClickListener(view -> newStory());
        v.findViewById(R.id.txtFbotMakerHelp).setOnClickListener(view ->
                startActivity(new Intent(getActivity(), MakerHelpActivity.class)));

        root = v;

        init();

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        init();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // The maker may have been bought in the shop tab meanwhile.
        if (!hidden) init();
    }

    /**
     * Does nothing before the view exists. Rebuilds the list of own stories, or shows only the
     * lock while the maker is not bought.
     */
    public void init() {
        if (root == null || getActivity() == null) return;

        Context c = getActivity();
        boolean locked = isLocked(c);

        lock.setVisibility(locked ? View.VISIBLE : View.GONE);
        content.setVisibility(locked ? View.GONE : View.VISIBLE);
        lly.removeAllViews();

        if (locked) return;

        for (String loc : getStoryLocations(c)) {
            Story.Loader loader = Story.getLoader(c, loc);
            if (loader.isFailed()) continue;

            StoryView sv = new StoryView(c, (MenuActivity) getActivity());
            sv.load(loader.thumbnail(c, loc), loader, loc);
            lly.addView(sv);
        }

        Story.Loader.flush();
        overlay.setVisibility(lly.getChildCount() == 0 ? View.VISIBLE : View.GONE);
    }

    private void newStory() {
        // No story loaded means the edit screen makes a new one.
        MakerStoryActivity.setStory(null);
        MakerMediaManager.unplug();
        startActivity(new Intent(getActivity(), MakerStoryEditActivity.class));
    }

    public static boolean isLocked(Context context) {
        return !ShopFragment.unlockAll() && Utils.prefs(context).getBoolean(PREFS_KEY_LOCKED, true);
    }

    public static void setLocked(Context context, boolean locked) {
        Utils.prefs(context).edit().putBoolean(PREFS_KEY_LOCKED, locked).commit();
    }

    public static boolean isTypoShieldLocked(Context context) {
        return !ShopFragment.unlockAll() && Utils.prefs(context).getBoolean(PREFS_KEY_TYPOSHIELD_LOCKED, true);
    }

    public static void setTypoShieldLocked(Context context, boolean locked) {
        Utils.prefs(context).edit().putBoolean(PREFS_KEY_TYPOSHIELD_LOCKED, locked).commit();
    }

    public static boolean isAutoTypeLocked(Context context) {
        return !ShopFragment.unlockAll() && Utils.prefs(context).getBoolean(PREFS_KEY_AUTOTYPE_LOCKED, true);
    }

    public static void setAutoTypeLocked(Context context, boolean locked) {
        Utils.prefs(context).edit().putBoolean(PREFS_KEY_AUTOTYPE_LOCKED, locked).commit();
    }

    /**
     * Folder of a story under the app's external files, the root Story.collect lists; null when
     * external storage is not available. The folder is not created.
     */
    public static String dir(Context context, String folder) {
        File root = context.getExternalFilesDir(null);
        return root == null ? null : new File(root, folder).getAbsolutePath();
    }

    public static File cache(Context context, String name) {
        return new File(context.getCacheDir(), name);
    }

    /**
     * Letters and digits only, so it works as a folder, zip and database key.
     */
    public static String generateStoryID() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    public static String generateResourceName() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    /**
     * Canonical "@id" form of a story location.
     */
    public static String trimStoryLocation(String location) {
        location = location.trim();
        return location.startsWith("@") ? location : "@" + location;
    }

    public static String[] getStoryLocations(Context context) {
        String s = Utils.prefs(context).getString(PREFS_KEY_STORIES, "");
        return s.isEmpty() ? new String[0] : s.split(",");
    }

    private static void setStoryLocations(Context context, List<String> locations) {
        Utils.prefs(context).edit().putString(PREFS_KEY_STORIES, TextUtils.join(",", locations)).commit();
    }

    public static boolean isUserGeneratedStory(Context context, String location) {
        return Arrays.asList(getStoryLocations(context)).contains(trimStoryLocation(location));
    }

    public static void addStoryLocation(Context context, String location) {
        List<String> locations = new ArrayList<>(Arrays.asList(getStoryLocations(context)));
        location = trimStoryLocation(location);

        if (!locations.contains(location)) {
            locations.add(location);
            setStoryLocations(context, locations);
        }
    }

    /**
     * Makes the folder of a new maker story and lists it as the user's own.
     */
    public static void makeStoryFolder(Context context, String location) {
        new File(Story.getStoryDirectory(context, location)).mkdirs();
        addStoryLocation(context, location);
    }

    /**
     * Writes story.xml into the folder of the location and the media list next to the media (the
     * story's own folder). Backups do not count as a new build.
     */
    public static void saveStory(Context context, Story story, String location) {
        File dir = new File(Story.getStoryDirectory(context, location));
        dir.mkdirs();

        if (!location.equals(MakerStoryActivity.TEMP_STORY_LOCATION))
            story.onSave();

        try {
            new Persister().write(story, new File(dir, "story.xml"));
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }

        Story.getCacheLoaderFile(context, location).delete();

        if (MakerMediaManager.isPlugged())
            MakerMediaManager.getMetadata().writeMetadata(context, story.getLocation());
    }

    /**
     * Deletes the folder of the location with its loader cache, and drops it from the own stories.
     */
    public static void deleteStoryFolder(Context context, String location) {
        location = trimStoryLocation(location);
        deleteRecursive(new File(Story.getStoryDirectory(context, location)));
        Story.getCacheLoaderFile(context, location).delete();

        List<String> locations = new ArrayList<>(Arrays.asList(getStoryLocations(context)));
        if (locations.remove(location))
            setStoryLocations(context, locations);
    }

    private static void deleteRecursive(File file) {
        File[] files = file.listFiles();
        if (files != null)
            for (File f : files)
                deleteRecursive(f);
        file.delete();
    }
}
