/*
 * Displays a moderator message handed over in the launching intent, together with the moderator
 * who sent it. The subject and styled body come straight from the serialized message. The sender's
 * profile is fetched asynchronously, and the overlay covers the screen until that fetch either
 * returns or reports a database error. Tapping the sender row opens that user's profile and passes
 * along the fetched profile once it has arrived.
 */
package com.garmevia.seen.net;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.firebase.database.DatabaseError;
import com.garmevia.seen.R;
import com.garmevia.seen.util.Utils;

public class WorldMessageActivity extends AppCompatActivity implements View.OnClickListener {
    public static final String EXTRA_MOD_MESSAGE = "mod_msg";
    public static final String EXTRA_MOD_USER_ID = "mod_uid";

    private Toolbar toolbar;
    private TextView txtSubject, txtBody;
    private ImageView imgModDp;
    private SharedProfileLabelView txtModName;
    private LinearLayout llyMod;
    private WorldOverlayView overlay;

    private WorldModMessageActivity.ModMessage modMessage;
    private String modUserId;
    /**
     * Stays null until the profile callback runs, and stays null for good if the fetch errors.
     */
    private SharedProfile modProfile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_world_message);

        toolbar = findViewById(R.id.toolbar);
        txtSubject = findViewById(R.id.txtSubject);
        llyMod = findViewById(R.id.llyMod);
        imgModDp = findViewById(R.id.imgMod);
        txtModName = findViewById(R.id.txtMod);
        txtBody = findViewById(R.id.txtBody);
        overlay = findViewById(R.id.overlayWm);

        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        toolbar.setNavigationOnClickListener(v -> onBackPressed());

        // Precondition: the intent must carry a ModMessage under EXTRA_MOD_MESSAGE, because the
        // message is dereferenced right below with no null check.
        modMessage = (WorldModMessageActivity.ModMessage) getIntent().getSerializableExtra(EXTRA_MOD_MESSAGE);
        modUserId = getIntent().getStringExtra(EXTRA_MOD_USER_ID);

        txtSubject.setText(modMessage.getSubject());
        // buildString lays out the body as urgent text, then important text, then normal text,
        // with the urgent and important parts styled.
        txtBody.setText(modMessage.buildString());

        llyMod.setOnClickListener(this);

        // The overlay is shown in its loading state with no error text. Only onRetrieve and
        // onDatabaseError hide it again, and the picture callback leaves it alone.
        overlay.show(true);
        new SharedProfileTask(modUserId, new SharedProfileTask.OnRetrieveProfileListener() {
            @Override
            public void onRetrieve(SharedProfile sharedProfile) {
                modProfile = sharedProfile;
                txtModName.load(sharedProfile);
                overlay.show(false);
            }

            @Override
            public void onDownloadPicture(Bitmap picture) {
                imgModDp.setImageDrawable(Utils.toCircle(WorldMessageActivity.this, picture));
            }

            @Override
            public void onDatabaseError(DatabaseError databaseError) {
                // The error only clears the overlay. Because modProfile stays null, a later tap
                // opens the profile with the id alone.
                overlay.show(false);
            }
        }).run(true);
    }

    @Override
    public void onClick(View v) {
        Intent i = new Intent(this, WorldProfileActivity.class);
        i.putExtra("idprofile", modUserId);
        // If the tap comes before the fetch completes, only the id is sent.
        if (modProfile != null)
            i.putExtra("sharedprofile", modProfile);
        startActivity(i);
    }
}
