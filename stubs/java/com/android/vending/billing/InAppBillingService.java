// Stand-in for the store's in-app billing service (version 3) behind IInAppBillingService.
// It answers unpaid: "inapp" is supported, nothing is owned, and consuming anything answers ITEM_NOT_OWNED.
package com.android.vending.billing;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import java.util.ArrayList;

public class InAppBillingService extends Service {

    private static final String TAG = InAppBillingService.class.getSimpleName();

    private static final int OK = 0;
    private static final int BILLING_UNAVAILABLE = 3;
    private static final int ITEM_NOT_OWNED = 8;

    private final IInAppBillingService.Stub binder = new IInAppBillingService.Stub() {
        @Override
        public int isBillingSupported(int apiVersion, String packageName, String type) {
            Log.i(TAG, "isBillingSupported [" + apiVersion + "], [" + packageName + "], [" + type + "].");
            // Only "inapp" counts as supported here; the store also answers OK for "subs" from
            // version 3.
            return (apiVersion >= 3 && "inapp".equals(type)) ? OK : BILLING_UNAVAILABLE;
        }

        @Override
        public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
            // apiVersion, type and continuationToken are ignored, and no continuation token is
            // ever returned.
            Bundle bundle = new Bundle();
            bundle.putInt("RESPONSE_CODE", OK);
            bundle.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<String>());
            bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>());
            bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<String>());
            return bundle;
        }

        @Override
        public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
            Log.i(TAG, "getBuyIntent [" + packageName + "], [" + sku + "], [" + type + "].");
            // The store's buy screen.
            Intent buyIntent = new Intent("com.android.vending.billing.PURCHASE");
            buyIntent.setPackage("com.android.vending");
            buyIntent.putExtra("sku", sku);
            buyIntent.putExtra("developerPayload", developerPayload);
            Bundle bundle = new Bundle();
            bundle.putInt("RESPONSE_CODE", OK);
            bundle.putParcelable("BUY_INTENT",
                    PendingIntent.getActivity(InAppBillingService.this, 0, buyIntent, PendingIntent.FLAG_IMMUTABLE));
            return bundle;
        }

        @Override
        public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
            return ITEM_NOT_OWNED;
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }
}
