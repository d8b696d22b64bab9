/*
 * A Firebase Realtime Database model of one story comment, together with static helpers that write
 * and remove comments under "comments/<storyId>/<commentId>". post first fetches a timestamp
 * through MakerWorldActivity.getTimestamp. processPost then creates a pushed child whose key
 * becomes the comment's uid, stores the negated timestamp and reports the result to the listener.
 * delete clears the node named by the comment's uid.
 */
package com.garmevia.seen.net;

import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.Exclude;
import com.google.firebase.database.IgnoreExtraProperties;
import com.garmevia.seen.WorldFragment;
import com.garmevia.seen.maker.MakerWorldActivity;
import com.garmevia.seen.util.Utils;

@IgnoreExtraProperties
public class SharedComment {
    /**
     * Excluded from serialization because it is the node key, not a stored field. It is set from
     * the push key or through setUid after loading.
     */
    @Exclude
    private String uid;
    private String authorId;
    private String content;
    private long timestamp;

    // DO NOT DELETE, for Firebase
    public SharedComment() {}

    public SharedComment(String uid, String content, long timestamp) {
        this.uid = uid;
        this.content = content;
        this.timestamp = timestamp;
        // The author is always the current user.
        this.authorId = Utils.getWorldUid();
    }

    @Exclude
    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getAuthorId() {
        return authorId;
    }

    public String getContent() {
        return content;
    }

    /**
     * Holds the negated timestamp written by processPost, so callers negate it back before
     * comparing times.
     */
    public long getTimestamp() {
        return timestamp;
    }

    public static void post(String storyId, String content, PostCommentListener pcl) {
        MakerWorldActivity.getTimestamp(new MakerWorldActivity.TimestampListener() {
            @Override
            public void onRetrieve(long timestamp) {
                processPost(storyId, content, timestamp, pcl);
            }

            @Override
            public void onError(DatabaseError databaseError) {
                // The database error is dropped, and onError receives null, so listeners must
                // accept a null exception.
                pcl.onError(null);
            }
        });
    }

    private static void processPost(String storyId, String content, long timestamp, PostCommentListener pcl) {
        // push() makes a new unique child key on the client before anything is written.
        DatabaseReference commentRef = WorldFragment.getDatabaseRef("comments").child(storyId).push();
        // Because -timestamp is stored, an ascending order on this field lists the newest comments
        // first.
        SharedComment comment = new SharedComment(commentRef.getKey(), content, -timestamp);

        // onSuccess receives the local object, which keeps its uid even though uid is not written.
        commentRef.setValue(comment).addOnSuccessListener(aVoid -> pcl.onSuccess(comment)).addOnFailureListener(pcl::onError);
    }

    /**
     * Writing null removes the node. The comment must carry a non-null uid for child() to accept
     * it.
     */
    public static void delete(String storyId, SharedComment comment, DeleteCommentListener dcl) {
        WorldFragment.getDatabaseRef("comments")
                .child(storyId)
                .child(comment.getUid())
                .setValue(null)
                .addOnSuccessListener(aVoid -> dcl.onSuccess())
                .addOnFailureListener(dcl::onError);
    }

    public static abstract class PostCommentListener {
        public abstract void onSuccess(SharedComment comment);
        public abstract void onError(Exception e);
    }

    public static abstract class DeleteCommentListener {
        public abstract void onSuccess();
        public abstract void onError(Exception e);
    }
}
