// Stand-in for AdMob's MobileAds: nothing is fetched; it logs what it was asked.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;

public class MobileAds {

    private static final String TAG = MobileAds.class.getSimpleName();

    public static void initialize(Context context, String applicationId) {
        Log.i(TAG, "initialize [" + applicationId + "].");
    }
}
