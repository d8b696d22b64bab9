/*
 * Reads the label set of a story or user once, from "story_labels/<uid>" or "user_labels/<uid>",
 * and reports the keys whose value is true. The constructor works out the path; each call to run
 * makes a new single read whose outcome goes to the listener given at construction.
 */
package com.garmevia.seen.net;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;
import com.garmevia.seen.WorldFragment;

import java.util.ArrayList;
import java.util.List;

public class SharedLabelsTask {
    public enum Of {
        STORY, USER
    }

    private Of kind;
    private String uid;
    private OnRetrieveLabelsListener listener;
    private DatabaseReference dbRef;

    public SharedLabelsTask(Of kind, String uid, OnRetrieveLabelsListener listener) {
        this.kind = kind;
        this.uid = uid;
        this.listener = listener;

        dbRef = WorldFragment.getDatabaseRef((kind == Of.STORY ? "story" : "user") + "_labels/" + uid);
    }

    public void run() {
        dbRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                List<String> newLabels = new ArrayList<>();
                for (DataSnapshot child : snapshot.getChildren()) {
                    // Only children set to true count as labels; keys stored as false are left
                    // out.
                    if (child.getValue(boolean.class)) newLabels.add(child.getKey());
                }

                // The listener gets null, not an empty array, when no label is true or the node is
                // missing.
                if (newLabels.size() > 0) listener.onRetrieveLabels(newLabels.toArray(new String[newLabels.size()]));
                else listener.onRetrieveLabels(null);
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                listener.onRetrieveError(databaseError);
            }
        });
    }

    /**
     * Both methods must be implemented; each run calls exactly one of them.
     */
    public abstract static class OnRetrieveLabelsListener {
        public abstract void onRetrieveLabels(String[] labels);
        public abstract void onRetrieveError(DatabaseError e);
    }
}
