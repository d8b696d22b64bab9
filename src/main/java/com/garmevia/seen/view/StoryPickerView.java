/*
 * A list entry for choosing a story. load fills in the name, author and thumbnail and wires a tap
 * that opens the story dialog when the story's version code is supported. Locations starting with
 * '@' also get a long press that offers deletion. Deleting removes the story folder and reruns the
 * collection task with the same activity. getGradient is a static colour blend that
 * StoryLabelView's background animation also uses.
 */
package com.garmevia.seen.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.garmevia.seen.MainActivity;
import com.garmevia.seen.MakerFragment;
import com.garmevia.seen.R;
import com.garmevia.seen.StoryPickerActivity;
import com.garmevia.seen.util.StoryCollectionTask;
import com.garmevia.seen.util.StoryDialog;
import com.garmevia.seen.util.Utils;
import com.garmevia.seen.xml.Story;

public class StoryPickerView extends RelativeLayout {
    private ImageView imgThumb;
    private TextView txtHead, txtFoot;
    /**
     * Set by load and read by onLongClick, so load must run before any long press.
     */
    private String storyLoc;

    public StoryPickerView(Context context) {
        super(context);
        init();
    }

    private void init() {
        inflate(getContext(), R.layout.view_storyp, this);

        imgThumb = findViewById(R.id.imgStoryp);
        txtHead = findViewById(R.id.txtStorypHead);
        txtFoot = findViewById(R.id.txtStorypFoot);
    }

    public void load(Story.Loader loader, String storyLoc, StoryPickerActivity activity) {
        txtHead.setText(loader.name());
        txtFoot.setText(loader.author());
        Bitmap thumbnail = loader.thumbnail(getContext(), storyLoc);

        this.storyLoc = storyLoc;
        if (thumbnail != null) {
            // Corners are rounded with radius 15; without a thumbnail, a built-in image is shown
            // instead.
            imgThumb.setImageDrawable(
                    Utils.withRoundedCorners(getResources(), 15, thumbnail)
            );
        } else {
            imgThumb.setImageResource(R.drawable.info_ch);
        }

        // An empty storyLoc throws StringIndexOutOfBoundsException here; only '@' locations get
        // the delete option.
        if (storyLoc.charAt(0) == '@')
            setOnLongClickListener(view -> onLongClick(activity));
        setOnClickListener(view -> {
            // Version codes above SKV_READ (9) are refused and only show a snack.
            if (loader.verCode() <= MainActivity.SKV_READ) {
                StoryDialog dialog = new StoryDialog(activity, storyLoc, loader, activity);
                dialog.preloadThumbnail(thumbnail);
                dialog.show();
            }
            else activity.showNegativeSnack("The story needs a newer version of Seen");
        });
    }

    public boolean onLongClick(StoryPickerActivity activity) {
        Context c = getContext();
        // This trimmed local copy shadows the field, and it is the one checked and deleted.
        String storyLoc = MakerFragment.trimStoryLocation(this.storyLoc);
        String yourStory = MakerFragment.isUserGeneratedStory(c, storyLoc) ? ", which is your own story" : "";

        new MaterialDialog.Builder(c)
                .title("Delete Story")
                .content("Are you sure you want to delete " + txtHead.getText() + " by " + txtFoot.getText() + yourStory + "?")
                .positiveText(R.string.yes)
                .negativeText(R.string.no)
                .onPositive((dialog, which) -> {
                    MakerFragment.deleteStoryFolder(c, storyLoc);
                    new StoryCollectionTask(activity).execute();
                })
                .show();

        // True consumes the long press so no click follows it.
        return true;
    }

    /**
     * Blends each RGB channel linearly by ratio and returns an opaque colour, dropping alpha. For
     * example, red 0 to 255 at 0.5 gives 0 + (int)127.5 = 127, since the cast truncates. With
     * ratio between 0 and 1, each channel stays between the two inputs.
     */
    public static int getGradient(final int color1, final int color2, final float ratio) {
        final int[] r = new int[]{Color.red(color1), Color.red(color2)};
        final int[] g = new int[]{Color.green(color1), Color.green(color2)};
        final int[] b = new int[]{Color.blue(color1), Color.blue(color2)};

        return Color.rgb(r[0] + (int) ((r[1] - r[0]) * ratio), g[0] + (int) ((g[1] - g[0]) * ratio), b[0] + (int) ((b[1] - b[0]) * ratio));
    }
}
