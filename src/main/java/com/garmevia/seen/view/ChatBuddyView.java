/*
 * Form for creating or editing one chat buddy of a story. It inflates a dialog layout and fills
 * the full name, nickname, two checkboxes and a circular picture from the buddy stored under the
 * given key. On save it writes a new ChatBuddy back into the story's msgrMap. Tapping the picture
 * preserves the story state and opens the media picker for a result. When hosted in
 * MakerChapterEditActivity, the view registers itself as that activity's bitmap listener.
 * saveChanges checks only name uniqueness; emptiness is checked separately by validate.
 */
package com.garmevia.seen.view;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.garmevia.seen.R;
import com.garmevia.seen.maker.ChatBuddy;
import com.garmevia.seen.maker.MakerChapterEditActivity;
import com.garmevia.seen.maker.MakerStoryActivity;
import com.garmevia.seen.maker.media.MakerMediaActivity;
import com.garmevia.seen.maker.media.MakerMediaManager;
import com.garmevia.seen.util.Utils;

public class ChatBuddyView extends RelativeLayout {
    /**
     * Host activity; it starts the picker and, on a rename, is cast to MakerChapterEditActivity.
     */
    Activity activity;
    EditText etxFull;
    EditText etxNick;
    ImageView img;
    CheckBox cbxName;
    CheckBox cbxPic;
    /**
     * Currently chosen picture, or null for the default one; its filename is what saveChanges
     * stores.
     */
    MakerMediaManager.PhotoFile photoFile;
    /**
     * Full name the buddy is stored under, or null for a new buddy; saveChanges moves it to the
     * new full name.
     */
    String key;

    public ChatBuddyView(Activity activity, String key) {
        super(activity);
        this.activity = activity;
        init();
        load(key);
    }

    private void init() {
        inflate(getContext(), R.layout.msgr_dialog, this);
        etxFull = findViewById(R.id.etxMsgrFull);
        etxNick = findViewById(R.id.etxMsgrNick);
        img = findViewById(R.id.imgMsgr);
        cbxName = findViewById(R.id.cbxMsgrCustomName);
        cbxPic = findViewById(R.id.cbxMsgrCustomDp);

        // Only this host type gets the view registered as its bitmap listener; other activities
        // skip it.
        if (activity instanceof MakerChapterEditActivity) {
            ((MakerChapterEditActivity) activity).setBitmapListener(this);
        }
    }

    // Non-null "key" means editing instead of adding new
    public void load(String key) {
        this.key = key;
        final ChatBuddy chatBuddy = MakerStoryActivity.getChatBuddy(key);

        if (chatBuddy != null) {
            etxFull.setText(chatBuddy.full);
            etxNick.setText(chatBuddy.nick);
            cbxName.setChecked(chatBuddy.customName);
            cbxPic.setChecked(chatBuddy.customPic);

            // The link "default" marks a buddy without its own picture, so the stock drawable is
            // shown instead of looking up a photo.
            if (!chatBuddy.getLink().equals("default")) setPhotoFile(MakerMediaManager.getPhoto(chatBuddy.getLink()));
            else setPhotoFile(null);
        }

        img.setOnClickListener((View v) -> {
            // Story state is preserved before leaving for the picker activity.
            MakerStoryActivity.preserveStory(activity);
            Intent intent = new Intent(activity, MakerMediaActivity.class);

            // Mode
            intent.putExtra("mode", 0);

            // Media tag
            intent.putExtra("media_tag", "chat_buddy;story_thumb");

            // Already selected
            if (chatBuddy != null && !chatBuddy.getLink().equals("default"))
                intent.putExtra("selected_filename", chatBuddy.getLink());

            // Request code 0; the result is delivered to the host activity, not to this view.
            activity.startActivityForResult(intent, 0);
        });
    }

    public boolean saveChanges() {
        String full, nick, photoFilename;
        boolean customName, customPic;

        full = etxFull.getText().toString();
        nick = etxNick.getText().toString();
        customName = cbxName.isChecked();
        customPic = cbxPic.isChecked();
        photoFilename = photoFile == null ? null : photoFile.filename;

        // The current key is passed so the buddy's own unchanged name does not count as taken; on
        // a clash nothing is saved and false is returned.
        if (MakerStoryActivity.isFullNameOccupied(full, key)) {
            Toast.makeText(getContext(), "Name already taken", Toast.LENGTH_SHORT).show();
            return false;
        }

        // Buddies are keyed by their full name, which registerCharacters writes into their
        // chapters, so a renamed buddy moves to its new key.
        if (key != null && !key.equals(full))
            ((MakerChapterEditActivity) activity).renameCharacter(key, full);
        // From here on the new name counts as this view's own. For example, editing "Ann" to
        // "Anna" renames the character, and the entry is then stored under "Anna".
        key = full;

        // A fresh ChatBuddy replaces any entry under the same key; with no picture chosen, the
        // stored filename is null.
        ChatBuddy value = new ChatBuddy(full, nick, customName, customPic, photoFilename);
        MakerStoryActivity.story(getContext()).msgrMap.put(key, value);
        return true;
    }

    public boolean validate() {
        String full = etxFull.getText().toString();
        String nick = etxNick.getText().toString();
        // True only when both the full name and the nickname are non-empty; names made only of
        // spaces still pass.
        return !(full.isEmpty() || nick.isEmpty());
    }

    public void setPhotoFile(MakerMediaManager.PhotoFile photoFile) {
        this.photoFile = photoFile;

        // A null photo shows the default picture; otherwise the file's bitmap is cropped to a
        // circle.
        if (photoFile == null) img.setImageResource(R.drawable.default_dp);
        else {
            Bitmap bitmap = photoFile.getBitmap(getContext());
            img.setImageDrawable(Utils.toCircle(getContext(), bitmap));
        }
    }
}
