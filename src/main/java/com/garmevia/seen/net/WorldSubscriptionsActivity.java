/*
 * Lists the user's subscriptions in a recycler under a toolbar with a back arrow, and colors the
 * toolbar once the shared profile color arrives. Any activity result that carries REQ_CODE_RESET
 * makes the recycler reset its contents.
 */
package com.garmevia.seen.net;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.garmevia.seen.MenuActivity;
import com.garmevia.seen.R;

public class WorldSubscriptionsActivity extends AppCompatActivity {
    /**
     * An activity result with this request code triggers recycler.reset in onActivityResult.
     */
    public static final int REQ_CODE_RESET = 23;

    private Toolbar toolbar;
    private SharedProfileRecyclerView recycler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_world_subscriptions);

        MenuActivity.initAppodeal(this);

        toolbar = findViewById(R.id.toolbarWsub);
        recycler = findViewById(R.id.snrvWsub);
        // The recycler receives this activity before the toolbar is set up.
        recycler.initialize(this);

        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        toolbar.setTitle("Subscriptions");
        toolbar.setNavigationOnClickListener(v -> onBackPressed());

        // The color is applied through a callback, so the toolbar keeps its layout color until
        // SharedProfileColorTask delivers one.
        SharedProfileColorTask.get(toolbar::setBackgroundColor);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQ_CODE_RESET) {
            recycler.reset();
        }
    }
}
