/*
 * Subclasses GcmReceiver and passes every broadcast it receives straight to the parent's onReceive
 * unchanged.
 */
package com.brisavik.xapppayment;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.gcm.GcmReceiver;

public class XAppGcmCReceiver extends GcmReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        super.onReceive(context, intent);
    }
}
