/*
 * Loads one user's profile from the users node and hands it to a listener after two follow-up
 * reads. run reads the profile, then SharedLabelsTask fetches its labels, and getModRole reads
 * moderation/users for a numeric role. The profile reaches onRetrieve only after the role read
 * ends, whether it succeeds or fails. Picture and cover downloads from storage report separately
 * through onDownloadPicture and onDownloadCover.
 */
package com.garmevia.seen.net;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import androidx.annotation.NonNull;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;
import com.garmevia.seen.WorldFragment;

public class SharedProfileTask {
    private DatabaseReference profileRef;
    private String uid;
    private OnRetrieveProfileListener orpl;

    public SharedProfileTask(String uid, OnRetrieveProfileListener orpl) {
        this.uid = uid;
        this.orpl = orpl;

        // The reference is fixed at construction, so each run rereads the same uid.
        this.profileRef = WorldFragment.getDatabaseRef("users").child(uid);
    }

    public void run() {
        run(false);
    }

    public void run(boolean downloadPic) {
        profileRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                // The picture download starts here, alongside the profile chain, so its callback
                // may arrive before or after onRetrieve.
                if (downloadPic)
                    downloadPicture();
                
                SharedProfile sp = dataSnapshot.getValue(SharedProfile.class);

                if (sp != null) {
                    new SharedLabelsTask(SharedLabelsTask.Of.USER, uid, new SharedLabelsTask.OnRetrieveLabelsListener() {
                        @Override
                        public void onRetrieveLabels(String[] labels) {
                            sp.adminLabels = labels;
                            getModRole(sp);
                        }

                        @Override
                        public void onRetrieveError(DatabaseError dbError) {
                            // A labels error skips the label assignment but still goes on to the
                            // role read, so a label failure does not stop delivery.
                            getModRole(sp);
                        }
                    }).run();
                    sp.setID(uid);
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError dbError) {
                // A cancelled read reports the error and then delivers null as the profile.
                if (dbError != null)
                    orpl.onDatabaseError(dbError);

                if (downloadPic)
                    downloadPicture();

                orpl.onRetrieve(null);
            }

            private void getModRole(SharedProfile sp) {
                WorldFragment
                        .getDatabaseRef("moderation/users/" + sp.getID())
                        .addListenerForSingleValueEvent(new ValueEventListener() {
                            @Override
                            public void onDataChange(@NonNull DataSnapshot dSnap) {
                                Object modRole = dSnap.getValue();

                                // Only a Long is taken, which is how the database client returns
                                // whole numbers; any other value leaves modRole as it was.
                                if (modRole != null && modRole instanceof Long)
                                    sp.modRole = ((Long) modRole).intValue();

                                orpl.onRetrieve(sp);
                            }

                            @Override
                            public void onCancelled(@NonNull DatabaseError dbError) {
                                orpl.onRetrieve(sp);
                            }
                        });
            }
        });
    }

    public void downloadPicture() {
        // Long.MAX_VALUE sets no size cap on the download, and the whole file is decoded in
        // memory. A failure passes null, and decodeByteArray also returns null for bytes it cannot
        // decode.
        WorldFragment.getStorageRef("profilepics")
                .child(uid + ".jpg")
                .getBytes(Long.MAX_VALUE)
                .addOnSuccessListener(bytes -> {
                    Bitmap bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                    orpl.onDownloadPicture(bmp);
                })
                .addOnFailureListener(e -> orpl.onDownloadPicture(null));
    }

    public void downloadCover() {
        WorldFragment.getStorageRef("coverpics")
                .child(uid + ".jpg")
                .getBytes(Long.MAX_VALUE)
                .addOnSuccessListener(bytes -> {
                    Bitmap bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                    orpl.onDownloadCover(bmp);
                })
                .addOnFailureListener(e -> orpl.onDownloadCover(null));
    }

    /**
     * onDownloadCover has an empty default, so only listeners that call downloadCover need to
     * override it.
     */
    public static abstract class OnRetrieveProfileListener {
        public abstract void onRetrieve(SharedProfile sharedProfile);
        public abstract void onDatabaseError(DatabaseError dbError);
        public abstract void onDownloadPicture(Bitmap bmp);
        protected void onDownloadCover(Bitmap bmp) { }
    }
}
