/*
 * Menu page that lists save games, newest first, with buttons to start a new save and to change
 * the GDPR consent choice. onCreateView inflates the layout once and caches the root. init reloads
 * the list from Savegame.readAll each time it is called. Saves are opened through StoryTask, with
 * this fragment as its helper: play launches the game with request code 1, and showNegativeSnack
 * reports a problem through the hosting MenuActivity. Deleting a save updates both the shown list
 * and the stored save.
 */
package com.garmevia.seen;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.StringRes;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.garmevia.seen.util.StoryTask;
import com.garmevia.seen.util.Utils;
import com.garmevia.seen.view.SavesAdapter;
import com.garmevia.seen.xml.Savegame;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class SaveFragment extends Fragment implements StoryTask.StoryTaskHelper{

    private View root;
    private RecyclerView rcy;
    private TextView overlay;

    private SavesAdapter adapter;
    private List<Savegame> saves;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A cached view is returned as is, and init is not rerun on this path.
        if(root != null) return root;

        View v = inflater.inflate(R.layout.fragment_menu, container, false);

        rcy = v.findViewById(R.id.rcySavesContainer);
        overlay = v.findViewById(R.id.txtSaveOverlay);

        ImageView imgNew = v.findViewById(R.id.imgFbotSaveNew),
                imgSettings = v.findViewById(R.id.imgFbotSaveSettings);

        imgNew.setOnClickListener((v1) -> newSave());
        imgNew.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);

        imgSettings.setOnClickListener(view -> showGdprConsentDialog());
        imgSettings.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);

        // The settings button stays INVISIBLE, still taking up its space, until the preference
        // records that the consent question has been asked.
        final SharedPreferences pref = Utils.prefs(v.getContext());

        if (pref.getBoolean(Utils.PREFS_KEY_GDPR_CONSENT_ASKED, false))
            imgSettings.setVisibility(View.VISIBLE);
        else
            imgSettings.setVisibility(View.INVISIBLE);

        root = v;

        init();

        return v;
    }

    public void init(){
        // Does nothing until onCreateView has set root, because the overlay and RecyclerView
        // fields are only assigned there.
        if(root == null) return;

        // The result is copied into a LinkedList so it can be sorted here and have entries removed
        // later by deleteSave.
        saves = new LinkedList<>(Savegame.readAll(getContext()));

        // Most recently played first
        Collections.sort(saves, (a, b) -> b.lastPlayTime.compareTo(a.lastPlayTime));

        // When the list is empty only the overlay changes, and no adapter is created on this path.
        if(saves.isEmpty()){
            overlay.setVisibility(View.VISIBLE);
        }else{
            overlay.setVisibility(View.GONE);
            adapter = new SavesAdapter(saves, this);
            RecyclerView.LayoutManager llg = new LinearLayoutManager(getContext());
            rcy.setLayoutManager(llg);
            rcy.setHasFixedSize(true);
            rcy.setAdapter(adapter);
        }
    }

    public void queue(String location, Savegame savegame){
        // A new StoryTask is started on every call, with this fragment as the StoryTaskHelper
        // whose play and showNegativeSnack the task can call.
        new StoryTask(this, location).execute(savegame);
    }

    @Override
    public void showNegativeSnack(String msg) {
        ((MenuActivity) getActivity()).showSnack(msg);
    }

    @Override
    public void play(Intent intent) {
        // Request code 1 is the same one newSave uses to open the story picker.
        startActivityForResult(intent, 1);
    }

    public void newSave(){
        final Context context = getActivity();
        // A negative index is treated as no free slot, and the error message names the current
        // limit from getMaxSaves.
        int index = Savegame.getBestIndex(context);

        if(index >= 0){
            Intent i = new Intent(getActivity(), StoryPickerActivity.class);
            startActivityForResult(i, 1);
        }else{
            int max = Savegame.getMaxSaves(context);
            ((MenuActivity) getActivity()).showSnack(getString(R.string.max_save_error, max));
        }
    }

    public void deleteSave(int index){
        // Only the first shown save with a matching index is removed. The stored save is cleared
        // by index afterwards, whether or not one matched.
        for (int i = 0; i < saves.size(); i++){
            if(saves.get(i).getIndex() == index){
                saves.remove(i);

                adapter.notifyDataSetChanged();
                break;
            }
        }

        Savegame.clear(index, getContext());

        // The overlay is re-evaluated after every delete, so removing the last save shows it
        // again.
        overlay.setVisibility(saves.isEmpty() ? View.VISIBLE : View.GONE);
    }

    public void showGdprConsentDialog() {
        final Context ctx = getContext();
        // The dialog offers the opposite of the stored choice: with consent stored as true the
        // button revokes it, otherwise it grants it.
        boolean consent = Utils.prefs(ctx).getBoolean(Utils.PREFS_KEY_GDPR_CONSENT, false);

        @StringRes
        int content = consent ? R.string.gdpr_change_from_accept : R.string.gdpr_change_from_reject;
        String revtxt = consent ? "Revoke Consent" : "Grant Consent";

        new MaterialDialog.Builder(ctx)
                .title("Change Consent")
                .content(content, true)
                .positiveText(revtxt)
                .negativeText(R.string.dlgCancel)
                .onPositive((dialog, which) -> {
                    SharedPreferences pref = Utils.prefs(ctx);
                    SharedPreferences.Editor editor = pref.edit();
                    // Writes the inverse of the value read when the dialog was built. commit
                    // writes synchronously, before the restart notice appears.
                    editor.putBoolean(Utils.PREFS_KEY_GDPR_CONSENT, !consent);
                    editor.commit();

                    new MaterialDialog.Builder(ctx)
                            .content("Your consent decision has been changed. Please restart Seen to apply changes.")
                            .show();
                })
                .show();
    }
}
