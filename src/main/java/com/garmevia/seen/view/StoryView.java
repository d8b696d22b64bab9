/*
 * A card for one of the user's stories in the maker list. load shows its thumbnail, name and
 * author and records its chapter count and location. A tap opens the story for editing through
 * StoryMakerTask, and the overflow menu offers play, delete and export. Export lets the user pick
 * a directory and calls the static compressStory, which writes story_id.txt into the story folder
 * and zips the folder's files there. compressStory reports failure as a message string rather than
 * an exception. The hosting MenuActivity receives snacks, activity results and the refresh after a
 * delete.
 */
package com.garmevia.seen.view;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Environment;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.garmevia.seen.MakerFragment;
import com.garmevia.seen.MenuActivity;
import com.garmevia.seen.R;
import com.garmevia.seen.util.FileDialog;
import com.garmevia.seen.util.StoryMakerTask;
import com.garmevia.seen.util.Utils;
import com.garmevia.seen.xml.Savegame;
import com.garmevia.seen.xml.Story;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.util.Zip4jConstants;

public class StoryView extends FrameLayout {
    private ImageView img;
    private TextView txtName, txtAuthor;
    private ImageButton overflow;

    private int chapterCount;
    private String extLoc;

    private MenuActivity activity;

    public StoryView(Context context, MenuActivity activity) {
        super(context);
        // Stays -1 until load runs, so play answers an unloaded card with the no-chapters snack.
        chapterCount = -1;
        inflate(context, R.layout.view_story, this);

        this.activity = activity;

        img = findViewById(R.id.imgStory);
        txtName = findViewById(R.id.txtStory1);
        txtAuthor = findViewById(R.id.txtStory2);
        overflow = findViewById(R.id.imgStoryOverflow);

        txtName.setTextColor(Color.BLACK);

        setOnClickListener(view -> edit());
        overflow.setOnClickListener(view -> {
            PopupMenu popup = new PopupMenu(context, overflow);
            popup.getMenuInflater().inflate(R.menu.story, popup.getMenu());
            popup.setOnMenuItemClickListener(item -> {
                switch (item.getItemId()) {
                    case R.id.menuStoryPlay:
                        play();
                        return true;
                    case R.id.menuStoryDelete:
                        delete();
                        return true;
                    case R.id.menuStoryExport:
                        export();
                        return true;
                }

                return false;
            });

            popup.show();
        });
    }

    public void load(Bitmap thumbnail, Story.Loader loader, String extLoc) {
        // Padding goes only around the fallback image; it is set back to 0 with a thumbnail so a
        // reloaded card doesn't keep it.
        int px = 0;
        if (thumbnail != null) img.setImageBitmap(thumbnail);
        else {
            img.setImageResource(R.drawable.info_ch);
            px = Utils.toPxInt(10);
        }

        img.setPadding(px, px, px, px);
        txtName.setText(loader.name());
        txtAuthor.setText(loader.author());

        chapterCount = loader.chapterCount();
        this.extLoc = extLoc;
    }

    public void edit() {
        new StoryMakerTask(this, extLoc).execute();
    }

    /**
     * Lets the editing task launch activities through the hosting activity with a fixed request
     * code.
     */
    public void startActivityForResult(Intent intent) {
        activity.startActivityForResult(intent, 69);
    }

    public void popSnack(String msg) {
        activity.showSnack(msg);
    }

    public void play() {
        Context c = getContext();

        if (chapterCount > 0) {
            // A negative index from Savegame.getBestIndex means no save slot can be used, reported
            // with the maximum save count; otherwise the story is queued on the save fragment with
            // a new Savegame.
            if (Savegame.getBestIndex(c) >= 0) {
                activity.getSaveFragment().queue(extLoc, new Savegame(c));
            }
            else {
                int maxSaves = Savegame.getMaxSaves(c);
                activity.showSnack(c.getString(R.string.max_save_error, maxSaves));
            }
        }
        else activity.showSnack("Story has no chapters yet");
    }

    public void delete() {
        String title = txtName.getText().toString(), creator = txtAuthor.getText().toString();

        new MaterialDialog.Builder(activity)
                .title("Delete Story")
                .content("Are you sure you want to delete " + title + " by " + creator + "?")
                .positiveText(R.string.yes)
                .negativeText(R.string.no)
                .onPositive((dialog, which) -> {
                    MakerFragment.deleteStoryFolder(getContext(), extLoc);
                    activity.getMakerFragment().init();
                })
                .show();
    }

    public void export() {
        File dirDLs = new File(Environment.getExternalStorageDirectory() + "//DIR//");
        FileDialog dialog = new FileDialog(activity, dirDLs, "", true);

        dialog.addDirectoryListener(file -> {
            // compressStory returns null on success and an error message otherwise, which picks
            // the positive or plain snack.
            String errorMsg = compressStory(file.getAbsolutePath());

            if (errorMsg == null)
                activity.showSnack("Successfully exported", SnackView.LEVEL_POSITIVE);
            else activity.showSnack(errorMsg);
        });

        dialog.showDialog();
    }

    public String compressStory(String relDirectory) {
        return compressStory(getContext(), extLoc, relDirectory);
    }

    public static String compressStory(Context context, String extLoc, String relDirectory) {
        String directory = Story.getStoryDirectory(context, extLoc);
        File storyIdFile = new File(directory + File.separator + "story_id.txt");
        // Drops the first character of the location, so "@abc" gives the id "abc" and the archive
        // name "Seen Story abc.zip".
        String storyId = extLoc.substring(1);

        try {
            // Written before the folder is listed, so the id file is packed into the archive too;
            // it is left in the story folder afterwards.
            PrintWriter pw = new PrintWriter(storyIdFile, "UTF-8");
            pw.println(storyId);
            pw.close();
        } catch (IOException e) {
            e.printStackTrace();
            return "Temp file error occurred";
        }

        try {
            String filename = "Seen Story " + storyId + ".zip";
            String destination = relDirectory + File.separator + filename;

            ZipFile zip = new ZipFile(destination);

            ZipParameters params = new ZipParameters();
            File relPath = new File(destination);
            // Any earlier archive at the destination path is deleted before the new one is
            // created.
            if (relPath.exists()) relPath.delete();
            ArrayList<File> files = new ArrayList<>();

            // Only the folder's direct entries are listed. If the folder is missing, listFiles
            // returns null, addAll throws, and the catch below returns the compression error
            // message.
            Collections.addAll(files, new File(directory).listFiles());

            // deflate, maximum compression level
            params.setCompressionMethod(Zip4jConstants.COMP_DEFLATE);
            params.setCompressionLevel(Zip4jConstants.DEFLATE_LEVEL_ULTRA);
            zip.createZipFile(files, params);

            return null;
        } catch (Exception e) {
            e.printStackTrace();
            return "Compression error occurred";
        }
    }
}
