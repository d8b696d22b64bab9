/*
 * Lets the player rename either the current chapter's chat buddy or the player. The static
 * MainActivity.CUSTOM_NAME_RES_CODE picks which one. onCreate binds views and loads the shared
 * Story, and init fills the views for that mode. onClickBegin stores a CustomName in the Story,
 * writes the current save and plays a ripple, then finishes with that mode's code as the result.
 * Other exits return RES_CODE_EXIT or RES_CODE_PAUSE, and choosingPhoto keeps the screen alive
 * during a gallery trip.
 */
package com.garmevia.seen;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.garmevia.seen.util.CustomName;
import com.garmevia.seen.util.Utils;
import com.garmevia.seen.xml.Chapter;
import com.garmevia.seen.xml.Savegame;
import com.garmevia.seen.xml.Story;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;

import pl.aprilapps.easyphotopicker.EasyImage;

public class CustomNameActivity extends Activity {

    /**
     * Result codes sent back to the caller. RES_CODE_MSGR and RES_CODE_PLAYER are also the values
     * of MainActivity.CUSTOM_NAME_RES_CODE that pick the editing mode.
     */
    public static final int RES_CODE_PAUSE = 23358;
    public static final int RES_CODE_EXIT = 23359;
    public static final int RES_CODE_MSGR = 23360;
    public static final int RES_CODE_PLAYER = 23361;

    /**
     * Key under which the player's CustomName is stored in the Story; a chat buddy's is keyed by
     * its chapter.msgrName instead.
     */
    public static final String PLAYER_CN_PRESET = "@PLAYER";

    private TextView txtTitle, txtBtn;
    private ImageView imgDp, imgDpM;
    private EditText etxFull, etxNick;
    private View circle;

    private Chapter chapter;
    private Story story;

    private Bitmap srcBmp;
    /**
     * Picture handed to the CustomName on begin. setDrawable sets it from the chapter image or a
     * gallery pick, and onClickBegin replaces it when srcBmp is held.
     */
    private Drawable drawable;

    /**
     * choosingPhoto is true from opening the gallery until its result arrives, so onStop doesn't
     * finish the screen meanwhile. testMode mirrors story.act and stays false when act is null.
     */
    private boolean choosingPhoto, testMode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_custom_name);

        txtTitle = findViewById(R.id.txtCnTitle);
        imgDp = findViewById(R.id.imgCnDp);
        imgDpM = findViewById(R.id.imgCnDpMini);
        etxFull = findViewById(R.id.etxCnFull);
        etxNick = findViewById(R.id.etxCnNick);
        txtBtn = findViewById(R.id.txtCnBtn);
        circle = findViewById(R.id.circRipple);

        txtBtn.setOnClickListener(this::onClickBegin);

        story = Story.instance(this);
        chapter = story.getCurrentChapter();

        if (story.act != null)
            testMode = story.act.isTestMode();

        init();
    }

    private void init() {
        String full = "", nick = "";
        // These are the chat buddy texts; only player mode replaces them.
        String title = "Edit Chat Buddy", btn = "BEGIN CHAPTER";

        if (MainActivity.CUSTOM_NAME_RES_CODE == RES_CODE_MSGR) {
            // A picture name of "default" in any letter case uses the bundled picture. Otherwise
            // the bitmap is read from the story's own files when the story is external, else from
            // the app assets, and cut to a circle.
            if (chapter.msgrDp.toLowerCase().equals("default"))
                imgDp.setImageResource(R.drawable.default_dp);
            else
                setDrawable(Utils.toCircle(this,
                        story.isExternal() ? Story.getBitmap(this, story, chapter.msgrDp) :
                                Story.getBitmap(getAssets(), chapter.msgrDp)));

            full = chapter.msgrName;
            nick = chapter.msgrNick;

            // Without a custom picture the small picture badge is hidden. With a custom picture
            // but a fixed name, both text fields are locked, so only the picture can change.
            if (!chapter.isDpCustom())
                imgDpM.setVisibility(View.GONE);
            else if (!chapter.isNameCustom()) {
                etxFull.setEnabled(false);
                etxNick.setEnabled(false);
            }
        } else if (MainActivity.CUSTOM_NAME_RES_CODE == RES_CODE_PLAYER) {
            full = story.playerName;
            nick = story.playerNick;

            // Player mode shows no picture, and onBackPressed relies on that to skip its exit
            // dialog.
            imgDp.setVisibility(View.GONE);
            imgDpM.setVisibility(View.GONE);

            title = "Player Name";
            btn = "BEGIN STORY";
        }

        txtTitle.setText(title);
        txtBtn.setText(btn);

        etxFull.setText(full);
        etxNick.setText(nick);
    }

    public void onClickDp(View view) {
        if (chapter.isDpCustom()) {
            choosingPhoto = true;
            EasyImage.openGallery(this);
        }
    }

    public void onClickBegin(View view) {
        String full = etxFull.getText().toString(), nick = etxNick.getText().toString();

        // Both names are required; with either one empty the tap does nothing.
        if (full.isEmpty() || nick.isEmpty())
            return;

        if (srcBmp != null) {
            // Scaled without filtering to 128 by 128 pixels and circled, replacing the drawable
            // set earlier.
            srcBmp = Bitmap.createScaledBitmap(srcBmp, 128, 128, false);
            drawable = Utils.toCircle(this, srcBmp);
        }

        etxFull.clearFocus();
        etxNick.clearFocus();

        CustomName cn = new CustomName(full, nick, drawable);

        // The info screen reads this same key, chapter.msgrName, to show the custom full name.
        String key = MainActivity.CUSTOM_NAME_RES_CODE == RES_CODE_MSGR ? chapter.msgrName : PLAYER_CN_PRESET;
        story.putCustomName(key, cn);

        // Grows the ripple view from nothing to 550 times its size around its centre, speeding up
        // over one second. fillAfter keeps it at full size so the screen stays covered until the
        // activity finishes.
        ScaleAnimation anim = new ScaleAnimation(0f, 550f, 0f, 550f,
                ScaleAnimation.RELATIVE_TO_SELF, 0.5f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f);
        anim.setInterpolator(new AccelerateInterpolator());
        anim.setDuration(1000);
        anim.setFillAfter(true);

        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // super.finish bypasses this class's finish, which would overwrite this result
                // with RES_CODE_EXIT.
                setResult(MainActivity.CUSTOM_NAME_RES_CODE);
                CustomNameActivity.super.finish();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        Savegame save = story.getSave();

        // Writes the new name into the current save slot right away; with no save loaded nothing
        // is written.
        if (save != null)
            Savegame.save(save.getIndex(), this, story);

        circle.setVisibility(View.VISIBLE);
        circle.startAnimation(anim);
    }

    private void setDrawable(Drawable d) {
        imgDp.setImageDrawable(d);
        drawable = d;
    }

    @Override
    public void onBackPressed() {
        // Player mode, where the picture is hidden, and test mode exit at once; otherwise the
        // player must confirm leaving the story.
        if (imgDp.getVisibility() != View.VISIBLE) {
            finish();
        } else if (testMode) {
            finish();
        } else {
            new MaterialDialog.Builder(this)
                    .title(R.string.dlg_exit_story_title)
                    .content(R.string.dlg_exit_story_content)
                    .positiveText(R.string.yes)
                    .negativeText(R.string.no)
                    .onPositive((dialog, which) -> {
                        finish();
                    })
                    .show();
        }
    }

    @Override
    public void finish() {
        // Every ordinary finish reports an exit; paths that need another result call super.finish
        // directly.
        setResult(RES_CODE_EXIT);
        super.finish();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Leaving the screen for anything but the gallery closes it. Test mode reports an exit;
        // otherwise story.act is flagged and a pause is reported.
        if (!choosingPhoto) {
            if (testMode) {
                setResult(RES_CODE_EXIT);
            } else {
                story.act.cnReadPauseCode = true;
                setResult(RES_CODE_PAUSE);
            }
            super.finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cleared first so any later stop finishes the screen again.
        choosingPhoto = false;

        EasyImage.handleActivityResult(requestCode, resultCode, data, this, new EasyImage.Callbacks() {
            @Override
            public void onImagePickerError(Exception e, EasyImage.ImageSource source) {
            }

            @Override
            public void onImagePicked(File f, EasyImage.ImageSource source) {
                try {
                    // The picked file is centre-cropped, circled and shown. If the file can't be
                    // opened the trace is printed and the picture stays as it was; picker errors
                    // and cancels change nothing.
                    Bitmap bmp = Utils.centerCrop(new FileInputStream(f));
                    setDrawable(Utils.toCircle(CustomNameActivity.this, bmp));
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onCanceled(EasyImage.ImageSource source) {

            }
        });
    }
}
