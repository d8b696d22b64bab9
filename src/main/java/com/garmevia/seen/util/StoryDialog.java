/*
 * Builds the details dialog for a story, opened either from the story picker for a new start or
 * from a saved game. load copies the loader's metadata and, for saves, the progress fields. init
 * then builds the layout and button callbacks once, and show displays the built dialog with any
 * preloaded thumbnail. Confirming starts a StoryTask through whichever of the fragment or picker
 * was supplied. Finished saves are reset first, and saves older than the story's build ask for
 * confirmation. Save dialogs also offer deletion.
 */
package com.garmevia.seen.util;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.garmevia.seen.R;
import com.garmevia.seen.SaveFragment;
import com.garmevia.seen.StoryPickerActivity;
import com.garmevia.seen.maker.MakerChapterEditActivity;
import com.garmevia.seen.view.SaveView;
import com.garmevia.seen.xml.Savegame;
import com.garmevia.seen.xml.Story;

import java.text.ParseException;
import java.util.Date;

public class StoryDialog {
    private Context context;
    private Dialog dialog;
    private SaveFragment fragment;
    private StoryPickerActivity spa;
    private ImageView img;
    private Savegame save;
    private Bitmap bmp;
    private String title, author, description, language, translator, chatBuddy, lastPlayTime, storyTime, storyDate, chapterTitle;
    private int chapterNum, storyBuildNum, saveBuildNum;

    public StoryDialog(Context context, String storyLoc, Story.Loader loader, StoryPickerActivity sp) {
        this.context = context;
        spa = sp;
        load(loader);
        init(storyLoc);
    }

    /**
     * The save's loader is read into fields before Story.Loader.flush runs.
     */
    public StoryDialog(Context context, SaveView sv, SaveFragment sf) {
        this.context = context;
        save = sv.getSave();
        fragment = sf;
        load(sv.loader);
        Story.Loader.flush();
        init(save.storyLoc);
    }

    public void preloadThumbnail(Bitmap b) {
        bmp = b;
    }

    private void load(Story.Loader loader) {
        title = loader.name();
        author = loader.author();
        description = loader.description();
        language = loader.language();
        translator = loader.translator();
        storyBuildNum = loader.buildNumber();

        if(save != null) {
            // A finished save gives -1, shown as "Story Finished" with a Restart button.
            // Otherwise, with indChapterNo 2, an ongoing chapter shows 2 and a completed one shows
            // 3.
            chapterNum = save.finished ? -1 : save.indChapterNo + (save.chapterOngoing ? 0 : 1);
            chapterTitle = chapterNum >= 0 ? save.cacheChapterTitle : null;
            chatBuddy = save.ch_msgrName;
            lastPlayTime = save.lastPlayTime;
            storyTime = save.ch_realTime;
            storyDate = save.ch_date;
            saveBuildNum = save.getBuildNumber();

            // Reformats the stored story date to Savegame.DATE_FORMAT and keeps its first 10
            // characters. If parsing fails, the raw string stays.
            if(storyDate != null) try {
                Date date = MakerChapterEditActivity.SDF_DATE_XML.parse(storyDate);
                storyDate = Savegame.DATE_FORMAT.format(date);
                storyDate = storyDate.substring(0, 10);
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
    }

    private void init(final String storyLoc) {
        boolean lang = language != null;
        boolean trans = translator != null;

        String subtitle = "";
        subtitle += lang ? "Language: " + language + "\n" : "";
        subtitle += trans ? "Translator(s): " + translator + "\n" : "";
        // A blank line separates the language and translator block from what follows, but only
        // when at least one of them is present.
        subtitle += lang || trans ? "\n" : "";

        // Save details appear only for a save that has a story time.
        subtitle += save != null && storyTime != null
                ? "Chat Buddy: " + chatBuddy + "\n" +
                  "Last Played: " + lastPlayTime + "\n" +
                  "Story Date: " + storyDate + " " + storyTime + "\n\n"
                : "";

        subtitle += description;

        String chapter = "";
        // Picker dialogs leave the chapter line empty.
        if(spa == null) {
            chapter = chapterNum >= 0
                    ? "Chapter " + chapterNum + (chapterTitle != null ? " - " + chapterTitle : "")
                    : "Story Finished";
        }

        RelativeLayout rl = new RelativeLayout(context);
        RelativeLayout.inflate(context, R.layout.sdlg_story, rl);

        ((TextView) rl.findViewById(R.id.txtSdlgStoryTitle)).setText(title);
        ((TextView) rl.findViewById(R.id.txtSdlgStoryAuthor)).setText(author);
        ((TextView) rl.findViewById(R.id.txtSdlgStoryChapter)).setText(chapter);
        ((TextView) rl.findViewById(R.id.txtSdlgStoryExtra)).setText(subtitle);
        img = rl.findViewById(R.id.imgSdlgStory);

        MaterialDialog.Builder b = new MaterialDialog.Builder(context)
                .customView(rl, true)
                .positiveText(chapterNum < 0 ? "Restart" : "Play")
                .autoDismiss(false)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        // chapterNum is below 0 only for finished saves, so save is not null here.
                        // The slot is cleared and a fresh save is initialized at the same index.
                        if(chapterNum < 0) {
                            Savegame.clear(save.getIndex(), context);
                            Savegame s = new Savegame();
                            s.initialize(save.getIndex(), context);
                            queue(dialog, s);
                        } else if (save != null && saveBuildNum < storyBuildNum) {
                            new MaterialDialog.Builder(fragment.getActivity())
                                    .title(R.string.warning)
                                    .content(R.string.story_modification_warning)
                                    .positiveText(R.string.yes)
                                    .negativeText(R.string.no)
                                    .onPositive((dialog1, which1) -> queue(dialog, save))
                                    .show();
                        } else queue(dialog, save);
                    }

                    private void queue(MaterialDialog d, Savegame s) {
                        // The picker path has no save, so a new one is built from the context.
                        if(s == null) s = new Savegame(context);

                        // The fragment takes priority when both are set.
                        if (fragment != null) new StoryTask(fragment, storyLoc).execute(s);
                        else if (spa != null) new StoryTask(spa, storyLoc).execute(s);

                        d.dismiss();
                    }
                });

        // Only dialogs opened from a save fragment get the Delete button.
        if(save != null && fragment != null) {
            b.negativeText("Delete")
                    .onNegative((dialog, which) -> {
                        new MaterialDialog.Builder(context)
                                .title(R.string.del_convo)
                                .content(R.string.del_convo_conf)
                                .positiveText(R.string.yes)
                                .negativeText(R.string.no)
                                .onPositive((dialog1, which1) -> {
                                    // After deletion, the outer story dialog is dismissed as well.
                                    fragment.deleteSave(save.getIndex());
                                    dialog.dismiss();
                                }).show();
                    });
        }

        dialog = b.build();
    }

    public void show() {
        if(dialog != null) {
            // The thumbnail is applied at show time, so preloadThumbnail works whenever it is
            // called before show.
            if(bmp != null) img.setImageBitmap(bmp);
            dialog.show();
        }
    }
}
