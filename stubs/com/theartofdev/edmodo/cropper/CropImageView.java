/*
 * Stand-in for CropImageView of Android-Image-Cropper (com.theartofdev.edmodo.cropper), which no
 * registry serves. It shows a bitmap with a crop frame, a rectangle or an oval, that a drag moves
 * and a drag from its lower right corner resizes, keeping the aspect ratio when it is fixed; the
 * frame's part of the bitmap is cut out on demand. The layout attributes cropShape,
 * cropFixAspectRatio, cropAspectRatioX and cropAspectRatioY are read by name. Only the members the
 * app calls are here.
 */
package com.theartofdev.edmodo.cropper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class CropImageView extends View {
    private static final float MIN_SIZE = 32;

    private Bitmap bitmap;
    // The frame in bitmap pixels
    private final RectF crop = new RectF();
    private int ratioX = 1, ratioY = 1;
    private boolean fixAspectRatio, oval, resizing;
    private float lastX, lastY;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private OnSetCropOverlayReleasedListener listener;

    public CropImageView(Context context) {
        this(context, null);
    }

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);

        for (int i = 0; attrs != null && i < attrs.getAttributeCount(); i++) {
            switch (attrs.getAttributeName(i)) {
                case "cropShape":
                    oval = attrs.getAttributeIntValue(i, 0) == 1;
                    break;
                case "cropFixAspectRatio":
                    fixAspectRatio = attrs.getAttributeBooleanValue(i, false);
                    break;
                case "cropAspectRatioX":
                    ratioX = attrs.getAttributeIntValue(i, 1);
                    break;
                case "cropAspectRatioY":
                    ratioY = attrs.getAttributeIntValue(i, 1);
                    break;
            }
        }
    }

    public void setImageBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
        resetCrop();
    }

    public void setAspectRatio(int aspectRatioX, int aspectRatioY) {
        ratioX = aspectRatioX;
        ratioY = aspectRatioY;
        resetCrop();
    }

    public void setFixedAspectRatio(boolean fixAspectRatio) {
        this.fixAspectRatio = fixAspectRatio;
        resetCrop();
    }

    public void setOnSetCropOverlayReleasedListener(OnSetCropOverlayReleasedListener listener) {
        this.listener = listener;
    }

    private Rect cropRect() {
        Rect r = new Rect();
        crop.round(r);
        r.intersect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        return r;
    }

    public Bitmap getCroppedImage() {
        Rect r = cropRect();
        return Bitmap.createBitmap(bitmap, r.left, r.top, r.width(), r.height());
    }

    public Bitmap getCroppedImage(int reqWidth, int reqHeight) {
        // Stretches the crop to exactly reqWidth by reqHeight, ignoring its aspect ratio; the
        // library by default scales it uniformly to fit inside those bounds.
        return Bitmap.createScaledBitmap(getCroppedImage(), reqWidth, reqHeight, true);
    }

    // The largest frame of the ratio, centred; the whole bitmap when the ratio is free
    private void resetCrop() {
        if (bitmap == null)
            return;

        float w = bitmap.getWidth(), h = bitmap.getHeight();
        if (fixAspectRatio) {
            if (w * ratioY > h * ratioX)
                w = h * ratioX / ratioY;
            else
                h = w * ratioY / ratioX;
        }

        crop.set(0, 0, w, h);
        crop.offset((bitmap.getWidth() - w) / 2, (bitmap.getHeight() - h) / 2);
        invalidate();
    }

    private float scale() {
        return Math.min(getWidth() / (float) bitmap.getWidth(), getHeight() / (float) bitmap.getHeight());
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        if (bitmap == null || getWidth() == 0)
            return false;

        float s = scale(), left = (getWidth() - bitmap.getWidth() * s) / 2, top = (getHeight() - bitmap.getHeight() * s) / 2;
        float bw = bitmap.getWidth(), bh = bitmap.getHeight();
        float dx = (e.getX() - lastX) / s, dy = (e.getY() - lastY) / s;

        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                float cornerX = left + crop.right * s, cornerY = top + crop.bottom * s;
                // Only a touch within 32 dp of the lower right corner resizes the frame; the
                // library lets every corner and edge resize it.
                resizing = Math.hypot(e.getX() - cornerX, e.getY() - cornerY) < 32 * getResources().getDisplayMetrics().density;
                break;

            case MotionEvent.ACTION_MOVE:
                if (resizing) {
                    float w = Math.max(MIN_SIZE, Math.min(crop.width() + dx, bw - crop.left));
                    float h = Math.max(MIN_SIZE, Math.min(crop.height() + dy, bh - crop.top));
                    if (fixAspectRatio) {
                        h = w * ratioY / ratioX;
                        if (h > bh - crop.top) {
                            h = bh - crop.top;
                            w = h * ratioX / ratioY;
                        }
                    }
                    crop.right = crop.left + w;
                    crop.bottom = crop.top + h;
                } else
                    crop.offset(Math.max(-crop.left, Math.min(dx, bw - crop.right)),
                            Math.max(-crop.top, Math.min(dy, bh - crop.bottom)));
                invalidate();
                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (listener != null)
                    listener.onCropOverlayReleased(cropRect());
                break;
        }

        lastX = e.getX();
        lastY = e.getY();
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (bitmap == null)
            return;

        float s = scale();
        canvas.save();
        canvas.translate((getWidth() - bitmap.getWidth() * s) / 2, (getHeight() - bitmap.getHeight() * s) / 2);
        canvas.scale(s, s);
        canvas.drawBitmap(bitmap, 0, 0, null);

        // Dims what lies outside the frame, then outlines it
        Path outside = new Path();
        outside.setFillType(Path.FillType.EVEN_ODD);
        outside.addRect(0, 0, bitmap.getWidth(), bitmap.getHeight(), Path.Direction.CW);
        if (oval)
            outside.addOval(crop, Path.Direction.CW);
        else
            outside.addRect(crop, Path.Direction.CW);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0x99000000);
        canvas.drawPath(outside, paint);

        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2 / s);
        paint.setColor(Color.WHITE);
        // Only a plain outline is drawn, without the corner handles and guidelines the library
        // shows.
        if (oval)
            canvas.drawOval(crop, paint);
        else
            canvas.drawRect(crop, paint);
        canvas.restore();
    }

    public interface OnSetCropOverlayReleasedListener {
        void onCropOverlayReleased(Rect rect);
    }
}
