package com.garmevia.seen.net;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.garmevia.seen.R;
import com.garmevia.seen.WorldFragment;
import com.garmevia.seen.util.Utils;

/**
 * Reports a story (type 0) or a profile (type 1) to the moderators: a category from
 * report_title_categories, with its description, and a message, written to moderation/reports.
 */
public class WorldReportActivity extends AppCompatActivity {
    private Spinner spinnerCategory;
    private EditText etxMessage;
    private WorldOverlayView overlay;

    private int type;
    private String subjId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_world_report);

        Toolbar toolbar = findViewById(R.id.toolbarWrep);
        spinnerCategory = findViewById(R.id.spinnerWrepCategory);
        etxMessage = findViewById(R.id.etxWrepMessage);
        overlay = findViewById(R.id.overlayWrep);
        TextView txtDesc = findViewById(R.id.txtWrepCategoryDesc);

        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        toolbar.setTitle(R.string.wp_report);
        toolbar.setTitleTextColor(Color.WHITE);
        toolbar.setNavigationOnClickListener(v -> onBackPressed());

        type = getIntent().getIntExtra("type", SharedReport.TYPE_STORY);
        subjId = getIntent().getStringExtra("subj_id");
        ((TextView) findViewById(R.id.txtWrepSubj)).setText(getIntent().getStringExtra("subj_name"));

        Bitmap img = getIntent().getParcelableExtra("subj_img");
        if (img != null)
            ((ImageView) findViewById(R.id.imgWrepSubj)).setImageBitmap(img);

        ArrayAdapter<CharSequence> categories = ArrayAdapter.createFromResource(this,
                R.array.report_title_categories, android.R.layout.simple_spinner_item);
        categories.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerCategory.setAdapter(categories);

        String[] descs = getResources().getStringArray(R.array.report_desc_categories);
        spinnerCategory.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                txtDesc.setText(descs[position]);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) { }
        });

        findViewById(R.id.txtWrepBtnSend).setOnClickListener(v -> send());
    }

    private void send() {
        String message = etxMessage.getText().toString().trim();
        if (message.isEmpty()) {
            Utils.toast(this, R.string.mandatory_field_warning, false);
            return;
        }

        overlay.show(true);
        SharedReport.make(type, subjId, spinnerCategory.getSelectedItemPosition(), message, report -> {
            if (report == null) {
                overlay.show(false);
                Utils.toast(this, R.string.fbex_default, true);
                return;
            }

            report.getDatabaseRef().setValue(report.serialize())
                    .addOnSuccessListener(v -> {
                        Utils.toast(this, R.string.wr_sent, false);
                        finish();
                    })
                    .addOnFailureListener(e -> {
                        overlay.show(false);
                        Utils.toast(this, WorldFragment.getExceptionDesc(this, e), true);
                    });
        });
    }
}
