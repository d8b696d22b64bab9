/*
 * Fills a RecyclerView with one row per query. Each row shows the title and background from the
 * parallel arrays at the same index, plus the stories stored for that title. processResults stores
 * stories under a title resource id and notifies every row with that title. Rebinding runs the
 * holder's initialize and add again, so the row shows the latest stored stories. The title and
 * background arrays are indexed like queries, and must be at least as long, because getItemCount
 * counts only queries.
 */
package com.garmevia.seen.net;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garmevia.seen.R;

import java.util.HashMap;
import java.util.Map;

public class SharedGroupAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private Context context;
    /**
     * Parallel to queryTitles and queryBgs: index i of each array describes row i.
     */
    private SharedStoryRecyclerView.FlashlightQuery[] queries;
    private int[] queryTitles;
    private int[] queryBgs;
    /**
     * Keyed by title string resource id, not by row position, so rows that share a title show the
     * same stories.
     */
    private Map<Integer, SharedStory[]> results;

    public SharedGroupAdapter(Context c, SharedStoryRecyclerView.FlashlightQuery[] queries, int[] queryTitles, int[] queryBgs) {
        context = c;
        this.queries = queries;
        this.queryTitles = queryTitles;
        this.queryBgs = queryBgs;
        results = new HashMap<>();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_shared_group, parent, false);
        return new SharedGroupVH(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof SharedGroupVH) {
            SharedGroupVH sgvh = (SharedGroupVH) holder;

            Resources r = context.getResources();
            int titleId = queryTitles[position];
            String title = r.getString(titleId);
            Drawable bg = r.getDrawable(queryBgs[position]);
            sgvh.initialize(queries[position], title, bg);

            // Absent until processResults has been called for this title, in which case only the
            // header is bound and the row's earlier story views are cleared.
            SharedStory[] results = this.results.get(titleId);
            sgvh.add(results);
        }
    }

    @Override
    public int getItemCount() {
        // The row count follows queries alone, so a shorter queryTitles or queryBgs array throws
        // ArrayIndexOutOfBoundsException in onBindViewHolder.
        return queries.length;
    }

    /**
     * Replaces any earlier stories for this title. Called with no stories, the stored array is
     * empty rather than null, so the row shows its none label. Every row that uses the title is
     * notified; if rows 0 and 3 both use it, both are rebound.
     */
    public void processResults(int titleResId, SharedStory... stories) {
        results.put(titleResId, stories);

        for (int i = 0; i < queryTitles.length; i++)
            if (queryTitles[i] == titleResId)
                notifyItemChanged(i);
    }

    public class SharedGroupVH extends RecyclerView.ViewHolder {
        /**
         * Guards the one-time listener setup, since one holder is reused across positions.
         */
        private boolean initialized;

        private SharedStoryRecyclerView.FlashlightQuery query;
        private RelativeLayout header;
        private TextView txtTitle;
        private ImageView imgBackground;
        private ImageView imgTint;
        private ImageView imgMore;
        private TextView txtNone;

        public SharedGroupVH(View view) {
            super(view);
            header = view.findViewById(R.id.rlyVsgHeader);
            txtTitle = view.findViewById(R.id.rlyVsgHeaderTitle);
            imgBackground = view.findViewById(R.id.imgVsgBackground);
            imgTint = view.findViewById(R.id.imgVsgTint);
            imgMore = view.findViewById(R.id.imgVsgMore);
            txtNone = view.findViewById(R.id.txtVsgNone);
        }

        /**
         * Sets the query, title and background at every binding; the click listener is set once
         * per holder.
         */
        public void initialize(SharedStoryRecyclerView.FlashlightQuery query, String title, Drawable bg) {
            this.query = query;
            imgBackground.setImageDrawable(bg);
            txtTitle.setText(title);

            if (!initialized) {
                imgMore.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                    }
                });

                initialized = true;
            }
        }

        /**
         * Replaces the story views of the row's own layout, so binding the same holder again
         * does not add them a second time.
         */
        public void add(SharedStory... stories) {
            // The cast requires the inflated row layout's root to be a LinearLayout.
            LinearLayout lly = (LinearLayout) itemView;
            // the layout holds the header and the "none" label before any story views
            lly.removeViews(2, lly.getChildCount() - 2);

            if (stories != null) {
                for (SharedStory story : stories) {
                    View v = SharedStoryAdapter.getSharedStoryView(lly, story);
                    lly.addView(v);
                }
            }

            // With three stories the child count is 5 and the label is hidden; with null or no
            // stories it stays at 2 and the label shows.
            txtNone.setVisibility(lly.getChildCount() > 2 ? View.GONE : View.VISIBLE);
        }

        /**
         * Exposes the header layout so code outside the holder can reach it.
         */
        public RelativeLayout getHeader() {
            return header;
        }
    }
}
