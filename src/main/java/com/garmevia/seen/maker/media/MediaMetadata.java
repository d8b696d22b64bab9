/*
 * The media list of a maker story, kept as metadata.xml in the story folder. Photos and sounds are
 * written as <photo> and <sound> entries so each comes back as its own MediaFile subclass.
 */
package com.garmevia.seen.maker.media;

import android.content.Context;

import com.garmevia.seen.xml.Story;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.ElementListUnion;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.core.Persister;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@Root(name = "metadata", strict = false)
public class MediaMetadata {
    public static final String FILENAME = "metadata.xml";

    @ElementListUnion({
            @ElementList(entry = "photo", type = MakerMediaManager.PhotoFile.class, inline = true, required = false),
            @ElementList(entry = "sound", type = MakerMediaManager.SoundFile.class, inline = true, required = false)
    })
    private List<MakerMediaManager.MediaFile> mediaFiles = new ArrayList<>();

    /**
     * Reads metadata.xml from the story's folder; a missing or unreadable file gives an empty list.
     */
    public static MediaMetadata readMetadata(Context context, Story story) {
        File file = new File(Story.getStoryDirectory(context, story.getLocation()), FILENAME);

        if (file.exists()) {
            try {
                return new Persister().read(MediaMetadata.class, file, false);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return new MediaMetadata();
    }

    /**
     * Writes the list as metadata.xml into the folder of the given location; false when it fails.
     */
    public boolean writeMetadata(Context context, String location) {
        try {
            new Persister().write(this, new File(Story.getStoryDirectory(context, location), FILENAME));
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    public List<MakerMediaManager.MediaFile> getMediaFiles() {
        return mediaFiles;
    }
}
