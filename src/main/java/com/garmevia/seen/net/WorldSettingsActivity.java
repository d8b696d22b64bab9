/*
 * Preference screen for the shared-world settings, built from the prefs_world XML. Each
 * preference's summary shows its current value: filled in for the whole tree at start-up, then
 * refreshed per key by a shared-preferences listener that is active only between onResume and
 * onPause. A toolbar is added into the framework layout after creation. The delete-profile
 * preference opens a warning dialog, then an email-confirmation dialog, then runs a remote
 * "deleteProfile" function. Two static helpers read the content filter settings for other classes.
 */
package com.garmevia.seen.net;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.MultiSelectListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;
import androidx.appcompat.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import com.afollestad.materialdialogs.MaterialDialog;
import com.garmevia.seen.MenuActivity;
import com.garmevia.seen.R;
import com.garmevia.seen.WorldFragment;
import com.garmevia.seen.util.Utils;

public class WorldSettingsActivity extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.prefs_world);
        // With false, the XML defaults are only written if they have not been applied before, so
        // the user's saved choices survive.
        PreferenceManager.setDefaultValues(this, R.xml.prefs_world, false);
        initSummary(getPreferenceScreen());
        MenuActivity.initAppodeal(this);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // Climbs three parents from the framework's list view to find the container the toolbar
        // goes into; this cast only holds while that ancestor is a LinearLayout.
        LinearLayout parent = (LinearLayout) findViewById(android.R.id.list)
                .getParent().getParent().getParent();
        Toolbar tb = (Toolbar) LayoutInflater.from(this).inflate(R.layout.activity_world_settings, parent, false);
        tb.setBackgroundColor(getResources().getColor(R.color.bottom0));
        tb.setTitleTextColor(Color.WHITE);
        // Index 0 puts the toolbar above the preference list.
        parent.addView(tb, 0);
        tb.setNavigationIcon(R.drawable.md_nav_back);
        tb.setNavigationOnClickListener(view -> finish());

        // The toolbar's color setter is passed as a callback, so the bottom0 color shows until
        // SharedProfileColorTask supplies another.
        SharedProfileColorTask.get(tb::setBackgroundColor);

        findPreference("pref_world_delete_profile").setOnPreferenceClickListener((Preference preference) -> {
            new MaterialDialog.Builder(this)
                    .title(R.string.warning)
                    .content(R.string.delete_profile_desc)
                    .positiveText(R.string.delete_profile_ans_y)
                    .negativeText(R.string.delete_profile_ans_n)
                    .onPositive((d, a) -> {
                        confirmProfileDeletion();
                    })
                    .backgroundColorRes(R.color.md_warning_bg)
                    .titleColor(Color.WHITE)
                    .contentColor(Color.WHITE)
                    .widgetColor(Color.WHITE)
                    .positiveColor(Color.WHITE)
                    .negativeColor(Color.WHITE)
                    .show();
            return true;
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registering here and unregistering in onPause means summaries are only refreshed while
        // the screen is in front; initSummary in onCreate covers the starting state.
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sp, String key) {
        // findPreference returns null for keys not on this screen, and updatePrefSummary then does
        // nothing because no instanceof check matches null.
        updatePrefSummary(findPreference(key));
    }

    /**
     * Walks groups depth-first, giving only leaf preferences a summary; a group's own summary is
     * left unchanged.
     */
    private void initSummary(Preference p) {
        if (p instanceof PreferenceGroup) {
            PreferenceGroup group = (PreferenceGroup) p;

            for (int i = 0; i < group.getPreferenceCount(); i++)
                initSummary(group.getPreference(i));
        }
        else
            updatePrefSummary(p);
    }

    private void updatePrefSummary(Preference p) {
        // Shows the entry label, not the stored value.
        if (p instanceof ListPreference)
            p.setSummary(((ListPreference) p).getEntry());

        if (p instanceof EditTextPreference) {
            EditTextPreference editTextPref = (EditTextPreference) p;
            // Any text preference whose title contains "password", in any case, shows a fixed mask
            // instead of its text.
            if (p.getTitle().toString().toLowerCase().contains("password"))
                p.setSummary("******");
            else
                p.setSummary(editTextPref.getText());
        }

        if (p instanceof MultiSelectListPreference)
            p.setSummary(TextUtils.join(", ", ((MultiSelectListPreference) p).getValues()));
    }

    private void confirmProfileDeletion() {
        new MaterialDialog.Builder(this)
                .title("Confirm Deletion")
                .content(R.string.delete_profile_desc_conf)
                .input("Email", null, false, (d, in) -> {

                })
                .positiveText("Proceed")
                .negativeText("Cancel")
                .onPositive((d, a) -> {
                    String email = d.getInputEditText().getText().toString();

                    Dialog dlgDeleting = new MaterialDialog.Builder(this)
                            .progress(true, 0)
                            .content("Deleting profile...")
                            .cancelable(false)
                            .autoDismiss(false)
                            .backgroundColorRes(R.color.md_warning_bg)
                            .contentColor(Color.WHITE)
                            .widgetColor(Color.WHITE)
                            .show();

                    // The typed email is the only argument; the three callbacks handle success, a
                    // database error (turned into text by WorldFragment.getDatabaseErrorDesc) and
                    // a plain error message, each shown as a toast.
                    SharedFunction func = new SharedFunction("deleteProfile", new Object[] { email });
                    func.execute(
                            result -> {
                                dlgDeleting.dismiss();
                                Utils.toast(this, "Profile successfully deleted", true);
                            },
                            error -> {
                                dlgDeleting.dismiss();
                                Utils.toast(this, WorldFragment.getDatabaseErrorDesc(this, error), true);
                            },
                            errorMsg -> {
                                dlgDeleting.dismiss();
                                Utils.toast(this, errorMsg, true);
                            });
                })
                .backgroundColorRes(R.color.md_warning_bg)
                .titleColor(Color.WHITE)
                .contentColor(Color.WHITE)
                .widgetColor(Color.WHITE)
                .positiveColor(Color.WHITE)
                .negativeColor(Color.WHITE)
                .show();
    }

    public static int getNsfwFilterLevel(Context context) {
        // The level is stored as a string, as list preferences store values; the default "1"
        // parses to 1, and a non-numeric value would throw NumberFormatException.
        return Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(context).getString("pref_world_nsfw", "1"));
    }

    public static String getFilterKeywords(Context context) {
        // Returns the raw keyword text; an empty string when never set.
        return PreferenceManager.getDefaultSharedPreferences(context).getString("pref_world_filters", "");
    }
}
