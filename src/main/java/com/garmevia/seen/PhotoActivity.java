/*
 * Shows one saved story image full-screen with pinch zoom, with header and footer text taken from
 * the launching intent. onCreate builds a bare Story from the location extra only so that
 * Story.getBitmap can read the named image. If either extra is missing or no bitmap comes back,
 * the activity finishes before filling any view. The activity also finishes as soon as it is
 * paused, so it is never resumed after the user leaves it.
 */
package com.garmevia.seen;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import com.garmevia.seen.xml.Story;

import uk.co.senab.photoview.PhotoViewAttacher;

public class PhotoActivity extends Activity{

    public static final String BITMAP_FILE = "bitmap_main";
    public static final String STORY_LOC = "storyloc";
    public static final String TEXT_TOP = "sender";
    public static final String TEXT_BOTTOM = "time";

    private ImageView imgMain;
    private TextView txtName, txtTime;
    private PhotoViewAttacher attacher;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_photo);

        Intent start = getIntent();

        String bitmapFile = start.getStringExtra(BITMAP_FILE);
        String storyLoc = start.getStringExtra(STORY_LOC);

        Bitmap img = null;

        // Both extras are required, and the Story object carries nothing but the location for this
        // lookup.
        if(storyLoc != null && bitmapFile != null){
            Story story = new Story();
            story.setLocation(storyLoc);
            img = Story.getBitmap(this, story, bitmapFile);
        }

        // The return stops onCreate here, so nothing below dereferences a null bitmap.
        if(img == null){
            finish();
            return;
        }

        imgMain = findViewById(R.id.imgPhoMain);
        imgMain.setImageBitmap(img);

        attacher = new PhotoViewAttacher(imgMain);

        txtName = findViewById(R.id.txtPhoHead);
        txtTime = findViewById(R.id.txtPhoFoot);

        txtName.setText(start.getStringExtra(TEXT_TOP));
        txtTime.setText(start.getStringExtra(TEXT_BOTTOM));

        attacher.setScaleType(ImageView.ScaleType.FIT_CENTER);

        // The screen width comes from the system display metrics in pixels and is compared with
        // the bitmap's own pixel width.
        int scrw = Resources.getSystem().getDisplayMetrics().widthPixels
                , imgw = img.getWidth();

        // Pad images narrower than the screen so they are not stretched
        if(imgw < scrw){
            // Example: a 1080 px screen and a 480 px image give 300 px on each side, vertical
            // included. That leaves exactly 480 px of width, so FIT_CENTER draws the image no
            // wider than its own size.
            int padding = (scrw - imgw) / 2;
            imgMain.setPadding(padding, padding, padding, padding);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        finish();
    }
}
