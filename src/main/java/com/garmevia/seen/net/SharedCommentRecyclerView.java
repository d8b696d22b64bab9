/*
 * Shows a story's comments in a reverse-laid-out list and loads them page by page from the story's
 * entry under "comments", ordered by timestamp. initialize builds the adapter and layout manager
 * and binds a Paginate helper; when that helper asks for more, paginate() queries the first
 * curPage * commentsPerPage + inserted comments and passes the adapter only the part past earlier
 * pages. The query callback and the Paginate callbacks share paginating, loadedAll, curPage and
 * inserted, and Paginate reads these to decide whether to ask again. insert() adds a comment
 * posted here at position 0 and counts it, so later page slices stay aligned. initialize must run
 * first, because it sets the adapter and storyId that paginate() and insert() use.
 */
package com.garmevia.seen.net;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;

import com.github.ksoichiro.android.observablescrollview.ObservableRecyclerView;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;
import com.paginate.Paginate;
import com.garmevia.seen.WorldFragment;

public class SharedCommentRecyclerView extends ObservableRecyclerView {
    private SharedCommentAdapter adapter;
    private String storyId;

    /**
     * Page size; together with inserted it sets both the query limit and where the current page
     * starts.
     */
    private final int commentsPerPage = 10;

    private Paginate paginate;
    /**
     * True from onLoadMore until the query callback ends; Paginate reads it through isLoading, so
     * it starts no second load in the meantime.
     */
    private boolean paginating;
    /**
     * Set once a page comes back short or empty, and reported to Paginate through
     * hasLoadedAllItems.
     */
    private boolean loadedAll;
    /**
     * One-based number of the next page to fetch; it moves forward only after a page with at least
     * one comment is added.
     */
    private int curPage = 1;
    /**
     * Comments posted here and inserted at the newest end; the query returns them too, so each
     * shifts the pages by one.
     */
    private int inserted;

    public SharedCommentRecyclerView(Context context) {
        this(context, null);
    }

    public SharedCommentRecyclerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SharedCommentRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public SharedCommentAdapter initialize(final String storyId, String storyAuthorId, long storyTimestamp, int storyState) {
        Context context = getContext();
        adapter = new SharedCommentAdapter(context, storyId, storyAuthorId, storyTimestamp, storyState);

        LinearLayoutManager manager = new LinearLayoutManager(context) {
            @Override
            public boolean supportsPredictiveItemAnimations() {
                return false;
            }
        };
        // With reverse layout, adapter position 0 is drawn at the bottom, which is where insert()
        // adds and where scrollDown() scrolls.
        manager.setReverseLayout(true);

        setAdapter(adapter);
        setHasFixedSize(true);
        setLayoutManager(manager);

        this.storyId = storyId;

        // Binding here lets the helper request the first page straight away.
        bindPaginator(true);

        return adapter;
    }

    /**
     * bind true creates the helper only when none exists; false unbinds it and clears the field,
     * so a later true builds a new one. A call that matches the current state does nothing.
     */
    public void bindPaginator(boolean bind) {
        if (bind && paginate == null) {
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
                    return loadedAll;
                }
            }).setLoadingTriggerThreshold(3).build();
        } else if (!bind && paginate != null) {
            paginate.unbind();
            paginate = null;
        }
    }

    /**
     * Reads curPage and inserted at call time, e.g. page 2 after one comment posted here asks for
     * the first 21 comments by timestamp.
     */
    public void paginate() {
        // Fetches all comments up to the current page and keeps only those of the current page
        WorldFragment.getDatabaseRef("comments").child(storyId).orderByChild("timestamp").limitToFirst(curPage * commentsPerPage + inserted)
            .addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    // A null value means the story has no comments at all: on the first page the
                    // user is told and the helper is unbound, so it stops requesting pages.
                    if (dataSnapshot.getValue() == null) {
                        if (curPage == 1) {
                            Toast.makeText(getContext(), "No comments", Toast.LENGTH_SHORT).show();
                            bindPaginator(false);
                        }

                        loadedAll = true;
                    } else if (dataSnapshot.getChildrenCount() > 0) {
                        // Index of the first comment of this page, e.g. page 3 with 10 per page
                        // starts at 20, plus the comments posted here since.
                        int thisPageStart = (curPage - 1) * commentsPerPage + inserted;

                        // Comments on this page; e.g. 25 returned for page 3 gives 5. Zero or less
                        // means nothing new: the last page was full and no further pages exist,
                        // so the loading row goes too.
                        int size = (int) dataSnapshot.getChildrenCount() - thisPageStart;
                        if (size <= 0) {
                            loadedAll = true;
                            // The helper may already have been unbound through
                            // bindPaginator(false), hence the null check.
                            if (paginate != null)
                                paginate.setHasMoreDataToLoad(false);
                            paginating = false;
                            return;
                        }

                        SharedComment[] scArr = new SharedComment[size];

                        // i counts every returned child from 0, and children below thisPageStart
                        // belong to pages already shown; e.g. with a start of 20, child 20 lands
                        // in scArr[0].
                        int i = -1;
                        for (DataSnapshot ds : dataSnapshot.getChildren()) {
                            i++;
                            if (i < thisPageStart) continue;

                            SharedComment sc = ds.getValue(SharedComment.class);
                            // The database key is kept as the comment's uid, since the stored
                            // value does not include it.
                            sc.setUid(ds.getKey());
                            scArr[i - thisPageStart] = sc;
                        }

                        // A short page means the query ran out before its limit. A full page
                        // leaves loadedAll false, and if nothing follows, the next load returns
                        // size 0 and is handled above.
                        if (size < commentsPerPage) {
                            loadedAll = true;
                        }

                        // The page count moves forward only here, so an empty or failed load
                        // retries the same page.
                        curPage++;
                        adapter.add(scArr);
                    }

                    paginating = false;
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                    System.out.println("Unable to paginate SCRV_130");
                    // curPage is unchanged, so the next onLoadMore asks for the same page again.
                    paginating = false;
                }
            });
    }

    /**
     * Each comment inserted here makes later queries fetch one more comment and start each page
     * one place later.
     */
    public void insert(SharedComment comment) {
        inserted++;
        adapter.add(0, new SharedComment[]{comment});
    }

    public void scrollDown() {
        // Position 0 is the bottom row under reverse layout.
        smoothScrollToPosition(0);
    }
}
