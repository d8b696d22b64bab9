/*
 * Purchases a product in the background: doInBackground builds a JSON body from the account id,
 * SKU, password and contact number and posts it through the inherited sendPost, then onPostExecute
 * turns the reply into a PurchaseResponse for callBackInterface. onPostExecute calls
 * callBackInterface on every path, so setCallbackInterface must run before execute. Passing
 * POST_PURCHASE to the base class makes getUrl fill the publisher id from XPayProc into the
 * purchase path.
 */
package com.brisavik.xapppayment;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * DoPurchase.java
 *
 * Initiates REST call to AppXentral endpoint for a purchase and parses the result into a PurchaseResponse.
 *
 * @method doInBackground() - Attempt POST call to purchase the product.
 * @method onPostExecute() - Execute right after execution.
 *
 *
 */
public class DoPurchase extends BaseAsync {

    private String sku;
    private Context con;
    private int user_id;
    private String password;
    private String mobile_number;

    public DoPurchase(Context con, XPayListener xPayListener, String sku, int user_id, String token, String password, String mobile_number, int app_id) {
        // POST_PURCHASE selects the purchase endpoint in getUrl; the base class also keeps the
        // listener and SKU.
        super(con, xPayListener, POST_PURCHASE, sku,token);
        this.sku = sku;
        this.con = con;
        this.user_id = user_id;
        this.password = password;
        this.mobile_number = mobile_number;
    }

    @Override
    protected Object doInBackground(Object[] params) {
            JSONObject obj;
            try {
                obj = new JSONObject();
                obj.put("account_id", user_id);
                obj.put("sku", sku);
                obj.put("password", password);
                obj.put("contact", mobile_number);
                // sendPost writes data as the request body, so data has to be assigned before the
                // call.
                data = obj;
                // sendPost catches its own errors and returns false when it reads no body; on
                // true, response holds the body with a newline after each line, and statusCode
                // holds the HTTP status.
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

    @Override
    protected void onPostExecute(Object o) {
        super.onPostExecute(o);
        PurchaseResponse purchaseResponse = new PurchaseResponse();
        // o is the Boolean from doInBackground; when it is false, parsing is skipped because
        // response may still be null.
        if ((Boolean)o) {
            try {
                // A body that is not a JSON object, such as plain text, throws JSONException and
                // goes to the catch below.
                JSONObject purchase = new JSONObject(response);
                // A response without "id" and without both "error" and "msg" fails with the
                // general purchase error.
                if(purchase.has("id")) {
                    int order_id = purchase.getInt("id");
                    purchaseResponse.setOrder_id(order_id);
                    purchaseResponse.setSku(purchase.getString("sku"));
                    purchaseResponse.setReceipt_number(purchase.getString("receipt_number"));
                    purchaseResponse.setProduct_name(purchase.getString("product_name"));
                    // getString and getDouble throw if a field is missing, so a reply with an id
                    // but no price also ends in the catch branch.
                    purchaseResponse.setPrice(purchase.getDouble("price"));
                    callBackInterface.onSuccess(purchaseResponse);
                }else if(purchase.has("error") && purchase.has("msg")){
                    callBackInterface.onFailed(purchase.getString("msg"));
                    purchaseResponse.setError(purchase.getString("msg"));
                }else{
                    callBackInterface.onFailed("An error occurred during purchase. Please try again.");
                }
            } catch (JSONException e) {
                e.printStackTrace();
                // A 401 whose body does not parse is reported as a wrong password; any other
                // unparseable body is passed to the listener as is.
                if (statusCode == 401) {
                    callBackInterface.onFailed("Incorrect password! Please try again");
                } else {
                    callBackInterface.onFailed(response);
                }
            }
        } else {
            callBackInterface.onFailed("An error occurred during purchase. Please try again.");
        }
    }

    /**
     * Toggles to not display loading box.
     */
    protected void setNoLoading() {
        // Set this before execute: toggleLoading reads noLoading both before and after the
        // request, so setting it after the dialog is shown leaves the dialog on screen.
        noLoading = true;
    }
}
