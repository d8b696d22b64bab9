/*
 * Registers the device with the server. doInBackground puts the GCM token and the device's
 * ANDROID_ID into a JSON body and returns sendPost's boolean. onPostExecute maps true to onSuccess
 * and false to onFailed, both with no arguments.
 */
package com.brisavik.xapppayment;

import android.content.Context;
import android.provider.Settings;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterToken extends BaseAsync{

    private Context con;
    private String token;
    private String gcm;

    public RegisterToken(Context con, String gcm, XPayListener xPayListener, String user_token){
        // The GCM token is given to BaseAsync and is also kept in gcm for the request body.
        super(con, gcm, xPayListener, POST_GCM, user_token);

        this.con = con;
        this.token = user_token;
        this.gcm = gcm;
    }

    @Override
    protected Object  doInBackground(Object[] params) {
        try{
            String uniqueID = Settings.Secure.getString(con.getContentResolver(),
                    Settings.Secure.ANDROID_ID);
            Log.e("UUID", uniqueID);

            JSONObject obj = new JSONObject();
            obj.put("gcm", gcm);
            obj.put("device", uniqueID);

            this.data = obj;
            return sendPost();

        }catch (JSONException e) {
            System.out.println("JSONException");
            e.printStackTrace();
            this.message = "Application error.";
        }catch (Exception e){
            System.out.println("Malformed URL Exception");
            e.printStackTrace();
            this.message = "Encountered an error. Please try again!";
        }

        // Reached only when building the body or sending threw; message keeps the error text.
        return false;
    }

    @Override
    protected void onPostExecute(Object o) {
        super.onPostExecute(o);

        PurchaseResponse purchaseResponse = new PurchaseResponse();

        // Success
        if((boolean) o){

            callBackInterface.onSuccess();

        }else {

            callBackInterface.onFailed();
        }
    }

    /**
     * Sets the inherited noLoading flag; RegistrationIntentService calls it before execute.
     */
    public void setFromRegisterToken(){
        noLoading = true;
    }


}
