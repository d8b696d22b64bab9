/*
 * Base for the maker screens. On create it starts ads, hides the action bar and calls
 * MakerStoryActivity.story. setContentView wires the layout's toolbar as the action bar with up
 * navigation. preserveOnPause is set on resume and cleared by startActivity,
 * startActivityForResult and finish. As a result, a pause caused by opening another screen or
 * closing skips MakerStoryActivity.preserveStory, and other pauses call it.
 */
package com.garmevia.seen.maker;

import android.content.Intent;
import android.os.Bundle;
import androidx.annotation.LayoutRes;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.garmevia.seen.MenuActivity;
import com.garmevia.seen.R;

public class MakerActivity extends AppCompatActivity {
    public Toolbar toolbar;
    /**
     * Must be set before setContentView to leave out the up arrow.
     */
    protected boolean enableBack = true;
    public boolean preserveOnPause;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MenuActivity.initAppodeal(this);
        if (getSupportActionBar() != null)
            getSupportActionBar().hide();
        MakerStoryActivity.story(this);
    }

    @Override
    public void setContentView(@LayoutRes int layoutResID) {
        super.setContentView(layoutResID);
        // Layouts without R.id.toolbar leave toolbar null, and no back navigation is set up.
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (toolbar != null && enableBack) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            toolbar.setNavigationOnClickListener(view -> onBackPressed());
        }
    }

    @Override
    public void startActivity(Intent intent) {
        preserveOnPause = false;
        super.startActivity(intent);
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        preserveOnPause = false;
        super.startActivityForResult(intent, requestCode);
    }

    @Override
    public void finish() {
        preserveOnPause = false;
        super.finish();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Skipped when the pause comes from starting another activity or finishing, because those
        // calls cleared the flag first.
        if (preserveOnPause)
            MakerStoryActivity.preserveStory(this);
    }

    @Override
    protected void onResume() {
        super.onResume();

        preserveOnPause = true;
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Up navigation behaves the same as the back button.
        onBackPressed();
        return true;
    }
}
