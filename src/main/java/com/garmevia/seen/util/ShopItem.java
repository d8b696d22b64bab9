/*
 * Describes one shop entry and runs its purchase flow. Entries sold through billing hand straight
 * to their PurchaseHelper. Coin-priced entries first check whether the item is already owned. They
 * then show a confirmation dialog and check the coin balance only when the user confirms. The
 * PurchaseHelper decides both what buying does and whether the item counts as owned, and every
 * path reads and writes it.
 */
package com.garmevia.seen.util;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.afollestad.materialdialogs.MaterialDialog;
import com.android.billingclient.api.SkuDetails;
import com.garmevia.seen.MenuActivity;
import com.garmevia.seen.R;
import com.garmevia.seen.ShopFragment;
import com.garmevia.seen.view.SnackView;

public class ShopItem {
    private int thumbId;
    private Drawable drawable;
    private String name;
    private int price;
    private String desc;
    private PurchaseHelper helper;
    private SkuDetails skuDetails;
    private Runnable purchaseListener;

    /**
     * Wraps a plain Runnable in a helper whose isPurchased is always false, so the item can be
     * bought again and again. The description stays null.
     */
    public ShopItem(int thumbId, String name, int price, Runnable after) {
        this(thumbId, name, price, null, new PurchaseHelper() {
            @Override
            public void purchase() {
                after.run();
            }

            @Override
            public boolean isPurchased() {
                return false;
            }
        });
    }

    public ShopItem(int thumbId, String name, int price, String desc, PurchaseHelper helper) {
        this.thumbId = thumbId;
        this.name = name;
        this.price = price;
        this.desc = desc;
        this.helper = helper;
    }

    public ShopItem(Drawable drawable, String name, int price, String desc, PurchaseHelper helper) {
        this.drawable = drawable;
        this.name = name;
        this.price = price;
        this.desc = desc;
        this.helper = helper;
    }

    /**
     * The coin price stays 0 here, and purchase delegates to the helper instead of showing a coin
     * dialog.
     */
    public ShopItem(int thumbId, String name, SkuDetails skuDetails, PurchaseHelper helper) {
        this.thumbId = thumbId;
        this.name = name;
        this.skuDetails = skuDetails;
        this.helper = helper;
    }

    /**
     * An explicit drawable takes precedence, and thumbId is only resolved when no drawable was
     * given.
     */
    public Drawable getDrawable(Context context) {
        return drawable != null
                ? drawable
                : context.getResources().getDrawable(thumbId);
    }

    public String name() {
        return name;
    }

    /**
     * Billing items show the store's price string. For coin items, a price of 0 or less yields an
     * empty string, and a price of 50 yields "50 Coins".
     */
    public String formattedPrice() {
        if(skuDetails != null)
            return skuDetails.getPrice();
        return price <= 0
                ? ""
                : price + " Coins";
    }

    public void purchase(MenuActivity context) {
        // Items sold through billing are handled by their helper directly
        if(skuDetails != null) {
            helper.purchase();
            return;
        }

        if(isPurchased()) {
            context.showSnack("Item already purchased", SnackView.LEVEL_NEUTRAL);
            return;
        }

        String msg = "Are you sure you want to purchase " + name + " for " + price + " Coins?";
        if(desc != null)
            msg = desc + "\n\n" + msg;

        new MaterialDialog.Builder(context)
                .title("Confirm Purchase")
                .content(msg)
                .positiveText(R.string.yes)
                .negativeText(R.string.no)
                .onPositive((dialog, which) -> {
                    // The balance is read when the user confirms, not when the dialog opens. The
                    // helper runs before the coins are deducted.
                    if(ShopFragment.getBalance(context) >= price) {
                        helper.purchase();
                        ShopFragment.spendBalance(context, price);
                        context.showSnack("Purchase successful!", SnackView.LEVEL_POSITIVE);
                        context.getShopFragment().updateBalance();
                        // The listener fires only if the helper now reports the item as owned.
                        // Items built from a Runnable stay unowned, so their listener runs only
                        // when ShopFragment.unlockAll() returns true.
                        if(isPurchased() && purchaseListener != null)
                            purchaseListener.run();
                    } else context.showSnack("Insufficient balance");
                }).show();
    }

    public void setOnPurchaseListener(Runnable purchaseListener) {
        this.purchaseListener = purchaseListener;
    }

    /**
     * An item also counts as owned whenever ShopFragment.unlockAll() returns true, whatever the
     * helper says.
     */
    public boolean isPurchased() {
        return helper.isPurchased()
                || ShopFragment.unlockAll();
    }

    public interface PurchaseHelper {
        void purchase();
        boolean isPurchased();
    }
}
