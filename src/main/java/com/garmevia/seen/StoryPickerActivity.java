/*
 * Lists playable stories and imports new ones from ZIP files, showing a banner ad while open.
 * onCreate starts a StoryCollectionTask, which hands back a map from location to loader through
 * load. load sorts the stories by name and adds one row per unlocked story. Choosing a story comes
 * back through play, which starts the game and closes the picker. Imports go through extractStory,
 * which checks the archive and its ID and replaces any story with the same ID; only a clean import
 * triggers a fresh collection.
 */
package com.garmevia.seen;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.LinearLayout;

import com.appodeal.ads.Appodeal;
import com.garmevia.seen.util.FileDialog;
import com.garmevia.seen.util.StoryCollectionTask;
import com.garmevia.seen.util.StoryCollector;
import com.garmevia.seen.util.StoryTask;
import com.garmevia.seen.util.Utils;
import com.garmevia.seen.view.SnackView;
import com.garmevia.seen.view.StoryPickerView;
import com.garmevia.seen.xml.Story;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Map;
import java.util.TreeMap;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.FileHeader;

public class StoryPickerActivity extends Activity implements StoryCollector, StoryTask.StoryTaskHelper{

    private LinearLayout lly;
    private SnackView snack;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_story_picker);

        // Appodeal is set up through MenuActivity before the banner check below.
        MenuActivity.initAppodeal(this);

        lly = findViewById(R.id.llyStoryp);
        snack = findViewById(R.id.snackView);

        if(Utils.isAppodealLoaded(Appodeal.BANNER))
            Appodeal.show(this, Appodeal.BANNER_VIEW);

        new StoryCollectionTask(this).execute();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The check is for BANNER, but BANNER_VIEW is the type shown.
        if(Utils.isAppodealLoaded(Appodeal.BANNER))
            Appodeal.show(this, Appodeal.BANNER_VIEW);
    }

    @Override
    public void finish() {
        super.finish();

        // The banner is hidden however the activity closes, including the finish called from play.
        Appodeal.hide(this, Appodeal.BANNER);
    }

    /**
     * Takes a View so it fits a click handler, and runs the normal back handling.
     */
    public void onBackPressed(View target){
        super.onBackPressed();
    }

    @Override
    public void load(Map<String, Story.Loader> map) {
        // Clearing first lets load run again after an import without duplicating rows.
        lly.removeAllViews();

        // Sorted by story name
        Map<String, String> sorted = new TreeMap<>();

        // TreeMap orders the list by display name; the location after it keeps stories that share
        // a name apart.
        for(Map.Entry<String, Story.Loader> entry : map.entrySet()){
            String name = entry.getValue().name(), location = entry.getKey();

            // Keys starting with '@' skip the lock check
            if(location.charAt(0) != '@')
                if (Story.isLocked(this, location))
                    continue;

            // Example: two stories named Night at locations a and b become Night\0a and Night\0b.
            // Because NUL sorts before any other character, Night also sorts before Nights.
            sorted.put(name + '\0' + location, location);
        }

        for(Map.Entry<String, String> entry : sorted.entrySet()){
            String location = entry.getValue();
            // The loader is fetched again by location, because the sorted map keeps only locations
            // as values.
            Story.Loader loader = map.get(location);

            if(location.charAt(0) != '@')
                if (Story.isLocked(this, location))
                    continue;

            StoryPickerView view = new StoryPickerView(this);
            view.load(loader, location, this);
            lly.addView(view);
        }
    }

    @Override
    public void play(Intent intent) {
        startActivity(intent);
        finish();
    }

    @Override
    public void showNegativeSnack(String msg) {
        snack.setColorByLevel(SnackView.LEVEL_NEGATIVE);
        snack.pop(msg);
    }

    public void importStory(View target){
        String baseDir = Environment.getExternalStorageDirectory() + "//DIR//";
        File fbase = new File(baseDir);
        FileDialog fd = new FileDialog(this, fbase, ".zip");
        fd.addFileListener((File f) -> {
            String msg = extractStory(f.getAbsolutePath());

            if(msg != null){
                // First character is the snack level, the rest is the message
                int level = Integer.valueOf(msg.substring(0, 1));
                msg = msg.substring(1);
                snack.setColorByLevel(level);
                snack.pop(msg);
            } else new StoryCollectionTask(this).execute();
        });
        fd.showDialog();
    }

    public String extractStory(String zipPath){
        return extractStory(this, new File(zipPath));
    }

    /**
     * Returns null on a clean import, otherwise a message prefixed with its snack level.
     */
    public static String extractStory(Context context, File file){
        try {
            ZipFile zf = new ZipFile(file);

            FileHeader fhSt = zf.getFileHeader("story.xml");
            FileHeader fhID = zf.getFileHeader("story_id.txt");

            // Both entries must sit at the archive root under these exact names, otherwise a
            // message with prefix 0 is returned.
            if(fhSt == null || fhID == null) return "0Invalid ZIP file";

            InputStream isID = zf.getInputStream(fhID);
            // streamToString reads the whole entry and closes its stream.
            String id = streamToString(isID);

            // One trailing newline is removed. streamToString adds one per line, so a multi-line
            // id keeps its inner newlines. An empty file leaves the id empty.
            int li = id.length() - 1;

            // Example: a file holding abc and a line break becomes abc\n after streamToString and
            // is trimmed to abc.
            if(li >= 0 && id.charAt(li) == '\n')
                id = id.substring(0, li);

            String storyDir = Story.getStoryDirectory(context, id);
            File fDir = new File(storyDir);

            // The story folder must sit directly inside the stories folder
            File storiesDir = new File(Story.getStoryDirectory(context, "story")).getCanonicalFile().getParentFile();
            File target = fDir.getCanonicalFile();

            if(storiesDir == null || !storiesDir.equals(target.getParentFile()))
                return "0Invalid story ID";

            String targetPath = target.getPath();

            // Every entry name must resolve inside the target folder. The separator suffix keeps a
            // sibling such as abcd from passing for abc.
            for(Object o : zf.getFileHeaders()){
                String entryPath = new File(target, ((FileHeader) o).getFileName()).getCanonicalPath();

                if(!entryPath.equals(targetPath) && !entryPath.startsWith(targetPath + File.separator))
                    return "0Invalid ZIP file";
            }

            String msg = null;

            // An existing copy is removed file by file before the folder itself, because
            // File.delete only removes empty directories.
            if(fDir.exists()){
                File[] files = fDir.listFiles();

                for(File a : files)
                    a.delete();

                fDir.delete();

                msg = "1Story with same ID was overwritten";
            }

            fDir.mkdir();
            // The listing's cached summary of an earlier copy is dropped with it
            Story.getCacheLoaderFile(context, "@" + id).delete();

            // Extraction runs only after all the checks above have passed.
            zf.extractAll(storyDir);

            return msg;
        } catch (ZipException e) {
            e.printStackTrace();
            // Library and I/O failures come back as level 0 messages carrying the exception text,
            // so callers never receive an exception.
            return "0" + e.getMessage();
        } catch (IOException e) {
            e.printStackTrace();
            return "0" + e.getMessage();
        }
    }

    private static String streamToString(InputStream s) {
        // Reads line by line with the platform default charset, and every line, the last included,
        // gets a line break.
        BufferedReader br = new BufferedReader(new InputStreamReader(s));
        StringBuilder sb = new StringBuilder();
        String line;

        try{
            while((line = br.readLine()) != null){
                sb.append(line).append('\n');
            }
        } catch (IOException e) { e.printStackTrace(); }
        finally {
            try {
                // The stream is closed even when reading fails, and whatever was read so far is
                // still returned.
                s.close();
            } catch (IOException e) { e.printStackTrace(); }
        }

        return sb.toString();
    }

    @Override
    public Context getContext() {
        return this;
    }
}
