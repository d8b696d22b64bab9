/*
 * Feeds the saves list to a RecyclerView with one SaveView per row. Binding passes the save at
 * that position, together with the fragment, to SaveView.load.
 */
package com.garmevia.seen.view;

import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.garmevia.seen.SaveFragment;
import com.garmevia.seen.xml.Savegame;

import java.util.List;

public class SavesAdapter extends RecyclerView.Adapter<SavesAdapter.SaveViewHolder> {
    /**
     * Kept by reference and read live by getItemCount and load, so a change to the list shows up
     * on the next count or bind. The adapter never modifies it.
     */
    private List<Savegame> saves;
    private SaveFragment fragment;

    public SavesAdapter(List<Savegame> saves, SaveFragment fragment) {
        this.saves = saves;
        this.fragment = fragment;
    }

    @Override
    public SaveViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new SaveViewHolder(new SaveView(parent.getContext()));
    }

    @Override
    public void onBindViewHolder(SaveViewHolder holder, int position) {
        holder.load(position);
    }

    @Override
    public int getItemCount() {
        return saves.size();
    }

    public class SaveViewHolder extends RecyclerView.ViewHolder {
        public SaveViewHolder(SaveView itemView) {
            super(itemView);
        }

        public void load(int savePos) {
            ((SaveView) itemView).load(saves.get(savePos), fragment);
        }
    }
}
