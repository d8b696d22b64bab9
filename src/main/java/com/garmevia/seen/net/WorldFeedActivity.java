/*
 * Shows the world feed screen and looks up its ObservableRecyclerView; no adapter is set on the
 * list here.
 */
package com.garmevia.seen.net;

import android.os.Bundle;
import androidx.appcompat.app.AppCompatActivity;

import com.github.ksoichiro.android.observablescrollview.ObservableRecyclerView;
import com.garmevia.seen.R;

public class WorldFeedActivity extends AppCompatActivity {
    private ObservableRecyclerView recycler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_world_feed);

        // This lookup must come after setContentView, or it finds no view.
        recycler = findViewById(R.id.orvWf);
    }
}
