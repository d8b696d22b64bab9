/*
 * Lets a story editor pick, preview and clear one photo. A tap opens the full-screen viewer when a
 * photo is set, otherwise the media screen for a result under REQ_CODE; the hosting activity
 * receives that result and calls load with the chosen filename. Every load, including a clear,
 * redraws the rounded thumbnail, label and clear text and reports the photo, or null, to the
 * listener. init must run before a tap, since both launches go through the stored activity.
 */
package com.garmevia.seen.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.graphics.drawable.RoundedBitmapDrawable;

import com.garmevia.seen.PhotoActivity;
import com.garmevia.seen.R;
import com.garmevia.seen.maker.MakerStoryActivity;
import com.garmevia.seen.maker.media.MakerMediaActivity;
import com.garmevia.seen.maker.media.MakerMediaManager;
import com.garmevia.seen.util.Utils;

public class MakerPhotoView extends RelativeLayout {

    private MakerMediaManager.PhotoFile photo;

    /**
     * Request code the host activity must match in onActivityResult to recognise a photo pick.
     */
    public static final int REQ_CODE = 2934;

    private ImageView img;
    private TextView txtLabel;
    private TextView txtClear;
    private OnLoadListener listener;

    private Activity activity;
    /**
     * Optional tag filter passed to the media screen as media_tag; when null the extra is left
     * out.
     */
    public String intentMediaTags;

    public MakerPhotoView(Context context) {
        this(context, null);
    }

    public MakerPhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);

        inflate(context, R.layout.view_maker_photo, this);
        setLayoutParams(new LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT));

        img = findViewById(R.id.imgVmpPhoto);
        txtLabel = findViewById(R.id.txtVmpPhotoLabel);
        txtClear = findViewById(R.id.txtVmpPhotoClear);

        img.setOnClickListener(this::onClickPhoto);
        txtClear.setOnClickListener(v -> {
            if (photo != null) load(null);
        });
    }

    public void init(Activity activity, String filename, OnLoadListener listener) {
        this.activity = activity;
        this.listener = listener;
        load(filename, listener);
    }

    public void onClickPhoto(View v) {
        Context context = getContext();

        if (photo != null) {
            Intent intent = new Intent(context, PhotoActivity.class);
            // The filename is sent as both the image and the time extra, and the label as the
            // sender.
            intent.putExtra("bitmap_main", photo.filename);
            intent.putExtra("sender", photo.label);
            intent.putExtra("time", photo.filename);
            intent.putExtra("storyloc", MakerStoryActivity.story(context).getLocation());
            activity.startActivity(intent);
        }
        else {
            Intent intent = new Intent(context, MakerMediaActivity.class);
            // Mode 0 here, where the sound view sends mode 1 to the same screen.
            intent.putExtra("mode", 0);
            if (intentMediaTags != null)
                intent.putExtra("media_tag", intentMediaTags);
            activity.startActivityForResult(intent, REQ_CODE);
        }
    }

    /**
     * Reuses the listener stored by init, so clearing also notifies it.
     */
    public void load(String filename) {
        load(filename, listener);
    }

    public void load(String filename, OnLoadListener listener) {
        if (filename == null)
            photo = null;
        else
            photo = MakerMediaManager.getPhoto(filename);

        // A real photo is center-cropped, otherwise a placeholder is decoded; either bitmap then
        // gets rounded corners of radius 10.
        Bitmap bmp = photo != null ? Utils.centerCrop(photo.getBitmap(getContext())) :
                BitmapFactory.decodeResource(getResources(), R.drawable.photo_placeholder);
        RoundedBitmapDrawable rbmpd = Utils.withRoundedCorners(getResources(), 10f, bmp);
        txtLabel.setText(photo == null ? "N/A" : photo.label);
        txtClear.setText(photo == null ? "No photo selected" : "CLEAR PHOTO");
        img.setImageDrawable(rbmpd);

        if (listener != null)
            listener.onLoad(photo);
    }

    public MakerMediaManager.PhotoFile getPhoto() {
        return photo;
    }

    public String getFilename() {
        return photo == null ? null : photo.filename;
    }

    public static abstract class OnLoadListener {
        public abstract void onLoad(MakerMediaManager.PhotoFile photo);
    }
}
