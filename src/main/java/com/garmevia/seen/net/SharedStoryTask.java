/*
 * Reads one story by id from the stories node once and hands it to a listener, optionally with its
 * admin labels and its picture. The constructor fixes the database reference. run starts a
 * single-value read, fills in the id, starts the picture load when an ImageView was given and, if
 * labels are requested, waits for SharedLabelsTask before calling back.
 */
package com.garmevia.seen.net;

import android.content.Context;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.storage.StorageReference;
import com.garmevia.seen.R;
import com.garmevia.seen.WorldFragment;
import com.garmevia.seen.util.GlideUtils;

public class SharedStoryTask {

    public static abstract class OnRetrieveStoryListener {
        public abstract void onRetrieve(SharedStory story);
        public abstract void onRetrieveError(DatabaseError err);
    }

    private String uid;
    private ImageView img;
    private Context context;
    private DatabaseReference storyRef;
    private OnRetrieveStoryListener listener;

    /**
     * Variant without an image, so no picture is loaded.
     */
    public SharedStoryTask(@NonNull Context context, String uid, @NonNull OnRetrieveStoryListener listener) {
        this(context, uid, null, listener);
    }

    public SharedStoryTask(@NonNull Context context, String uid, @Nullable ImageView img, @NonNull OnRetrieveStoryListener listener) {
        this.uid = uid;
        this.listener = listener;
        this.img = img;
        this.context = context;
        storyRef = WorldFragment.getDatabaseRef("stories").child(uid);
    }

    public void run(boolean getLabels) {
        storyRef.addListenerForSingleValueEvent(
            new ValueEventListener() {
                @Override
                public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                    SharedStory story = dataSnapshot.getValue(SharedStory.class);
                    // When the story is absent and labels are not requested, onRetrieve receives
                    // null.
                    if (story != null) {
                        story.setID(uid);

                        if (img != null)
                            downloadPicture(story.authorId);

                        // Label errors are not passed on: the story is delivered either way, with
                        // adminLabels left unset on failure.
                        if (getLabels) {
                            new SharedLabelsTask(SharedLabelsTask.Of.STORY, uid, new SharedLabelsTask.OnRetrieveLabelsListener() {
                                @Override
                                public void onRetrieveLabels(String[] labels) {
                                    story.adminLabels = labels;
                                    listener.onRetrieve(story);
                                }

                                @Override
                                public void onRetrieveError(DatabaseError err) {
                                    listener.onRetrieve(story);
                                }
                            }).run();
                        }
                    }
                    // Without labels the callback runs right after the read, possibly before the
                    // picture has loaded.
                    if (!getLabels)
                        listener.onRetrieve(story);
                }

                @Override
                public void onCancelled(@NonNull DatabaseError databaseError) {
                    listener.onRetrieveError(databaseError);
                }
            }
        );
    }

    /**
     * The picture lives at stories/<authorID>/<uid>.jpg; img must be set, and the load runs only
     * when GlideUtils.validate accepts the context, with the story placeholder shown until the
     * image arrives.
     */
    public void downloadPicture(String authorID) {
        StorageReference ref = WorldFragment.getStorageRef("stories").child(authorID).child(uid + ".jpg");
        if (GlideUtils.validate(context))
            GlideApp.with(context).load(ref).placeholder(R.drawable.sw_story).into(img);
    }
}
