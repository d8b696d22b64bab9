/*
 * Models a moderation report about a story or a profile, stored under moderation/reports. make
 * builds a report using a timestamp fetched through MakerWorldActivity and the current world uid
 * as sender. getDatabaseRef and serialize give where and what to write. The name refs and
 * openSubjectActivity let a moderator see the sender and the subject. The type field picks the
 * path or screen in the path-building methods and in openSubjectActivity.
 */
package com.garmevia.seen.net;

import android.content.Context;
import android.content.Intent;

import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.Exclude;
import com.google.firebase.database.IgnoreExtraProperties;
import com.garmevia.seen.R;
import com.garmevia.seen.WorldFragment;
import com.garmevia.seen.maker.MakerWorldActivity;
import com.garmevia.seen.util.Utils;

import java.util.HashMap;

@IgnoreExtraProperties
public class SharedReport {
    public static final int TYPE_STORY = 0, TYPE_PROFILE = 1;

    private String subjId, sender, message;
    /**
     * Excluded from database mapping, since the key is the node's name rather than a stored field.
     */
    @Exclude
    private String key;
    private int type, category;
    private long timestamp;

    public SharedReport() { }

    public SharedReport(int type, String subjId, int category, String message, long timestamp) {
        this(null, type, subjId, category, message, Utils.getWorldUid(), timestamp);
    }

    public SharedReport(String key, int type, String subjId, int category, String message, String sender, long timestamp) {
        this.key = key;
        this.type = type;
        this.subjId = subjId;
        this.category = category;
        this.message = message;
        this.sender = sender;
        // Stored negated, so ascending order on the stored field lists later reports first, and
        // getTimestamp undoes the negation. Example: 1000 is kept as -1000 and read back as 1000.
        this.timestamp = -timestamp;
    }

    @Exclude
    public String getKey() {
        return key;
    }

    @Exclude
    public void setKey(String key) {
        this.key = key;
    }

    public int getType() {
        return type;
    }

    public String getSubjId() {
        return subjId;
    }

    public int getCategory() {
        return category;
    }

    public String getMessage() {
        return message;
    }

    public String getSender() {
        return sender;
    }

    public long getTimestamp() {
        return -timestamp;
    }

    public String getCategoryTitle(Context context) {
        // category must be a valid index into the string array, or an
        // ArrayIndexOutOfBoundsException is thrown.
        return context.getResources().getStringArray(R.array.report_title_categories)[category];
    }

    public String getCategoryDesc(Context context) {
        return context.getResources().getStringArray(R.array.report_desc_categories)[category];
    }

    public DatabaseReference getSenderNameRef() {
        return WorldFragment.getDatabaseRef("users/" + sender + "/username");
    }

    public DatabaseReference getSubjectNameRef() {
        String path = null;

        switch (type) {
            case TYPE_STORY:
                path = "stories/" + subjId + "/title";
                break;
            case TYPE_PROFILE:
                path = "users/" + subjId + "/username";
                break;
        }

        // Any type other than story or profile has no subject name and yields null.
        if (path == null)
            return null;

        return WorldFragment.getDatabaseRef(path);
    }

    public DatabaseReference getDatabaseRef() {
        String path = "moderation/reports/";
        // Any non-story type is filed under users.
        path += type == TYPE_STORY ? "stories" : "users";
        path += "/";

        // A missing key is generated once with push and cached, so repeated calls return the same
        // location.
        if (key == null)
            key = WorldFragment.getDatabaseRef(path).push().getKey();

        return WorldFragment.getDatabaseRef(path + key);
    }

    public void openSubjectActivity(Context context) {
        Intent intent;

        switch (type) {
            case TYPE_STORY: {
                intent = new Intent(context, WorldStoryActivity.class);
                intent.putExtra("storyid", subjId);
                break;
            }

            case TYPE_PROFILE: {
                intent = new Intent(context, WorldProfileActivity.class);
                intent.putExtra("idprofile", subjId);
                break;
            }

            // Unknown types open nothing.
            default: return;
        }

        context.startActivity(intent);
    }

    public HashMap<String, Object> serialize() {
        HashMap<String, Object> hashMap = new HashMap<>();
        hashMap.put("type", type);
        hashMap.put("subjId", subjId);
        hashMap.put("category", category);
        hashMap.put("message", message);
        hashMap.put("sender", sender);
        // Writes the negated timestamp, matching the stored form.
        hashMap.put("timestamp", timestamp);
        return hashMap;
    }

    public static void make(int type, String subjId, int category, String message, OnMakeReport onMakeReport) {
        MakerWorldActivity.getTimestamp(new MakerWorldActivity.TimestampListener() {
            @Override
            public void onRetrieve(long timestamp) {
                SharedReport sharedReport = new SharedReport(type, subjId, category, message, timestamp);
                onMakeReport.onMake(sharedReport);
            }

            @Override
            public void onError(DatabaseError dbError) {
                // A failed timestamp fetch yields a null report instead of a report with no time.
                onMakeReport.onMake(null);
            }
        });
    }

    public static DatabaseReference getModListRef(int type) {
        String path;

        switch (type) {
            case TYPE_STORY: path = "moderation/reports/stories"; break;
            case TYPE_PROFILE: path = "moderation/reports/users"; break;
            // Unknown types return null rather than a default list.
            default: return null;
        }

        return WorldFragment.getDatabaseRef(path);
    }

    public interface OnMakeReport {
        void onMake(SharedReport sharedReport);
    }
}
