/*
 * A notification read from the database (type, read flag, a list of strings called bundle, and a
 * timestamp), with uid excluded from serialization. tryGetBundle builds a displayable title,
 * content and icon asynchronously into a Bundle, which calls BundleListener.onSuccess once all
 * three are set. markAsRead writes the read flag under notifications/<user>/<uid>, and getIntent
 * chooses an activity and its extras based on the type. What each bundle entry means depends on
 * the type, as the reads in these methods show.
 */
package com.garmevia.seen.net;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.Exclude;
import com.google.firebase.database.IgnoreExtraProperties;
import com.google.firebase.database.ValueEventListener;
import com.garmevia.seen.R;
import com.garmevia.seen.WorldFragment;
import com.garmevia.seen.maker.MakerWorldActivity;

import java.util.List;

@IgnoreExtraProperties
public class SharedNotification {
    public static final int TYPE_MESSAGE = 1;
    public static final int TYPE_STORY = 2;
    public static final int TYPE_SUBSCRIBER = 3;
    public static final int TYPE_FEATURED = 4;
    public static final int TYPE_TOP_RATED = 5;

    public static final int TYPEX_STORY_UPD = 50;
    public static final int TYPEX_STORY_NEW = 51;
    public static final int TYPEX_COMMENT_MENTION = 52;

    /**
     * Not read or written by Firebase; it must be set before markAsRead, because it names the
     * child that is updated.
     */
    @Exclude public String uid;

    public int type;
    public boolean read;
    /**
     * For story-based types, entry 0 is the story id. Entry 1 is the download count for
     * TYPE_STORY, an optional revision for story updates, the comment id for mentions, and the
     * message text for mod messages. TYPE_SUBSCRIBER keeps its count in entry 0.
     */
    public List<String> bundle;
    public long timestamp;

    /**
     * readingOnly true passes the stored timestamp, so the title gets a relative-time suffix;
     * false passes 0 and the title stays plain.
     */
    public void tryGetBundle(Context context, boolean readingOnly, BundleListener listener) {
        Bundle notificationBundle = new Bundle(listener);
        long ts = readingOnly ? timestamp : 0;

        switch (type) {
            case TYPE_STORY:
            case TYPE_FEATURED:
            case TYPEX_STORY_UPD:
            case TYPEX_STORY_NEW:
            case TYPEX_COMMENT_MENTION:
                // Loads the story first; a missing story goes to onCancelled(null), which fills in
                // the defunct values.
                WorldFragment.getDatabaseRef("stories").child(bundle.get(0))
                        .addListenerForSingleValueEvent(new ValueEventListener() {
                            @Override
                            public void onDataChange(DataSnapshot dataSnapshot) {
                                final SharedStory story = dataSnapshot.getValue(SharedStory.class);
                                if (story == null) {
                                    onCancelled(null);
                                    return;
                                }

                                notificationBundle.setTitle(story.title, ts);

                                // The icon comes from storage at stories/<authorId>/<storyId>.jpg,
                                // and Long.MAX_VALUE lifts the size cap. Title, icon and content
                                // are set independently, so the order in which they finish does
                                // not matter.
                                WorldFragment.getStorageRef("stories").child(story.authorId)
                                        .child(bundle.get(0) + ".jpg").getBytes(Long.MAX_VALUE)
                                        .addOnSuccessListener(bytes -> notificationBundle.setIcon(BitmapFactory.decodeByteArray(bytes, 0, bytes.length)))
                                        .addOnFailureListener(e -> notificationBundle.setIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.sw_story)));

                                if (type == TYPE_STORY)
                                    notificationBundle.setContent("Your story has reached " + bundle.get(1) + " downloads!");
                                else if (type == TYPE_FEATURED)
                                    notificationBundle.setContent("Your story has been Featured!");
                                else if (type == TYPEX_STORY_UPD) {
                                    // Uses the revision from the bundle when it has exactly two
                                    // entries, otherwise the story's current revision.
                                    String rev = bundle.size() == 2 ? bundle.get(1) : (story.rev + "");

                                    notificationBundle.setContent("Revision " + rev + " is now available");
                                }
                                else if (type == TYPEX_STORY_NEW)
                                    notificationBundle.setContent("New story published by " + story.author);
                                else if (type == TYPEX_COMMENT_MENTION) {
                                    // A mention needs two more reads, the comment's authorId and
                                    // then that user's username, and the content is set only after
                                    // them. A missing comment shows the deleted-comment text.
                                    WorldFragment.getDatabaseRef("comments").child(bundle.get(0)).child(bundle.get(1)).child("authorId")
                                            .addListenerForSingleValueEvent(new ValueEventListener() {
                                                @Override
                                                public void onDataChange(DataSnapshot dataSnapshot) {
                                                    String authorId = dataSnapshot.getValue(String.class);

                                                    if (authorId == null)
                                                        notificationBundle.setContent("You were tagged in a deleted comment");
                                                    else
                                                        WorldFragment.getDatabaseRef("users").child(authorId)
                                                                .child("username").addListenerForSingleValueEvent(new ValueEventListener() {
                                                            @Override
                                                            public void onDataChange(DataSnapshot dataSnapshot) {
                                                                String author = dataSnapshot.getValue(String.class);
                                                                notificationBundle.setContent(author + " tagged you in a comment");
                                                            }

                                                            @Override
                                                            public void onCancelled(DatabaseError databaseError) {
                                                                notificationBundle.setContent("You were tagged in a comment");
                                                            }
                                                        });
                                                }

                                                @Override
                                                public void onCancelled(DatabaseError databaseError) {
                                                    notificationBundle.setContent("You were tagged in a comment");
                                                }
                                            });
                                }
                            }

                            @Override
                            public void onCancelled(DatabaseError databaseError) {
                                // All three fields are filled here as well, so besides onError the
                                // listener can also receive onSuccess with these fallback values.
                                notificationBundle.setTitle("Defunct Notification", ts);
                                notificationBundle.setIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.story_world));
                                notificationBundle.setContent("Content linked to this notification is removed");
                                listener.onError(databaseError);
                            }
                        });
                // Any type not listed sets nothing, so the listener is never called.
                break;
            case TYPE_MESSAGE:
            case TYPE_SUBSCRIBER:
            case TYPE_TOP_RATED:
                notificationBundle.setTitle("Story World", ts);
                notificationBundle.setIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.story_world));

                if (type == TYPE_MESSAGE)
                    notificationBundle.setContent("You received a mod message: \"" + bundle.get(1) + "\"");
                else if (type == TYPE_SUBSCRIBER)
                    notificationBundle.setContent("You have reached " + bundle.get(0) + " subscribers!");
                else if (type == TYPE_TOP_RATED)
                    notificationBundle.setContent("You have been marked as a Top Rated author!");
                break;
        }
    }

    public Task<Void> markAsRead() {
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        // Returns null when no user is signed in, because the path needs the user's uid.
        if (user == null) return null;

        return WorldFragment.getDatabaseRef("notifications").child(user.getUid()).child(uid)
                .child("read").setValue(true);
    }

    public Intent getIntent(Context packageContext) {
        Intent intent;

        switch (type) {
            case TYPE_MESSAGE:
                // Bundle entries 1, 4, 3 and 2 are passed in that order, and entry 0 holds the
                // mod's uid.
                WorldModMessageActivity.ModMessage modMessage
                        = new WorldModMessageActivity.ModMessage(bundle.get(1), bundle.get(4), bundle.get(3), bundle.get(2));

                intent = new Intent(packageContext, WorldMessageActivity.class);
                intent.putExtra("mod_uid", bundle.get(0));
                intent.putExtra("mod_msg", modMessage);
                return intent;
            case TYPE_STORY:
            case TYPE_FEATURED:
            case TYPEX_STORY_UPD:
            case TYPEX_STORY_NEW:
                intent = new Intent(packageContext, WorldStoryActivity.class);
                intent.putExtra("storyid", bundle.get(0));
                return intent;
            case TYPE_SUBSCRIBER:
            case TYPE_TOP_RATED:
                FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
                // Subscriber and top-rated notifications open the signed-in user's own profile;
                // with no user, there is no intent.
                if (user == null) return null;

                intent = new Intent(packageContext, WorldProfileActivity.class);
                intent.putExtra("idprofile", user.getUid());
                return intent;
            // A mention opens the comments of the story named in entry 0.
            case TYPEX_COMMENT_MENTION:
                intent = new Intent(packageContext, WorldCommentActivity.class);
                intent.putExtra("storyid", bundle.get(0));
                return intent;
        }

        return null;
    }

    /**
     * Overriding onError is optional; onSuccess must be implemented.
     */
    public abstract static class BundleListener {
        public void onError(DatabaseError e) {}
        public abstract void onSuccess(Bundle bundle);
    }

    public static class Bundle {
        private BundleListener listener;

        private String title, content;
        private Bitmap icon;

        /**
         * Keeps onSuccess to one call, even though later setters run validate again and still
         * change the fields.
         */
        private boolean notified;

        public Bundle(BundleListener listener) {
            this.listener = listener;
        }

        public String getTitle() {
            return title;
        }

        public String getContent() {
            return content;
        }

        public Bitmap getIcon() {
            return icon;
        }

        /**
         * With a positive timestamp, it fetches the current time and appends " • " plus the
         * difference after the value, falling back to the plain value on error. Until that
         * callback runs, title stays unset.
         */
        public void setTitle(final String value, final long timestamp) {
            if (timestamp > 0) {
                MakerWorldActivity.getTimestamp(new MakerWorldActivity.TimestampListener() {
                    @Override
                    public void onRetrieve(long newTimestamp) {
                        title = value + " \u2022 " + WorldFragment.compareTimestamps(newTimestamp, timestamp);
                        validate();
                    }

                    @Override
                    public void onError(DatabaseError error) {
                        title = value;
                        validate();
                    }
                });
            } else {
                title = value;
                validate();
            }
        }

        public void setContent(final String value) {
            content = value;
            validate();
        }

        public void setIcon(final Bitmap bitmap) {
            icon = bitmap;
            validate();
        }

        // Notifies the listener once, as soon as title, content and icon are all set
        private void validate() {
            // An empty title or content counts as unset, so it holds back the notification just as
            // null does.
            if (title == null || title.isEmpty()
                    || content == null || content.isEmpty()
                    || icon == null || notified) return;

            notified = true;
            listener.onSuccess(this);
        }
    }
}
