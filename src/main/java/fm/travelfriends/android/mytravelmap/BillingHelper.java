/*
 * Binds the store app's in-app billing service when needed, and turns the response codes in its
 * replies into ints and readable text. reinitBillingService keeps its state in static fields of
 * MainActivity. It builds the bind intent once and reuses it, and it binds only while
 * MainActivity.billingService is null. Both getResponseCode methods pass the raw extra to one
 * converter, so a Bundle reply and an Intent reply are read by the same rules.
 */
package fm.travelfriends.android.mytravelmap;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

public class BillingHelper {

    private static final String TAG = BillingHelper.class.getSimpleName();

    public static void reinitBillingService(MainActivity activity) {
        // Binding is skipped once a service is held, so callers may call this before every billing
        // request.
        if (MainActivity.billingService == null) {
            if (MainActivity.billingIntent == null) {
                Log.i(TAG, "EEEEEEEEEEEEEEEEEEE" + "[BILLING][reinitBillingService][1].");
                MainActivity.billingIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
                // Android rejects implicit service intents from Lollipop on, so the intent is
                // restricted to the store's package.
                MainActivity.billingIntent.setPackage("com.android.vending");
            }
            Log.i(TAG, "EEEEEEEEEEEEEEEEEEE" + "[BILLING][reinitBillingService][2].");
            // BIND_AUTO_CREATE starts the service if it is not running. The service arrives later,
            // through the callback in MainActivity.billingConn, not as the result of this call.
            activity.bindService(MainActivity.billingIntent, MainActivity.billingConn, Context.BIND_AUTO_CREATE);
        }
    }

    public static int getResponseCodeFromBundle(Bundle bundle) {
        return toResponseCode(bundle.get("RESPONSE_CODE"));
    }

    public static int getResponseCodeFromIntent(Intent intent) {
        // An intent with no extras at all is read the same as one without RESPONSE_CODE.
        return toResponseCode(intent.getExtras() == null ? null : intent.getExtras().get("RESPONSE_CODE"));
    }

    private static int toResponseCode(Object responseCode) {
        if (responseCode == null) {
            // A missing code counts as success, so a reply without RESPONSE_CODE is treated as OK.
            return 0; // OK
        }
        if (responseCode instanceof Integer) {
            return (Integer)responseCode;
        }
        if (responseCode instanceof Long) {
            // Some replies carry the code as a Long, and it is narrowed to int: for example 7L
            // becomes 7.
            return (int)((Long)responseCode).longValue();
        }
        // Any other type, such as a String, is rejected instead of being guessed at.
        throw new IllegalArgumentException("Unexpected type of [RESPONSE_CODE]: [" + responseCode.getClass().getName() + "].");
    }

    public static String getBillingResponseCodeString(int responseCode) {
        String name;
        switch (responseCode) {
            case 0: name = "OK"; break;
            case 1: name = "USER_CANCELED"; break;
            case 2: name = "SERVICE_UNAVAILABLE"; break;
            case 3: name = "BILLING_UNAVAILABLE"; break;
            case 4: name = "ITEM_UNAVAILABLE"; break;
            case 5: name = "DEVELOPER_ERROR"; break;
            case 6: name = "ERROR"; break;
            case 7: name = "ITEM_ALREADY_OWNED"; break;
            case 8: name = "ITEM_NOT_OWNED"; break;
            default: name = "UNKNOWN"; break;
        }
        // The number is kept next to the name, so 7 gives "ITEM_ALREADY_OWNED (7)" and 42 gives
        // "UNKNOWN (42)".
        return name + " (" + responseCode + ")";
    }

}
