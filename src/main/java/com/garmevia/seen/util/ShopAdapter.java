package com.garmevia.seen.util;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.garmevia.seen.MenuActivity;
import com.garmevia.seen.view.ShopView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Feeds the shop grid with one ShopView per item; items may be inserted later, e.g. once billing
 * lists its product.
 */
public class ShopAdapter extends BaseAdapter {
    private MenuActivity activity;
    private List<ShopItem> items;

    public ShopAdapter(MenuActivity activity, ShopItem[] items) {
        this.activity = activity;
        this.items = new ArrayList<>(Arrays.asList(items));
    }

    public void addItem(int position, ShopItem item) {
        items.add(position, item);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public ShopItem getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ShopView view = convertView instanceof ShopView ? (ShopView) convertView : new ShopView(parent.getContext());
        view.load(getItem(position), activity);
        return view;
    }
}
