/*
 * Lets the user crop one photo to the shape of the screen and saves the crop as a new photo tagged
 * as a real talk background. onCreate loads the photo named by the photo_filename extra into the
 * cropper; the check action in the options menu saves the crop and finishes with RESULT_OK.
 */
package com.garmevia.seen.maker.media;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;

import com.garmevia.seen.MakerFragment;
import com.garmevia.seen.R;
import com.garmevia.seen.maker.MakerActivity;
import com.theartofdev.edmodo.cropper.CropImageView;

public class MakerMediaPhotoOptimizeRealTalkActivity extends MakerActivity {
    private CropImageView imgCropper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_maker_media_photo_optimize_real_talk);

        String photoFilename = getIntent().getStringExtra("photo_filename");

        // Without a file name there is nothing to crop, so the activity closes at once.
        if (photoFilename == null || photoFilename.isEmpty()) {
            finish();
            return;
        }

        // The background fills the screen behind the chat, so the crop keeps the screen's shape
        DisplayMetrics dm = getResources().getDisplayMetrics();
        imgCropper = findViewById(R.id.imgCropper);
        imgCropper.setAspectRatio(dm.widthPixels, dm.heightPixels);
        imgCropper.setFixedAspectRatio(true);
        imgCropper.setImageBitmap(MakerMediaManager.getPhoto(photoFilename).getBitmap(this));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_maker_media_optimize, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_check) {
            // Saved as JPEG, since the player shows only .jpg and .png backgrounds
            Bitmap cropped = imgCropper.getCroppedImage();
            MakerMediaManager.addPhoto(this, MakerFragment.generateResourceName() + ".jpg", cropped, 90,
                    MakerMediaManager.PhotoFile.TAG_REAL_TALK_BG);

            setResult(RESULT_OK);
            finish();
            return true;
        }

        return false;
    }
}
