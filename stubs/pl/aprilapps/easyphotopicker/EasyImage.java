/*
 * Stand-in for EasyImage 1.x (pl.aprilapps.easyphotopicker.EasyImage), which no registry serves. openGallery asks
 * the system for an image; handleActivityResult copies the chosen content into a file in the app's cache and hands
 * it to the callbacks.
 */
package pl.aprilapps.easyphotopicker;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Lets an activity pick one image from the gallery: openGallery starts the system picker under a
 * fixed request code, and the activity passes its onActivityResult arguments to
 * handleActivityResult, which copies the chosen content into a new cache file and reports the
 * file, a cancel or the error to the callbacks.
 */
public class EasyImage {
    public enum ImageSource {
        GALLERY
    }

    public interface Callbacks {
        void onImagePickerError(Exception e, ImageSource source);

        void onImagePicked(File imageFile, ImageSource source);

        void onCanceled(ImageSource source);
    }

    private static final int REQ_PICK_PICTURE_FROM_GALLERY = 0x1d2e;
    private static final String FOLDER = "EasyImage";

    private EasyImage() {
    }

    public static void openGallery(Activity activity) {
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setType("image/*");
        activity.startActivityForResult(intent, REQ_PICK_PICTURE_FROM_GALLERY);
    }

    /**
     * Handles only the gallery's result; other request codes are left alone.
     */
    public static void handleActivityResult(int requestCode, int resultCode, Intent data, Activity activity,
                                            Callbacks callbacks) {
        if (requestCode != REQ_PICK_PICTURE_FROM_GALLERY)
            return;

        if (resultCode != Activity.RESULT_OK) {
            callbacks.onCanceled(ImageSource.GALLERY);
            return;
        }

        File file;
        try {
            Uri uri = data != null ? data.getData() : null;
            if (uri == null)
                throw new IOException("No image was returned");
            file = copyToCache(activity, uri);
        } catch (Exception e) {
            callbacks.onImagePickerError(e, ImageSource.GALLERY);
            return;
        }
        callbacks.onImagePicked(file, ImageSource.GALLERY);
    }

    private static File copyToCache(Context context, Uri uri) throws IOException {
        String type = context.getContentResolver().getType(uri);
        String ext = type != null ? MimeTypeMap.getSingleton().getExtensionFromMimeType(type) : null;
        File dir = new File(context.getCacheDir(), FOLDER);
        if (!dir.isDirectory() && !dir.mkdirs())
            throw new IOException("Can't make " + dir);
        File file = File.createTempFile("picked", "." + (ext != null ? ext : "jpg"), dir);

        try (InputStream in = context.getContentResolver().openInputStream(uri);
             OutputStream out = new FileOutputStream(file)) {
            if (in == null)
                throw new IOException("Can't read " + uri);
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0)
                out.write(buf, 0, n);
        } catch (IOException e) {
            file.delete();
            throw e;
        }
        return file;
    }
}
