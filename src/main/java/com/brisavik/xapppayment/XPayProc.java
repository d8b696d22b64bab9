/*
 * Runs an in-app purchase flow through one shared instance, drawing the signed-in user from a
 * content provider. initialize stores the caller's context, listener, ids and SKU, checks Google
 * Play Services and starts RegistrationIntentService with the user's token. A local
 * "registration_complete" broadcast then leads to purchase, which fetches product data and shows a
 * product dialog, then a confirm dialog. The confirm dialog runs DoPurchase and waits for a local
 * "GCM_MARKER" broadcast that carries the final status. pendingOrders and notifyFulfillment reuse
 * the same stored context and token, so one of the entry methods must set mContext before any
 * dialog or request method runs.
 */
package com.brisavik.xapppayment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Rect;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import java.text.NumberFormat;
import java.util.List;
import java.util.Locale;

/**
 * Main class used for invoking all payment methods.
 *
 * @see android.support.v4.app.FragmentActivity
 */
public class XPayProc extends FragmentActivity {

    /**
     * Environment choices; setEnv stores one in current_env.
     */
    public enum ENV { PRODUCTION, STAGING, SANDBOX, DEV }

    /**
     * Request code handed to getErrorDialog, so the Play Services resolution result can be told
     * apart from other activity results.
     */
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

    /**
     * Created eagerly with new and handed out by getXPayProc. Every dialog, receiver and service
     * call goes through mContext rather than through this object's own activity state.
     */
    private static XPayProc xPayProc = new XPayProc();

    /**
     * The caller's context, replaced by each initialize or pendingOrders call. checkPlayServices
     * and createProductDisplay cast it to Activity, so it must be one for those paths.
     */
    private Context mContext;

    /**
     * Zero means unset. Both entry methods throw when publisher_id or app_id is zero, and user_id
     * zero means no logged-in user was read.
     */
    public int publisher_id = 0;
    public int app_id = 0;
    public int user_id = 0;
    public String user_name;
    /**
     * Login token from the content provider. Empty means no login, and initialize then sends the
     * user to log in instead of starting registration.
     */
    public String user_token = "";
    public String sku = "";
    public String user_mobile_number;
    private XPayListener xPayListener;
    public String package_name;
    /**
     * Set by registerReceiver and cleared by the registration receiver after it fires, so only one
     * registration receiver listens at a time.
     */
    private boolean isReceiverRegistered = false;
    private BroadcastReceiver mRegistrationBroadcastReceiver;
    private BroadcastReceiver mXpayBroadcastReceiver;
    private boolean xPayReciever = false;
    CursorLoader cursorLoader;
    public Boolean sandboxMode = false;

    public ENV current_env;
    /**
     * Created in initialize only, so toggleLoading needs initialize to have run first.
     */
    ProgressDialog progressDialog;

    /**
     * Passed to IPostPendingOrders.onFailed when the pending-orders request fails without any
     * parameters.
     */
    public final String NO_PENDING = "No pending orders";

    /**
     * Get the shared instance of this class
     * @return the shared {@link XPayProc} instance
     */
    public static XPayProc getXPayProc() {
        return xPayProc;
    }

    /**
     * Use this method to enable sandbox mode
     */
    public void setSandboxMode() {
        sandboxMode = true;
    }

    /**
     * Set which environment to connect to
     * @param env the environment to use
     */
    public void setEnv(ENV env) {
        current_env = env;
    }

    /**
     * Returns true only when Play Services report SUCCESS. Otherwise it shows either the library's
     * resolution dialog or a plain alert, and returns false so initialize skips registration.
     */
    private boolean checkPlayServices() {
        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        int resultCode = apiAvailability.isGooglePlayServicesAvailable(mContext);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (apiAvailability.isUserResolvableError(resultCode)) {
                // The cast means mContext must be an Activity for the resolution dialog to be
                // shown.
                apiAvailability.getErrorDialog((Activity) mContext, resultCode, PLAY_SERVICES_RESOLUTION_REQUEST).show();
            } else {
                showAlertDialog("Google Play Services not supported!");
            }
            return false;
        }
        return true;
    }

    private void registerReceiver(){
        // When the flag is still set from an earlier initialize, the newly built receiver is not
        // registered and the earlier one keeps listening.
        if(!isReceiverRegistered) {
            LocalBroadcastManager.getInstance(mContext).registerReceiver(mRegistrationBroadcastReceiver,
                    new IntentFilter("registration_complete"));
            isReceiverRegistered = true;
        }
    }

    /**
     * A progress dialog to show when the API is connecting to the server (Does not actually connect to the server)
     * Shows the progress dialog if hidden, dismisses it if showing
     */
    public void toggleLoading() {
        // Flips the dialog's state rather than setting it, so calls must pair up. In the confirm
        // flow, one call shows it before the purchase request and one call in the broadcast or
        // failure callback hides it.
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        } else {
            progressDialog.show();
            // Not cancelable, so the user cannot dismiss the spinner while a purchase result is
            // pending.
            progressDialog.setCancelable(false);
        }
    }

    /**
     * Get all pending orders that has been purchased
     * @param con Application context
     * @param publisher_id Your publisher id.
     * @param app_id The App ID which is equivalent to W00T database app_id
     * @param package_name Indicate to W00T in which app you're asking for transactions
     * @param iPostPendingOrders Interface
     */
    public void pendingOrders(Context con, int publisher_id, int app_id, String package_name, final IPostPendingOrders iPostPendingOrders) {
        Log.e("pending orders", "start");
        // Only context and the two ids are checked; package_name may be null and is stored as is.
        if(con == null || publisher_id == 0 || app_id == 0) {
            Log.e("throw error", "here");
            throw new IllegalArgumentException("Incorrect parameters");
        }

        Log.e("get params", "OK");
        this.package_name = package_name;
        mContext = con;
        this.publisher_id = publisher_id;
        this.app_id = app_id;
        Log.e("set variables", "OK");

        // Unlike purchase, user_id is not reset first, so an id read by an earlier call still
        // counts as logged in when the provider read fails.
        getUserDetails();
        Log.e("get user info", "OK");
        if (user_id != 0) {
            // The request is built with the token read just above; the callbacks below run once it
            // completes.
            PostOrdersNotFulfilled postOrdersNotFulfilled = new PostOrdersNotFulfilled(mContext, user_token);
            postOrdersNotFulfilled.setCallbackInterface(new InternalCallback() {
                @Override
                public void onSuccess(Object... param) {
                    // The first parameter is handed over as a raw List.
                    iPostPendingOrders.onSuccess((List) param[0]);
                }

                @Override
                public void onFailed(Object... param) {
                    // With no parameters, NO_PENDING goes to the caller. With "LOGIN_REQUIRED" as
                    // the second parameter, the login prompt is shown. Otherwise the first
                    // parameter is shown in an alert; in these last two cases the caller's
                    // onFailed is not called.
                    if (param.length > 0) {
                        if (param.length > 1 && ((String)param[1]).equals("LOGIN_REQUIRED")) {
                            toWootApp();
                        } else {
                            showAlertDialog((String)param[0]);
                        }
                    }
                    else
                    {
                        iPostPendingOrders.onFailed(NO_PENDING);
                    }
                }
            });

            postOrdersNotFulfilled.execute();
        } else {
            Log.e("to woot app", "login");
            // No user id was found, so the user is asked to log in through the companion app.
            toWootApp();
        }
    }

    /**
     * Pulls the details of the user currently logged in to the W00T app from its content provider.
     * If no user is logged in, user_id is left unchanged.
     */
    public void getUserDetails() {
        Log.e("user details", "here");
        try {
            // Content URI of the companion app's user provider, table xapp_user.
            Uri userUri = Uri.parse("content://com.brisavik.woot.utils.UserProvider/xapp_user");
            // acquireContentProviderClient returns null when no provider matches. The query then
            // throws, and the catch below leaves every user field as it was.
            ContentProviderClient providerClient = mContext.getContentResolver().acquireContentProviderClient(userUri);
            Cursor data = providerClient.query(userUri, null, null, null, null);
            // On an empty cursor moveToFirst fails and isAfterLast is true, so the loop is skipped
            // and the fields keep their earlier values.
            data.moveToFirst();

            StringBuilder res = new StringBuilder();
            // Each row overwrites the user fields, so with several rows the last one wins.
            while (!data.isAfterLast()) {
                res.append("\n" + data.getString(data.getColumnIndex("name"))
                        + "-" + data.getInt(data.getColumnIndex("user_id")));
                user_id = data.getInt(data.getColumnIndex("user_id"));
                user_name = data.getString(data.getColumnIndex("name"));
                user_token = data.getString(data.getColumnIndex("token"));
                user_mobile_number = data.getString(data.getColumnIndex("mobile_number"));
                data.moveToNext();
            }

            data.close();
            providerClient.release();
        } catch (Exception e1) {
            e1.printStackTrace();
        }
    }

     /**
     * Initialize the purchase process. This will display whatever in-app item/product you specified in a dialog.
     * @param con Application context.
     * @param listener Leave "this" here. {@link XPayListener}
     * @param publisher_id Your publisher id.
     * @param app_id The App ID which is equivalent to W00T database app_id
     * @param sku  The in-app item/product SKU you wish to display.
     * @param package_id Indicate to W00T in which app you're purchasing the item.
     * @see ENV
     * @see XPayListener
     */
    public void initialize(Context con, final XPayListener listener, int publisher_id, int app_id, String sku, String package_id) {
        // Throws for a null context or listener and for a zero publisher or app id; sku and
        // package_id are not checked.
        if(con == null || listener == null || publisher_id == 0 || app_id == 0) {
            throw new IllegalArgumentException("XPayListener or Context is null");
        }

        mContext = con;
        xPayListener = listener;
        this.publisher_id = publisher_id;
        this.app_id = app_id;
        this.package_name = package_id;
        this.sku = sku;

        // A fresh progress dialog, styled with MyTheme, is bound to this context on each
        // initialize.
        progressDialog = new ProgressDialog(con, R.style.MyTheme);

        // The alert receiver removes itself after its first message, so each initialize registers
        // it again.
        LocalBroadcastManager.getInstance(mContext).registerReceiver(mAlertDialogReceiver, new IntentFilter("alert.dialog"));

        mRegistrationBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
                // Read from the default shared preferences, with false when the key is absent. A
                // false value leads to the default connection-error alert.
                boolean sentToken = sharedPreferences.getBoolean(RegistrationIntentService.SENT_TOKEN_TO_SERVER, false);
                Log.e("message receive", "asdf");
                if (sentToken) {
                    purchase();
                } else {
                    showAlertDialog(null);
                }

                // The registration receiver is one-shot. After the first "registration_complete"
                // broadcast it unregisters itself, the registered one even when a later initialize
                // replaced the field, and clears the flag so a later initialize can register again.
                if(mRegistrationBroadcastReceiver != null) {
                    LocalBroadcastManager.getInstance(mContext).unregisterReceiver(this);
                    isReceiverRegistered = false;
                }
            }
        };
        // Registered before the service is started below, so the completion broadcast cannot
        // arrive before anyone is listening.
        registerReceiver();

        //check if user is logged in

        getUserDetails();
        // Exceptions from the Play Services check or the service start are only logged, so
        // initialize still returns normally.
        try {
            if(checkPlayServices()) {
                // Registration starts only with a non-empty token; with no login, the user is sent
                // to the companion app first.
                if (!user_token.isEmpty()) {
                    //start intent services
                    Intent intent = new Intent(mContext, RegistrationIntentService.class);
                    intent.putExtra("login_token", user_token);
                    mContext.startService(intent);
                } else {
                    //if login_token is empty, log in first through the W00T app
                    toWootApp();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns a new, empty user data object
     * @return {@link UserData}
     */
    public UserData getUserData() {
        return new UserData();
    }

    /**
     * A generic alert dialog to display a message.
     * @param msg Message to be displayed. If null, a default message will be displayed.
     */
    public void showAlertDialog(String msg) {
        // Needs mContext to be set, which happens in initialize or pendingOrders.
        AlertDialog.Builder alert = new AlertDialog.Builder(mContext);
        alert.setTitle("Error encountered!");

        // A null message falls back to the generic connection-error text.
        if(msg == null)
            alert.setMessage("Unable to connect to the server. Please try again.");
        else
            alert.setMessage(msg);

        alert.setPositiveButton("Okay", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        alert.show();
    }

    /**
     * Generic alert dialog
     * @param msg Message to be displayed
     * @param iButtonCallBack Callback function
     */
    public void showAlertDialog(String msg, final IButtonCallBack iButtonCallBack) {
        // Same alert as above, but Okay calls iButtonCallBack.positive before dismissing, so the
        // callback must not be null.
        AlertDialog.Builder alert = new AlertDialog.Builder(mContext);
        alert.setTitle("Error encountered!");

        if(msg == null)
            alert.setMessage("Unable to connect to the server. Please try again.");
        else
            alert.setMessage(msg);

        alert.setPositiveButton("Okay", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                iButtonCallBack.positive();
                dialog.dismiss();
            }
        });
        alert.show();
    }

    /**
     * This will pull the in-app item details from the server
     */
    public void purchase(){
        // Resetting first means only a successful provider read, not an id left from an earlier
        // call, counts as logged in.
        user_id = 0;
        getUserDetails();
        if (user_id != 0) {
            GetProductData getProductData = new GetProductData(mContext, sku, user_token);
            getProductData.setCallbackInterface(new InternalCallback() {
                @Override
                public void onSuccess(Object... param) {
                    ProductData productData = (ProductData)param[0];
                    // An empty product name is treated as an unknown SKU; otherwise the product
                    // dialog opens for the stored sku.
                    if(productData.getProduct_name().isEmpty())
                        showAlertDialog("Product not found");
                    else
                        createProductDisplay(sku, productData.getProduct_name(), productData.getProduct_description(), productData.getProduct_price());
                }

                @Override
                public void onFailed(Object... param) {
                    // Only a failure with two or more parameters is examined: "LOGIN_REQUIRED"
                    // opens the login prompt, and anything else shows the first parameter. Zero or
                    // one parameter gives the fixed item-not-found alert.
                    if(param.length > 1) {
                        if (((String)param[1]).equals("LOGIN_REQUIRED"))
                            toWootApp();
                        else
                            showAlertDialog((String) param[0]);
                    }
                    else
                        showAlertDialog("In-app item not found.");
                }
            });
            getProductData.execute();

        } else {
            toWootApp();
        }
    }

    /**
     * Looks up the companion app's launch intent. If the app is installed, the alert's Okay button
     * starts it with this app's package_name as an extra; otherwise the user is asked to install
     * it.
     */
    private void toWootApp(){
        final Intent launchIntent = mContext.getPackageManager().getLaunchIntentForPackage("com.brisavik.woot");
        if (launchIntent != null) {
            showAlertDialog("Login required!", new IButtonCallBack() {
                @Override
                public void positive() {
                    launchIntent.putExtra("package_name", package_name);
                    mContext.startActivity(launchIntent);
                }
            });
        } else {
            showAlertDialog("You must install W00T before purchasing!");
        }
    }

    /**
     * Builds the product dialog from the server fields. product_price must parse as a double, or
     * NumberFormatException is thrown out of the callback.
     */
    private void createProductDisplay(final String sku, final String product_name, final String product_desc, final String product_price) {
        final Dialog dialog = new Dialog(mContext);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.payment_dialog);

        TextView prod_name = dialog.findViewById(R.id.product_name);
        prod_name.setText(product_name);

        TextView prod_desc = dialog.findViewById(R.id.product_desc);
        prod_desc.setText(product_desc);

        TextView account_name = dialog.findViewById(R.id.account_name);
        // A null user name shows as blank rather than as the text "null".
        if(user_name != null)
            account_name.setText(user_name );
        else
            account_name.setText("");

        Button dialogButton = dialog.findViewById(R.id.purchase_btn);
        //format price here
        dialogButton.setText(formatCurrency(Double.parseDouble(product_price)));
        dialogButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The confirm dialog receives the formatted price string, not the raw number, for
                // its message.
                createConfirmDialog(sku, dialog, product_name, formatCurrency(Double.parseDouble(product_price)));
            }
        });

        // The dialog is sized to 90% of the host window's visible frame; for a frame 1080 px wide,
        // the width becomes 972.
        Rect displayRectangle = new Rect();
        Window window = ((Activity)mContext).getWindow();
        window.getDecorView().getWindowVisibleDisplayFrame(displayRectangle);
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(dialog.getWindow().getAttributes());
        lp.width = (int) (displayRectangle.width() * 0.9f);

        dialog.show();
        dialog.getWindow().setAttributes(lp);
    }

    /**
     * Prompt user to confirm payment
     * @param sku in-app item
     * @param parent_dialog the parent dialog
     * @param product_name product name
     * @param product_price product price
     */
    private void createConfirmDialog(final String sku, final Dialog parent_dialog, final String product_name, final String product_price) {
        try {
            final Dialog dialog = new Dialog(mContext);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.confirm_dialog);

            TextView confirm_label = dialog.findViewById(R.id.purchase_label);
            // Bold parts show the user's mobile number, the formatted price and the product name,
            // in that order.
            confirm_label.setText(Html.fromHtml(String.format("Confirm this number<b> %s </b>will be charged<b> %s </b>for<b> %s </b>", user_mobile_number, product_price, product_name)));
            final EditText editPassword = dialog.findViewById(R.id.editPassword);
            TextView btnConfirm = dialog.findViewById(R.id.btnConfirm);
            btnConfirm.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The user is read again at confirm time, so a logout since the product dialog
                    // was opened sends the user to log in.
                    user_id = 0;
                    getUserDetails();
                    if (user_id != 0) {
                        // Shows the spinner; the broadcast receiver or the failure callback below
                        // hides it again.
                        toggleLoading();
                        // Receives the final purchase result as a local broadcast with status,
                        // orderid and sku extras, and builds the PurchaseResponse for the
                        // listener.
                        mXpayBroadcastReceiver = new BroadcastReceiver() {

                            @Override
                            public void onReceive(Context context, Intent intent) {
                                PurchaseResponse purchaseResponse = new PurchaseResponse();
                                // Status "200" or "0" is SUCCESS and closes both dialogs. "466" is
                                // INSUFFICIENT, and any other status is FAILED; these two do not
                                // close the product dialog.
                                if (intent.getStringExtra("status").equals("200") || intent.getStringExtra("status").equals("0")) {
                                    toggleLoading();
                                    dialog.dismiss();
                                    parent_dialog.dismiss();
                                    purchaseResponse.setStatus("SUCCESS");
                                } else if (intent.getStringExtra("status").equals("466")) {
                                    toggleLoading();
                                    purchaseResponse.setStatus("INSUFFICIENT");
                                } else {
                                    toggleLoading();
                                    purchaseResponse.setStatus("FAILED");
                                }

                                // orderid must be a decimal integer string, or parseInt throws
                                // before the listener is called.
                                purchaseResponse.setOrder_id(Integer.parseInt(intent.getStringExtra("orderid")));
                                purchaseResponse.setSku(intent.getStringExtra("sku"));

                                Log.e("receive callback", intent.getStringExtra("status"));

                                xPayListener.onPurchaseResponse(purchaseResponse);

                                // The receiver removes itself after one result, so each confirm
                                // registers a fresh one.
                                if (mXpayBroadcastReceiver != null) {
                                    Log.e("mXpayBroadcastReceiver", "here unregister");
                                    LocalBroadcastManager.getInstance(mContext).unregisterReceiver(mXpayBroadcastReceiver);
                                }

                                Log.e("toggle loading", "fired");
                                Log.e("push notif receiver", "done");
                            }
                        };
                        // Registered before DoPurchase runs, so the result broadcast is not
                        // missed.
                        LocalBroadcastManager.getInstance(mContext).registerReceiver(mXpayBroadcastReceiver, new IntentFilter("GCM_MARKER"));

                        // The typed password goes with the user's id, token and mobile number, the
                        // SKU and app_id.
                        DoPurchase doPurchase = new DoPurchase(mContext, xPayListener, sku, user_id, user_token, editPassword.getText().toString(), user_mobile_number, app_id);
                        doPurchase.setCallbackInterface(new InternalCallback() {
                            @Override
                            public void onSuccess(Object... param) {
                                // Success here only starts the purchase. The confirm dialog
                                // closes, but the spinner stays until the broadcast result
                                // arrives.
                                xPayListener.onPurchaseStart((PurchaseResponse) param[0]);
                                dialog.dismiss();
                            }

                            @Override
                            public void onFailed(Object... param) {
                                // On failure the waiting receiver is removed, so a result
                                // broadcast cannot arrive for a failed request.
                                if(mXpayBroadcastReceiver != null) {
                                    Log.e("mXpayBroadcastReceiver", "here unregister");
                                    LocalBroadcastManager.getInstance(mContext).unregisterReceiver(mXpayBroadcastReceiver);
                                }

                                if(param.length > 0)
                                    showAlertDialog((String)param[0]);
                                else
                                    showAlertDialog(null);

                                // Hides the spinner shown before the request, keeping the toggle
                                // calls paired.
                                toggleLoading();
                            }
                        });
                        doPurchase.setNoLoading();
                        doPurchase.execute();

                    } else {
                        Log.e("to woot app", "login");
                        toWootApp();
                    }
                }
            });

            TextView btnCancel = dialog.findViewById(R.id.btnCancel);
            btnCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Closes only the confirm dialog; the product dialog stays open for another
                    // try.
                    dialog.dismiss();
                }
            });

            dialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Send a request to notify the server if the in-app item has been processed.
     * @param order_id {@link PurchaseResponse#order_id}
     * @param order_status {@link PurchaseResponse#status}
     */
    public void notifyFulfillment(int order_id, String order_status)
    {
        // Uses the context, listener and token left by the last initialize and user read.
        NotifyFulfillment notifyFulfillment = new NotifyFulfillment(mContext, xPayListener, order_status, order_id, user_token);
        notifyFulfillment.setCallbackInterface(new InternalCallback() {
            @Override
            public void onSuccess(Object... param) {
                NotifyFulFillmentResponse notifyFulFillmentResponse = new NotifyFulFillmentResponse();
                notifyFulFillmentResponse.setStatus(NotifyFulFillmentResponse.SUCCESS);
                // The first success parameter is unboxed as the invoice id.
                notifyFulFillmentResponse.setInvoice_id((Integer) param[0]);

                xPayListener.onNotifyFulfillmentResponse(notifyFulFillmentResponse);
            }

            @Override
            public void onFailed(Object... param) {
                // With a message, the user sees an alert and the listener gets a FAILED response
                // with that error. Without one, only the default alert is shown and the listener
                // is not told.
                if(param.length>0) {
                    showAlertDialog((String) param[0]);

                    NotifyFulFillmentResponse notifyFulFillmentResponse = new NotifyFulFillmentResponse();
                    notifyFulFillmentResponse.setStatus(NotifyFulFillmentResponse.FAILED);
                    notifyFulFillmentResponse.setError((String)param[0]);

                    xPayListener.onNotifyFulfillmentResponse(notifyFulFillmentResponse);
                }
                else
                    showAlertDialog(null);
            }
        });
        notifyFulfillment.execute();
    }

    /**
     * Shows the broadcast's "message" extra, or the default text when it is missing, then
     * unregisters itself so that only one alert is shown per initialize.
     */
    public BroadcastReceiver mAlertDialogReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            showAlertDialog(intent.getStringExtra("message"));

            //unregister alert dialog
            if(mContext != null) {
                LocalBroadcastManager.getInstance(mContext).unregisterReceiver(mAlertDialogReceiver);
            }
        }
    };

    /**
     * Returns FREE only for exactly zero, and formats any other value, negatives included, as
     * tl-PH currency. For example, 0 gives FREE and 49.5 gives the locale's currency symbol with
     * two decimals.
     */
    public static String formatCurrency(double price) {
        String formatted = "FREE";
        Locale phil = new Locale("tl","PH");
        NumberFormat formatter = NumberFormat.getCurrencyInstance(phil);

        if(price != 0)
            formatted = formatter.format(price);

        return formatted;
    }
}
