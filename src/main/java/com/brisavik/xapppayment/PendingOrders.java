/*
 * Models one pending order read from server JSON and builds lists of them. setPendingOrdersList
 * walks a JSON array, fills each object's private fields directly from the matching keys, and
 * returns the list. The class offers only getters, so the parser is the one place values are set.
 * PAYMENT_SUCCESS and PAYMENT_FAILED name two status strings.
 */
package com.brisavik.xapppayment;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PendingOrders {

    public static final String PAYMENT_SUCCESS = "PAYMENT_SUCCESS";
    public static final String PAYMENT_FAILED = "PAYMENT_FAILED";

    private int order_id;
    private double order_date;
    private int order_item_id;
    private int product_id;
    private double amount;
    private String sku;
    private String status;
    private String receipt;

    public int getOrder_id() {
        return order_id;
    }

    public double getOrder_date() {
        return order_date;
    }

    public int getOrder_item_id() {
        return order_item_id;
    }

    public int getProduct_id() {
        return product_id;
    }

    public double getAmount() {
        return amount;
    }

    public String getSku() {
        return sku;
    }

    public String getStatus() {
        return status;
    }

    public String getReceipt() {
        return receipt;
    }

    public static List<PendingOrders> setPendingOrdersList(JSONArray jsonArray) {
        List<PendingOrders> listPendingOrders = new ArrayList<PendingOrders>();

        try{

            // Every key must be present; getInt, getDouble and getString throw JSONException when
            // one is missing or cannot be converted.
            for(int x = 0; x < jsonArray.length(); x++){
                PendingOrders pendingOrder = new PendingOrders();
                JSONObject order_json = jsonArray.getJSONObject(x);

                pendingOrder.order_id = order_json.getInt("order_id");
                pendingOrder.order_date = order_json.getDouble("order_date");
                pendingOrder.order_item_id = order_json.getInt("order_item_id");
                pendingOrder.product_id = order_json.getInt("product_id");
                pendingOrder.amount = order_json.getDouble("amount");
                pendingOrder.sku = order_json.getString("sku");
                pendingOrder.status = order_json.getString("status");
                pendingOrder.receipt = order_json.getString("receipt");

                listPendingOrders.add(pendingOrder);
            }
        }catch (JSONException e) {
            // The exception ends the loop, so the list keeps only the orders before the bad one.
            // With three entries where the second lacks "receipt", one order is returned.
            e.printStackTrace();
        }

        // Never null; an empty array or a failure at the first entry yields an empty list.
        return listPendingOrders;
    }
}
