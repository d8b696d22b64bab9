/*
 * Lets a moderator compose a message to one user from a subject plus urgent, important and normal
 * text fields. compose reads the fields and rejects a message with no subject or no normal text.
 * preview renders the styled body, and send passes positional parameters to
 * SharedFunction.execModOp along with the recipient id from the intent. ModMessage is Serializable
 * so it can travel as an intent extra, as WorldMessageActivity reads it.
 */
package com.garmevia.seen.net;

import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.garmevia.seen.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class WorldModMessageActivity extends AppCompatActivity {
    public static String EXTRA_RECIPIENT_USER_ID = "user_id";
    public static String EXTRA_RECIPIENT_USER_NAME = "user_name";

    private Toolbar toolbar;
    private TextView txtRecipient, txtPreview;
    private EditText etxSubject, etxUrgent, etxImportant, etxNormal;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_world_mod_message);

        toolbar = findViewById(R.id.toolbar);
        txtRecipient = findViewById(R.id.txtRecipient);
        txtPreview = findViewById(R.id.txtPreview);
        etxSubject = findViewById(R.id.etxSubject);
        etxUrgent = findViewById(R.id.etxUrgent);
        etxImportant = findViewById(R.id.etxImportant);
        etxNormal = findViewById(R.id.etxNormal);

        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        toolbar.setNavigationOnClickListener(v -> onBackPressed());

        // The name is only displayed. The recipient id is read from the intent later, in send.
        String recipient = getIntent().getStringExtra(EXTRA_RECIPIENT_USER_NAME);
        txtRecipient.setText("To: " + recipient);

    }

    /**
     * Returns null, after a toast, when the subject or normal text is empty. preview and send both
     * stop on null.
     */
    public ModMessage compose() {
        String subject = etxSubject.getText().toString();
        String urgent = etxUrgent.getText().toString();
        String important = etxImportant.getText().toString();
        String normal = etxNormal.getText().toString();

        ModMessage mm = new ModMessage(subject, urgent, important, normal);

        if (mm.failed) {
            Toast.makeText(this, "Subject or normal msg is empty", Toast.LENGTH_SHORT).show();
            return null;
        }

        return mm;
    }

    public void preview(View v) {
        ModMessage mm = compose();
        if (mm != null) txtPreview.setText(mm.buildString());
    }

    public void send(View v) {
        ModMessage mm = compose();
        if (mm == null) return;

        String targetUserId = getIntent().getStringExtra(EXTRA_RECIPIENT_USER_ID);
        SharedFunction.execModOp(this, SharedFunction.MOD_OP_SEND_MOD_MESSAGE, null, mm.asFuncParams(targetUserId));
    }


    /**
     * Empty urgent or important text is stored as null to mean that part is absent, and
     * buildString and asFuncParams both test for that null. Subject and normal keep their text
     * even when empty, in which case failed is set.
     */
    public static class ModMessage implements Serializable {
        private String subject, urgent, important, normal;
        /**
         * Set only by the constructor. The object is still built completely when it is set, so
         * callers must check it.
         */
        public boolean failed;

        public ModMessage(String subject, String urgent, String important, String normal) {
            if (normal.isEmpty() || subject.isEmpty())
                failed = true;

            this.subject = subject;
            this.urgent = urgent.isEmpty() ? null : urgent;
            this.important = important.isEmpty() ? null : important;
            this.normal = normal;
        }

        public String getSubject() {
            return subject;
        }

        /**
         * Parts are prepended, so the final order is urgent, important, normal, with a blank line
         * between each. Worked example: urgent "Stop", important "Read" and normal "Hi" give
         * "Stop\n\nRead\n\nHi", red over 0 to 4, and bold over 0 to 10, which is 4 + 4 + 2.
         */
        public SpannableString buildString() {
            String body = normal;
            // -1 marks a span that is not applied.
            int[] boldRange = new int[] { -1, -1 };
            int[] redRange = new int[] { -1, -1 };

            if (important != null) {
                body = important + "\n\n" + body;
                boldRange[0] = 0;
                boldRange[1] = important.length();
            }

            // The urgent part is handled after the important part because it ends up in front. The
            // bold end is then recomputed to reach past both the separator and the important text.
            if (urgent != null) {
                body = urgent + "\n\n" + body;
                boldRange[0] = 0;
                redRange[0] = 0;
                redRange[1] = urgent.length();
                boldRange[1] = urgent.length() + (important != null ? important.length() + 2 : 0);
            }

            SpannableString spannableBody = new SpannableString(body);

            StyleSpan bold = new StyleSpan(Typeface.BOLD);

            ForegroundColorSpan red = new ForegroundColorSpan(Color.RED);

            // The red span exists only when urgent text is present.
            if (redRange[0] >= 0 && redRange[1] >= 0)
                spannableBody.setSpan(red, redRange[0], redRange[1], Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            if (boldRange[0] >= 0 && boldRange[1] >= 0)
                spannableBody.setSpan(bold, boldRange[0], boldRange[1], Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            return spannableBody;
        }

        /**
         * The order is recipient id, subject, normal, important, urgent, with absent optional
         * parts sent as empty strings rather than null. The receiving operation depends on these
         * positions.
         */
        public Object[] asFuncParams(String recipientUserId) {
            List<Object> list = new ArrayList<>();
            list.add(recipientUserId);
            list.add(subject);
            list.add(normal);
            list.add(important != null ? important : "");
            list.add(urgent != null ? urgent : "");
            return list.toArray();
        }
    }
}
