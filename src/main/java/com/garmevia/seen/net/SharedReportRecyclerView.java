/*
 * Shows shared reports of one type in pages of ten, read from a query ordered by timestamp. The
 * host must call init before the list scrolls, because init creates the adapter and binds
 * Paginate. Paginate then calls onLoadMore near the end of the list and polls isLoading and
 * hasLoadedAllItems. Each page moves the anchor cursor to its last report, so the next query
 * starts just past it.
 */
package com.garmevia.seen.net;

import android.content.Context;
import android.util.AttributeSet;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.paginate.Paginate;
import com.garmevia.seen.util.Utils;

import java.util.ArrayList;
import java.util.List;

public class SharedReportRecyclerView extends RecyclerView implements Paginate.Callbacks {
    private static final int RESULTS_PER_PAGINATE = 10;

    private int type;
    private SharedReportAdapter adapter;
    /**
     * Stored timestamp of the last report read; it stays 0 until the first page arrives, and only
     * a negative value is used as a cursor.
     */
    private long anchor;

    /**
     * fullyLoaded is set once a page comes back short; paginating is true while a query is in
     * flight.
     */
    private boolean fullyLoaded, paginating;

    public SharedReportRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void init(int type, long timestamp) {
        this.type = type;
        adapter = new SharedReportAdapter(timestamp);
        setAdapter(adapter);

        // A trigger threshold of 1 asks for the next page when the last item comes into view.
        Paginate.with(this, this)
                .setLoadingTriggerThreshold(1)
                .build();
    }

    @Override
    public void onLoadMore() {
        Query query = SharedReport.getModListRef(type).orderByChild("timestamp");
        paginating = true;

        // The first page runs with anchor 0 and so has no lower bound; later pages start one past
        // the last stored value, so that report is not read twice.
        if (anchor < 0) {
            query = query.startAt(anchor + 1);
        }

        query.limitToFirst(RESULTS_PER_PAGINATE).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                List<SharedReport> list = new ArrayList<>();

                for (DataSnapshot d : dataSnapshot.getChildren()) {
                    SharedReport rep = d.getValue(SharedReport.class);
                    // getTimestamp() undoes the stored sign, so negating it again gives the cursor
                    // the stored value of the last child of this page; for example a stored -1700
                    // gives anchor -1700, and the next page starts at -1699.
                    anchor = -rep.getTimestamp();
                    rep.setKey(d.getKey());
                    list.add(rep);
                }

                // A page shorter than ten, including an empty one, means the query ran out; for
                // example 7 results set fullyLoaded, and Paginate stops asking.
                if (list.size() < RESULTS_PER_PAGINATE)
                    fullyLoaded = true;

                adapter.add(list);
                paginating = false;
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
                Utils.toast(getContext(), "ERR SRRV 70: " + databaseError.getMessage(), true);
                // On error only the loading flag is cleared, so the list is not left loading;
                // fullyLoaded keeps its value.
                paginating = false;
            }
        });
    }

    @Override
    public boolean isLoading() {
        return paginating;
    }

    @Override
    public boolean hasLoadedAllItems() {
        return fullyLoaded;
    }
}
