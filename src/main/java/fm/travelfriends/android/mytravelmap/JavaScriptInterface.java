/*
 * Bridges JavaScript running in the app's WebView to native Android features: toasts, a click
 * sound, back and exit handling, logcat, text sharing, in-app billing and Google sign-in. Most
 * methods act through the MainActivity given to the constructor or through static state that
 * MainActivity holds, such as billingService, mAudioManager and secCode. The billing and sign-in
 * methods first call a reinit helper so that the service or client exists, then report back
 * through their returned string, where failures produce a logged diagnostic message and usually a
 * toast. The *Base64UrlSafe variants decode or encode through StrHelper and then delegate to their
 * plain counterparts.
 */
package fm.travelfriends.android.mytravelmap;

import android.app.PendingIntent;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import java.util.ArrayList;

public class JavaScriptInterface {

    private static final String TAG = JavaScriptInterface.class.getSimpleName();

    /**
     * All toasts, intents, resources and activity launches go through this activity, which is set
     * once by the constructor.
     */
    private MainActivity mActivity = null;

    /**
     * Holds the "tap once more" toast from the latest closeWindow warning, so that the next call
     * can cancel it before finishing; it is null until the first warning.
     */
    private Toast  exitAppToast    = null;
    /**
     * Wall-clock milliseconds of the latest warning; the initial 0 means the first qualifying
     * closeWindow call always warns.
     */
    private long lastBackPressTime = 0;

    public JavaScriptInterface(MainActivity activity) {
        mActivity = activity;
    }

    /**
     * Shows msg centred for the long duration; the billing methods below also call this on their
     * failure paths.
     */
    @JavascriptInterface
    public void toast(String msg) {
        Toast toast = Toast.makeText(mActivity, msg, Toast.LENGTH_LONG);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    /**
     * The text arrives Base64 URL-safe encoded, and StrHelper decodes it before the plain toast
     * shows it.
     */
    @JavascriptInterface
    public void toastBase64UrlSafe(String msgBase64UrlSafe) {
        toast(StrHelper.decodeBase64UrlSafe(msgBase64UrlSafe));
    }

    @JavascriptInterface
    public void clickSound() {
        // Does nothing when MainActivity has no AudioManager, and playback errors are only logged,
        // so the page's call never throws.
        if (MainActivity.mAudioManager != null) {
            try {
                MainActivity.mAudioManager.playSoundEffect(AudioManager.FX_KEY_CLICK);
            }
            catch (Exception e) {
                Log.e(TAG, "Failed to play 'click' sound.", e);
            }
        }
    }

    /**
     * Two-step exit: it warns only when the last warning is older than 4000 ms and
     * mActivity.noWindow() is true, otherwise it finishes. Example: a call at t=10000 gives 0 <
     * 6000, so it toasts and stores 10000; a call at t=12000 gives 10000 < 8000, which is false,
     * so it finishes; a call at t=15000 instead gives 10000 < 11000 and warns again. When
     * noWindow() is false, the first call finishes.
     */
    @JavascriptInterface
    public void closeWindow() {
        if ((lastBackPressTime < (System.currentTimeMillis() - 4000)) && mActivity.noWindow()) {
            exitAppToast = Toast.makeText(mActivity, R.string.tap_once_more_to_exit, Toast.LENGTH_LONG);
            exitAppToast.setGravity(Gravity.CENTER, 0, 0);
            exitAppToast.show();
            lastBackPressTime = System.currentTimeMillis();
        }
        else {
            // Cancels the pending warning so that it does not stay on screen after the activity
            // finishes.
            if (exitAppToast != null) {
                exitAppToast.cancel();
            }
            mActivity.finish();
        }
    }

    @JavascriptInterface
    public void exitApp() {
        // Unlike closeWindow, this closes at once without a prompt, and finishAffinity also
        // finishes the activities below this one that share its affinity.
        mActivity.finishAffinity();
    }

    @JavascriptInterface
    public String getLogcat() {
        return ErrorHelper.getLogcat();
    }

    @JavascriptInterface
    public String getLogcatBase64UrlSafe() {
        // URL-safe Base64 turns the multi-line logcat text into a single string of letters,
        // digits, '-' and '_' for the page.
        return StrHelper.encodeBase64UrlSafe(getLogcat());
    }

    @JavascriptInterface
    public void share(String text) {
        // A null subject means share adds no EXTRA_SUBJECT.
        share(null, text);
    }

    @JavascriptInterface
    public void shareBase64UrlSafe(String text) {
        // Only the text is decoded; the result is shared without a subject.
        share(StrHelper.decodeBase64UrlSafe(text));
    }

    @JavascriptInterface
    public void share(String subject, String text) {
        // Builds an ACTION_SEND text/plain intent and shows it through a chooser titled with
        // R.string.share_via.
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        // Both null and empty subjects are left out of the intent.
        if ((subject != null) && !subject.equals("")) {
            intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        }
        intent.putExtra(Intent.EXTRA_TEXT, text);
        intent.setType("text/plain");
        // When no installed app can take the intent, nothing is shown and nothing is reported back
        // to the page.
        if (intent.resolveActivity(mActivity.getPackageManager()) != null) {
            mActivity.startActivity(Intent.createChooser(intent, mActivity.getResources().getText(R.string.share_via)));
        }
    }

    @JavascriptInterface
    public void shareBase64UrlSafe(String subject, String text) {
        // Each argument is decoded on its own before delegating.
        share(StrHelper.decodeBase64UrlSafe(subject), StrHelper.decodeBase64UrlSafe(text));
    }

    @JavascriptInterface
    public String isBillingSupported() {
        // Reports support as "(case)[|flag|][elapsed ms]", and the flag is 1 only in case 1, where
        // the service answered 0, for example "(1)[|1|][15]". Case 2 is a non-zero response, case
        // 3 an exception and case 4 a billing service that is still null after the reinit. The
        // timing includes the reinit.
        long timeStamp = System.currentTimeMillis();
        Log.i(TAG, "EEEEEEEEEEEEEEEEEEE" + "[BILLING][isBillingSupported][1].");
        try {
            // The reinit may create MainActivity.billingService; if it stays null, control falls
            // through to case (4).
            BillingHelper.reinitBillingService(mActivity);
            if (MainActivity.billingService != null) {
                // Billing API version 3; response code 0 means OK
                int responseCode = MainActivity.billingService.isBillingSupported(3, mActivity.getPackageName(), "inapp");
                if (responseCode == 0) {
                    long duration = System.currentTimeMillis() - timeStamp;
                    return "(1)" + "[" + "|" + "1" + "|" + "]" + "[" + duration + "]";
                }
                else {
                    Log.e(TAG, "EEEEEEEEEEEEEEEEEEE" + "[BILLING][isBillingSupported][2] [responseCode]=[" + BillingHelper.getBillingResponseCodeString(responseCode) + "].");
                    long duration = System.currentTimeMillis() - timeStamp;
                    return "(2)" + "[" + "|" + "0" + "|" + "]" + "[" + duration + "]";
                }
            }
        }
        catch (Exception e) {
            Log.e(TAG, "EEEEEEEEEEEEEEEEEEE" + "[BILLING][isBillingSupported][3].", e);
            long duration = System.currentTimeMillis() - timeStamp;
            return "(3)" + "[" + "|" + "0" + "|" + "]" + "[" + duration + "]";
        }
        long duration = System.currentTimeMillis() - timeStamp;
        return "(4)" + "[" + "|" + "0" + "|" + "]" + "[" + duration + "]";
    }

    @JavascriptInterface
    public String isPurchased(String productId) {
        Log.i(TAG, "EEEEEEEEEEEEEEEEEEE" + "[BILLING][isPurchased][1] [productId]=[" + productId + "].");
        try {
            BillingHelper.reinitBillingService(mActivity);
            if (MainActivity.billingService != null) {
                // A null continuation token asks for the first page of owned items, and this
                // method makes no further page requests.
                Bundle ownedItems = MainActivity.billingService.getPurchases(3, mActivity.getPackageName(), "inapp", null);
                int responseCode = BillingHelper.getResponseCodeFromBundle(ownedItems);
                if (responseCode == 0) {
                    // The item, data and signature lists must all be present, or the lookup fails
                    // with a message that records which keys exist.
                    if (ownedItems.containsKey("INAPP_PURCHASE_ITEM_LIST") && ownedItems.containsKey("INAPP_PURCHASE_DATA_LIST") && ownedItems.containsKey("INAPP_DATA_SIGNATURE_LIST")) {
                        ArrayList<String> ownedSkus = ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
                        ArrayList<String> purchaseDataList = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                        ArrayList<String> signatureList = ownedItems.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
                        if ((ownedSkus != null) && (purchaseDataList != null) && (signatureList != null)) {
                            // All three lists are read at the same index i, so entry i of each
                            // must describe the same purchase. If the data or signature list is
                            // shorter, get(i) throws, and the catch below returns a message with
                            // the stack trace.
                            for (int i = 0; i < ownedSkus.size(); ++i) {
                                String ownedProductId = ownedSkus.get(i);
                                String purchaseData = purchaseDataList.get(i);
                                String signature = signatureList.get(i);
                                // A null in any of the three slots aborts the whole lookup with a
                                // message instead of skipping that item.
                                if ((ownedProductId == null) || (purchaseData == null) || (signature == null)) {
                                    String message = "EEEEEEEEEEEEEEEEEEE" + "[BILLING][isPurchased][4] Failed to check purchase." + " [productId]=[" + productId + "]," + " [ownedProductId]=[" + ownedProductId + "]," + " [purchaseData]=[" + purchaseData + "]," + " [signature]=[" + signature + "].";
                                    Log.e(TAG, message);
                                    toast("(1) Failed to check purchase.");
                                    return message;
                                }
                                Log.i(TAG, "EEEEEEEEEEEEEEEEEEE" + "[BILLING][isPurchased][2] [productId]=[" + productId + "]," + " [ownedProductId]=[" + ownedProductId + "].");
                                // The match is exact and case-sensitive. When at least one item is
                                // owned, a null productId throws here and ends in the catch below.
                                if (productId.equals(ownedProductId)) {
                                    Log.i(TAG, "EEEEEEEEEEEEEEEEEEE" + "[BILLING][isPurchased][3] [productId]=[" + productId + "]," + " [ownedProductId]=[" + ownedProductId + "].");
                                    return purchaseData;
                                }
                            }
                            Log.i(TAG, "EEEEEEEEEEEEEEEEEEE" + "[BILLING][isPurchased][6] [productId]=[" + productId + "].");
                            // "0" means the lists were read and productId was not among them,
                            // which includes an empty list.
                            return "0";
                        }
                        else {
                            String message = "EEEEEEEEEEEEEEEEEEE" + "[BILLING][isPurchased][5] Failed to check purchase." + " [productId]=[" + productId + "]," + " [ownedProductIds]=[" + ownedSkus + "]," + " [purchaseDataList]=[" + purchaseDataList + "]," + " [signatureList]=[" + signatureList + "].";
                            Log.e(TAG, message);
                            toast("(2) Failed to check purchase.");
                            return message;
                        }
                    }
                    else {
                        String message = "EEEEEEEEEEEEEEEEEEE" + "[BILLING][isPurchased][7] Failed to check purchase." + " [productId]=[" + productId + "]," + " [INAPP_PURCHASE_ITEM_LIST]=[" + ownedItems.containsKey("INAPP_PURCHASE_ITEM_LIST") + "]," + " [INAPP_PURCHASE_DATA_LIST]=[" + ownedItems.containsKey("INAPP_PURCHASE_DATA_LIST") + "]," + " [INAPP_DATA_SIGNATURE_LIST]=[" + ownedItems.containsKey("INAPP_DATA_SIGNATURE_LIST") + "].";
                        Log.e(TAG, message);
                        toast("(3) Failed to check purchase.");
                        return message;
                    }
                }
                else {
                    String message = "EEEEEEEEEEEEEEEEEEE" + "[BILLING][isPurchased][8] Failed to check purchase." + " [productId]=[" + productId + "]," + " [responseCode]=[" + BillingHelper.getBillingResponseCodeString(responseCode) + "].";
                    Log.e(TAG, message);
                    toast("Failed to check purchase. Response code: [" + BillingHelper.getBillingResponseCodeString(responseCode) + "].");
                    return message;
                }
            }
            else {
                String message = "EEEEEEEEEEEEEEEEEEE" + "[BILLING][isPurchased][9] Failed to check purchase. Cannot init billing service." + " [productId]=[" + productId + "].";
                Log.e(TAG, message);
                toast("Failed to check purchase. Cannot initialize billing service. Try to re-open the app.");
                return message;
            }
        }
        catch (Exception e) {
            String message = "EEEEEEEEEEEEEEEEEEE" + "[BILLING][isPurchased][10] Failed to check purchase." + " [productId]=[" + productId + "].";
            Log.e(TAG, message, e);
            toast("Failed to check purchase. Error: [" + e.toString() + "].");
            // The plain stack trace is appended only to the returned string; the toast shows just
            // e.toString().
            return message + " [e]=[" + ErrorHelper.getStackTracePlain(e) + "].";
        }
    }

    @JavascriptInterface
    public String purchase(String productId, String developerPayload) {
        Log.i(TAG, "EEEEEEEEEEEEEEEEEEE" + "[BILLING][purchase][1] [productId]=[" + productId + "], [developerPayload]=[" + developerPayload + "].");
        try {
            BillingHelper.reinitBillingService(mActivity);
            if (MainActivity.billingService != null) {
                Bundle buyIntentBundle = MainActivity.billingService.getBuyIntent(3, mActivity.getPackageName(), productId, "inapp", developerPayload);
                int responseCode = BillingHelper.getResponseCodeFromBundle(buyIntentBundle);
                if (responseCode == 0) {
                    PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
                    if (pendingIntent != null) {
                        Log.i(TAG, "EEEEEEEEEEEEEEEEEEE" + "[BILLING][purchase][2] [productId]=[" + productId + "], [developerPayload]=[" + developerPayload + ".");
                        // An empty fill-in Intent with zero flag mask, values and extra flags
                        // launches the IntentSender exactly as the billing service built it.
                        mActivity.startIntentSenderForResult(pendingIntent.getIntentSender(), MainActivity.RC_PURCHASE_REQUEST, new Intent(), 0, 0, 0);
                        return "0";
                    }
                    else {
                        String message = "EEEEEEEEEEEEEEEEEEE" + "[BILLING][purchase][3] Failed to purchase." + " [productId]=[" + productId + "]," + " [developerPayload]=[" + developerPayload + "]," + " [pendingIntent]=[null].";
                        Log.e(TAG, message);
                        toast("Failed to purchase.");
                        return message;
                    }
                }
                else {
                    String message = "EEEEEEEEEEEEEEEEEEE" + "[BILLING][purchase][4] Failed to purchase." + " [productId]=[" + productId + "]," + " [developerPayload]=[" + developerPayload + "]," + " [responseCode]=[" + BillingHelper.getBillingResponseCodeString(responseCode) + "].";
                    Log.e(TAG, message);
                    toast("Failed to purchase. Response code: [" + BillingHelper.getBillingResponseCodeString(responseCode) + "].");
                    return message;
                }
            }
            else {
                String message = "EEEEEEEEEEEEEEEEEEE" + "[BILLING][purchase][5] Failed to purchase. Cannot init billing service." + " [productId]=[" + productId + "]," + " [developerPayload]=[" + developerPayload + "].";
                Log.e(TAG, message);
                toast("Failed to purchase. Cannot initialize billing service. Try to re-open the app.");
                return message;
            }
        }
        catch (Exception e) {
            String message = "EEEEEEEEEEEEEEEEEEE" + "[BILLING][purchase][6] Failed to purchase." + " [productId]=[" + productId + "]," + " [developerPayload]=[" + developerPayload + "].";
            Log.e(TAG, message, e);
            toast("Failed to purchase. Error: [" + e.toString() + "].");
            // Unlike the other billing catches, this message carries no stack trace.
            return message;
        }
    }

    @JavascriptInterface
    public String consumePurchase(String purchaseToken) {
        Log.i(TAG, "EEEEEEEEEEEEEEEEEEE" + "[BILLING][consumePurchase][1] [purchaseToken]=[" + purchaseToken + "].");
        try {
            BillingHelper.reinitBillingService(mActivity);
            if (MainActivity.billingService != null) {
                int responseCode = MainActivity.billingService.consumePurchase(3, mActivity.getPackageName(), purchaseToken);
                if (responseCode == 0) {
                    Log.i(TAG, "EEEEEEEEEEEEEEEEEEE" + "[BILLING][consumePurchase][2] [purchaseToken]=[" + purchaseToken + "].");
                    toast("Purchase consumed successfully.");
                    return "0";
                }
                else {
                    String message = "EEEEEEEEEEEEEEEEEEE" + "[BILLING][consumePurchase][3] Failed to consume purchase." + " [purchaseToken]=[" + purchaseToken + "]," + " [responseCode]=[" + BillingHelper.getBillingResponseCodeString(responseCode) + "].";
                    Log.e(TAG, message);
                    toast("Failed to consume purchase. Response code: [" + BillingHelper.getBillingResponseCodeString(responseCode) + "].");
                    return message;
                }
            }
            else {
                String message = "EEEEEEEEEEEEEEEEEEE" + "[BILLING][consumePurchase][4] Failed to consume purchase. Cannot init billing service." + " [purchaseToken]=[" + purchaseToken + "].";
                Log.e(TAG, message);
                toast("Failed to consume purchase. Cannot initialize billing service. Try to re-open the app.");
                return message;
            }
        }
        catch (Exception e) {
            String message = "EEEEEEEEEEEEEEEEEEE" + "[BILLING][consumePurchase][5] Failed to consume purchase." + " [purchaseToken]=[" + purchaseToken + "].";
            Log.e(TAG, message, e);
            toast("Failed to consume purchase. Error: [" + e.toString() + "].");
            return message + " [e]=[" + ErrorHelper.getStackTracePlain(e) + "].";
        }
    }

    @JavascriptInterface
    public String signInWithGoogle(String secCode) {
        Log.i(TAG, "EEEEEEEEEEEEEEEEEEE" + "[SIGN_IN_WITH_GOOGLE][signInWithGoogle][1].");
        try {
            // The reinit must come before getSignInIntent, because mGoogleSignInClient may still
            // be null before it.
            MHelper.reinitSignInWithGoogle(mActivity);
            Intent signInIntent = mActivity.mGoogleSignInClient.getSignInIntent();
            // secCode is kept in a static field of MainActivity before the sign-in activity
            // starts, so it outlives this call.
            MainActivity.secCode = secCode;
            mActivity.startActivityForResult(signInIntent, MainActivity.RC_SIGN_IN_WITH_GOOGLE);
            return "0";
        }
        catch (Exception e) {
            Log.e(TAG, "EEEEEEEEEEEEEEEEEEE" + "[SIGN_IN_WITH_GOOGLE][signInWithGoogle][2] Failed to connect with Google.", e);
            toast("Failed to connect with Google. Error: [" + e.toString() + "].");
            return "EEEEEEEEEEEEEEEEEEE" + "[SIGN_IN_WITH_GOOGLE][signInWithGoogle][2] Failed to connect with Google." + " [e]=[" + ErrorHelper.getStackTracePlain(e) + "].";
        }
    }

    @JavascriptInterface
    public String signOutGoogle() {
        Log.i(TAG, "EEEEEEEEEEEEEEEEEEE" + "[SIGN_IN_WITH_GOOGLE][signOutGoogle][1].");
        try {
            MHelper.reinitSignInWithGoogle(mActivity);
            // The Task that signOut returns is not awaited, so "0" means only that the request was
            // issued.
            mActivity.mGoogleSignInClient.signOut();
            return "0";
        }
        catch (Exception e) {
            Log.e(TAG, "EEEEEEEEEEEEEEEEEEE" + "[SIGN_IN_WITH_GOOGLE][signOutGoogle][2] Failed to sign out Google.", e);
            toast("Failed to sign out Google. Error: [" + e.toString() + "].");
            return "EEEEEEEEEEEEEEEEEEE" + "[SIGN_IN_WITH_GOOGLE][signOutGoogle][2] Failed to sign out Google." + " [e]=[" + ErrorHelper.getStackTracePlain(e) + "].";
        }
    }

    @JavascriptInterface
    public void test() {
        String text1 = "<p>\\'`-=[];'\\\\,./~<br>!@#$%^&*()_\\+{}:\"||<>?</p>" + "ēūīāšģķļžčņ" + "ĒŪĪĀŠĢĶĻŽČŅ";
        String text2 = "йцукенгшщзфывапролдячсмитьЙЦУКЕНГШЩЗФЫВАПРОЛДЯЧСМИТЬ";
        String input = text1 + text2 + "\n";
        for (int i = 0; i < 10000; ++i) {
            input += (char)i;
        }
        // getBytes and the new String below both use the platform default charset, which is UTF-8
        // on Android, so the final equality test checks the whole encode and decode path.
        byte[] inputBytes = input.getBytes();

        String base64Str = new String(Base64.encode(inputBytes, Base64.URL_SAFE | Base64.NO_WRAP));
        {
            int checkSum = 0;
            for (int i = 0; i < base64Str.length(); ++i) {
                // Sums the char values of the Base64 text as ints, so "AB" would add 65 + 66 =
                // 131.
                checkSum += base64Str.charAt(i);
            }
            String originalString = new String(Base64.decode(base64Str, Base64.URL_SAFE | Base64.NO_WRAP));
            System.out.println("[length][" + base64Str.length() + "]");
            System.out.println("[checkSum][" + checkSum + "]");
            // Each line prints true when that escaping helper leaves the Base64 text unchanged.
            System.out.println("[forHtml][" + base64Str.equals(StrHelper.forHtml(base64Str)) + "]");
            System.out.println("[forJavaScript][" + base64Str.equals(StrHelper.forJavaScript(base64Str)) + "]");
            System.out.println("[forXml][" + base64Str.equals(StrHelper.forXml(base64Str)) + "]");
            System.out.println("[encode][" + base64Str.equals(UriHelper.encode(base64Str)) + "]");
            System.out.println("[equals][" + (input.equals(originalString)) + "]");
        }
    }

}
