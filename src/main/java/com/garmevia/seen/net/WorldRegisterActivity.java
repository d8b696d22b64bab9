package com.garmevia.seen.net;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.auth.FirebaseAuth;
import com.garmevia.seen.R;
import com.garmevia.seen.WorldFragment;
import com.garmevia.seen.util.Utils;
import com.garmevia.seen.view.SnackView;

/**
 * Creates a Story World account from an email, a password and a user name: the account first,
 * then its profile through the createProfile function, then the verification mail.
 */
public class WorldRegisterActivity extends AppCompatActivity {
    private View root, overlay, progBar;
    private EditText etxEmail, etxPass, etxName;
    private SnackView snack;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_world_register);

        root = findViewById(R.id.rlyWr);
        overlay = findViewById(R.id.overlayWr);
        progBar = findViewById(R.id.progressWr);
        etxEmail = findViewById(R.id.etxWrEmail);
        etxPass = findViewById(R.id.etxWrPassword);
        etxName = findViewById(R.id.etxWrUsername);
        snack = findViewById(R.id.snackView);

        etxEmail.setText(getIntent().getStringExtra("email"));
        etxPass.setTypeface(Typeface.DEFAULT);
        findViewById(R.id.txtWrBtnRegister).setOnClickListener(v -> register());
    }

    private void register() {
        String email = etxEmail.getText().toString().trim();
        String pass = etxPass.getText().toString();
        String name = etxName.getText().toString().trim();

        if (email.isEmpty() || pass.isEmpty() || name.isEmpty()) {
            showError(getString(R.string.mandatory_field_warning));
            return;
        }

        // createProfile is only accepted from a signed-out user, so it is built before the
        // account exists (and signs it in)
        SharedFunction createProfile = new SharedFunction(SharedFunction.REQ_CREATE_PROFILE, email, name);
        FirebaseAuth auth = FirebaseAuth.getInstance();

        showOverlay(true);
        auth.createUserWithEmailAndPassword(email, pass).addOnCompleteListener(task -> {
            if (!task.isSuccessful()) {
                showOverlay(false);
                showError(WorldFragment.getExceptionDesc(this, task.getException()));
                return;
            }

            createProfile.execute(
                    res -> sendVerification(auth),
                    e -> {
                        showOverlay(false);
                        showError(WorldFragment.getDatabaseErrorDesc(this, e));
                    },
                    msg -> {
                        showOverlay(false);
                        showError(msg);
                    });
        });
    }

    private void sendVerification(FirebaseAuth auth) {
        auth.getCurrentUser().sendEmailVerification().addOnCompleteListener(task -> {
            showOverlay(false);
            if (task.isSuccessful()) {
                Utils.toast(this, R.string.wr_registered, true);
                finish();
            }
            else
                showError("Email send err: " + WorldFragment.getExceptionDesc(this, task.getException()));
        });
    }

    private void showOverlay(boolean b) {
        int visibility = b ? View.VISIBLE : View.GONE;
        overlay.setVisibility(visibility);
        progBar.setVisibility(visibility);
        setViewGroupEnabled(root, !b, overlay.getId(), progBar.getId());
    }

    private void showError(String err) {
        snack.setColorByLevel(SnackView.LEVEL_NEGATIVE);
        snack.pop(err);
    }

    /**
     * Enables or disables a view and everything inside it, except the views with the given ids.
     */
    public static void setViewGroupEnabled(View view, boolean enabled, int... keepEnabledIds) {
        for (int id : keepEnabledIds)
            if (view.getId() == id) return;

        view.setEnabled(enabled);

        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++)
                setViewGroupEnabled(group.getChildAt(i), enabled, keepEnabledIds);
        }
    }
}
