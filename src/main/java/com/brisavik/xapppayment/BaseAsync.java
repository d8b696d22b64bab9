package com.brisavik.xapppayment;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.webkit.URLUtil;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

/**
 * BaseAsync.java
 *
 * This abstract class handles all requests to the AppX endpoint.
 *
 * @var method - URL method identifier.
 * @var url - URL request object.
 * @var message - Error message for exceptions.
 * @var data - JSON request to be sent.
 * @var response - String response from AppX server.
 * @var xPayListener - Listener for callback.
 * @var progressDialog - Loading dialog for each request.
 * @var noLoading - Set to do not display loading box.
 *
 * @method onPreExecute - Execute just before request.
 * @method onPostExecute - Execute right after execution.
 * @method toggleLoading - Revert to previous progress loading state.
 * @method sendPost - Send internal data to AppX endpoint using HTTPUrlConnection.
 * @method sendGet - Send GET request to AppX endpoint using HTTPUrlConnection.
 * @method getUrl - Retrieve formatted URL request for request.
 *
 */
public abstract class BaseAsync extends AsyncTask{
	
	/**
	 * Base for AppX requests; each subclass builds its JSON body and parses the response.
	 */
	private Integer status = null;

	/** IDENTIFIER CONSTANTS */
	public static final int GET_PRODUCT_DATA = 1000, POST_PURCHASE = 1100, NOTIFYFULFILLMENT = 1200,
	POST_GCM = 1300,GET_PENDING_ORDERS = 1400;

	private static final String PROD_URL     = "https://api.appxentral.com/appstore-api/rest";
	private static final String STAGING_URL  = "https://api.staging.appxentral.com/appstore-api/rest";
	private static final String SANDBOX_URL  = "https://api.sandbox.appxentral.com/appstore-api/rest";
	private static final String DEV_URL      = "https://api.dev.appxentral.com/appstore-api/rest";

	// URL ENDPOINT CONSTANTS
	public static final String URL_GET_PRODUCT_DATA 	 = "/sdk/publishers/%d/productdata/%d",
    URL_POST_PURCHASE   = "/sdk/publishers/%d/purchase",
    URL_POST_NOTIFYFULFILLMENT   = "/sdk/orders/%d/notifyfulfillment",
    URL_POST_GCM   = "/login/postGCM",
    URL_GET_PENDING_ORDERS   = "/sdk/publishers/%d/purchases/%d/user/%d?status=PAYMENT_SUCCESS";

	/**
	 * Any environment not matched here falls back to the production base URL.
	 */
	public String getEndpointURL() {
		String endpointURL;

		switch (XPayProc.getXPayProc().current_env) {
			case DEV:
				endpointURL = DEV_URL;
				break;
			case SANDBOX:
				endpointURL = SANDBOX_URL;
				break;
			case STAGING:
				endpointURL = STAGING_URL;
				break;
			case PRODUCTION:
				endpointURL = PROD_URL;
				break;
			default:
				endpointURL = PROD_URL;
				break;
		}

		return endpointURL;
	}

	private static String TAG = BaseAsync.class.getSimpleName();
	protected URL url;
	protected JSONObject data;
	protected String message;
	protected String response;
	protected Boolean noLoading = false;
    private ProgressDialog dialog;
	protected XPayListener xPayListener;
    protected InternalCallback callBackInterface;
    private Context con;
    private Object d;
    /**
     * Method selects the endpoint in getUrl; order_id is only used for fulfillment URLs.
     */
    private int method, order_id;
	private String deviceId;
    /**
     * Progress code that doInBackground publishes when the task was cancelled.
     */
    protected final int CANCELLED = 2;
	ProgressDialog progressDialog = null;
	private String product_sku;
	private String token;

	/**
	 * HTTP status of the last POST; subclasses read it to tell a 401 from other errors.
	 */
	public int statusCode;
	
	@Override
	protected void onPreExecute() {
		super.onPreExecute();

		// The dialog needs a valid context before any request starts.
		if(progressDialog == null){
			progressDialog = new ProgressDialog(con,R.style.MyTheme);
		}
		// Shows the dialog here; onPostExecute calls toggleLoading again to hide it.
		toggleLoading();
	}
	
	@Override
	protected void onPostExecute(Object o) {
		super.onPostExecute(o);

		toggleLoading();

		// Throws if a subclass returns null from doInBackground, as the base one does.
		if ((Boolean)o) {
        }
	}

	/**
	 * Base constructor for No-Parameters
	 * 
	 * @param con - Context
	 * @param method - Request Method
	 * @param token - Access token
	 */
	public BaseAsync(Context con, int method,String token) {
		this.method = method;
        this.con = con;
		this.token = token;
	}

	public BaseAsync(Context con, int method, String sku,String token) {
		this.method = method;
        this.con = con;
		this.token = token;
        product_sku = sku;
	}

	public BaseAsync(Context con, XPayListener xPayListener, int method,int order_id,String token) {
		this.method = method;
        this.con = con;
		this.order_id = order_id;
		this.token = token;
	}

	/**
	 * Base constructor for One-Parameter
	 * 
	 * @param con - Context
	 * @param method - Request Method
	 * @param sku - Product SKU
	 * @param xPayListener - XPayService Callback Listener
	 */
	public BaseAsync(Context con, XPayListener xPayListener, int method, String sku,String token) {
		this.method = method;
        this.xPayListener = xPayListener;
		this.product_sku = sku;
        this.con = con;
		this.token = token;
	}

	
	/**
	 * The key and listener given here are not stored.
	 */
	public BaseAsync(Context con, String key, XPayListener xPayListener, int method,String token) {
		this.method = method;
        this.con = con;
		this.token = token;
	}

	/**
	 * Returns true only when a non-empty body was read; the body goes to response.
	 */
	protected boolean sendPost() {

        // If the method has no URL, getUrl returns null and the next line throws.
        url = getUrl();
        Log.e(TAG, "URL: " + url.toString());

		InputStream inputStream = null;

        // Make a Request & Retrieve JSON to Parse
        try {
            HttpURLConnection conn;
            // HTTPS connections use NoSSLv3SocketFactory; plain HTTP uses the default factory.
            if (URLUtil.isHttpsUrl(url.toString())) {
                conn = (HttpsURLConnection) url.openConnection();
                ((HttpsURLConnection) conn)
                        .setSSLSocketFactory(new NoSSLv3SocketFactory());
                conn.setRequestProperty ("Content-Type", "application/json" );
				if(token!=null){
					conn.setRequestProperty ("token", token);
					conn.setRequestProperty("Authorization", "Bearer " + token);
				}
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                OutputStream os = conn.getOutputStream();
                // Needs data set by the subclass before the call, or this throws and false is
                // returned.
                os.write(data.toString().getBytes());

                statusCode = conn.getResponseCode();

                // Status codes 200 to 399 are read from the normal stream; others from the error
                // stream.
                if (statusCode >= 200 && statusCode < 400) {
                    inputStream = conn.getInputStream();
                } else {
                    inputStream = conn.getErrorStream();
                }

            } else if (URLUtil.isHttpUrl(url.toString())){
                conn = (HttpURLConnection) url.openConnection();
                conn.setRequestProperty ("Content-Type", "application/json" );
				if(token!=null){
					conn.setRequestProperty ("token", token);
					conn.setRequestProperty("Authorization", "Bearer " + token);
				}
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                OutputStream os = conn.getOutputStream();
                os.write(data.toString().getBytes());

                statusCode = conn.getResponseCode();

                if (statusCode >= 200 && statusCode < 400) {
                    inputStream = conn.getInputStream();
                } else {
                    inputStream = conn.getErrorStream();
                }

            }

            // An error body is still stored in response, so the caller must check its contents.
            StringBuffer buffer = new StringBuffer();
            if (inputStream == null) {
                return false;
            }

            BufferedReader reader = new BufferedReader(new InputStreamReader(
                    inputStream));

            String line;
            while ((line = reader.readLine()) != null) {
                buffer.append(line + "\n");
            }

            if (buffer.length() == 0) {
                return false;
            }

            response = buffer.toString();
            Log.e(TAG, "Response: " + response);

			return true;
        } catch (Exception e) {
        }
		
		return false;
	}

	/**
	 * Returns true whenever anything was read, since the finally block sets the result.
	 */
	protected boolean sendGet() {
		url = getUrl();
		Log.e(TAG, "URL: " + url.toString());
        HttpURLConnection conn = null;
		
		InputStream inputStream = null;
		StringBuffer readBuffer = null;

		// Make a Request & Retrieve JSON to Parse
		try {
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestProperty ("Content-Type", "application/json");
			if(token!=null){
				conn.setRequestProperty ("token", token);
				conn.setRequestProperty("Authorization", "Bearer " + token);
			}
            conn.setRequestMethod("GET");

			// On status codes of 400 and above this throws, so no error body is kept.
			inputStream = conn.getInputStream();
			readBuffer = new StringBuffer();

            if (inputStream == null) {
                return false;
            }

            BufferedReader reader = new BufferedReader(new InputStreamReader(
                    inputStream));

            String line;
            while ((line = reader.readLine()) != null) {
                readBuffer.append(line + "\n");
            }

            response = readBuffer.toString();
            Log.e(TAG, "Response: " + response);

            return true;
		} catch (UnknownHostException e) {
			e.printStackTrace();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			
			// If openConnection threw, conn is still null and this line throws.
			conn.disconnect();
			try {
				if (inputStream != null)
					inputStream.close();
			} catch (final IOException e) {
			}

			// the result depends only on whether anything was read
			return readBuffer != null && readBuffer.length() > 0;
		}
	}

	/**
	 * Setter for callback interface
	 * @param c - Interface from inheriting class
	 */
	public void setCallbackInterface(InternalCallback c) {
		callBackInterface = c;
	}
	
	@Override
	protected Object doInBackground(Object[] params) {
		// Subclasses override this method; it only reports cancellation.
		if(isCancelled()){
			publishProgress(CANCELLED);
			Log.e("AsyncTask", "Cancelled");
		}
		return null;
	}

	@Override
	protected void onProgressUpdate(Object[] obj) {
		switch ((Integer)obj[0]) {
		case CANCELLED:
			// This field is never assigned in the code shown, so a cancel update would throw here.
			if(dialog.isShowing()){
				dialog.dismiss();
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Retrieves formatted URL for request based on 'method' parameter
	 * 
	 * @return URL object for request method
	 */
	public URL getUrl() {
		try {
			switch (method) {
			case GET_PRODUCT_DATA:
				// For example, publisher 5 and app 7 give ".../sdk/publishers/5/productdata/7".
				return new URL(String.format(getEndpointURL()+URL_GET_PRODUCT_DATA, XPayProc.getXPayProc().publisher_id, XPayProc.getXPayProc().app_id));
			case POST_PURCHASE:
				return new URL(String.format(getEndpointURL()+URL_POST_PURCHASE, XPayProc.getXPayProc().publisher_id));
			case NOTIFYFULFILLMENT:
				return new URL(String.format(getEndpointURL()+URL_POST_NOTIFYFULFILLMENT, order_id));
			case POST_GCM:
				return new URL(getEndpointURL()+URL_POST_GCM);
			case GET_PENDING_ORDERS:
				return new URL(String.format(getEndpointURL()+URL_GET_PENDING_ORDERS, XPayProc.getXPayProc().publisher_id, XPayProc.getXPayProc().app_id, XPayProc.getXPayProc().user_id));
			default:
				break;
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Toggles between displaying and hiding the progress loading box
	 */
	public void toggleLoading() {
		if (progressDialog.isShowing() && !noLoading) {
			progressDialog.dismiss();
		} else if (!noLoading) {
			// The dialog cannot be cancelled by the user while a request runs.
			progressDialog.setCancelable(false);
			progressDialog.show();
		}
	}

}
