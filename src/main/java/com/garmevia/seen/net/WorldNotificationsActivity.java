/*
 * Hosts the notifications list declared in its layout. It calls MenuActivity.initAppodeal on
 * creation, wires the toolbar's back navigation, and tints the toolbar with a color supplied by
 * SharedProfileColorTask.
 */
package com.garmevia.seen.net;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.garmevia.seen.MenuActivity;
import com.garmevia.seen.R;

public class WorldNotificationsActivity extends AppCompatActivity {

    private Toolbar toolbar;
    private SharedNotificationRecyclerView snrv;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_world_notifications);
        MenuActivity.initAppodeal(this);

        toolbar = findViewById(R.id.toolbarWn);
        snrv = findViewById(R.id.snrvWn);

        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        toolbar.setNavigationOnClickListener(v -> onBackPressed());

        // The toolbar keeps its layout color until the task hands a color to setBackgroundColor.
        SharedProfileColorTask.get(toolbar::setBackgroundColor);
    }
}
