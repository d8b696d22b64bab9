/*
 * Fetches the user's pending orders with a GET request and reports them through the inherited
 * callBackInterface. doInBackground returns sendGet's result. onPostExecute inspects the response
 * text to choose between onSuccess with a list of PendingOrders and one of several onFailed forms.
 */
package com.brisavik.xapppayment;

import android.content.Context;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class PostOrdersNotFulfilled extends BaseAsync {

    Context con;

    public PostOrdersNotFulfilled(Context con, String user_token){
        super(con, GET_PENDING_ORDERS, user_token);

        this.con = con;
    }

    @Override
    protected Object doInBackground(Object[] params) {

        return sendGet();
    }

    @Override
    protected void onPostExecute(Object o) {
        super.onPostExecute(o);

        try{
            if(response == null){
                callBackInterface.onFailed("Encountered an error while retrieving your previous orders.");
            }else {
                // nextValue reports whether the text is a JSON array or an object, which decides
                // the branch below.
                Object jsonObject = new JSONTokener(response).nextValue();

                // Success
                if ((boolean) o && jsonObject instanceof JSONArray) {
                    try {

                        JSONArray products = new JSONArray(response);

                        // Expects the array's first element to be an object with an "orders"
                        // array; an empty array makes get(0) throw, which the inner catch reports.
                        if(((JSONObject) products.get(0)).isNull("orders")) {
                            callBackInterface.onFailed("Error encountered while retrieving your previous orders. Please check the Publisher or App ID.");
                        }else {
                            JSONArray orders = ((JSONObject) products.get(0)).getJSONArray("orders");
                            List<PendingOrders> pendingOrders = PendingOrders.setPendingOrdersList(orders);

                            // A list with no orders, including one cut short at its first entry by
                            // a parse error, gives the no-argument onFailed.
                            if (pendingOrders.size() > 0) {
                                callBackInterface.onSuccess(pendingOrders);
                            } else {
                                callBackInterface.onFailed();
                            }
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                        callBackInterface.onFailed("Encountered an error while retrieving your previous orders.");
                    }
                } else {

                    // Error replies are expected as an object with both "msg" and "error". A
                    // missing key, or an array reply when o is false, throws into the outer
                    // JSONException catch.
                    JSONObject json_resp = new JSONObject(response);
                    callBackInterface.onFailed(json_resp.getString("msg"), json_resp.getString("error"));
                }
            }

        }catch (JSONException e){
            callBackInterface.onFailed("Encountered an error while retrieving your previous orders.");
            e.printStackTrace();
        }catch (Exception e){
            callBackInterface.onFailed("Encountered an unknown error while retrieving your previous orders.");
            e.printStackTrace();
        }
    }
}
