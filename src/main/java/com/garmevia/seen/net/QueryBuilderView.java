/*
 * A search-options bar with a sort spinner, a genre spinner and an arrow that flips the sort
 * direction. Every spinner change or direction toggle calls the optional OnChangeQuery listener,
 * and callers read the choices back through the getters. buildQuery, which is deprecated, turns
 * the choices plus the user's NSFW filter level into a JSON search query string with a
 * query_string search, an optional bool filter and an optional sort clause. show and isHidden
 * slide the bar in and out by animating its bottom margin, so the parent must be a RelativeLayout.
 */
package com.garmevia.seen.net;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;

import com.garmevia.seen.R;

public class QueryBuilderView extends LinearLayout implements AdapterView.OnItemSelectedListener {
    private Spinner spinnerSort;
    private Spinner spinnerGenre;
    private ImageView imgSortDir;

    /**
     * False means descending, so the first toggle switches to ascending.
     */
    private boolean sortAsc;

    private OnChangeQuery onChangeQuery;

    public QueryBuilderView(Context context) {
        this(context, null);
    }

    public QueryBuilderView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public QueryBuilderView(Context context, AttributeSet attrs, int defStyleAttrs) {
        super(context, attrs, defStyleAttrs);

        inflate(context, R.layout.view_query_builder, this);

        spinnerSort = findViewById(R.id.spinnerVqbSort);
        spinnerGenre = findViewById(R.id.spinnerVqbGenre);
        imgSortDir = findViewById(R.id.imgVqbSort);

        // Position 0 of each spinner means no sort and no genre filter, as buildQuery reads them.
        spinnerSort.setSelection(0);
        spinnerGenre.setSelection(0);

        spinnerSort.setOnItemSelectedListener(this);
        spinnerGenre.setOnItemSelectedListener(this);

        imgSortDir.setOnClickListener(v -> onToggleSort());
        // The arrow starts hidden because sort position 0 means no sort.
        imgSortDir.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int position, long srcid) {
        // Sort position 0 means no sort, so the direction arrow is hidden, whichever spinner fired.
        if (spinnerSort.getSelectedItemPosition() == 0)
            imgSortDir.setVisibility(View.INVISIBLE);
        else
            imgSortDir.setVisibility(View.VISIBLE);

        if (onChangeQuery != null) {
            onChangeQuery.onChangeQuery();
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {

    }

    /**
     * Returns the raw position: 0 means no sort, and buildQuery maps positions 1 to 5 to sort
     * fields.
     */
    public int getSelectedSortOption() {
        return spinnerSort.getSelectedItemPosition();
    }

    public int getSelectedGenre() {
        return spinnerGenre.getSelectedItemPosition();
    }

    public boolean isSortAscending() {
        return sortAsc;
    }

    public void setOnChangeQuery(OnChangeQuery listener) {
        onChangeQuery = listener;
    }

    /**
     * A rotation of 180 shows ascending and 0 shows descending. The listener is notified even
     * while the sort position is 0.
     */
    public void onToggleSort() {
        sortAsc = !sortAsc;

        if (sortAsc)
            imgSortDir.setRotation(180);
        else
            imgSortDir.setRotation(0);

        if (onChangeQuery != null) {
            onChangeQuery.onChangeQuery();
        }
    }

    @Deprecated
    public SharedStoryRecyclerView.FlashlightQuery buildQuery(String input) {
        int sortSel = spinnerSort.getSelectedItemPosition();
        int genreSel = spinnerGenre.getSelectedItemPosition();
        String sort = null;

        // Any position outside 1 to 5, including 0, leaves sort null, and then no sort clause is
        // added.
        switch (sortSel) {
            case 1:
                sort = "title";
                break;
            case 2:
                sort = "downloads";
                break;
            case 3:
                sort = "up";
                break;
            case 4:
                sort = "down";
                break;
            case 5:
                sort = "timestamp";
                break;
        }

        // Level 1 or above adds an nsfw=false match filter, and level 2 or above also appends
        // excluded terms to the search text.
        int nsfwFilterLevel = WorldSettingsActivity.getNsfwFilterLevel(getContext());

        // Escape the user input so it stays inside its JSON string literal
        String escapedInput = input == null ? null : input.replace("\\", "\\\\").replace("\"", "\\\"");

        // For example, input cats at level 0 gives the literal "cats", with the quotes included.
        String querySearch = "\"" + escapedInput + (nsfwFilterLevel >= 2 ? " -sex -fuck -shit -pussy -ass\"" : "\"");
        // For example, sort "title" with sortAsc false gives "title": {"order": "desc"}. This
        // string is built even when sort is null, but it is used only when sort is non-null.
        String querySort = "\"" + sort + "\": {\"order\": \"" + (sortAsc ? "asc" : "desc") + "\"}";

        // FILTER is a placeholder that is replaced below. title^3 weights title matches three
        // times as much as author and desc.
        String query =
                "{\"query\": {\"filtered\": {\"query\": {" +
                        "\"query_string\": {" +
                        "\"query\": " + querySearch + ",\"fields\": [\"title^3\", \"author\", \"desc\"]" +
                        "}}" +
                        "FILTER" +
                        "}}" +
                        (sort == null ? "" : ",\"sort\": {" + querySort + "}") +
                        "}";

        boolean isGenreFilterApplied = genreSel > 0;
        boolean isNsfwFilterApplied = nsfwFilterLevel >= 1;

        // For example, genre position 3 at level 1 gives must [{"match": {"genre": 2}},{"match":
        // {"nsfw": false}}], because the genre value is the position minus 1.
        if (!isGenreFilterApplied && !isNsfwFilterApplied) {
            query = query.replace("FILTER", "");
        } else {
            String queryFilter = "";

            if (isGenreFilterApplied)
                queryFilter += "{\"match\": {\"genre\": " + (genreSel - 1) + "}}";

            if (isNsfwFilterApplied) {
                if (!queryFilter.isEmpty())
                    queryFilter += ",";
                queryFilter += "{\"match\": {\"nsfw\": false}}";
            }

            query = query.replace("FILTER", ",\"filter\": { \"bool\": { \"must\": [" + queryFilter + "]}}");
        }

        return new SharedStoryRecyclerView.FlashlightQuery(query);
    }

    public void show(boolean show) {
        int h = getHeight();
        // Showing animates the bottom margin from -height to 0, and hiding animates it from 0 to
        // -height. Because getHeight is read here, the view must already be laid out.
        ValueAnimator anim = ValueAnimator.ofInt(show ? -h : 0, show ? 0 : -h);
        anim.setDuration(200);

        anim.addUpdateListener(valueAnimator -> {
            // This cast throws if the parent's layout params are not RelativeLayout.LayoutParams.
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) getLayoutParams();
            layoutParams.bottomMargin = (Integer) valueAnimator.getAnimatedValue();
            requestLayout();
        });

        anim.start();
    }

    public boolean isHidden() {
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) getLayoutParams();

        // Reports hidden only when the margin is exactly -height, so it is false during an
        // animation.
        return layoutParams.bottomMargin == -getHeight();
    }

    /**
     * This is an abstract class rather than an interface, so listeners must be anonymous
     * subclasses and cannot be lambdas.
     */
    public abstract static class OnChangeQuery {
        public abstract void onChangeQuery();
    }
}
