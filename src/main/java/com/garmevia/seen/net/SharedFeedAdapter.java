/*
 * Supplies RecyclerView rows for a shared feed, choosing one of three layouts from the view type
 * and wrapping the inflated view in a TopPickVH.
 */
package com.garmevia.seen.net;

import android.content.Context;
import androidx.recyclerview.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.garmevia.seen.R;

public class SharedFeedAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    public static final int
            TYPE_TOP_PICK = 0,
            TYPE_CATEGORY = 1,
            TYPE_STORY = 2;

    private Context context;
    private String userID;

    public SharedFeedAdapter(Context context, String userID) {
        this.context = context;
        this.userID = userID;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View view;
        // Stays -1 when viewType matches none of the three constants.
        int resIdLayout = -1;
        switch (viewType) {
            case TYPE_TOP_PICK:
                resIdLayout = R.layout.feed_world_top_pick;
                break;
            case TYPE_CATEGORY:
                resIdLayout = R.layout.feed_world_category;
                break;
            case TYPE_STORY:
                resIdLayout = R.layout.view_shared_story;
                break;
        }
        // attachToRoot is false because RecyclerView attaches the row itself; passing parent still
        // lets the layout's own params apply.
        view = inflater.inflate(resIdLayout, parent, false);
        // Every view type gets a TopPickVH, created with a null story.
        return new TopPickVH(view, null);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

    }

    @Override
    public int getItemCount() {
        return 0;
    }

    public class TopPickVH extends RecyclerView.ViewHolder {
        private SharedStory story;

        public TopPickVH(View view, SharedStory story) {
            super(view);
            this.story = story;
        }
    }
}
