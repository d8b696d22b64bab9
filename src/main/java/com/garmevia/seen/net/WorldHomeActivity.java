/*
 * Hosts the signed-in user's browsing screen: a navigation drawer plus a tab strip whose tabs each
 * show one group of shared stories. loadQueries() builds one SharedQuery per group, each with a
 * title, a code, a two-colour gradient and a supplier of extra query arguments. onLoadGroups()
 * turns the queries into SharedGroupFragment pages in a fresh pager adapter. While the user
 * swipes, the toolbar and tabs are repainted with a gradient blended between the current and next
 * page's colours. Returning from settings rebuilds all groups, and the screen closes whenever no
 * user is signed in on resume.
 */
package com.garmevia.seen.net;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.vectordrawable.graphics.drawable.ArgbEvaluator;
import androidx.viewpager.widget.ViewPager;

import com.appodeal.ads.Appodeal;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DatabaseError;
import com.garmevia.seen.MenuActivity;
import com.garmevia.seen.R;
import com.garmevia.seen.WorldFragment;
import com.garmevia.seen.util.Utils;

import java.util.ArrayList;
import java.util.List;

public class WorldHomeActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener
{
    private Toolbar toolbar;
    private DrawerLayout drawer;
    private TabLayout tabs;
    private ViewPager viewPager;
    private WorldOverlayView overlay;
    private NavigationView navigationView;

    private FirebaseAuth auth;
    /**
     * Set when settings are opened from the drawer. onResume() reads and clears it, so the groups
     * are rebuilt once on return.
     */
    private boolean fromSettings;

    /**
     * Must match the length of titles, codes and colors in loadQueries, because each of those
     * arrays is indexed up to GROUP_COUNT - 1.
     */
    private final int GROUP_COUNT = 5;
    /**
     * One query per tab, in tab order; loadQueries() replaces the whole array each time.
     */
    private SharedQuery[] queries = new SharedQuery[GROUP_COUNT];

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.drawer_world_home);

        MenuActivity.initAppodeal(this);

        auth = FirebaseAuth.getInstance();
        toolbar = findViewById(R.id.toolbarWh);
        drawer = findViewById(R.id.drawerWh);
        tabs = findViewById(R.id.tabsWh);
        viewPager = findViewById(R.id.viewPagerWh);
        overlay = findViewById(R.id.overlayWh);
        navigationView = findViewById(R.id.navWorld);

        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // The toggle ties the toolbar's home button to the drawer, and syncState() makes the icon
        // match the drawer's current open state.
        ActionBarDrawerToggle drawerToggle = new ActionBarDrawerToggle(
                this, drawer, toolbar,
                R.string.navigation_drawer_open, R.string.navigation_drawer_close
        );

        drawer.setDrawerListener(drawerToggle);
        drawerToggle.syncState();

        int bottom0 = getResources().getColor(R.color.bottom0);

        toolbar.setBackgroundColor(bottom0);
        toolbar.setTitleTextColor(Color.WHITE);
        tabs.setBackgroundColor(bottom0);
        tabs.setTabTextColors(Color.WHITE, Color.WHITE);
        tabs.setSelectedTabIndicatorColor(Color.WHITE);
        navigationView.setNavigationItemSelectedListener(this);

        // Header view 0 is the drawer header, whose name, email and avatar loadNavBar fills in
        // asynchronously.
        loadNavBar(this, navigationView.getHeaderView(0));

        loadQueries();
    }

    /**
     * Rebuilds every group from scratch. The pager's adapter is detached first so old pages are
     * not shown, and the overlay stays visible until onLoadGroups() returns.
     */
    private void loadQueries() {
        queries = new SharedQuery[GROUP_COUNT];
        viewPager.setAdapter(null);
        overlay.show(true);

        String[] titles = {"Recommended", "Top Weekly", "Trending", "Recent", "Discover"};
        String[] codes = {"recommended", "topgt", "trending", "recent", "discover"};
        String[][] colors = {{"#4776E6", "#8E54E9"},
                {"#FF8008", "#FFC837"},
                {"#EB3349", "#F45C43"},
                {"#BE93C5", "#7BC6CC"},
                {"#FF7E5F", "#FEB47B"}};

        for (int i = 0; i < GROUP_COUNT; i++) {
            final int index = i;
            // The lambda supplies extra query arguments each time it is asked. For the second
            // group the cutoff is 7 × 24 × 60 × 60 × 1000 = 604,800,000 ms, which still fits in an
            // int, subtracted from the current time. Every other group gets null.
            queries[i] = new SharedQuery(titles[i], codes[i], new int[] {Color.parseColor(colors[i][0]), Color.parseColor(colors[i][1])}, () -> {
                // The weekly group only takes stories from the last seven days
                if (index == 1)
                    return new Object[] {System.currentTimeMillis() - (7 * 24 * 60 * 60 * 1000)};
                else
                    return null;
            });
        }

        onLoadGroups();
        overlay.show(false);
    }

    /**
     * Existing fragments are removed from the manager first so pages from an earlier load do not
     * linger. Then one SharedGroupFragment per query is added with its tab title.
     */
    private void onLoadGroups() {
        for (Fragment f : getSupportFragmentManager().getFragments())
            getSupportFragmentManager().beginTransaction().remove(f).commit();

        ViewPagerAdapter adapter = new ViewPagerAdapter(getSupportFragmentManager());

        for (int i = 0; i < queries.length; i++) {
            SharedQuery q = queries[i];
            SharedGroupFragment sgf = null;

            if (adapter.getCount() >= i + 1)
                sgf = (SharedGroupFragment) adapter.getItem(i);

            int[] colors = q.getColors();
            // Each page's accent is the colour halfway between the two ends of its gradient.
            int accentColor = (int) new ArgbEvaluator().evaluate(0.5f, colors[0], colors[1]);

            if (sgf == null)
                sgf = SharedGroupFragment.build(q, accentColor);
            else
                sgf.init(q, accentColor);

            adapter.addFragment(sgf, q.getTitle());
        }

        viewPager.setAdapter(adapter);
        tabs.setupWithViewPager(viewPager);

        // Blends the header gradient while swiping. i is the leftmost visible page and v the
        // offset toward the next, from 0 to 1. At v = 0 the gradient is page i's own; at v = 0.5
        // each end lies halfway between the matching ends of pages i and i + 1. On the last page
        // there is no next page, so its own colours are used.
        ViewPager.OnPageChangeListener onPageChangeListener = new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {
                int[] colors = ((SharedGroupFragment) adapter.getItem(i)).getQuery().getColors();

                if (adapter.getCount() > i + 1) {
                    int[] nextColors = ((SharedGroupFragment) adapter.getItem(i + 1)).getQuery().getColors();

                    int startColor = (int) new ArgbEvaluator().evaluate(v, colors[0], nextColors[0]);
                    int endColor = (int) new ArgbEvaluator().evaluate(v, colors[1], nextColors[1]);

                    colors = new int[] {startColor, endColor};
                }

                tabs.setBackground(new GradientDrawable(SharedQuery.ORIENTATION, colors));
                toolbar.setBackground(new GradientDrawable(SharedQuery.ORIENTATION, colors));
            }

            @Override
            public void onPageSelected(int i) {}

            @Override
            public void onPageScrollStateChanged(int i) {}
        };

        // Called once by hand so the header shows the first page's gradient before any scroll
        // event arrives.
        onPageChangeListener.onPageScrolled(0, 0f, 0);
        viewPager.addOnPageChangeListener(onPageChangeListener);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The screen needs a signed-in user, so it closes on any resume without one.
        if (auth.getCurrentUser() == null) {
            finish();
            return;
        }

        if (fromSettings) {
            fromSettings = false;
            loadQueries();
        }
    }

    @Override
    public void onBackPressed() {
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Every exit through finish(), including the signed-out case in onResume(), clears the
     * interstitial callbacks. It then shows an interstitial ad when Utils.isAppodealLoaded reports
     * one ready.
     */
    @Override
    public void finish() {
        super.finish();
        Appodeal.setInterstitialCallbacks(null);

        if (Utils.isAppodealLoaded(Appodeal.INTERSTITIAL))
            Appodeal.show(this, Appodeal.INTERSTITIAL);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_world, menu);
        return true;
    }

    /**
     * Consumes every menu item; only the search item opens a screen.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.nav_search)
            startActivity(new Intent(this, WorldSearchActivity.class));

        return true;
    }

    /**
     * Profile, library, notifications and subscriptions open only for a signed-in user. Settings
     * opens regardless and sets fromSettings so onResume() reloads the groups. The drawer closes
     * after any item.
     */
    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public boolean onNavigationItemSelected(MenuItem item)
    {
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();

        switch (item.getItemId()) {
            case R.id.nav_profile:
                if (user != null) {
                    Intent intent = new Intent(this, WorldProfileActivity.class);
                    // The profile screen receives the signed-in user's own id under the
                    // "idprofile" key.
                    intent.putExtra("idprofile", user.getUid());
                    startActivity(intent);
                }
                break;
            case R.id.nav_library:
                if (user != null)
                    startActivity(new Intent(this, WorldLibraryActivity.class));
                break;
            case R.id.nav_notifications:
                if (user != null)
                    startActivity(new Intent(this, WorldNotificationsActivity.class));
                break;
            case R.id.nav_subscriptions:
                if (user != null)
                    startActivity(new Intent(this, WorldSubscriptionsActivity.class));
                break;
            case R.id.nav_settings:
                Intent intent = new Intent(this, WorldSettingsActivity.class);
                fromSettings = true;
                startActivity(intent);
                break;
        }

        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    /**
     * Fills a drawer header with the current profile's username, email and round avatar as
     * WorldFragment.attachProfile delivers them. A null header does nothing, any view missing from
     * the header is skipped, and database errors are only logged.
     */
    public static void loadNavBar(Context context, View navHeader)
    {
        if (navHeader == null)
            return;

        WorldFragment.attachProfile(new SharedProfileTask.OnRetrieveProfileListener() {
            @Override
            public void onRetrieve(SharedProfile sp)
            {
                if (sp != null) {
                    TextView txtName = navHeader.findViewById(R.id.txtWorldNavName);
                    TextView txtEmail = navHeader.findViewById(R.id.txtWorldNavEmail);

                    if (txtName != null)
                        txtName.setText(sp.username);

                    if (txtEmail != null)
                        txtEmail.setText(sp.email);
                }
            }

            @Override
            public void onDownloadPicture(Bitmap bitmap)
            {
                if (bitmap != null) {
                    ImageView avatar = navHeader.findViewById(R.id.imgWorldNav);

                    if (avatar != null)
                        avatar.setImageDrawable(Utils.toCircle(context, bitmap));
                }
            }

            @Override
            public void onDatabaseError(DatabaseError databaseError)
            {
                Log.w("Seen_WHA", "Navbar: " + WorldFragment.getDatabaseErrorDesc(context, databaseError));
            }
        });
    }

    /**
     * Pager adapter over a list of fragments and a matching list of titles, both filled through
     * addFragment in tab order.
     */
    private class ViewPagerAdapter extends FragmentStatePagerAdapter
    {
        private final List<Fragment> mFragmentList = new ArrayList<>();
        private final List<String> mFragmentTitleList = new ArrayList<>();

        public ViewPagerAdapter(FragmentManager manager)
        {
            super(manager);
        }

        @Override
        public Fragment getItem(int position) {
            return mFragmentList.get(position);
        }

        @Override
        public int getCount() {
            return mFragmentList.size();
        }

        public void addFragment(Fragment fragment, String title)
        {
            mFragmentList.add(fragment);
            mFragmentTitleList.add(title);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return mFragmentTitleList.get(position);
        }

        /**
         * POSITION_NONE makes the pager treat every item as changed, so all pages are recreated
         * when the data set changes.
         */
        @Override
        public int getItemPosition(@NonNull Object object) {
            return POSITION_NONE;
        }

        /**
         * Returning null means the pager keeps no saved fragment state for these pages.
         */
        @Override
        public Parcelable saveState() {
            return null;
        }
    }
}
