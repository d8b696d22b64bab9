/*
 * Fragment that lists one SharedQuery's stories in a SharedStoryRecyclerView with an overlay on
 * top. build creates it and stores the query and accent colour through init as plain fields, and
 * onCreateView uses them to set up the list's adapter and start the query. When query is null, the
 * list is left without an adapter.
 */
package com.garmevia.seen.net;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.garmevia.seen.R;

public class SharedGroupFragment extends Fragment {
    private SharedQuery query;
    private int accentColor;

    private SharedStoryRecyclerView ssrv;
    private WorldOverlayView overlay;

    public SharedGroupFragment() {}

    public void init(SharedQuery query, int accentColor) {
        this.query = query;
        this.accentColor = accentColor;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_shared_group, container, false);

        ssrv = root.findViewById(R.id.ssrvFsg);
        overlay = root.findViewById(R.id.overlayFsg);

        ssrv.defPaginatorStat = true;
        ssrv.attachOverlay(overlay);

        if (query != null) {
            // Passing true removes and recycles any views the list already holds before the new
            // adapter takes over.
            ssrv.swapAdapter(new SharedStoryAdapter(ssrv, query, accentColor), true);
            // The adapter must be in place before the query starts.
            ssrv.newQuery();
        }

        return root;
    }

    public SharedQuery getQuery() {
        return query;
    }

    public static SharedGroupFragment build(SharedQuery query) {
        return build(query, SharedProfile.COLOR_DEFAULT);
    }

    public static SharedGroupFragment build(SharedQuery query, int accentCol) {
        SharedGroupFragment fragment = new SharedGroupFragment();
        fragment.init(query, accentCol);
        return fragment;
    }
}
