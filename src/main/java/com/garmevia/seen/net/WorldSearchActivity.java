/*
 * Shows a paginated list of shared stories in one of two modes chosen from the launching intent.
 * When both the query and title extras are present, the list runs that fixed query under the given
 * title and the query-builder panel is hidden. Otherwise the list runs a "search" query whose
 * arguments come from the current keyword and the builder's sort, genre and order selections.
 * Submissions in the toolbar search view, builder changes and overlay refreshes all go through
 * search, which records the keyword, shows the overlay and asks the list for a new query.
 */
package com.garmevia.seen.net;

import android.graphics.Color;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.SearchView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.github.ksoichiro.android.observablescrollview.ObservableScrollViewCallbacks;
import com.github.ksoichiro.android.observablescrollview.ScrollState;
import com.garmevia.seen.MenuActivity;
import com.garmevia.seen.R;

public class WorldSearchActivity extends AppCompatActivity implements ObservableScrollViewCallbacks {
    /**
     * Intent extra keys: EXTRA_QUERY and EXTRA_TITLE must both be set for custom mode, while
     * EXTRA_COLOR is optional.
     */
    public static final String EXTRA_QUERY = "query";
    public static final String EXTRA_TITLE = "title";
    public static final String EXTRA_COLOR = "color";

    private Toolbar toolbar;
    private SharedStoryRecyclerView ssrv;
    private QueryBuilderView queryBuilder;
    private WorldOverlayView overlay;
    /**
     * curKeyword stays null until the first non-empty search in search mode; customQuery and
     * customTitle come from the intent and decide the mode through isCustom.
     */
    private String curKeyword, customQuery, customTitle;
    private int accentColor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_world_search);

        MenuActivity.initAppodeal(this);

        toolbar = findViewById(R.id.toolbarWs);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        ssrv = findViewById(R.id.orvWsResults);
        queryBuilder = findViewById(R.id.qbvWs);
        overlay = findViewById(R.id.overlayWs);

        customQuery = getIntent().getStringExtra(EXTRA_QUERY);
        customTitle = getIntent().getStringExtra(EXTRA_TITLE);
        // Falls back to SharedProfile.COLOR_DEFAULT when the launcher supplies no color.
        accentColor = getIntent().getIntExtra(EXTRA_COLOR, SharedProfile.COLOR_DEFAULT);

        ssrv.attachOverlay(overlay);
        ssrv.getAdapter().setAccentColor(accentColor);
        toolbar.setBackgroundColor(accentColor);
        toolbar.setTitleTextColor(Color.WHITE);

        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        toolbar.setNavigationOnClickListener(v -> onBackPressed());

        if (isCustom()) {
            ssrv.getAdapter().setQuery(new SharedQuery(customQuery));
            queryBuilder.setVisibility(View.GONE);
            toolbar.setTitle(customTitle);
        } else {
            ssrv.setScrollViewCallbacks(this);
            // The arguments are passed as a lambda rather than fixed values, so the keyword and
            // builder selections are read each time it is called, not once here.
            ssrv.getAdapter().setQuery(new SharedQuery("search",
                    () -> new Object[] {
                            curKeyword,
                            queryBuilder.getSelectedSortOption(),
                            queryBuilder.getSelectedGenre(),
                            queryBuilder.isSortAscending()
                    }));
            toolbar.setTitle(R.string.activity_search);
            queryBuilder.setOnChangeQuery(new QueryBuilderView.OnChangeQuery() {
                @Override
                public void onChangeQuery() {
                    search(curKeyword);
                }
            });
            overlay.setOnRefreshListener(() -> search(curKeyword));
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // In custom mode no menu is inflated and this callback only starts the first load. "x"
        // merely passes search's non-empty check, because search does not store the keyword in
        // custom mode.
        if (isCustom()) {
            search("x");
            return true;
        }

        getMenuInflater().inflate(R.menu.menu_world_search, menu);

        SearchView sv = (SearchView) menu.findItem(R.id.nav_search_view).getActionView();
        // Finds the framework's search text field by its resource name so its text can be drawn
        // white against the accent-colored toolbar.
        EditText et = sv.findViewById(getResources().getIdentifier("android:id/search_src_text", null, null));
        et.setTextColor(Color.WHITE);

        sv.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Blank submissions are consumed without searching; for example "  " trims to ""
                // and is ignored.
                query = query.trim();

                if (!query.isEmpty()) {
                    search(query);
                    sv.onActionViewCollapsed();
                }

                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                return false;
            }
        });

        // Opens the search field already expanded once the menu is built.
        sv.onActionViewExpanded();

        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ssrv.bindPaginator(false);
    }

    @Override
    public void onScrollChanged(int scrollY, boolean firstScroll, boolean dragging) {

    }

    @Override
    public void onDownMotionEvent() {

    }

    @Override
    public void onUpOrCancelMotionEvent(ScrollState scrollState) {
        // This callback is registered only in search mode. An upward gesture calls show(false) on
        // a builder that is not hidden, and a downward gesture calls show(true) on a hidden one.
        if (scrollState == ScrollState.UP && !queryBuilder.isHidden())
            queryBuilder.show(false);
        else if (queryBuilder.isHidden() && scrollState == ScrollState.DOWN)
            queryBuilder.show(true);
    }

    public boolean isCustom() {
        return customQuery != null && customTitle != null;
    }

    /**
     * Null or empty keywords are ignored, so a refresh or builder change before any search does
     * nothing in search mode.
     */
    private void search(String keyword) {
        if (keyword == null || keyword.isEmpty())
            return;

        if (!isCustom()) {
            curKeyword = keyword;
            toolbar.setTitle(keyword);
        }

        // Shows the overlay before the list starts its new query.
        overlay.show(true);
        ssrv.newQuery();
    }
}
