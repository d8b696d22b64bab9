/*
 * Shows a Chapter as a card with its picture, name and id line. The plain Context constructor only
 * builds the display. The MakerStoryActivity constructor also adds the overflow menu and
 * long-click editing, and sets the activity that edit and promptRemoval use. A click opens the
 * chapter for viewing, while the menu's edit item and a long click open it for editing.
 */
package com.garmevia.seen.view;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.garmevia.seen.R;
import com.garmevia.seen.maker.MakerChapterActivity;
import com.garmevia.seen.maker.MakerChapterEditActivity;
import com.garmevia.seen.maker.MakerStoryActivity;
import com.garmevia.seen.xml.Chapter;

public class ChapterView extends FrameLayout {
    RelativeLayout container;
    ImageView img, overflow;
    TextView txtHead, txtFoot;

    Chapter chapter;
    MakerStoryActivity activity;
    PopupMenu popup;

    public ChapterView(Context context, Chapter chapter) {
        super(context);
        this.chapter = chapter;
        // init must run before anything touches the views, since setOnClickListener forwards to
        // container.
        init();
    }

    public ChapterView(MakerStoryActivity context, Chapter chapter) {
        this((Context) context, chapter);
        activity = context;
        // overflow is already found here because the delegated constructor ran init.
        popup = new PopupMenu(context, this.overflow);
        this.popup.inflate(R.menu.chapter);
        popup.setOnMenuItemClickListener(item -> {
            switch(item.getItemId()) {
                case R.id.menuChapterEdit:
                    edit(true);
                    return true;
                case R.id.menuChapterDelete:
                    promptRemoval();
                    return true;
            }

            return false;
        });

        this.setOnLongClickListener(view -> {
            edit(true);
            return true;
        });
    }

    private void init() {
        inflate(getContext(), R.layout.view_chapter, this);
        container = findViewById(R.id.rlyVssContainer);
        img = findViewById(R.id.imgChapter);
        overflow = findViewById(R.id.imgChapterOverflow);
        txtHead = findViewById(R.id.txtChapterHead);
        txtFoot = findViewById(R.id.txtChapterFoot);

        if(chapter != null) {
            // A missing picture falls back to the default image, and the chapter's msgrDp is set
            // to "default" to match.
            Bitmap bitmap = MakerStoryActivity.getChapterBitmap(getContext(), chapter);
            if(bitmap != null) {
                img.setImageBitmap(bitmap);
            } else {
                img.setImageResource(R.drawable.default_dp_maker);
                chapter.msgrDp = "default";
            }
            txtHead.setText(chapter.name);
            txtFoot.setText(getContext().getString(R.string.save_chapter_info, chapter.id));
        }

        // popup and activity are set only by the MakerStoryActivity constructor, so the overflow
        // and click actions rely on it.
        overflow.setOnClickListener(view -> popup.show());
        this.setOnClickListener(view -> {
            edit(false);
        });
    }

    /**
     * Clicks are routed to the inner container instead of the frame itself.
     */
    @Override
    public void setOnClickListener(OnClickListener l) {
        container.setOnClickListener(l);
    }

    public void promptRemoval() {
        // The chapter is removed by the owning activity only after the user confirms.
        new MaterialDialog.Builder(getContext())
                .title(R.string.del_chapter)
                .content(R.string.del_chapter_conf, chapter.id)
                .positiveText(R.string.yes)
                .negativeText(R.string.no)
                .onPositive((dialog, which) -> activity.removeChapter(chapter)).show();
    }

    public void edit(boolean allowEdit) {
        Intent intent;
        Class cls = allowEdit
                ? MakerChapterEditActivity.class
                : MakerChapterActivity.class;

        intent = new Intent(activity, cls);
        // Chapter ids are 1-based and the extra is 0-based, e.g. id 3 sends 2.
        intent.putExtra("chindex", chapter.id - 1);

        activity.startActivity(intent);
    }

    public void hideOverflow() {
        // INVISIBLE keeps the icon's space in the layout.
        overflow.setVisibility(INVISIBLE);
    }
}
