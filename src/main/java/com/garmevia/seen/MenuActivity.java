package com.garmevia.seen;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.afollestad.materialdialogs.MaterialDialog;
import com.appodeal.ads.Appodeal;
import com.appodeal.ads.RewardedVideoCallbacks;
import com.garmevia.seen.net.NotificationService;
import com.garmevia.seen.util.Utils;
import com.garmevia.seen.view.SnackView;
import com.garmevia.seen.view.TabView;
import com.pollfish.main.PollFish;

/**
 * Main menu with the Saves, Maker, Shop and World tabs. All tab fragments are added at once and only
 * hidden, so each stays attached (the shop's purchases and the saves' story tasks need that). It also
 * holds the app-wide ads, the survey and the first-launch ad consent.
 */
public class MenuActivity extends AppCompatActivity {
    private static final String APPODEAL_KEY = "seen";
    private static final String POLLFISH_KEY = "seen";
    private static final int VIDEO_COINS = 10, SURVEY_COINS = 30;

    private static final int[] TAB_ICONS = {R.drawable.tab_saves, R.drawable.tab_maker, R.drawable.tab_shop,
            R.drawable.tab_world};
    private static final int[] TAB_COLORS = {R.color.tab_saves, R.color.tab_maker, R.color.tab_shop,
            R.color.tab_world};

    private Fragment[] fragments;
    private TabView[] tabs;
    private SnackView snack;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_menu);

        snack = findViewById(R.id.snackMenu);

        NotificationService.start(this);

        FragmentManager fm = getSupportFragmentManager();
        if (savedInstanceState == null) {
            fragments = new Fragment[]{new SaveFragment(), new MakerFragment(), new ShopFragment(), new WorldFragment()};
            FragmentTransaction ft = fm.beginTransaction();
            for (int i = 0; i < fragments.length; i++)
                ft.add(R.id.frmMenuContainer, fragments[i], "tab" + i);
            ft.commitNow();
        } else {
            fragments = new Fragment[TAB_ICONS.length];
            for (int i = 0; i < fragments.length; i++)
                fragments[i] = fm.findFragmentByTag("tab" + i);
        }

        LinearLayout llyTabs = findViewById(R.id.llyMenuTabs);
        tabs = new TabView[TAB_ICONS.length];
        for (int i = 0; i < tabs.length; i++) {
            final int index = i;
            tabs[i] = new TabView(this, TAB_ICONS[i], getResources().getColor(android.R.color.transparent),
                    getResources().getColor(TAB_COLORS[i]));
            tabs[i].setOnClickListener(v -> selectTab(index));
            llyTabs.addView(tabs[i], new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1));
        }
        selectTab(0);

        Appodeal.setRewardedVideoCallbacks(new RewardedVideoCallbacks() {
            @Override
            public void onRewardedVideoLoaded(boolean isPrecache) { }

            @Override
            public void onRewardedVideoFailedToLoad() { }

            @Override
            public void onRewardedVideoShown() { }

            @Override
            public void onRewardedVideoFinished(double amount, String name) {
                reward(VIDEO_COINS);
            }

            @Override
            public void onRewardedVideoClosed(boolean finished) { }

            @Override
            public void onRewardedVideoExpired() { }
        });

        PollFish.initWith(this, new PollFish.ParamsBuilder(POLLFISH_KEY)
                .pollfishSurveyCompletedListener((playful, price) -> reward(SURVEY_COINS))
                .build());

        if (Utils.prefs(this).getBoolean(Utils.PREFS_KEY_GDPR_CONSENT_ASKED, false))
            initAppodeal(this);
        else
            askConsent();
    }

    @Override
    protected void onResume() {
        super.onResume();
        getSaveFragment().init();
        getShopFragment().updateBalance();
    }

    /**
     * Called from every screen's onCreate, so it may run many times. Ads stay off once they were
     * bought away.
     */
    public static void initAppodeal(Activity activity) {
        if (!ShopFragment.allowAds())
            return;

        boolean consent = Utils.prefs(activity).getBoolean(Utils.PREFS_KEY_GDPR_CONSENT, false);
        Appodeal.setBannerViewId(R.id.appodealBannerView);
        Appodeal.initialize(activity, APPODEAL_KEY,
                Appodeal.INTERSTITIAL | Appodeal.BANNER_VIEW | Appodeal.REWARDED_VIDEO | Appodeal.NATIVE, consent);
    }

    private void askConsent() {
        new MaterialDialog.Builder(this)
                .title(R.string.consent_title)
                .content(R.string.consent_content)
                .positiveText(R.string.consent_yes)
                .negativeText(R.string.consent_no)
                .cancelable(false)
                .onAny((dialog, which) -> {
                    SharedPreferences.Editor e = Utils.prefs(this).edit();
                    e.putBoolean(Utils.PREFS_KEY_GDPR_CONSENT, which == com.afollestad.materialdialogs.DialogAction.POSITIVE);
                    e.putBoolean(Utils.PREFS_KEY_GDPR_CONSENT_ASKED, true);
                    e.apply();
                    getSaveFragment().getView().findViewById(R.id.imgFbotSaveSettings).setVisibility(View.VISIBLE);
                    initAppodeal(this);
                })
                .show();
    }

    private void reward(int coins) {
        ShopFragment.addBalance(this, coins);
        getShopFragment().updateBalance();
        showSnack("+" + coins + " C", SnackView.LEVEL_POSITIVE);
    }

    private void selectTab(int index) {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        for (int i = 0; i < fragments.length; i++) {
            if (i == index)
                ft.show(fragments[i]);
            else
                ft.hide(fragments[i]);
            tabs[i].setSelected(i == index);
        }
        ft.commit();
    }

    public void showSurvey() {
        PollFish.show();
    }

    public void showSnack(String msg) {
        showSnack(msg, SnackView.LEVEL_NEGATIVE);
    }

    public void showSnack(String msg, int level) {
        snack.setColorByLevel(level);
        snack.pop(msg);
    }

    public SaveFragment getSaveFragment() {
        return (SaveFragment) fragments[0];
    }

    public MakerFragment getMakerFragment() {
        return (MakerFragment) fragments[1];
    }

    public ShopFragment getShopFragment() {
        return (ShopFragment) fragments[2];
    }
}
