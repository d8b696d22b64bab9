/*
 * A list view that pages the signed-in user's notifications out of the realtime database, newest
 * first, into its own SharedNotificationAdapter. The Paginate library calls onLoadMore as the user
 * nears the end of the list. paginate then queries the next older page of up to
 * RESULTS_PER_PAGINATE items, hands it to the adapter and clears the loading flag. Between pages,
 * state is carried by the page counter, the oldest timestamp loaded so far, and the complete flag
 * that tells Paginate to stop.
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
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.paginate.Paginate;
import com.garmevia.seen.WorldFragment;

public class SharedNotificationRecyclerView extends ObservableRecyclerView
{
    public static final int RESULTS_PER_PAGINATE = 10;

    private SharedNotificationAdapter adapter;

    private long paginateAnchor;
    private int paginateIndex = 0;
    private boolean paginateComplete, paginating;
    private Paginate paginate;

    public SharedNotificationRecyclerView(Context context) {
        this(context, null);
    }

    public SharedNotificationRecyclerView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        adapter = new SharedNotificationAdapter(context);
        setAdapter(adapter);
        setHasFixedSize(true);
        setLayoutManager(new LinearLayoutManager(context)
        {
            @Override
            public boolean supportsPredictiveItemAnimations() {
                return false;
            }
        });
        // Paging is bound at construction, so the first page loads with no call from outside.
        bindPaginator(true);
    }

    public void bindPaginator (boolean enabled)
    {
        // The null check keeps paging from being bound twice; disabling unbinds it and drops the
        // instance so it can be built again.
        if (enabled && this.paginate == null)
        {
            this.paginate = Paginate.with(this, new Paginate.Callbacks()
            {
                @Override
                public void onLoadMore() {
                    // Set before querying so that Paginate sees a load in progress and does not
                    // ask for the same page twice.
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
            })
                    .setLoadingTriggerThreshold(4)
                    .build();
        }
        else if (!enabled && this.paginate != null)
        {
            this.paginate.unbind();
            this.paginate = null;
        }
    }

    private void paginate()
    {
        // The first page has no upper bound; each later page ends one below the oldest timestamp
        // of the previous page, so that item is not fetched again.
        paginateIndex++;

        String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        Query query = WorldFragment.getDatabaseRef("notifications").child(uid)
                .orderByChild("timestamp");

        if (paginateIndex > 1)
            query = query.endAt(paginateAnchor - 1);

        query.limitToLast(RESULTS_PER_PAGINATE).addListenerForSingleValueEvent(new ValueEventListener()
        {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                // limitToLast keeps the newest entries up to the bound, and children come back in
                // ascending timestamp order. They are therefore written from the array's end back
                // to its start, putting the newest first. Example: with 10 children, the first
                // (oldest) lands at index 9 and the last at index 0.
                final int SIZE = (int) dataSnapshot.getChildrenCount();
                SharedNotification[] notifs = new SharedNotification[SIZE];
                int i = 0;

                // A short page means nothing older remains; an empty page also unbinds paging
                // below.
                if (SIZE < RESULTS_PER_PAGINATE)
                    paginateComplete = true;

                if (SIZE == 0)
                {
                    paginating = false;
                    bindPaginator(false);
                    return;
                }

                for (DataSnapshot notifSnap : dataSnapshot.getChildren())
                {
                    SharedNotification notif = notifSnap.getValue(SharedNotification.class);
                    notif.uid = notifSnap.getKey();
                    notifs[SIZE - i - 1] = notif;

                    // On the last pass the array is full, and notifs[SIZE - 1] holds the first,
                    // oldest child, which becomes the anchor for the next page.
                    if (i == SIZE - 1)
                        paginateAnchor = notifs[i].timestamp;

                    i++;
                }

                adapter.add(notifs);
                paginating = false;
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
                // Undoes the counter step so a retry repeats the same kind of query.
                paginateIndex--;
                paginating = false;
            }
        });
    }
}
