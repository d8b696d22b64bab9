/*
 * Copies the name, description and amount keys of a JSON object into three string fields, which
 * the getters read.
 */
package com.brisavik.xapppayment;

import org.json.JSONException;
import org.json.JSONObject;

public class ProductData {

    private String product_name = "";
    private String product_description = "";
    private String product_price = "";

    /**
     * An absent key leaves its field at its previous value, which starts as the empty string, so a
     * partial object fills only the fields it has.
     */
    public void productJson(JSONObject obj) {
        try {

            if(obj.has("name")){
                product_name = obj.getString("name");
            }
            if(obj.has("description")){
                product_description = obj.getString("description");
            }
            if(obj.has("amount")){
                product_price = obj.getString("amount");
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public String getProduct_name() {
        return product_name;
    }

    public String getProduct_description() {
        return product_description;
    }

    public String getProduct_price() {
        return product_price;
    }
}
