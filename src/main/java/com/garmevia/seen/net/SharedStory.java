/*
 * Data object for a story shared to the database, which Firebase maps to and from its public
 * fields, ignoring extra stored properties when reading. The @Exclude fields uid and adminLabels
 * are not written with the story; callers fill them after a read, the id from the child key
 * through setID and adminLabels from a separate labels lookup.
 */
package com.garmevia.seen.net;

import com.google.firebase.database.Exclude;
import com.google.firebase.database.IgnoreExtraProperties;
import com.garmevia.seen.util.Utils;
import com.garmevia.seen.xml.Story;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

@IgnoreExtraProperties
public class SharedStory implements Serializable {
    /**
     * Genre codes stored in genre, numbered 0 through 12.
     */
    public static final int GENRE_ACTION = 0, GENRE_ADVENTURE = 1, GENRE_COMEDY = 2, GENRE_DRAMA = 3,
            GENRE_FANTASY = 4, GENRE_HORROR = 5, GENRE_ROMANCE = 6, GENRE_SCIFI = 7,
            GENRE_SHORT = 8, GENRE_MYSTERY = 9, GENRE_NONFICTION = 10, GENRE_THRILLER = 11,
            GENRE_OTHER = 12;

    /**
     * Flow and state codes start at 1, so the default 0 matches none of them.
     */
    public static final int FLOW_LINEAR = 1, FLOW_BRANCHING = 2,
            FLOW_OTHER = 3;

    public static final int STATE_WIP = 1, STATE_DISCONTINUED = 2, STATE_COMPLETE = 3;

    /**
     * User labels go into the labels list; the admin label is matched against adminLabels.
     */
    public static final String
        LABEL_HAS_REAL_TALK = "hrt", LABEL_HAS_PHOTOS = "hpics", LABEL_HAS_SOUNDS = "hsound", // User-added
        ADMIN_LABEL_FEATURED = "featured"; // Admin-added

    @Exclude
    private String uid;

    public String
            title,
            desc,
            authorId,
            author;

    public long
            size,
            timestamp,
            publishTime;

    public int
            rev,
            color,
            up,
            down,
            downloads,
            flow,
            genre,
            state;

    public List<String> labels;

    @Exclude
    public String[] adminLabels;

    public boolean nsfw;

    public SharedStory() { }

    /**
     * Builds a story for upload from a local story and its author; votes, downloads, timestamps,
     * color, flow, state and nsfw keep their defaults, and labels start empty.
     */
    public SharedStory(Story story, SharedProfile author, int genre, long size) {
        title = story.name;
        desc = story.description;
        authorId = author.getID();
        rev = story.getBuildNumber();
        labels = new ArrayList<>();

        this.author = author.username;
        this.genre = genre;
        this.size = size;
    }

    @Exclude
    public String getID() {
        return uid;
    }

    public void setID(String id) {
        uid = id;
    }

    /**
     * Depends on adminLabels having been filled by a labels lookup after the story was read.
     */
    public boolean isFeatured() {
        return Utils.existsInStringArray(adminLabels, ADMIN_LABEL_FEATURED);
    }
}
