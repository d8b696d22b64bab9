/*
 * Shows one shop item as a row with picture, name, price and a bought marker, and starts the
 * item's purchase when a touch ends on the row.
 */
package com.garmevia.seen.view;

import android.content.Context;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.garmevia.seen.MenuActivity;
import com.garmevia.seen.R;
import com.garmevia.seen.util.ShopItem;

public class ShopView extends FrameLayout {
    private ImageView img, imgOt;
    private TextView head, foot;

    public ShopView(Context context) {
        super(context);
        inflate(context, R.layout.view_shop, this);
        img = findViewById(R.id.imgShop);
        head = findViewById(R.id.txtShopHead);
        foot = findViewById(R.id.txtShopFoot);
        imgOt = findViewById(R.id.imgShopBought);
    }
    
    public void load(ShopItem item, MenuActivity act) {
        img.setImageDrawable(item.getDrawable(getContext()));
        head.setText(item.name());
        head.setTextColor(Color.BLACK);
        foot.setText(item.formattedPrice());

        // The marker also turns visible later, when the item reports a purchase.
        item.setOnPurchaseListener(() -> imgOt.setVisibility(View.VISIBLE));

        imgOt.setVisibility(
                item.isPurchased() ? View.VISIBLE : View.INVISIBLE
        );

        // Returning true consumes every touch event, so the purchase runs on ACTION_UP without
        // click handling. The listener is replaced on each load, so a reused row buys its current
        // item.
        setOnTouchListener((v, event) -> {
            if (event.getAction() == MotionEvent.ACTION_UP)
                item.purchase(act);

            return true;
        });
    }
}
