/*
 * Static entry points for the payment flow. Every method except the two dialog helpers forwards
 * its arguments to the shared instance from XPayProc.getXPayProc(), so registerListener, purchase,
 * notifyFulfillment and the rest all act on one XPayProc object. showAlertDialog and showDialog
 * only build and show an AlertDialog whose Okay button dismisses it.
 */
package com.brisavik.xapppayment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;

public class Payment {

    public Payment() {

    }

    /**
     * Hands the context, listener, publisher and app ids, SKU and package id to
     * XPayProc.initialize.
     */
    public static void registerListener(Context con, XPayListener listener, int publisher_id, int app_id, String sku, String package_id) {
        XPayProc.getXPayProc().initialize(con, listener, publisher_id, app_id, sku, package_id);
    }

    public static void purchase(String sku) {
        XPayProc.getXPayProc().purchase();
    }

    public static void notifyFulfillment(int order_id, String order_status) {
        XPayProc.getXPayProc().notifyFulfillment(order_id, order_status);
    }

    /**
     * Picks title and text from msg. Null gives "We're sorry" with the connection message.
     * "INSUFFICIENT", as an exact case-sensitive match, gives the balance dialog. Any other string
     * gives the generic error text.
     */
    public static void showAlertDialog(Context con, String msg) {
        AlertDialog.Builder alert = new AlertDialog.Builder(con);
        String message = null;

        // A null msg leaves message null, for the connection error below.
        if (msg == null) {
            alert.setTitle("We're sorry");
        } else if (msg.equals("INSUFFICIENT")) {
            message = "Sorry, you do not have enough load to make this purchase.";
            alert.setTitle("Insufficient Balance");
        } else {
            alert.setTitle("We're sorry");
            message = "An error has occured please try again.";
        }

        if (message != null) {
            alert.setMessage(message);
        } else {
            alert.setMessage("Unable to connect to the server. Please try again.");
        }

        alert.setPositiveButton("Okay", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();

            }
        });
        alert.show();
    }

    public static void showDialog(Context con, String msg) {
        AlertDialog.Builder alert = new AlertDialog.Builder(con);


        // Shows msg itself as the text; only null falls back to the connection message.
        if (msg != null) {
            alert.setMessage(msg);
        } else {
            alert.setMessage("Unable to connect to the server. Please try again.");
        }

        alert.setPositiveButton("Okay", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();

            }
        });
        alert.show();
    }

    public static void setSandboxMode() {
        XPayProc.getXPayProc().setSandboxMode();
    }

    public static void getPendingOrders(Context con, int publisher_id, int app_id, String package_name, IPostPendingOrders iPostPendingOrders){
        Log.e("getPendingOrders", "here");
        XPayProc.getXPayProc().pendingOrders(con, publisher_id, app_id, package_name, iPostPendingOrders);
    }

    /**
     * Returns the user_token field currently held by the XPayProc instance.
     */
    public static String get_user_token(){
        return XPayProc.getXPayProc().user_token;
    }

    public static void setEnv(XPayProc.ENV env){
        XPayProc.getXPayProc().setEnv(env);
    }
}
