/*
 * An ObservableRecyclerView that, once initialize is called with a profile, installs a
 * SharedFeedAdapter keyed by that profile's ID and a vertical LinearLayoutManager.
 */
package com.garmevia.seen.net;

import android.content.Context;
import androidx.recyclerview.widget.LinearLayoutManager;
import android.util.AttributeSet;

import com.github.ksoichiro.android.observablescrollview.ObservableRecyclerView;

public class SharedFeedRecyclerView extends ObservableRecyclerView {
    private SharedProfile user;

    public SharedFeedRecyclerView(Context context) {
        // The constructors chain down to the three-argument one, so creation from code and from
        // XML share one path.
        this(context, null);
    }

    public SharedFeedRecyclerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SharedFeedRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void initialize(SharedProfile user) {
        this.user = user;

        // init adapter
        Context c = getContext();
        // user must be non-null, because getID is called on it directly.
        SharedFeedAdapter adapter = new SharedFeedAdapter(c, user.getID());

        LinearLayoutManager llm = new LinearLayoutManager(c) {
            @Override
            public boolean supportsPredictiveItemAnimations() {
                // Returning false turns off predictive item animations for this list.
                return false;
            }
        };

        setAdapter(adapter);
        setHasFixedSize(true);
        setLayoutManager(llm);
    }
}
