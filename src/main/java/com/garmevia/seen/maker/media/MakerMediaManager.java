/*
 * Keeps the media list of the story being edited in one static metadata object and offers lookups,
 * additions and deletions over it. plug must run before the list is touched: it loads the metadata
 * for a story and gives the story's messenger map one ChatBuddy per distinct chapter messenger
 * name. Photos are decoded, downsampled and written into the story directory, while sounds are
 * copied byte for byte; each is added to the metadata list only once its file is written. The
 * nested MediaFile types find their files through the current story and wrap bitmap decoding or
 * SoundManager playback.
 */
package com.garmevia.seen.maker.media;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.Handler;

import com.garmevia.seen.MakerFragment;
import com.garmevia.seen.R;
import com.garmevia.seen.maker.ChatBuddy;
import com.garmevia.seen.maker.MakerStoryActivity;
import com.garmevia.seen.util.SoundManager;
import com.garmevia.seen.util.Utils;
import com.garmevia.seen.xml.Chapter;
import com.garmevia.seen.xml.Story;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.simpleframework.xml.Element;

public class MakerMediaManager {
    public static final String FN_THUMBNAIL = "thumbnail.png";

    /**
     * Shared by all static methods; null means unplugged, and the methods that walk the media list
     * then fail with a NullPointerException.
     */
    private static MediaMetadata metadata;

    /**
     * Replaces any metadata already loaded. A buddy is made only for a msgrName not yet in
     * msgrMap, so when several chapters share a name the first chapter's nick and photo win.
     */
    public static void plug(Context context, Story story) {
        if (isPlugged())
            unplug();

        metadata = MediaMetadata.readMetadata(context, story);

        for (Chapter c : story.chapterList) {
            if (!story.msgrMap.containsKey(c.msgrName)) {
                ChatBuddy chatBuddy = new ChatBuddy(c.msgrName, c.msgrNick, c.isNameCustom(), c.isDpCustom(), null);

                // A null or "default" photo leaves the buddy's link null as passed to the
                // constructor.
                if (c.msgrDp != null && !c.msgrDp.equals("default")) {
                    PhotoFile pf = getPhoto(c.msgrDp);

                    // A photo name with no matching PhotoFile is reset to "default" on the chapter
                    // itself, so later reads do not point at a missing file.
                    if (pf == null) {
                        c.msgrDp = "default";
                        chatBuddy.setLink(null);
                    } else
                        chatBuddy.setLink(c.msgrDp);
                }

                story.msgrMap.put(c.msgrName, chatBuddy);
            }
        }
    }

    public static void unplug() {
        metadata = null;
    }

    public static boolean isPlugged() {
        return metadata != null;
    }

    public static MediaMetadata getMetadata() {
        return metadata;
    }

    /**
     * Linear search by exact filename that returns the first match, or null when nothing matches.
     */
    public static MediaFile getMediaFile(String filename) {
        for (MediaFile mf : metadata.getMediaFiles())
            if (mf.filename.equals(filename))
                return mf;

        return null;
    }

    /**
     * The file is deleted from disk first, and the entry is removed from metadata only if that
     * delete succeeded, so a failed delete leaves the list unchanged.
     */
    public static boolean deleteMediaFile(Context context, MediaFile mediaFile) {
        boolean delete = mediaFile.getFile(context).delete();

        if (delete)
            metadata.getMediaFiles().remove(mediaFile);

        return delete;
    }

    /**
     * metadata.xml is not in the media list but is still counted as part of the story's media set.
     */
    public static boolean isMediaFile(String filename) {
        return getMediaFile(filename) != null ||
                filename.equals("metadata.xml");
    }

    public static PhotoFile getPhoto(String filename) {
        MediaFile f = getMediaFile(filename);

        if (f instanceof PhotoFile)
            return (PhotoFile) f;

        return null;
    }

    public static SoundFile getSound(String filename) {
        MediaFile f = getMediaFile(filename);

        if (f instanceof SoundFile)
            return (SoundFile) f;

        return null;
    }

    /**
     * Builds a new list on each call, with the thumbnail moved to the front. For example, [a, b,
     * thumbnail.png] gives thumbnailIndex 2, and the swap yields [thumbnail.png, b, a]; an index
     * of 0 is already in place and -1 means there is no thumbnail.
     */
    public static List<PhotoFile> getPhotos() {
        List<PhotoFile> photoFileList = new ArrayList<>();
        int thumbnailIndex = -1;

        for (MediaFile f : metadata.getMediaFiles()) {
            if (f instanceof PhotoFile) {
                photoFileList.add((PhotoFile) f);

                if (f.filename.equals(FN_THUMBNAIL))
                    thumbnailIndex = photoFileList.size() - 1;
            }
        }

        if (thumbnailIndex > 0)
            Collections.swap(photoFileList, thumbnailIndex, 0);

        return photoFileList;
    }

    public static List<SoundFile> getSounds() {
        List<SoundFile> soundFileList = new ArrayList<>();

        for (MediaFile f : metadata.getMediaFiles())
            if (f instanceof SoundFile)
                soundFileList.add((SoundFile) f);

        return soundFileList;
    }

    /**
     * Counts by rebuilding the filtered photo list on each call.
     */
    public static int getPhotoCount() {
        List<PhotoFile> photos = getPhotos();

        if (photos == null)
            return 0;

        return photos.size();
    }

    public static int getSoundCount() {
        List<SoundFile> sounds = getSounds();

        if (sounds == null)
            return 0;

        return sounds.size();
    }

    public static Bitmap getBitmap(Context context, String filename) {
        PhotoFile pf = getPhoto(filename);

        if (pf == null)
            return null;

        return pf.getBitmap(context);
    }

    /**
     * Works in two decode passes. The first reads only the bounds, and the stream is then reopened
     * because that pass has consumed it. Returns null on a decode failure, a failed save or an
     * IOException.
     */
    public static PhotoFile addPhoto(Context context, File file) {
        try {
            InputStream is = new FileInputStream(file);
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(is, null, options);
            options.inJustDecodeBounds = false;
            is.close();

            is = new FileInputStream(file);

            // Each halving step doubles the sample exponent. For example, a 4000x3000 image (12M
            // pixels) becomes 2000x1500 (3M) and then 1000x750 (750k), so sample is 2 and
            // inSampleSize is 4.
            int width = options.outWidth;
            int height = options.outHeight;
            int sample = 0;

            // Halve the dimensions until the image fits the pixel budget
            while ((width * height) > PhotoFile.MAX_PIXEL_COUNT) {
                width /= 2;
                height /= 2;
                sample++;
            }

            options.inSampleSize = (int) Math.pow(2, sample);

            Bitmap bm = BitmapFactory.decodeStream(is, null, options);

            // A file that does not decode as an image is not added, and no file is made for it.
            if (bm == null)
                return null;

            // A generated name with a .jpg extension makes savePhoto choose JPEG at quality 90.
            File f = makeFile(context, null, "jpg");
            PhotoFile pf = new PhotoFile(f);

            boolean result = savePhoto(context, pf, bm);

            // The decoded bitmap is released once written; PhotoFile.getBitmap later decodes the
            // saved file again when asked.
            bm.recycle();

            if (result) {
                metadata.getMediaFiles().add(pf);
                return pf;
            }

        } catch (IOException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * The PhotoFile is returned whether or not the save worked, but it joins the metadata only on
     * success. An existing file with the same name is replaced by makeFile.
     */
    public static PhotoFile addPhoto(Context context, String filename, Bitmap bitmap, int quality, String tag) {
        File f = makeFile(context, filename);
        PhotoFile pf = new PhotoFile(f);

        if (tag != null)
            pf.tag = tag;

        if (savePhoto(context, pf, bitmap, quality))
            metadata.getMediaFiles().add(pf);

        return pf;
    }

    private static boolean savePhoto(Context context, PhotoFile pf, Bitmap bitmap) {
        return savePhoto(context, pf, bitmap, 90);
    }

    /**
     * The format comes from the extension: a .png name is written as PNG, always at quality 100,
     * and anything else as JPEG at the quality passed in. Returns false only when opening, writing
     * or closing the stream throws IOException.
     */
    private static boolean savePhoto(Context context, PhotoFile pf, Bitmap bitmap, int quality) {
        Bitmap.CompressFormat format = Bitmap.CompressFormat.JPEG;

        if (pf.filename.endsWith(".png"))
            format = Bitmap.CompressFormat.PNG;

        int finalQuality = format == Bitmap.CompressFormat.PNG ? 100 : quality;

        try {
            OutputStream fos = new FileOutputStream(pf.getFile(context));
            bitmap.setHasAlpha(true);
            bitmap.compress(format, finalQuality, fos);
            fos.close();

            return true;
        } catch (IOException e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * A null filename is replaced by a generated resource name before the extension is appended.
     */
    private static File makeFile(Context context, String filename, String extension) {
        if (filename == null)
            filename = MakerFragment.generateResourceName();

        return makeFile(context, filename + "." + extension);
    }

    /**
     * The path is built from the directory of the story MakerStoryActivity currently holds, so
     * that story must be set. The returned file has already been created on disk, empty.
     */
    private static File makeFile(Context context, String filename) {
        String storyLocation = Story.getStoryDirectory(context, MakerStoryActivity.story(context).getLocation());
        String path = storyLocation + File.separatorChar + filename;
        File newFile = new File(path);

        // An existing file at this path is dropped from metadata and deleted before being
        // recreated. A file missing from metadata is simply overwritten.
        if (newFile.exists()) {
            MediaFile cf = getMediaFile(newFile.getName());

            if (cf != null) deleteMediaFile(context, cf);
        }

        try {
            newFile.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return newFile;
    }

    /**
     * Copies the source into the story directory under the given name, then records a SoundFile
     * for it. The nested finally blocks close both streams even when a read or write fails; any
     * exception propagates, and the metadata is not updated in that case.
     */
    public static SoundFile addSound(Context context, File sourceFile, String filename) throws Exception {
        File f = makeFile(context, filename);

        InputStream in = new FileInputStream(sourceFile);
        try {
            OutputStream out = new FileOutputStream(f);

            try {
                byte[] buffer = new byte[1024];
                int length;
                // read returns -1 at end of stream, which ends the loop.
                while ((length = in.read(buffer)) > 0)
                    out.write(buffer, 0, length);

            } finally {
                out.close();
            }
        } finally {
            in.close();
        }

        SoundFile sf = new SoundFile(filename);
        getMetadata().getMediaFiles().add(sf);

        return sf;
    }

    public static class MediaFile {
        @Element(name = "tag", required = false)
        public String tag;

        @Element(name = "filename")
        public String filename;

        @Element(name = "label")
        public String label;

        public MediaFile() {}

        /**
         * The label starts out equal to the filename.
         */
        protected MediaFile(String filename) {
            this.filename = filename;
            this.label = filename;
        }

        /**
         * Returns null when no story is current; otherwise the file sits in that story's directory
         * under filename.
         */
        public File getFile(Context context) {
            Story story = MakerStoryActivity.story(context);
            if (story == null)
                return null;

            String dir = Story.getStoryDirectory(context, story.getLocation());
            String path = dir + File.separator + filename;
            return new File(path);
        }

        /**
         * Returns null when the file cannot be opened.
         */
        public InputStream getInputStream(Context context) {
            try {
                return new FileInputStream(getFile(context));
            } catch (FileNotFoundException e) {
            }

            return null;
        }

        /**
         * Returns the text after the last dot, so "a.b.jpg" gives "jpg"; a name with no dot gives
         * lastIndexOf -1, which returns the whole name.
         */
        public String getExtension() {
            int i = filename.lastIndexOf(".");
            return filename.substring(i + 1);
        }

        public String getSimplifiedTag() {
            return tag == null ? "None" : tag;
        }

        /**
         * Untagged media has no icon; subclasses return one for tags they know.
         */
        public Drawable getTagIcon(Context context) {
            return null;
        }
    }

    /**
     * Caches its decoded bitmap in a field and decodes the file again only when the cache is empty
     * or recycled. MAX_PIXEL_COUNT is the budget that addPhoto's halving loop works against.
     */
    public static class PhotoFile extends MediaFile {
        public static final int MAX_PIXEL_COUNT = 1000000;
        public static final String
                TAG_CHAT_BUDDY = "chat_buddy",
                TAG_REAL_TALK_BG = " rt_bg",
                TAG_THUMBNAIL = "story_thumb";

        private Bitmap bitmap;

        public PhotoFile() {
            super();
        }

        public PhotoFile(File file) {
            super(file.getName());
        }

        public Bitmap getBitmap(Context context) {
            if (bitmap == null || bitmap.isRecycled()) {
                bitmap = BitmapFactory.decodeStream(getInputStream(context));
            }

            return bitmap;
        }

        public Bitmap getThumbnail(Context context) {
            return Utils.centerCrop(getBitmap(context));
        }

        public Drawable getDrawable(Context context) {
            return new BitmapDrawable(context.getResources(), getBitmap(context));
        }

        public Drawable getCircleDrawable(Context context) {
            return Utils.toCircle(context, getBitmap(context));
        }

        /**
         * Returns {width, height}. When nothing is cached, a bounds-only decode reads the size
         * without loading any pixels.
         */
        public int[] getBitmapResolution(Context context) {
            int[] rArr = new int[2];

            if (bitmap == null || bitmap.isRecycled()) {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;

                BitmapFactory.decodeStream(getInputStream(context), null, options);

                rArr[0] = options.outWidth;
                rArr[1] = options.outHeight;
            } else {
                rArr[0] = bitmap.getWidth();
                rArr[1] = bitmap.getHeight();
            }

            return rArr;
        }

        /**
         * Known tags map to display names; any other non-null tag falls back to the raw tag string
         * through super.
         */
        @Override
        public String getSimplifiedTag() {
            if (tag == null)
                return super.getSimplifiedTag();

            switch (tag) {
                case TAG_THUMBNAIL:
                    return "Story Thumbnail";

                case TAG_CHAT_BUDDY:
                    return "Chat Buddy Photo";

                case TAG_REAL_TALK_BG:
                    return "Real Talk Background";

                default:
                    return super.getSimplifiedTag();
            }
        }

        /**
         * Unknown or null tags fall back to super, which returns null.
         */
        @Override
        public Drawable getTagIcon(Context context) {
            if (tag == null)
                return super.getTagIcon(context);

            Resources res = context.getResources();

            switch (tag) {
                case TAG_THUMBNAIL:
                    return res.getDrawable(R.drawable.info_ch);

                case TAG_CHAT_BUDDY:
                    return Utils.toCircle(context, BitmapFactory.decodeResource(res, R.drawable.default_dp_maker));

                case TAG_REAL_TALK_BG:
                    return res.getDrawable(R.drawable.real_talk_tag);

                default:
                    return super.getTagIcon(context);
            }
        }
    }

    /**
     * Playback is delegated to SoundManager, keyed by filename, so every SoundFile that shares a
     * filename shares one player.
     */
    public static class SoundFile extends MediaFile {
        public static final int MAX_FILESIZE = 1024 * 1024 * 10;

        private boolean stopFlag;
        private Handler handler;

        public SoundFile() {
            super();
        }

        public SoundFile(String filename) {
            super(filename);
        }

        /**
         * Prepares the clip only the first time, loading it from the current story's location.
         */
        public void tryPrepare(Context context) {
            if (!SoundManager.isPrepared(filename))
                SoundManager.prepare(
                        SoundManager.getSound(context, MakerStoryActivity.story(context).getLocation(), filename),
                        filename, false, 1f, 0);
        }

        public void play(Context context) {
            tryPrepare(context);
            SoundManager.play(filename);
        }

        public void pause() {
            if (SoundManager.isPrepared(filename))
                SoundManager.pause(filename);
        }

        public void stop() {
            if (SoundManager.isPrepared(filename) && !SoundManager.isClipStopped(filename))
                SoundManager.stop(filename);
        }

        public void setVolume(float vol) {
            if (SoundManager.isPrepared(filename))
                SoundManager.setVolume(filename, vol);
        }

        /**
         * Preparing first makes sure getSoundByFile finds a player whose duration can be read.
         */
        public int getDuration(Context context) {
            tryPrepare(context);
            return SoundManager.getSoundByFile(filename).getDuration();
        }

        public String getSimplifiedDuration(Context context) {
            return getSimplifiedDuration(getDuration(context));
        }

        /**
         * Setting stopFlag ends any pending seek polling at its next tick. The flag is never
         * cleared, so later subscriptions also stop at their first tick.
         */
        public void recycle() {
            stopFlag = true;

            if (handler != null) {
                handler.removeCallbacksAndMessages(null);
                handler = null;
            }

            SoundManager.recycle(filename);
        }

        /**
         * Starts polling at once; the handler field is created here but inform schedules on its
         * own new Handler each time.
         */
        public void subscribe(Context context, SeekListener seekListener) {
            if (handler == null)
                handler = new Handler();

            inform(context, seekListener);
        }

        /**
         * Posts a check every 100 ms. While the clip is prepared it reports the current position
         * and schedules itself again; once the clip is no longer prepared it calls onStop one time
         * and stops.
         */
        private void inform(Context context, SeekListener seekListener) {
            new Handler().postDelayed(() -> {
                if (stopFlag)
                    return;

                if (SoundManager.isPrepared(filename)) {
                    MediaPlayer mp = SoundManager.getSoundByFile(filename);
                    seekListener.onSeek(mp, mp.getCurrentPosition());
                    inform(context, seekListener);
                } else
                    seekListener.onStop();
            }, 100);
        }

        /**
         * Formats milliseconds as m:ss. For example, 61500 has remainder 500, rounds up to 62000,
         * and gives 1 minute and 2 seconds, "1:02"; 59499 has remainder 499, rounds down to 59000,
         * and gives "0:59".
         */
        public static String getSimplifiedDuration(int time) {
            int minutes, seconds;

            // Round to the nearest whole second
            int remainder = time - (int) Math.floor(time / 1000d) * 1000;
            if (remainder >= 0 && remainder < 500)
                time -= remainder;
            else if (remainder >= 500 && remainder <= 999)
                time += (1000 - remainder);

            // Minutes are the whole seconds divided by 60 and rounded down; seconds is what is left
            // over, padded to two digits.
            minutes = time / 1000;
            minutes = (int) Math.floor(minutes / 60d);

            seconds = time / 1000;
            seconds -= minutes * 60;

            return minutes + ":" + (seconds < 10 ? "0" : "") + seconds;
        }

        /**
         * Subclasses must handle position updates; onStop does nothing unless it is overridden.
         */
        public static abstract class SeekListener {
            public abstract void onSeek(MediaPlayer soundClip, int position);

            public void onStop() {
            }
        }
    }
}
