/*
 * Robolectric tests for the Shop tab that fund the coin balance, open the tab, tap items by name
 * and confirm the dialogs, then check balances, unlocked features and save limits. Billing is
 * driven through BillingTestHook, which decides whether a Remove Ads purchase goes through. The
 * paid flag and ShopFragment's static iapBasicPurchased both outlive a single test, so the @After
 * method resets them after every test.
 */
package com.garmevia.seen;

import android.view.View;
import android.widget.GridView;
import android.widget.LinearLayout;

import com.afollestad.materialdialogs.DialogAction;
import com.android.billingclient.api.BillingTestHook;
import com.garmevia.seen.util.ShopItem;
import com.garmevia.seen.xml.Savegame;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import static com.garmevia.seen.Player.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The Shop tab: coins, the coin items, Remove Ads through billing, getting coins.
 */
@RunWith(RobolectricTestRunner.class)
public class ShopTest {

    @After
    public void unpaid() {
        // Static state persists between tests in the same JVM. Without this reset, a purchase made
        // in one test would unlock ads and features in the next.
        BillingTestHook.setPaid(false);
        ReflectionHelpers.setStaticField(ShopFragment.class, "iapBasicPurchased", false);
    }

    /** The menu on the Shop tab with the given coins. */
    private static MenuActivity shop(int coins) throws Exception {
        // Coins are added before the menu starts so the displayed balance already includes them.
        // Tab index 2 is the Shop tab.
        ShopFragment.addBalance(context(), coins);
        MenuActivity menu = menu();
        ((LinearLayout) menu.findViewById(R.id.llyMenuTabs)).getChildAt(2).performClick();
        idle(50);
        return menu;
    }

    private static GridView grid(MenuActivity menu) {
        return menu.getShopFragment().getView().findViewById(R.id.gridShop);
    }

    @Test
    public void aCoinItemIsBoughtAfterConfirming() throws Exception {
        // Going from 50 to 30 coins means "+15 Saves" costs 20, and the expected limit of 18
        // implies 3 slots before the purchase.
        MenuActivity menu = shop(50);
        assertEquals("50", text(menu, R.id.txtFbotMenuCoin));

        tapItem(menu, "+15 Saves");
        button(DialogAction.POSITIVE);
        assertEquals("30", text(menu, R.id.txtFbotMenuCoin));
        assertEquals(18, Savegame.getMaxSaves(menu));
        assertEquals("Purchase successful!", text(menu, R.id.txtSnack));
    }

    @Test
    public void theBoughtStoryIsListedAndPlays() throws Exception {
        MenuActivity menu = shop(30);
        // No story is placed here, so the picker starts empty until the bought story adds a row.
        assertEquals(0, ((LinearLayout) picker(menu).findViewById(R.id.llyStoryp)).getChildCount());

        tapItem(menu, "annie96 is typing...");
        button(DialogAction.POSITIVE);
        StoryPickerActivity picker = picker(menu);
        assertEquals("annie96 is typing...", text(picker, R.id.txtStorypHead));
        MainActivity main = playFromPicker(picker, 0);
        idle(1000);
        assertEquals("hey Alex... are you awake?\n", chat(main));
    }

    @Test
    public void shortCoinsAndOwnedItemsAreRefused() throws Exception {
        // After Story Maker, 20 of the 120 coins remain, so it cost 100. A second tap is refused
        // at once, before any dialog opens.
        MenuActivity menu = shop(120);
        tapItem(menu, "Story Maker");
        button(DialogAction.POSITIVE);
        assertFalse(MakerFragment.isLocked(menu));

        tapItem(menu, "Story Maker");
        assertEquals("Item already purchased", text(menu, R.id.txtSnack));

        tapItem(menu, "AutoType");
        button(DialogAction.POSITIVE);
        // AutoType costs more than the remaining 20 coins, so the purchase is refused and the
        // balance and lock are unchanged.
        assertEquals("Insufficient balance", text(menu, R.id.txtSnack));
        assertEquals("20", text(menu, R.id.txtFbotMenuCoin));
        assertTrue(MakerFragment.isAutoTypeLocked(menu));
    }

    @Test
    public void removeAdsIsListedButUnpaidBillingSellsNothing() throws Exception {
        // Remove Ads is the third grid entry. With billing unpaid, cancelling its dialog leaves
        // ads allowed.
        MenuActivity menu = shop(0);
        assertEquals("Remove Ads", ((ShopItem) grid(menu).getAdapter().getItem(2)).name());

        tapItem(menu, "Remove Ads");
        ShadowAlertDialog.getLatestAlertDialog().cancel();
        idle(50);
        assertTrue(ShopFragment.allowAds());
    }

    @Test
    public void removeAdsBoughtUnlocksEverything() throws Exception {
        // A paid Remove Ads lifts the save limit to Integer.MAX_VALUE, unlocks the Story Maker and
        // hides the picker's banner.
        BillingTestHook.setPaid(true);
        MenuActivity menu = shop(0);

        tapItem(menu, "Remove Ads");
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        idle(50);
        assertFalse(ShopFragment.allowAds());
        assertEquals(Integer.MAX_VALUE, Savegame.getMaxSaves(menu));
        assertFalse(MakerFragment.isLocked(menu));
        assertEquals(View.GONE, picker(menu).findViewById(R.id.appodealBannerView).getVisibility());
    }

    @Test
    public void restorePurchasesFindsAnEarlierPurchase() throws Exception {
        BillingTestHook.setPaid(true);
        MenuActivity menu = shop(0);
        tapItem(menu, "Remove Ads");
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        idle(50);
        // The flag is cleared so that only the restore entry, list item 2 of the get-coins menu,
        // can set it again.
        ReflectionHelpers.setStaticField(ShopFragment.class, "iapBasicPurchased", false);

        menu.getShopFragment().getView().findViewById(R.id.imgFbotMenuVideo).performClick();
        item(2);
        assertFalse(ShopFragment.allowAds());
    }

    @Test
    public void coinsComeFromTheVideoAndTheSurvey() throws Exception {
        // Item 0 shows a video ad and closing it gives 10 coins. Item 1 leads to a survey alert,
        // and confirming it adds 30, taking the balance from 10 to 40.
        MenuActivity menu = shop(0);
        View getCoins = menu.getShopFragment().getView().findViewById(R.id.imgFbotMenuVideo);

        getCoins.performClick();
        item(0);
        closeAd();
        assertEquals("10", text(menu, R.id.txtFbotMenuCoin));

        getCoins.performClick();
        item(1);
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        idle(50);
        assertEquals("40", text(menu, R.id.txtFbotMenuCoin));
    }
}
