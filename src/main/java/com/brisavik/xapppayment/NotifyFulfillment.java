/*
 * Posts an order's fulfillment status to the server and turns the reply into callbacks.
 * doInBackground builds the body {"status": <status>} and returns sendPost's boolean.
 * onPostExecute reports success with the order id only when that result is true and the reply is
 * an empty JSON object. Every other outcome goes to onFailed.
 */
package com.brisavik.xapppayment;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

public class NotifyFulfillment extends BaseAsync {

    private Context con;
    private String order_status;

    public NotifyFulfillment(Context con, XPayListener xPayListener, String status, int order_id, String user_token) {
        super(con, xPayListener, NOTIFYFULFILLMENT, order_id, user_token);

        this.con = con;
        this.order_status = status;
        this.order_id = order_id;
    }


    public static final String FULFILLED = "FULFILLED";
    public static final String UNAVAILABLE = "UNAVAILABLE";

    public int order_id;

    @Override
    protected Object doInBackground(Object[] params) {


        try {

            JSONObject obj = new JSONObject();
            // For example, the status FULFILLED gives the body {"status":"FULFILLED"}.
            obj.put("status", order_status);

            this.data = obj;
            return sendPost();

        } catch (JSONException e) {
            System.out.println("JSONException");
            e.printStackTrace();
            this.message = "Application error.";
        } catch (Exception e) {
            System.out.println("Malformed URL Exception");
            e.printStackTrace();
            this.message = "Encountered an error. Please try again!";
        }

        // Reached only after an exception: message keeps the error text, and false leads
        // onPostExecute to the no-argument onFailed.
        return false;
    }

    @Override
    protected void onPostExecute(Object o) {
        super.onPostExecute(o);

        if ((boolean) o) {

            JSONObject json_resp;

            try {
                // A reply that is not a JSON object, such as a bare array or plain text, throws
                // here and ends in "Server error!".
                json_resp = new JSONObject(response);

                if (json_resp.length() == 0) {
                    // Success
                    callBackInterface.onSuccess(order_id);
                } else {
                    // A non-empty reply without an "error" key fails as a server error.
                    if (json_resp.has("error")) {
                        // Reads the "msg" key; if it is absent, getString throws and the catch
                        // below reports "Server error!".
                        String error = json_resp.getString("msg");
                        callBackInterface.onFailed(error);
                    } else {
                        callBackInterface.onFailed("Server error!");
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();

                callBackInterface.onFailed("Server error!");
            }
        } else {
            callBackInterface.onFailed();
        }
    }


}
