/*
 * Tests the bridge's billing calls against the store bound in AppTestBase: support, ownership
 * checks, the purchase flow, purchase results and consuming. Many tests call the bridge once, run
 * the looper so the bind completes, then check a later call, since the first call only starts
 * binding. Results come back either as the bridge's return string or as the last script run in the
 * WebView.
 */
package fm.travelfriends.android.mytravelmap;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;

import com.android.vending.billing.IInAppBillingService;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class BillingTest extends AppTestBase {

    private static final String PURCHASE = "{\"productId\":\"premium\",\"purchaseToken\":\"tok-1\"}";
    /**
     * This is PURCHASE as it appears after forJavaScript, inside a single-quoted JS literal: each
     * '"' gains a backslash.
     */
    private static final String PURCHASE_IN_JS = "{\\\"productId\\\":\\\"premium\\\",\\\"purchaseToken\\\":\\\"tok-1\\\"}";

    @Test
    public void billingIsSupportedOnceTheStoresServiceIsBound() {
        // Before the looper runs, the service is not bound and the reply starts with "(4)[|0|]".
        // Once it is bound, the reply starts with "(1)[|1|]".
        assertTrue(bridge.isBillingSupported().startsWith("(4)[|0|]"));
        idle();
        assertTrue(bridge.isBillingSupported().startsWith("(1)[|1|]"));
    }

    @Test
    public void nothingIsPurchasedWhileUnpaid() {
        bridge.isBillingSupported();
        idle();
        // The store installed in setUp reports nothing owned, and "0" is the bridge's answer for
        // that.
        assertEquals("0", bridge.isPurchased("premium"));
    }

    @Test
    public void ownedPurchaseGivesItsData() {
        // A store that answers paid, set up here alone.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName("com.android.vending", "PaidStore"),
                new IInAppBillingService.Stub() {
                    public int isBillingSupported(int apiVersion, String packageName, String type) { return 0; }
                    public Bundle getBuyIntent(int v, String p, String sku, String type, String payload) { return null; }
                    public int consumePurchase(int apiVersion, String packageName, String token) { return 0; }
                    // Returns the three lists the bridge reads (item ids, purchase JSON and
                    // signatures), each with one entry for "premium".
                    public Bundle getPurchases(int apiVersion, String packageName, String type, String token) {
                        Bundle owned = new Bundle();
                        owned.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<>(Arrays.asList("premium")));
                        owned.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<>(Arrays.asList(PURCHASE)));
                        owned.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<>(Arrays.asList("sig")));
                        return owned;
                    }
                });
        // The first call starts the bind to PaidStore. Only the answer after idle is checked.
        bridge.isPurchased("premium");
        idle();
        assertEquals(PURCHASE, bridge.isPurchased("premium"));
        // A product missing from the item list gives "0", not another item's data.
        assertEquals("0", bridge.isPurchased("other"));
    }

    @Test
    public void withoutTheStoresServiceNothingCanBeChecked() {
        // Binding by the store's action now fails, so billingService stays null and the bridge
        // reports that it cannot init the service.
        shadowOf(app).declareActionUnbindable("com.android.vending.billing.InAppBillingService.BIND");
        bridge.isPurchased("premium");
        idle();
        assertTrue(bridge.isPurchased("premium").contains("[BILLING][isPurchased][9] Failed to check purchase. Cannot init billing service."));
    }

    @Test
    public void purchaseStartsTheBuyScreenAndACancelReachesThePage() {
        bridge.isBillingSupported();
        idle();
        assertEquals("0", bridge.purchase("premium", "payload-1"));
        // The buy screen is started through an IntentSender. Its request code is what later routes
        // the result back to the purchase handling.
        ShadowActivity.IntentSenderRequest request = shadowOf(activity).getLastIntentSenderRequest();
        assertEquals(MainActivity.RC_PURCHASE_REQUEST, request.requestCode);

        // A cancel with null data still reaches the page's onPurchaseResult, with result code 0 in
        // the message.
        activity.onActivityResult(MainActivity.RC_PURCHASE_REQUEST, Activity.RESULT_CANCELED, null);
        assertTrue(lastJavaScript().startsWith("if (typeof onPurchaseResult == 'function') { onPurchaseResult('"));
        assertTrue(lastJavaScript().contains("Purchase canceled. [resultCode]=[0]"));
    }

    /**
     * Builds the store's reply intent. RESPONSE_CODE is put as an Integer or a Long so both
     * branches of BillingHelper's conversion run. The purchase JSON and a signature are added, and
     * the script that reached the page is returned.
     */
    private String purchaseResult(Object responseCode, String purchaseData) {
        Intent data = new Intent();
        if (responseCode instanceof Long) {
            data.putExtra("RESPONSE_CODE", (Long)responseCode);
        }
        else {
            data.putExtra("RESPONSE_CODE", (Integer)responseCode);
        }
        data.putExtra("INAPP_PURCHASE_DATA", purchaseData);
        data.putExtra("INAPP_DATA_SIGNATURE", "sig");
        activity.onActivityResult(MainActivity.RC_PURCHASE_REQUEST, Activity.RESULT_OK, data);
        return lastJavaScript();
    }

    @Test
    public void purchaseResultHandsTheDataOrTheFailureToThePage() {
        assertEquals("if (typeof onPurchaseResult == 'function') { onPurchaseResult('" + PURCHASE_IN_JS + "'); };",
                purchaseResult(0, PURCHASE));
        // Code 0 with data that is not JSON is reported as a parse failure instead of being passed
        // on.
        assertTrue(purchaseResult(0, "not json").contains("Cannot parse [purchaseData]=[not json]."));
        // 7L covers the Long branch. The message spells the code the way
        // getBillingResponseCodeString does.
        assertTrue(purchaseResult(7L, PURCHASE).contains("Failed to purchase. [responseCode]=[ITEM_ALREADY_OWNED (7)]."));
    }

    @Test
    public void consumingWhatIsNotOwnedGivesTheResponseCodeInWords() {
        bridge.isBillingSupported();
        idle();
        // The installed store answers consumePurchase with 8, and the bridge reports it in words.
        assertTrue(bridge.consumePurchase("tok-1").contains("[responseCode]=[ITEM_NOT_OWNED (8)]."));
    }
}
