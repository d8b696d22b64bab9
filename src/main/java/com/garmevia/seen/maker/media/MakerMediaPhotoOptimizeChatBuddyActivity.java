/*
 * Lets the user crop one photo and saves the crop, scaled to 256 by 256, as a new photo tagged
 * chat_buddy. onCreate loads the photo named by the INTENT_PHOTO_FILENAME extra into the cropper.
 * Each time the crop frame is released, it shows a circular preview of the current crop. The check
 * action in the options menu saves the crop and finishes with RESULT_OK.
 */
package com.garmevia.seen.maker.media;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ImageView;

import androidx.core.graphics.drawable.RoundedBitmapDrawable;

import com.garmevia.seen.MakerFragment;
import com.garmevia.seen.R;
import com.garmevia.seen.maker.MakerActivity;
import com.garmevia.seen.util.Utils;
import com.theartofdev.edmodo.cropper.CropImageView;

public class MakerMediaPhotoOptimizeChatBuddyActivity extends MakerActivity {
    public static final String INTENT_PHOTO_FILENAME = "photo_file";

    private CropImageView imgCropper;
    private ImageView imgPreview;

    private MakerMediaManager.PhotoFile photo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_maker_media_photo_optimize_chat_buddy);

        Intent intent = getIntent();
        String photoFilename = intent.getStringExtra(INTENT_PHOTO_FILENAME);

        // Without a file name there is nothing to crop, so the activity closes at once.
        if (photoFilename == null || photoFilename.isEmpty()) {
            finish();
            return;
        }

        photo = MakerMediaManager.getPhoto(photoFilename);

        imgCropper = findViewById(R.id.imgCropper);
        imgPreview = findViewById(R.id.imgPreview);

        imgCropper.setImageBitmap(photo.getBitmap(this));
        imgCropper.setOnSetCropOverlayReleasedListener(rect -> {
            RoundedBitmapDrawable preview = Utils.toCircle(this, imgCropper.getCroppedImage());
            imgPreview.setImageDrawable(preview);

            // The preview fades in to 75% opacity only on the first release, while it is still
            // fully transparent; later releases just swap the image.
            if (imgPreview.getAlpha() == 0) {
                imgPreview.animate().alpha(0.75f).setDuration(300);
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_maker_media_optimize, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_check) {
            // The crop is scaled to 256 by 256 and stored under a newly generated name with .png
            // appended.
            Bitmap cropped = imgCropper.getCroppedImage(256, 256);
            String filename = MakerFragment.generateResourceName() + ".png";
            MakerMediaManager.addPhoto(this, filename, cropped, 100, "chat_buddy");

            setResult(RESULT_OK);
            finish();
            return true;
        }

        // Other menu items are not handled here.
        return false;
    }
}
