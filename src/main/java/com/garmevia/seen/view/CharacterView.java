/*
 * Shows one chat character as a tile, or, with a null key, a tile for creating a new character.
 * Long presses and the new tile's tap open ChatBuddyDialog, refreshing the character list
 * afterwards when the host is MakerChapterEditActivity. The delete icon and a normal tap act only
 * in that activity. Selection is kept only as the background colour: select sets it and isSelected
 * reads it back.
 */
package com.garmevia.seen.view;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.garmevia.seen.R;
import com.garmevia.seen.maker.ChatBuddy;
import com.garmevia.seen.maker.MakerChapterEditActivity;
import com.garmevia.seen.maker.MakerStoryActivity;
import com.garmevia.seen.maker.dialog.ChatBuddyDialog;
import com.garmevia.seen.util.Utils;

public class CharacterView extends RelativeLayout {
    ImageView img, imgDel;
    TextView txt;
    Activity activity;

    /**
     * Character key; null marks the tile that creates a new character.
     */
    String key;

    public CharacterView(Activity activity, String key) {
        super(activity);
        this.activity = activity;
        this.key = key;

        init();
        load();
    }

    private void init() {
        inflate(activity, R.layout.view_character, this);
        img = findViewById(R.id.imgChar);
        txt = findViewById(R.id.txtChar);
        imgDel = findViewById(R.id.imgCharDel);
    }

    public void load() {
        OnClickListener l;
        OnLongClickListener ll = view -> {
            // The new-character tile has nothing to edit, so the long press is not consumed.
            if(key == null) return false;

            ChatBuddyDialog dialog = new ChatBuddyDialog(activity, key);
            dialog.setOnSuccessListener(() -> {
                // Rebuilds the tiles after an edit so the key, name and picture are current.
                if(activity instanceof MakerChapterEditActivity)
                    ((MakerChapterEditActivity) activity).reloadCharacterList();
            });
            dialog.show();

            return true;
        };

        if(key == null) {
            img.setVisibility(GONE);
            imgDel.setVisibility(GONE);
            txt.setText(R.string.new_character);
            l = view -> {
                // key is null here, so the dialog starts empty for a new character.
                ChatBuddyDialog dialog = new ChatBuddyDialog(activity, key);
                dialog.setOnSuccessListener(() -> {
                    if(activity instanceof MakerChapterEditActivity) {
                        ((MakerChapterEditActivity) activity).reloadCharacterList();
                    }
                });
                dialog.show();
            };
            // The outline is hidden on the new-character tile.
            findViewById(R.id.outlineChar).setVisibility(INVISIBLE);
        } else {
            // The buddy may be null; the delete dialog then names the key instead.
            ChatBuddy buddy = MakerStoryActivity.getChatBuddy(key);
            img.setVisibility(VISIBLE);
            imgDel.setVisibility(VISIBLE);
            imgDel.setOnClickListener(view -> {
                // Deletion works only inside MakerChapterEditActivity; elsewhere the icon does
                // nothing.
                if(activity instanceof MakerChapterEditActivity) {
                    new MaterialDialog.Builder(getContext())
                            .title(R.string.del_char)
                            .content(R.string.del_char_conf, buddy == null ? key : buddy.full)
                            .positiveText(R.string.yes)
                            .negativeText(R.string.no)
                            .onPositive((dialog, which) -> {
                                ((MakerChapterEditActivity) activity).attemptCharacterRemoval(key);
                            }).show();
                }
            });
            // Without a buddy the name and picture keep their layout defaults.
            if(buddy != null) {
                txt.setText(buddy.full);
                Bitmap bitmap = buddy.getBitmap(activity);
                if(bitmap != null) {
                    // The picture is shown cropped to a circle.
                    img.setImageDrawable(Utils.toCircle(activity, bitmap));
                } else img.setImageResource(R.drawable.default_dp);
            }
            l = view -> {
                // Tapping a tile that is already selected does nothing, so the activity is not
                // notified twice.
                if(activity instanceof MakerChapterEditActivity && !isSelected()) {
                    ((MakerChapterEditActivity) activity).onCharacterChoose(this);
                }
            };
        }

        setOnClickListener(l);
        setOnLongClickListener(ll);
    }

    /**
     * The colour set here is the only selection state; isSelected compares against it.
     */
    public void select(boolean value) {
        setBackgroundColor(value
                ? getResources().getColor(R.color.app_selected)
                : Color.WHITE);
    }

    @Override
    public boolean isSelected() {
        Drawable drawable = getBackground();
        // Any other background, including none, counts as not selected.
        return drawable instanceof ColorDrawable
            && getResources().getColor(R.color.app_selected) == ((ColorDrawable) drawable).getColor();
    }

    public String getKey() {
        return key;
    }
}
