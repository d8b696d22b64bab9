/*
 * Reads one user's profile colour from users/<uid>/color once and hands it to a listener. The work
 * starts in the private constructor, which the static get methods call. A missing value, a stored
 * 0 or a failed read all give COLOR_DEFAULT, matching how SharedProfile stores the default colour
 * as 0.
 */
package com.garmevia.seen.net;

import androidx.annotation.NonNull;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;
import com.garmevia.seen.WorldFragment;

public class SharedProfileColorTask
{
    public interface OnRetrieveColorListener
    {
        void onRetrieve(int color);
    }

    private SharedProfileColorTask(String uid, OnRetrieveColorListener listener)
    {
        WorldFragment.getDatabaseRef("users").child(uid).child("color")
                .addListenerForSingleValueEvent(new ValueEventListener()
        {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot)
            {
                // The null check comes first, so getValue(int.class) is reached only when a value
                // exists.
                if (dataSnapshot.getValue() == null || dataSnapshot.getValue(int.class) == 0)
                    listener.onRetrieve(SharedProfile.COLOR_DEFAULT);
                else
                    listener.onRetrieve(dataSnapshot.getValue(int.class));
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError)
            {
                listener.onRetrieve(SharedProfile.COLOR_DEFAULT);
            }
        });
    }

    /**
     * Uses the signed-in user, so getCurrentUser must not return null here.
     */
    public static void get(OnRetrieveColorListener listener)
    {
        get(FirebaseAuth.getInstance().getCurrentUser().getUid(), listener);
    }

    public static void get(String uid, OnRetrieveColorListener listener)
    {
        new SharedProfileColorTask(uid, listener);
    }
}
