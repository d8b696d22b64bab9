/*
 * Lists banned user ids from the moderation/banlist node, loaded page by page in key order. The
 * Paginate library asks for more through onLoadMore when the view nears its end, and it reads
 * isLoading and hasLoadedAllItems to decide whether to ask. Each page is a single-value query for
 * up to ten children that starts just after the last key seen. The anchorKey, paginating and
 * fullyLoaded fields carry state between these callbacks and the query listener. Only ids whose
 * stored value is true become rows, and tapping a row opens that user's profile.
 */
package com.garmevia.seen.net;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.paginate.Paginate;
import com.garmevia.seen.R;
import com.garmevia.seen.WorldFragment;
import com.garmevia.seen.util.Utils;

import java.util.ArrayList;
import java.util.List;

public class WorldModBanListActivity extends AppCompatActivity implements Paginate.Callbacks {
    /**
     * Page size; a page that yields fewer entries than this marks the list as fully loaded.
     */
    private static final int RESULTS_PER_PAGINATE = 10;

    private Toolbar toolbar;
    private RecyclerView recycler;
    private Adapter adapter;

    /**
     * Key of the last child returned by the previous page, including skipped false entries. It is
     * null before the first page, and then the query starts at the beginning.
     */
    private String anchorKey;
    /**
     * paginating is true only while a query is outstanding, which stops Paginate from starting
     * another. fullyLoaded is set once a page comes back short and is never reset.
     */
    private boolean paginating, fullyLoaded;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_world_mod_ban_list);

        recycler = findViewById(R.id.recycler);
        toolbar = findViewById(R.id.toolbar);
        adapter = new Adapter();

        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        toolbar.setNavigationOnClickListener(v -> onBackPressed());

        recycler.setLayoutManager(new LinearLayoutManager(this));
        recycler.setAdapter(adapter);

        // With a threshold of 2, a load is triggered when the last visible item is within two of
        // the end. No page is requested directly here; every load goes through onLoadMore.
        Paginate.with(recycler, this)
                .setLoadingTriggerThreshold(2)
                .build();
    }

    @Override
    public void onLoadMore() {
        paginate();
    }

    @Override
    public boolean isLoading() {
        return paginating;
    }

    @Override
    public boolean hasLoadedAllItems() {
        return fullyLoaded;
    }

    private void paginate() {
        Query query = WorldFragment
                .getDatabaseRef("moderation/banlist")
                .orderByKey();

        // This is set before the query is issued so isLoading already reports true. Both listener
        // callbacks clear it.
        paginating = true;

        if (anchorKey != null) {
            // Start just past the last loaded key by bumping its final character
            char back = anchorKey.charAt(anchorKey.length() - 1);
            back++;
            String anchor = anchorKey.substring(0, anchorKey.length() - 1) + back;
            // startAt is inclusive, so the bumped key excludes the anchor itself. For example,
            // anchor "ab3" becomes "ab4".
            query = query.startAt(anchor);
        }

        query.limitToFirst(RESULTS_PER_PAGINATE).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                List<String> ids = new ArrayList<>();

                for (DataSnapshot child : snapshot.getChildren()) {
                    boolean banned = child.getValue(Boolean.class);
                    // Entries stored as false are skipped but still count toward the limit, and
                    // every key moves the anchor, so the next page starts after the last entry seen.
                    String id = child.getKey();
                    anchorKey = id;
                    if (banned)
                        ids.add(id);
                }

                // Worked example: a page of 10 children may have more after it, while a page of 7
                // marks the list complete. A page of 10 children with only 3 true values still
                // continues, because the limit counts every child.
                if (snapshot.getChildrenCount() < RESULTS_PER_PAGINATE)
                    fullyLoaded = true;

                // This runs even when no child was true. The adapter then notifies an empty range
                // and nothing is drawn.
                adapter.add(ids);
                paginating = false;
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {
                Utils.toast(WorldModBanListActivity.this, error.getMessage(), true);
                // Only paginating is cleared on failure and fullyLoaded stays false, so Paginate
                // can ask for the same page again.
                paginating = false;
            }
        });
    }

    /**
     * Holds ids in the order they were loaded. It only appends and never removes or reorders
     * entries.
     */
    private static class Adapter extends RecyclerView.Adapter<Adapter.ViewHolder> {
        private List<String> ids = new ArrayList<>();

        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            TextView t = new TextView(parent.getContext());
            // An 8-unit padding converted to pixels by Utils.toPxInt.
            int padding = Utils.toPxInt(8);
            t.setPadding(padding, padding, padding, padding);
            return new ViewHolder(t);
        }

        @Override
        public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
            holder.setText(ids.get(position));
        }

        @Override
        public int getItemCount() {
            return ids.size();
        }

        public void add(List<String> ids) {
            // The insert starts at the old size. Example: with 10 rows, adding 4 notifies
            // positions 10 through 13.
            int offset = this.ids.size();
            this.ids.addAll(ids);
            notifyItemRangeInserted(offset, ids.size());
        }

        public static class ViewHolder extends RecyclerView.ViewHolder {
            public ViewHolder(@NonNull View itemView) {
                super(itemView);
                // The id is read back from the row's text when it is tapped, so a recycled holder
                // always opens whichever id is currently bound to it.
                itemView.setOnClickListener(v -> {
                    Context context = itemView.getContext();

                    Intent i = new Intent(context, WorldProfileActivity.class);
                    i.putExtra("idprofile", getText());
                    context.startActivity(i);
                });
            }

            public void setText(String s) {
                ((TextView) itemView).setText(s);
            }

            public String getText() {
                return ((TextView) itemView).getText().toString();
            }
        }
    }
}
