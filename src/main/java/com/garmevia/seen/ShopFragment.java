/*
 * Coin shop page: a grid of items bought with coins, a coin balance, a button offering ways to
 * earn coins, and an in-app purchase item that is added once billing answers. init builds seven
 * coin items, each with a price and an action that raises the save limit or clears a lock or flag,
 * then starts the billing requests. Billing results arrive later through onPurchasesUpdated and
 * listIAPBasic. Those two share the static flags with unlockAll and allowAds, so their answers
 * hold across all instances for the life of the process. Balances are read and changed through the
 * static getBalance and addBalance, which need only a Context.
 */
package com.garmevia.seen;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.fragment.app.Fragment;

import com.afollestad.materialdialogs.MaterialDialog;
import com.android.billingclient.api.SkuDetails;
import com.appodeal.ads.Appodeal;
import com.garmevia.seen.util.IAPHandler;
import com.garmevia.seen.util.ShopAdapter;
import com.garmevia.seen.util.ShopItem;
import com.garmevia.seen.util.Utils;
import com.garmevia.seen.xml.Savegame;
import com.garmevia.seen.xml.Story;

import java.util.List;

public class ShopFragment extends Fragment {

    private View root;
    private GridView grid;
    private ShopAdapter adapter;
    private TextView txtBal;
    private ImageView imgVid;

    /**
     * These flags are static, so they outlive fragment instances. The IAP item is added at most
     * once per adapter, and the purchase state is shared with unlockAll and allowAds.
     */
    private static boolean iapBasicListed;
    private static boolean iapBasicPurchased;

    private static String SKU_IAP = "basic";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The first inflated root is reused, so init runs once per fragment instance from this
        // path.
        if(root != null) return root;

        root = inflater.inflate(R.layout.fragment_shop, container, false);

        init();

        return root;
    }

    public void init(){
        if(root == null) return;

        Context context = getContext();

        // The array size must match the seven entries filled below; the purchase item is inserted
        // into the adapter later, not into this array.
        ShopItem[] items = new ShopItem[7];

        AssetManager am = context.getAssets();
        // Both thumbnails are read from the app assets and cropped to circles for the items at
        // positions 2 and 5.
        Bitmap bt1 = Story.getBitmap(am, "thumbnail_story3.png");
        RoundedBitmapDrawable rbt1 = Utils.toCircle(getResources(), bt1);
        Bitmap bt2 = Story.getBitmap(am, "6479827994.png");
        RoundedBitmapDrawable rbt2 = Utils.toCircle(getResources(), bt2);

        // Buying raises the save limit that SaveFragment.newSave reports through getMaxSaves, for
        // example from 10 to 15.
        items[0] = new ShopItem(R.drawable.shop_save_5, "+5 Saves", 10, () -> {
            Savegame.setMaxSaves(context, Savegame.getMaxSaves(context) + 5);
        });

        items[1] = new ShopItem(R.drawable.shop_save_15, "+15 Saves", 20, () -> {
            Savegame.setMaxSaves(context, Savegame.getMaxSaves(context) + 15);
        });

        items[2] = new ShopItem(rbt1, "annie96 is typing...", 30,
                "\"annie96 is typing...\" is a creepy chat history from WhatsApp that took the internet by storm (by Morgan Ellery).",
                new ShopItem.PurchaseHelper() {
                    @Override
                    public boolean isPurchased() {
                        // Ownership is derived from the story's lock flag, so unlocking story3 by
                        // any other route also shows this item as bought.
                        return !Story.isLocked(context, "story3");
                    }

                    @Override
                    public void purchase() {
                        Story.setLocked(context, "story3", false);
                    }
                });

        items[3] = new ShopItem(R.drawable.shop_maker, "Story Maker", 100,
                "Create your own chat stories. Share them with anyone. From making branching story " +
                        "paths, actions, if-then-else conditions, to multiple choices, there are a " +
                        "lot of possibilities waiting for you. The only limit is your imagination.",
                new ShopItem.PurchaseHelper() {
                    @Override
                    public boolean isPurchased() {
                        // Like the other feature items, ownership is simply the inverse of a lock
                        // that MakerFragment stores, and purchase clears that lock.
                        return !MakerFragment.isLocked(context);
                    }

                    @Override
                    public void purchase() {
                        MakerFragment.setLocked(context, false);
                    }
                });

        items[4] = new ShopItem(R.drawable.shop_typoshield, "TypoShield", 35,
                "TypoShield is an add-on feature for Story Maker that adds the ability to " +
                        "avoid recording typos in player messages.",
                new ShopItem.PurchaseHelper() {
                    @Override
                    public boolean isPurchased() {
                        return !MakerFragment.isTypoShieldLocked(context);
                    }

                    @Override
                    public void purchase() {
                        MakerFragment.setTypoShieldLocked(context, false);
                    }
                });

        items[5] = new ShopItem(rbt2, "Rename Nicole", 40,
                "Grants you the power to rename Nicole Tyler and Valerie Tyler to fulfill your " +
                        "greatest fantasies.",
                new ShopItem.PurchaseHelper() {
                    @Override
                    public boolean isPurchased() {
                        // Ownership is kept as a story global variable rather than a lock, and
                        // purchase stores the string yes in it.
                        return Story.parseBool(Story.getGlobalVariable(context, "main_rename_tyler"));
                    }

                    @Override
                    public void purchase() {
                        Story.setGlobalVariable(context, "main_rename_tyler", "yes");
                    }
                });

        items[6] = new ShopItem(R.drawable.autotype, "AutoType", 40,
                "Tired \"typing\"? AutoType automatically types the message for you so you don't have to.",
                new ShopItem.PurchaseHelper() {
                    @Override
                    public boolean isPurchased() {
                        return !MakerFragment.isAutoTypeLocked(context);
                    }

                    @Override
                    public void purchase() {
                        MakerFragment.setAutoTypeLocked(context, false);
                    }
                });

        grid = root.findViewById(R.id.gridShop);

        adapter = new ShopAdapter((MenuActivity) getActivity(), items);
        // The flag is reset for each new adapter, so listIAPBasic can add the purchase item to
        // this adapter once even though the flag is static.
        iapBasicListed = false;

        grid.setAdapter(adapter);

        txtBal = root.findViewById(R.id.txtFbotMenuCoin);
        txtBal.setTextColor(Color.WHITE);

        imgVid = root.findViewById(R.id.imgFbotMenuVideo);

        ImageView imgv = root.findViewById(R.id.imgFbotMenuVideo);
        imgv.setColorFilter(Color.WHITE);

        imgVid.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
        imgVid.setOnClickListener((v)->{
            final MenuActivity a = (MenuActivity) getActivity();
            // Order matters: the callback's which value maps 0 to the rewarded video, 1 to the
            // survey and 2 to restoring purchases.
            final String s[] = new String[]{"Watch video (10 C)", "Complete survey (30 C)", "Restore Purchases"};

            new MaterialDialog.Builder(getContext())
                    .title("Get Coins")
                    .items(s)
                    .itemsCallback((dialog, view, which, text) -> {
                        switch(which){
                            case 0:
                                // When no rewarded video has loaded yet, a retry message is shown
                                // instead of an ad.
                                if(Appodeal.isLoaded(Appodeal.REWARDED_VIDEO))
                                    Appodeal.show(getActivity(), Appodeal.REWARDED_VIDEO);
                                else
                                    a.showSnack("Please try again later");
                                break;
                            case 1:
                                a.showSurvey();
                                break;
                            case 2:
                                restorePurchases();
                        }
                    })
                    .show();
        });

        // The balance is shown right away; initIAP only starts requests whose results arrive later
        // through callbacks.
        updateBalance();
        initIAP();
    }

    public void updateBalance(){
        // txtBal is only assigned in init, so before that this call does nothing.
        if(txtBal != null)
            txtBal.setText(String.valueOf(getBalance(getContext())));
    }

    public static int getBalance(Context c){
        // Coins are an int under the key coins in the private preferences file named by
        // preference_key_save, and read as 0 when never set.
        String k = c.getString(R.string.preference_key_save);
        SharedPreferences p = c.getSharedPreferences(k, Context.MODE_PRIVATE);
        return p.getInt("coins", 0);
    }

    public static int spendBalance(Context c, int coins){
        // Spending adds a negative amount, so overspending clamps to zero rather than failing;
        // callers that need to refuse a purchase must compare with getBalance first.
        return addBalance(c, -coins);
    }

    // Balance never goes below zero
    public static int addBalance(Context c, int coins){
        String k = c.getString(R.string.preference_key_save);
        SharedPreferences p = c.getSharedPreferences(k, Context.MODE_PRIVATE);
        SharedPreferences.Editor made = p.edit();
        // Example: a balance of 20 plus -30 gives initx -10, so 0 is stored and returned. commit
        // writes the value synchronously.
        int initx = p.getInt("coins", 0) + coins
                , afterx = initx >= 0 ? initx : 0;
        made.putInt("coins", afterx);
        made.commit();
        return afterx;
    }

    private void initIAP() {
        // Two independent requests run here: one loads owned purchases into onPurchasesUpdated,
        // the other fetches product details for listIAPBasic. Whichever answers first lists the
        // item, and the flag stops the second one from adding it again.
        IAPHandler.oneShotLoadPurchases(getContext(), this::onPurchasesUpdated);
        IAPHandler.instance(getContext(), iapHandler -> {
            // A null handler means billing did not connect, so this path lists nothing.
            if (iapHandler != null)
                iapHandler.getSkuDetails(this::listIAPBasic);
        });
    }

    private void restorePurchases() {
        IAPHandler.instance(getContext(), iapHandler -> {
            if (iapHandler == null) {
                Utils.toast(getContext(), "Connection failed", true);
                return;
            }

            // The listener is set before the restore starts, so its results reach
            // onPurchasesUpdated.
            iapHandler.setPurchasesListener(this::onPurchasesUpdated);
            iapHandler.restorePurchases();
        });
    }

    private void applyIAP() {
        // Sets the static flag read by unlockAll and allowAds, then redraws the grid.
        iapBasicPurchased = true;
        adapter.notifyDataSetChanged();
    }

    private void onPurchasesUpdated(List<String> skus) {
        // Null or empty means nothing is owned, so the flag and the grid are left unchanged.
        if (skus == null || skus.isEmpty()) return;

        // Owned purchases list the item even without product details, in which case null details
        // are passed.
        listIAPBasic(null);

        if (skus.contains(IAPHandler.SKU_IAP))
            applyIAP();
    }

    private void listIAPBasic(SkuDetails skuDetails) {
        // Guard so that repeated callbacks do not insert duplicate purchase items.
        if (iapBasicListed) return;
        iapBasicListed = true;

        // skuDetails is null when the item is listed from onPurchasesUpdated, and purchaseIAP then
        // receives that same null.
        ShopItem iapItem = new ShopItem(R.drawable.remove_ads, "Remove Ads", skuDetails,
                new ShopItem.PurchaseHelper() {
                    @Override
                    public boolean isPurchased() {
                        return false;
                    }

                    @Override
                    public void purchase() {
                        Context c = getContext();
                        IAPHandler.instance(c, iapHandler -> {
                            if (iapHandler == null) {
                                Utils.toast(c, "Connection failed", true);
                                return;
                            }

                            // ShopFragment.this is needed inside the anonymous class to reach the
                            // fragment's method reference.
                            iapHandler.setPurchasesListener(ShopFragment.this::onPurchasesUpdated);
                            iapHandler.purchaseIAP(getActivity(), skuDetails);
                        });
                    }
                });

        // Inserted at position 2, between the two save packs and the first story item.
        adapter.addItem(2, iapItem);
    }

    public static boolean unlockAll() {
        // False until a purchase or restore in this process reports IAPHandler.SKU_IAP, which is
        // the same flag allowAds inverts.
        return iapBasicPurchased;
    }

    public static boolean allowAds() {
        return !iapBasicPurchased;
    }
}
