/*
 * Scrolling list of subscriber ids that loads itself page by page. A Paginate binding asks for
 * more items when the end comes within two items of view. The paginate query then fetches matching
 * keys from the subscribers node, and the adapter receives each new batch. The paginating,
 * paginateComplete and paginateAnchor fields carry state between calls, and the library's
 * callbacks read them. reset clears the adapter and this state and rebinds, so loading starts
 * again.
 */
package com.garmevia.seen.net;

import android.content.Context;
import android.util.AttributeSet;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.github.ksoichiro.android.observablescrollview.ObservableRecyclerView;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;
import com.paginate.Paginate;
import com.garmevia.seen.WorldFragment;

import java.util.ArrayList;
import java.util.List;

public class SharedProfileRecyclerView extends ObservableRecyclerView {
    /**
     * Page size; a batch smaller than this marks the list as fully loaded.
     */
    public static final int RESULTS_PER_PAGINATE = 10;

    private SharedProfileAdapter adapter;
    private Paginate paginate;
    private boolean paginating, paginateComplete;
    /**
     * Last key added so far; the next page skips keys up to and including it. Null means nothing
     * has been loaded yet.
     */
    private String paginateAnchor = null;
    
    public SharedProfileRecyclerView(Context context) {
        super(context);
    }

    public SharedProfileRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);

        adapter = new SharedProfileAdapter();
        setAdapter(adapter);
        setHasFixedSize(true);
        setLayoutManager(new LinearLayoutManager(context) {
            @Override
            public boolean supportsPredictiveItemAnimations() {
                return false;
            }
        });

        bindPaginator(true);
    }

    public void initialize(WorldSubscriptionsActivity activity) {
        adapter.initialize(activity);
    }

    public void reset() {
        adapter.reset();
        paginating = paginateComplete = false;
        paginateAnchor = null;
        // Unbinding first lets bindPaginator(true) build a fresh binding, since it does nothing
        // while a binding exists.
        bindPaginator(false);
        bindPaginator(true);
    }

    public void bindPaginator(boolean state) {
        if (state && paginate == null) {
            paginate = Paginate.with(this, new Paginate.Callbacks() {
                @Override
                public void onLoadMore() {
                    paginating = true;
                    paginate();
                }

                @Override
                public boolean isLoading() {
                    return paginating;
                }

                @Override
                public boolean hasLoadedAllItems() {
                    return paginateComplete;
                }
            }).setLoadingTriggerThreshold(2).build();
        } else if (!state && paginate != null) {
            paginate.unbind();
            paginate = null;
        }
    }

    private void paginate() {
        // Each call re-reads from the first match with a limit that grows by one page, and keeps
        // only keys after the anchor. Example with 25 matches: limit 10 adds k1..k10; limit 20
        // skips k1..k10 and adds k11..k20; limit 30 adds k21..k25, and 5 < 10 ends pagination. A
        // signed-in user is required, because the current uid names the child to order by.
        WorldFragment.getDatabaseRef("subscribers")
                .orderByChild(FirebaseAuth.getInstance().getCurrentUser().getUid())
                .equalTo(true)
                .limitToFirst(adapter.getItemCount() + RESULTS_PER_PAGINATE)
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot dSnap) {
                        List<String> retrieved = new ArrayList<>();
                        boolean add = paginateAnchor == null;

                        for (DataSnapshot ds : dSnap.getChildren()) {
                            String key = ds.getKey();

                            // Once a key at or past the anchor is seen, add stays true for the
                            // rest of the loop, and the anchor key itself is skipped.
                            if (!add) {
                                int comp = key.compareTo(paginateAnchor);
                                add = comp >= 0;
                                if (comp == 0)
                                    continue;
                            }

                            if (add)
                                retrieved.add(key);
                        }

                        int size = retrieved.size();
                        paginateComplete = size < RESULTS_PER_PAGINATE;

                        // An empty page unbinds the paginator, so no further loads are requested
                        // until reset.
                        if (size == 0) {
                            paginating = false;
                            bindPaginator(false);
                            return;
                        }

                        paginateAnchor = retrieved.get(size - 1);
                        adapter.add(retrieved.toArray(new String[0]));

                        paginating = false;
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError dbError) {
                    }
                });
    }
}
