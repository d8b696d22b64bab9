/*
 * Shows a list of moderation reports whose kind comes from the EXTRA_TYPE intent value. The
 * recycler is not initialized until MakerWorldActivity.getTimestamp supplies a timestamp, so the
 * list starts only once both the type and the timestamp are known. If the timestamp lookup fails,
 * the screen shows the error message and closes.
 */
package com.garmevia.seen.net;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.google.firebase.database.DatabaseError;
import com.garmevia.seen.R;
import com.garmevia.seen.maker.MakerWorldActivity;
import com.garmevia.seen.util.Utils;

public class WorldModReportsActivity extends AppCompatActivity {
    public static final String EXTRA_TYPE = "type";

    private Toolbar toolbar;
    private SharedReportRecyclerView recycler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_world_mod_reports);

        toolbar = findViewById(R.id.toolbar);
        recycler = findViewById(R.id.recycler);

        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        toolbar.setNavigationOnClickListener(v -> onBackPressed());

        recycler.setLayoutManager(new LinearLayoutManager(this));

        MakerWorldActivity.getTimestamp(new MakerWorldActivity.TimestampListener() {
            @Override
            public void onRetrieve(long timestamp) {
                // Read inside the callback and defaults to 0 when the intent lacks the extra.
                int type = getIntent().getIntExtra(EXTRA_TYPE, 0);
                recycler.init(type, timestamp);
            }

            @Override
            public void onError(DatabaseError error) {
                Utils.toast(WorldModReportsActivity.this, "ERR WMRA 43: " + error.getMessage(), true);
                // Closing here means init is never called on the recycler for this screen.
                finish();
            }
        });
    }
}
