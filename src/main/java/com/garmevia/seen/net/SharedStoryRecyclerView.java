/*
 * Lists stories found by a search service driven through the database. Each page is pushed as a
 * request under search/request, its reply is read from search/response under the same key, and the
 * reply is then deleted. newQuery resets state, builds the JSON query from the adapter's query
 * object and starts the first page; paginate sends later pages when Paginate asks for them.
 * curSearchID ties replies to the latest request so stale ones are dropped, and paginating keeps
 * one request in flight. When adapter.maxStories is positive, one request fetches up to that many
 * stories and no paginator stays bound.
 */
package com.garmevia.seen.net;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.github.ksoichiro.android.observablescrollview.ObservableRecyclerView;
import com.github.ksoichiro.android.observablescrollview.ObservableScrollViewCallbacks;
import com.github.ksoichiro.android.observablescrollview.ScrollState;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.IgnoreExtraProperties;
import com.google.firebase.database.ValueEventListener;
import com.paginate.Paginate;
import com.garmevia.seen.MakerFragment;
import com.garmevia.seen.R;
import com.garmevia.seen.WorldFragment;
import com.garmevia.seen.util.Utils;

import java.util.HashMap;
import java.util.Map;

public class SharedStoryRecyclerView extends ObservableRecyclerView {

    /**
     * Receives the total hit count reported by each reply to the current search.
     */
    public static abstract class ResultListener {
        public abstract void onResult(int total);
    }

    /**
     * Id of the latest request; a reply carrying another id is discarded.
     */
    private String curSearchID;
    /**
     * -1 means the total is not known yet; the first reply of a search sets it.
     */
    private int curTotal = -1;
    private final int resultsPerPage = 10;
    private SharedStoryAdapter adapter;
    private String jsonQuery;

    private WorldOverlayView overlay;
    public ResultListener resultListener;

    /**
     * defPaginatorStat decides whether newQuery binds a paginator straight away.
     */
    public boolean paginating, defPaginatorStat;
    private Paginate paginate;

    @IgnoreExtraProperties
    public static class FlashlightQuery {
        public String index = "firebase", type = "story";
        public Map<String, Object> query, options;

        public FlashlightQuery(String body) {
            query = new HashMap<>();
            query.put("body", body);
        }

        public void prepareOffset(int from, int size, int total) {
            // Shrinks the last page to what remains: with total 23, from 20 and size 10, 23 - 20 =
            // 3 is at most 10, so size becomes 3; a negative total, meaning unknown, keeps the
            // full size.
            int _size = total >= 0 && total - from <= size ? total - from : size;
            options = new HashMap<>();
            options.put("from", from);
            options.put("size", _size);
        }
    }

    public SharedStoryRecyclerView(Context context) {
        this(context, null);
    }

    public SharedStoryRecyclerView(Context context, AttributeSet attrs) {
        this(context, attrs, context.getResources().getColor(R.color.bottom0));
    }

    public SharedStoryRecyclerView(Context context, AttributeSet attrs, int defBg) {
        super(context, attrs, 0);
        adapter = new SharedStoryAdapter(this, defBg);
        setAdapter(adapter);
        setHasFixedSize(true);

        setLayoutManager(
            new LinearLayoutManager(context) {
                @Override
                public boolean supportsPredictiveItemAnimations() {
                    return false;
                }
            }
        );
    }

    @Override
    public void swapAdapter(Adapter adapter, boolean removeAndRecycleExistingViews) {
        // Other adapters are rejected because the adapter field and getAdapter are typed as
        // SharedStoryAdapter.
        if (!(adapter instanceof SharedStoryAdapter))
            throw new IllegalArgumentException("swapAdapter requires SharedStoryAdapter");

        super.swapAdapter(adapter, removeAndRecycleExistingViews);
        this.adapter = (SharedStoryAdapter) adapter;

        // Only a GROUP view type at position 0 gets the scroll callback that fades and slides the
        // title; any other adapter clears the callback.
        if (adapter.getItemViewType(0) == SharedStoryAdapter.GROUP) {
            setScrollViewCallbacks(
                new ObservableScrollViewCallbacks() {
                    @Override
                    public void onScrollChanged(int scrollY, boolean firstScroll, boolean dragging) {
                        final float dist = Utils.toPx(75);
                        // The title fades over 75 dp of scroll; at half that distance the alpha is
                        // 0.5 and the shift is 25.
                        float fraction = Math.min(1f, ((float) scrollY) / dist);

                        // Only the first attached row is searched, so the title is found only
                        // while the group row is still attached at the top.
                        TextView txtVsgTitle = getLayoutManager().getChildAt(0).findViewById(R.id.txtVsgTitle);
                        if (txtVsgTitle != null) {
                            txtVsgTitle.setAlpha(1f - fraction);
                            txtVsgTitle.setTranslationY(fraction * 50);
                        }
                    }

                    @Override
                    public void onDownMotionEvent() {

                    }

                    @Override
                    public void onUpOrCancelMotionEvent(ScrollState scrollState) {

                    }
                }
            );
        }
        else
            setScrollViewCallbacks(null);
    }

    /**
     * Creates or drops the Paginate binding; binding when one already exists, or unbinding when
     * none exists, does nothing.
     */
    public void bindPaginator(boolean bind) {
        if (bind && paginate == null) {
            paginate = Paginate.with(
                this,
                new Paginate.Callbacks() {
                    @Override
                    public void onLoadMore() {
                        // Ignores a request that arrives after the paginator was unbound.
                        if (paginate != null)
                            paginate();
                    }

                    @Override
                    public boolean isLoading() {
                        // Fixed-count mode never reports loading.
                        return paginating && adapter.maxStories <= 0;
                    }

                    @Override
                    public boolean hasLoadedAllItems() {
                        // curTotal <= 0 covers the unknown -1 before the first reply, so Paginate
                        // asks for nothing until a total has arrived.
                        return curTotal <= 0 || adapter.getStoryCount() == curTotal || adapter.maxStories > 0;
                    }
                }
            )
                    .setLoadingTriggerThreshold(3)
                    .build();

            // Fixed-count mode never keeps a paginator: it is dropped right after being built, and
            // the adapter is redrawn.
            if (adapter.maxStories > 0) {
                bindPaginator(false);
                adapter.notifyDataSetChanged();
            }
        }
        else if (!bind && paginate != null) {
            paginate.unbind();
            paginate = null;
        }
    }

    public void newQuery() {
        // The total and jsonQuery are reset before the asynchronous getJSON, so paginate returns
        // early until the new JSON arrives; clearing paginating lets the new first page start even
        // while an older request is pending, whose reply is then discarded by id.
        bindPaginator(defPaginatorStat);

        showOverlay(true);
        adapter.clear();
        paginating = false;
        curTotal = -1;
        jsonQuery = null;

        adapter.getQuery().getJSON(getContext(), o -> {
            // The callback gets a String on success; any other object is shown as an error through
            // its toString.
            if (o instanceof String) {
                jsonQuery = (String) o;
                paginate();
            }
            else {
                showOverlay(true, o.toString());
                paginating = false;
            }
        });
    }

    public String getJSON() {
        return jsonQuery;
    }

    public void paginate() {
        // Allows one request at a time, and none before the JSON query exists.
        if (jsonQuery == null || paginating)
            return;

        final String newSearchID = MakerFragment.generateStoryID();
        final DatabaseReference request = WorldFragment.getDatabaseRef("search/request").push();
        // Updated before sending, so any reply to an earlier request becomes stale at once.
        curSearchID = newSearchID;
        paginating = true;

        FlashlightQuery q = new FlashlightQuery(jsonQuery);
        // Fixed-count mode always asks for the first maxStories; otherwise the offset is the count
        // already loaded, for example from 20 with curTotal 23 gives size 3.
        if (adapter.maxStories > 0)
            q.prepareOffset(0, adapter.maxStories, -1);
        else
            q.prepareOffset(adapter.getStoryCount(), resultsPerPage, curTotal);

        request.setValue(q).addOnCompleteListener(task -> {
            if (task.isSuccessful())
                listenToResult(request.getKey(), newSearchID);
            else {
                showOverlay(true, WorldFragment.getExceptionDesc(SharedStoryRecyclerView.this.getContext(), task.getException()));
                paginating = false;
            }
        });
    }

    private void listenToResult(String requestKey, final String searchID) {
        DatabaseReference response = WorldFragment.getDatabaseRef("search/response").child(requestKey);
        response.addValueEventListener(
            new ValueEventListener() {
                @Override
                public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                    // A null value means the reply is not written yet, so the listener keeps
                    // waiting.
                    if (dataSnapshot.getValue() == null)
                        return;

                    // A late reply to an earlier request is only removed: it neither fills nor
                    // empties the list of the current search, nor ends its loading.
                    if (!searchID.equals(curSearchID)) {
                        response.removeEventListener(this);
                        recycleResponse(response);
                        return;
                    }

                    DataSnapshot total = dataSnapshot.child("total");
                    int totalValue = total.getValue(Integer.class);

                    // The first reply sets curTotal; in fixed-count mode a later reply caps it at
                    // maxStories.
                    if (curTotal < 0 && searchID.equals(curSearchID))
                        curTotal = totalValue;
                    else if (adapter.maxStories > 0)
                        curTotal = Math.min(totalValue, adapter.maxStories);

                    // The test uses curTotal, so a first reply with total 0 empties the adapter
                    // and shows the no-results message.
                    if (curTotal > 0) {
                        // Process hits
                        DataSnapshot hits = dataSnapshot.child("hits");
                        SharedStory[] arr = new SharedStory[(int) hits.getChildrenCount()];
                        int index = 0;

                        for (DataSnapshot hit : hits.getChildren()) {
                            DataSnapshot source = hit.child("_source");
                            SharedStory story = source.getValue(SharedStory.class);
                            story.setID(hit.child("_id").getValue(String.class));

                            arr[index] = story; index++;
                        }

                        if (searchID.equals(curSearchID)) {
                            adapter.add(arr);
                            showOverlay(false);

                            // The paginator is bound only once more than a page exists, for
                            // example a total of 23 against 10 per page.
                            if (paginate == null && (curTotal > resultsPerPage || adapter.maxStories > 0))
                                bindPaginator(true);
                        }
                    }
                    else {
                        // No results
                        adapter.nullify();
                        showOverlay(true, getContext().getString(R.string.fbex_db_no_results));
                    }

                    // The listener gets this reply's own total, not the capped curTotal.
                    if (SharedStoryRecyclerView.this.resultListener != null)
                        SharedStoryRecyclerView.this.resultListener.onResult(totalValue);

                    // Each reply is read once: the listener is removed, the node is deleted and
                    // paginating is cleared so the next page may be requested.
                    response.removeEventListener(this);
                    recycleResponse(response);

                    paginating = false;
                }

                @Override
                public void onCancelled(@NonNull DatabaseError databaseError) {
                    // A cancelled read shows the error and clears paginating so a later request
                    // can be sent.
                    showOverlay(true, WorldFragment.getDatabaseErrorDesc(getContext(), databaseError));
                    paginating = false;
                }
            }
        );
    }

    private void recycleResponse(DatabaseReference response) {
        // Deletes the reply node.
        response.setValue(null).addOnFailureListener(
            e -> {
                // Failure is ignored
            }
        );
    }

    public void attachOverlay(WorldOverlayView overlay) {
        this.overlay = overlay;
    }

    @Override
    public SharedStoryAdapter getAdapter() {
        return adapter;
    }

    /**
     * Both overloads do nothing until attachOverlay has supplied an overlay.
     */
    private void showOverlay(boolean show) {
        if (overlay != null)
            overlay.show(show);
    }

    private void showOverlay(boolean show, String message) {
        if (overlay != null)
            overlay.show(show, message);
    }
}
