/*
 * Form for creating a story or editing the shared story's title, author, description, player
 * names, flags and thumbnail. If a shared story exists, the fields load from it and confirming
 * writes them back. If not, a new location is made up front. Confirming then creates a Story,
 * makes it the shared one, sets up its media and folder, saves it and opens MakerStoryActivity. A
 * picked gallery image is cropped into a square thumbnail and held until applyChanges writes it to
 * media.
 */
package com.garmevia.seen.maker;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.afollestad.materialdialogs.MaterialDialog;
import com.appodeal.ads.Appodeal;
import com.garmevia.seen.MakerFragment;
import com.garmevia.seen.R;
import com.garmevia.seen.maker.media.MakerMediaManager;
import com.garmevia.seen.util.Utils;
import com.garmevia.seen.view.SnackView;
import com.garmevia.seen.xml.Story;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import pl.aprilapps.easyphotopicker.EasyImage;

public class MakerStoryEditActivity extends MakerActivity
{
    public static final String PREMATURE = "premature";

    ImageView img;
    CheckBox cbxCustom, cbxSkip;
    EditText etxTitle, etxAuthor, etxDesc, etxFull, etxNick;
    SnackView snack;

    /**
     * Image waiting to be written by applyChanges; null means no thumbnail is written.
     */
    Bitmap thumbnail;
    /**
     * Folder location: the existing story's, or '@' plus a freshly generated id for a new story.
     */
    String extLoc;

    /**
     * Decides only the title; onCheck reads the intent extra again itself.
     */
    boolean premature;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_maker_story_edit);

        img = findViewById(R.id.imgMseBasic);
        etxTitle = findViewById(R.id.etxMseTitle);
        etxAuthor = findViewById(R.id.etxMseAuthor);
        etxDesc = findViewById(R.id.etxMseDesc);
        etxFull = findViewById(R.id.etxMsePlayerFull);
        etxNick = findViewById(R.id.etxMsePlayerNick);
        cbxCustom = findViewById(R.id.cbxMseCustom);
        cbxSkip = findViewById(R.id.cbxMseSkippableCh);
        snack = findViewById(R.id.snackView);

        premature = getIntent().getBooleanExtra(PREMATURE, false);

        if (MakerStoryActivity.hasStory())
            load();
        else {
            // The location is fixed here, so the folder creation and the save in onCheck use the
            // same one.
            String storyID = MakerFragment.generateStoryID();
            extLoc = '@' + storyID;
        }

        if (premature)
            getSupportActionBar().setTitle(R.string.edit_story);
        else
            getSupportActionBar().setTitle(R.string.new_story);

        // Unlike the story screen, the form stays usable while permission is pending;
        // onRequestPermissionsResult closes it on denial.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
            ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, 2323);

        if (Utils.isAppodealLoaded(Appodeal.BANNER))
            Appodeal.show(this, Appodeal.BANNER_VIEW);
    }

    @Override
    protected void onResume() { super.onResume(); Appodeal.show(this, Appodeal.BANNER_VIEW); }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.menu_maker_story_edit, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (item.getItemId() == R.id.action_check) {
            onCheck();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        if (requestCode == 2323 && grantResults.length > 0)
        {
            // A grant needs no further step, since the form is already set up.
            if (grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(this, "Storage permission required", Toast.LENGTH_LONG).show();
                finish();
            }
        }
    }

    private void load()
    {
        Story story = MakerStoryActivity.story();
        extLoc = story.getLocation();
        // Loading sets the thumbnail field, so applyChanges writes the current thumbnail back even
        // when it was not changed; a null result shows the placeholder.
        setBitmap(MakerMediaManager.getBitmap(this, "thumbnail.png"));
        etxTitle.setText(story.name);
        etxAuthor.setText(story.author);
        etxDesc.setText(story.description);
        etxFull.setText(story.playerName);
        etxNick.setText(story.playerNick);
        cbxCustom.setChecked(story.isPlayerNameCustom());
        cbxSkip.setChecked(story.skippable);
    }

    @Override
    public void finish()
    {
        super.finish();
        Appodeal.hide(this, Appodeal.BANNER);
    }

    public void changeThumbnail(View view)
    {
        // A backup copy is saved and marked for restore before the gallery is opened.
        MakerStoryActivity.preserveStory(this);
        EasyImage.openGallery(this);
    }

    public void showDescFormatting(View view)
    {
        new MaterialDialog.Builder(this)
                .title("Formatting help")
                .content("Spoiler - ### (e.g. ###This is a spoiler###)\n\nLinks are automatically made clickable on Story World.")
                .show();
    }

    /**
     * Copies every field without checking it; the thumbnail is added as "thumbnail.png" only when
     * one is set.
     */
    public void applyChanges(Story story)
    {
        String title = etxTitle.getText().toString();
        String author = etxAuthor.getText().toString();
        String desc = etxDesc.getText().toString();
        String full = etxFull.getText().toString();
        String nick = etxNick.getText().toString();
        boolean plNameCustom = cbxCustom.isChecked();

        story.name = title;
        story.author = author;
        story.description = desc;
        story.playerName = full;
        story.playerNick = nick;
        story.skippable = cbxSkip.isChecked();
        story.setIsPlayerNameCustom(plNameCustom);

        if (thumbnail != null)
            MakerMediaManager.addPhoto(this, "thumbnail.png", thumbnail, 100, "story_thumb");
    }

    public void onCheck()
    {
        String title = etxTitle.getText().toString();
        String author = etxAuthor.getText().toString();
        String desc = etxDesc.getText().toString();
        String full = etxFull.getText().toString();
        String nick = etxNick.getText().toString();

        // All five fields are required, but only an empty description gets a red hint; any empty
        // field shows the snack and saves nothing.
        boolean error = title.isEmpty() || author.isEmpty() || full.isEmpty() || nick.isEmpty();
        if (desc.isEmpty())
        {
            etxDesc.setHintTextColor(Color.RED);
            error = true;
        }

        if (!error)
        {
            if (MakerStoryActivity.hasStory())
            {
                applyChanges(MakerStoryActivity.story());

                Intent it = getIntent();
                // Without PREMATURE, the changes stay only in the shared story in memory.
                if (it != null && it.getBooleanExtra(PREMATURE, false)) {
                    Story story = MakerStoryActivity.story();
                    MakerFragment.saveStory(this, story, story.getLocation());
                }

                // Result code 1, the same value as MakerStoryActivity.RC_REFRESH.
                setResult(1);
            }
            else
            {
                Story story = new Story();
                story.make();
                story.setLocation(extLoc);

                // The new story is made shared before the media manager is attached, the folder is
                // made, and the fields and thumbnail are applied and saved at extLoc.
                MakerStoryActivity.setStory(story);

                MakerMediaManager.plug(this, story);

                MakerFragment.makeStoryFolder(this, story.getLocation());

                applyChanges(story);

                MakerFragment.saveStory(this, story, extLoc);

                startActivity(new Intent(this, MakerStoryActivity.class));
            }

            finish();
        }
        else
            snack.pop(getString(R.string.mandatory_field_warning));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        preserveOnPause = false;

        EasyImage.handleActivityResult(requestCode, resultCode, data, this, new EasyImage.Callbacks() {
            @Override
            public void onImagePickerError(Exception e, EasyImage.ImageSource source) {
                snack.pop(getString(R.string.internal_error, "oIPE"));
            }

            @Override
            public void onImagePicked(File imageFile, EasyImage.ImageSource source) {
                try (FileInputStream fis = new FileInputStream(imageFile)) {
                    Bitmap bm = centerCrop(fis);
                    // A file that cannot be decoded leaves the thumbnail as it was.
                    if (bm != null) setBitmap(bm);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            // Crops the largest centered square and scales it to 256x256; null when nothing decodes
            private Bitmap centerCrop(InputStream is) {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inSampleSize = 2;
                Bitmap bm = BitmapFactory.decodeStream(is, null, options);
                if (bm == null) return null;

                // With inSampleSize 2, a 4000x3000 image decodes as 2000x1500; since w > h, x =
                // 1000 - 750 = 250 and w = 1500, giving a 1500x1500 crop at (250, 0) that is then
                // scaled without filtering.
                int w = bm.getWidth(), h = bm.getHeight(), x = 0, y = 0;

                if (w > h) {
                    x = w / 2 - h / 2;
                    w = h;
                } else if (w < h) {
                    y = h / 2 - w / 2;
                    h = w;
                }

                bm = Bitmap.createBitmap(bm, x, y, w, h);
                bm = Bitmap.createScaledBitmap(bm, 256, 256, false);

                return bm;
            }

            @Override
            public void onCanceled(EasyImage.ImageSource source) {}
        });
    }

    /**
     * A non-null bitmap is shown with 10-unit rounded corners and no padding; null shows the
     * placeholder with 10dp padding and clears the thumbnail.
     */
    public void setBitmap(Bitmap bitmap)
    {
        int paddingPx = 0;

        if (bitmap != null)
        {
            img.setImageDrawable(Utils.withRoundedCorners(getResources(), 10f, bitmap));
            thumbnail = bitmap;
        } else {
            img.setImageResource(R.drawable.info_ch);
            paddingPx = Utils.toPxInt(10);
            thumbnail = null;
        }

        img.setPadding(paddingPx, paddingPx, paddingPx, paddingPx);
    }
}
