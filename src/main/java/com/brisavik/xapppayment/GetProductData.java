package com.brisavik.xapppayment;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * GetProductData.java
 *
 * Initiates REST call to AppXentral endpoint and parses the result into a ProductData.
 *
 * @method doInBackground() - Attempt POST call to retrieve the product data.
 * @method onPostExecute() - Execute right after execution.
 *
 *
 */
public class GetProductData extends BaseAsync {

    private String sku;
    private Context con;

    /**
     * Initializes product SKU
     *
     * @param con - Context of application
     * @param sku - Product SKU to retrieve
     */
    public GetProductData(Context con, String sku,String token) {
        super(con, GET_PRODUCT_DATA, sku,token);
        this.sku = sku;
        this.con = con;
    }

    /**
     * Performs POST request and save response for onPostExecute
     *
     * @param params - Parameters for doInBackground
     * @return - Status of request, True for successful, False for unsuccessful
     */
    @Override
    protected Object doInBackground(Object[] params) {

        JSONObject obj;
        JSONArray sku_obj;
        try {
            obj = new JSONObject();
            sku_obj = new JSONArray();

            sku_obj.put(sku);
            obj.put("skus", sku_obj);
            data = obj;
            // Although the URL names product data, the request is a POST with the SKU list.
            return sendPost();
        } catch (JSONException e) {
            System.out.println("JSONException");
            e.printStackTrace();
            message = "Application error.";
        } catch (Exception e) {
            System.out.println("Malformed URL Exception");
            e.printStackTrace();
            message = "Encountered an error. Please try again!";
        }
        return false;

    }

    /**
     * Execute right after completion of @method doInBackground()
     *
     * @param o - Status of request, True for successful, False for unsuccessful
     */
    @Override
    protected void onPostExecute(Object o) {
        super.onPostExecute(o);
        // A null response means nothing was read, so only the bare failure callback runs.
        if (response == null) {
            callBackInterface.onFailed();
            return;
        }
        try {
            Object json = new JSONTokener(response).nextValue();
            // Success needs both a true result and a JSON array; anything else is read as an error
            // object.
            if((Boolean)o && json instanceof JSONArray) {
                ProductData productData = new ProductData();
                try {
                    JSONArray products = new JSONArray(response);
                    // An empty array means the SKU matched no product.
                    if (products.length() > 0) {
                        productData.productJson(products.getJSONObject(0));
                        callBackInterface.onSuccess(productData);
                    } else {
                        callBackInterface.onFailed("SKU error");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    callBackInterface.onFailed();
                }
            } else {
                JSONObject json_resp = new JSONObject(response);
                // Throws if "msg" or "error" is missing, which leads to the bare failure callback
                // below.
                callBackInterface.onFailed(json_resp.getString("msg"), json_resp.getString("error"));
            }
        } catch (JSONException e) {
            callBackInterface.onFailed();
            e.printStackTrace();
        }
    }

}
