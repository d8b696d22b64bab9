/*
 * Shows a LibraryRecyclerView list and tints the screen with the signed-in user's profile colour.
 * The overlay is attached to the list once in onCreate. Each onResume re-initialises the list and
 * re-reads the colour from the database, so changes made elsewhere appear on return.
 */
package com.garmevia.seen.net;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;
import com.garmevia.seen.MenuActivity;
import com.garmevia.seen.R;
import com.garmevia.seen.WorldFragment;

public class WorldLibraryActivity extends AppCompatActivity
{
    private Toolbar toolbar;
    private LibraryRecyclerView recycler;
    private WorldOverlayView overlay;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_world_library);
        MenuActivity.initAppodeal(this);

        toolbar = findViewById(R.id.toolbarWl);
        recycler = findViewById(R.id.lrvWl);
        overlay = findViewById(R.id.overlayWl);

        toolbar.setTitle(R.string.title_activity_world_library);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        toolbar.setNavigationOnClickListener(v -> {
            onBackPressed();
        });

        recycler.attachOverlay(overlay);
    }

    /**
     * When no user is signed in, the value is absent or the read fails, the toolbar and list keep
     * their current colours.
     */
    @Override
    protected void onResume() {
        super.onResume();
        recycler.init();

        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();

        if (user != null) {
            WorldFragment.getDatabaseRef("users/" + user.getUid() + "/color")
                    .addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                            if (dataSnapshot.getValue() != null)
                                setAccentColor(dataSnapshot.getValue(int.class));
                        }

                        @Override
                        public void onCancelled(@NonNull DatabaseError databaseError) {}
                    });
        }
    }

    /**
     * Applies the colour to both the toolbar and the list adapter so the two stay matched.
     */
    private void setAccentColor(int color) {
        toolbar.setBackgroundColor(color);
        recycler.getAdapter().setAccentColor(color);
    }
}
