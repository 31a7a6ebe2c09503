/*
 * Hosts a WebView page as the app's main screen and bridges it to native features: ads, in-app
 * billing, Google sign-in, file picking, runtime permissions and back navigation. onCreate builds
 * the services and the WebView. It then loads either the configured start URL or, for an instance
 * started with a WEB_VIEW_URL extra, that URL as a secondary window; noWindow() tells the two
 * apart, and several steps run only in the main window. Results from billing, sign-in and the file
 * chooser come back through onActivityResult, which reports them to the page by calling JavaScript
 * functions such as onPurchaseResult and onSignInWithGoogleResult when the page defines them. The
 * billing service, sign-in options, audio manager and the one-shot runNextTime flag are static, so
 * every instance in the process shares them and each is set up once.
 */
package fm.travelfriends.android.mytravelmap;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Toast;

import com.android.vending.billing.IInAppBillingService;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes;
import com.google.android.gms.common.api.ApiException;

import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends Activity
{
    private static final String TAG = "MainActivity";

    // Billing
    public static IInAppBillingService billingService = null;
    /**
     * onActivityResult dispatches on the request code alone, so RC_INPUT_FILE, RC_PURCHASE_REQUEST
     * and RC_SIGN_IN_WITH_GOOGLE (1, 2, 3) must stay distinct from each other.
     */
    public static final int RC_PURCHASE_REQUEST = 2;
    /**
     * Built once per process in onCreate and reused for each later bind.
     */
    public static Intent billingIntent = null;

    // Sign In with Google
    public static final int RC_SIGN_IN_WITH_GOOGLE = 3;
    /**
     * Per-instance client, unlike the static options it is built from; it stays null while
     * initSignInWithGoogle is false.
     */
    public GoogleSignInClient mGoogleSignInClient = null;
    public static GoogleSignInOptions mGoogleSignInOptions = null;
    /**
     * Logged as-is and passed as the last argument of onSignInWithGoogleResult after a successful
     * sign-in.
     */
    public static String secCode = null;

    public static final int RC_INPUT_FILE = 1;
    /**
     * Permission request codes use a separate space from activity results, so reusing 1 and 2 here
     * does not clash with RC_INPUT_FILE or RC_PURCHASE_REQUEST: onRequestPermissionsResult and
     * onActivityResult each receive only their own codes.
     */
    public static final int ACCESS_FINE_LOCATION_REQUEST_CODE = 1;
    public static final int READ_EXTERNAL_STORAGE_REQUEST_CODE = 2;

    /**
     * Static, so the first instance fetches it from the system and later instances reuse it.
     */
    public static AudioManager mAudioManager = null;
    private AdView mAdView = null;
    private WebView mWebView = null;
    /**
     * Shown by onCreate before the first page load; nothing in this class dismisses it.
     */
    public ProgressDialog loadProgress = null;
    /**
     * Holds the pending WebView file chooser callback; onActivityResult delivers the picked URIs
     * to it once and then clears it.
     */
    public ValueCallback<Uri[]> inputFilePathCallback = null;
    /**
     * Time in milliseconds of the last back press that showed the exit toast; the initial 0 makes
     * the first press always count as stale.
     */
    private long lastBackPressTime = 0;
    private Toast exitAppToast = null;

    // Init AdMob.
    private static boolean initAdMob = true;
    // Init Sign In with Google.
    private static boolean initSignInWithGoogle;
    // Init Billing.
    private static boolean initBilling;

    /**
     * Order matters: services first, then setContentView, then WebView clients and settings, and
     * the page load last so everything configured applies to it. Each service block catches its
     * own exceptions, so a failing billing, sign-in or audio setup still lets the page load.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        try
        {
            // The package restriction makes this implicit bind intent reach only the Play Store
            // billing service.
            if (billingIntent == null)
            {
                Log.i(TAG, "EEEEEEEEEEEEEEEEEEE[BILLING][onCreate][1].");
                billingIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
                billingIntent.setPackage("com.android.vending");
            }
            // Binds only when no connection is live and initBilling is set. initBilling and
            // initSignInWithGoogle have no initializer, so they start false and both guarded
            // blocks are skipped until something sets them. billingConn clears billingService on
            // disconnect, which lets a later onCreate bind again.
            if (billingService == null && initBilling)
            {
                Log.i(TAG, "EEEEEEEEEEEEEEEEEEE[BILLING][onCreate][2].");
                bindService(billingIntent, billingConn, Context.BIND_AUTO_CREATE);
            }
        }
        catch (Exception e)
        {
            Log.e(TAG, "EEEEEEEEEEEEEEEEEEE[BILLING][onCreate][3].", e);
        }

        // Configure sign-in to request the user's ID, email address, and basic
        // profile. ID and basic profile are included in DEFAULT_SIGN_IN.
        try
        {
            // Built once per process; requesting an ID token for the web client ID from resources
            // makes the token returned at sign-in target that client.
            if (mGoogleSignInOptions == null && initSignInWithGoogle)
            {
                Log.i(TAG, "EEEEEEEEEEEEEEEEEEE[SIGN_IN_WITH_GOOGLE][onCreate][1].");
                mGoogleSignInOptions =
                        new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN).requestEmail().requestIdToken(
                                getResources().getString(R.string.web_client_1_id)).build();
            }
            // Reads the static options, so it must follow the block above; if building the options
            // threw, this throws too and is caught below.
            if (mGoogleSignInClient == null && initSignInWithGoogle)
            {
                Log.i(TAG, "EEEEEEEEEEEEEEEEEEE[SIGN_IN_WITH_GOOGLE][onCreate][2].");
                // Build a GoogleSignInClient with the options specified by gso.
                mGoogleSignInClient = GoogleSignIn.getClient(this, mGoogleSignInOptions);
            }
        }
        catch (Exception e)
        {
            Log.e(TAG, "EEEEEEEEEEEEEEEEEEE[SIGN_IN_WITH_GOOGLE][onCreate][3].", e);
        }

        try
        {
            if (mAudioManager == null)
            {
                mAudioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
            }
        }
        catch (Exception e)
        {
            Log.e(TAG, "Failed to init audio manager.", e);
        }

        // Must come before the findViewById calls below, which return null until the layout is
        // inflated.
        setContentView(R.layout.activity_main);

        // Configure AdMob.
        mAdView = findViewById(R.id.adView);
        // Ads load only in the main window. Secondary windows keep the ad view visible but empty,
        // while a false initAdMob hides it entirely.
        if (initAdMob)
        {
            if (noWindow())
            {
                try
                {
                    MobileAds.initialize(this, getResources().getString(R.string.ad_app_id));

                    AdRequest adRequest = new AdRequest.Builder().build();

                    mAdView.loadAd(adRequest);
                }
                catch (Exception e)
                {
                    Log.e(TAG, "Failed to init or load AdMob.", e);
                }
            }
        }
        else
        {
            mAdView.setVisibility(View.GONE);
        }

        // Configure WebView.
        mWebView = findViewById(R.id.webView);

        // The WebView client, chrome client and JavaScript bridge each receive this activity; page
        // scripts see the bridge as window.Android.
        mWebView.setWebViewClient(new MWebViewClient(this));
        mWebView.setWebChromeClient(new MWebChromeClient(this));
        mWebView.addJavascriptInterface(new JavaScriptInterface(this), "Android");
        // Downloads are not saved in-app; the URL goes to whichever app handles ACTION_VIEW. The
        // resolveActivity check drops it silently when no app does, avoiding
        // ActivityNotFoundException.
        mWebView.setDownloadListener(new DownloadListener()
        {
            public void onDownloadStart(String url,
                                        String userAgent,
                                        String contentDisposition,
                                        String mimetype,
                                        long contentLength)
            {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                if (intent.resolveActivity(getPackageManager()) != null) // Opens default web browser.
                {
                    startActivity(intent);
                }
            }
        });

        mWebView.setBackgroundColor(Color.WHITE);

        // Routes long presses to onCreateContextMenu, which opens images and links externally.
        registerForContextMenu(mWebView);

        WebSettings webSettings = mWebView.getSettings();

        // Null becomes an empty string so the agent does not start with the text null.
        String userAgent = webSettings.getUserAgentString();
        if (userAgent == null)
        {
            userAgent = "";
        }

        // Below API 26 getCurrentWebViewPackage does not exist, so the marker not_oreo is sent. On
        // 26 and later it becomes the provider's versionName, or null when no provider package is
        // found.
        String webViewPackageVersion = "not_oreo";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            PackageInfo packageInfo = WebView.getCurrentWebViewPackage();
            if (packageInfo == null)
            {
                webViewPackageVersion = null;
            }
            else
            {
                webViewPackageVersion = packageInfo.versionName;
            }
        }

        // Appends an app token and a parenthesised list of device details, including Build.SERIAL
        // and the ANDROID_ID secure setting, to the default agent, so every request the page makes
        // carries them. Values are concatenated as-is, so a null installer or WebView version
        // appears as the text null, e.g. "INSTALLER null;".
        webSettings
                .setUserAgentString(userAgent + " fm.travelfriends.android.mytravelmap/33"
                        + " (" + "SDK " + Build.VERSION.SDK_INT + ";"
                        + " MANUFACTURER " + Build.MANUFACTURER + ";"
                        + " MODEL " + Build.MODEL + ";"
                        + " BRAND " + Build.BRAND + ";"
                        + " PRODUCT " + Build.PRODUCT + ";" + " INSTALLER "
                        + getPackageManager().getInstallerPackageName(getPackageName()) + ";"
                        + " WEBVIEW " + webViewPackageVersion + ";"
                        + " HS " + Build.SERIAL + ";"
                        + " AID " + Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID) + ")"
        );

        // Enable JavaScript.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true); // Allow window.open().

        // Allow HTML5 Local Storage.
        webSettings.setDomStorageEnabled(true);

        // Makes the WebView honour the page's viewport meta tag instead of using its own width.
        webSettings.setUseWideViewPort(true);

        // WebView to zoom and scroll so that the whole page fits into the width of the screen.
        webSettings.setLoadWithOverviewMode(true);

        // Adding a native zoom to webview in android.
        webSettings.setBuiltInZoomControls(true);
        // Keeps pinch zoom from the built-in controls but hides the on-screen zoom buttons.
        webSettings.setDisplayZoomControls(false);

        // With multiple windows on, window.open goes to the chrome client's onCreateWindow instead
        // of replacing the current page.
        webSettings.setSupportMultipleWindows(true);

        webSettings.setSaveFormData(true);

        // Allow third-party cookies in web view, if in the case where the window is the main one.
        if (noWindow())
        {
            // Only the main window accepts third-party cookies; this setting is per WebView, while
            // the cookie store itself is the process-wide CookieManager.
            CookieManager.getInstance().setAcceptThirdPartyCookies(mWebView, true);
        }

        // Indeterminate spinner shown before the page load starts.
        loadProgress = new ProgressDialog(this, R.style.LoadProgressTheme);
        loadProgress.setIndeterminate(true);
        loadProgress.show();

        // A secondary window loads the URL from its intent; noWindow() has already confirmed that
        // the extra is present, so getExtras() is non-null here.
        if (noWindow())
        {
            mWebView.loadUrl(getResources().getString(R.string.web_view_url));
        }
        else
        {
            mWebView.loadUrl((String)getIntent().getExtras().get(ParamCode.WEB_VIEW_URL));
        }
    }

    /**
     * Runs the encoding diagnostics and Coder.init() once per process: runNextTime is static, so
     * later starts and later instances skip the block.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        if (runNextTime)
        {
            Log.i(TAG, "EEEEEEEEEEEEEEEEEEE[onStart] [System.getProperty(\"file.encoding\")]=["
                    + System.getProperty("file.encoding") + "]");
            Log.i(TAG, "EEEEEEEEEEEEEEEEEEE[onStart] [System.getProperty(\"sun.jnu.encoding\")]=["
                    + System.getProperty("sun.jnu.encoding") + "]");
            Log.i(TAG, "EEEEEEEEEEEEEEEEEEE[onStart] [Charset.defaultCharset()]=["
                    + Charset.defaultCharset() + "]");

            InputStreamReader inputStreamReader = null;

            try
            {
                // System.in is wrapped only to log the reader's default encoding; the finally
                // block closes it through IOHelper even if logging throws.
                inputStreamReader = new InputStreamReader(System.in);
                Log.i(TAG, "EEEEEEEEEEEEEEEEEEE[onStart] [inputStreamReader.getEncoding()]=["
                        + inputStreamReader.getEncoding() + "]");
            }
            finally
            {
                IOHelper.closeReader(inputStreamReader);
            }

            // Sets up Coder once; the sign-in success path later calls Coder.encryptUrlSafe.
            Coder.init();

            runNextTime = false;
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
    }

    @Override
    protected void onStop()
    {
        super.onStop();
    }

    /**
     * Only the main window unbinds billing, and only while billingService is non-null; secondary
     * windows leave the shared static connection alone. A failing unbindService is logged, not
     * rethrown, so destruction completes.
     */
    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        if (noWindow() && billingService != null)
        {
            try
            {
                unbindService(billingConn);
            }
            catch (Exception e)
            {
                Log.e(TAG, "Failed to unbing [billingConn].", e);
            }
        }
    }

    /* Handle Context Menu*/
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
        // getHitTestResult describes the element under the long press; for IMAGE_TYPE getExtra is
        // the image URL, for SRC_ANCHOR_TYPE the link target.
        WebView.HitTestResult result = ((WebView)v).getHitTestResult();
        // No menu items are ever added. A matching element opens in an external app; anything else
        // shows no menu.
        if (result.getType() == WebView.HitTestResult.IMAGE_TYPE
                || result.getType() == WebView.HitTestResult.SRC_ANCHOR_TYPE)
        {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(result.getExtra()));
            if (intent.resolveActivity(this.getPackageManager()) != null) // Opens default web browser.
            {
                this.startActivity(intent);
            }
        }
    }

    /**
     * Three independent blocks, chosen by requestCode: file chooser, purchase and Google sign-in.
     * The purchase and sign-in blocks call the page function only when MHelper.isWebViewUrl
     * accepts the current URL; otherwise the outcome is shown only as a toast, or not at all for a
     * cancelled purchase.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // The null check ignores a stray result when no chooser is pending.
        if (requestCode == RC_INPUT_FILE && inputFilePathCallback != null)
        {
            // Stays null on cancel or when data carries no URI; passing null tells the WebView the
            // chooser was dismissed.
            Uri[] results = null;

            // Check that the response is a good one.
            if (resultCode == RESULT_OK && data != null)
            {
                ClipData clipData = data.getClipData();

                // Multi-select pickers return ClipData and each item's URI is collected, e.g.
                // three picked files give three items and a results array of length three.
                if (clipData != null && clipData.getItemCount() > 0)
                {
                    ArrayList<Uri> uriItems = new ArrayList<>();

                    for (int i = 0; i < clipData.getItemCount(); i++)
                    {
                        uriItems.add(clipData.getItemAt(i).getUri());
                    }

                    results = new Uri[uriItems.size()];

                    uriItems.toArray(results);
                }
                else
                {
                    // Single-select pickers put the URI in getData instead.
                    Uri dataUri = data.getData();

                    if (dataUri != null)
                    {
                        results = new Uri[]{dataUri};
                    }
                }
            }

            // The callback is invoked once per chooser, even with null, then cleared so the next
            // chooser starts with its own callback.
            inputFilePathCallback.onReceiveValue(results);

            inputFilePathCallback = null;
        }

        // A non-OK result or missing data counts as a cancel and goes to the final branch, which
        // reports to the page without a toast.
        if (requestCode == RC_PURCHASE_REQUEST)
        {
            Log.i(TAG, "EEEEEEEEEEEEEEEEEEE[BILLING][onActivityResult][1].");

            if (resultCode == RESULT_OK && data != null)
            {
                Log.i(TAG, "EEEEEEEEEEEEEEEEEEE[BILLING][onActivityResult][2].");

                // Response code 0 takes the success branch. Any other value is reported by the
                // readable name BillingHelper gives it.
                int responseCode = BillingHelper.getResponseCodeFromIntent(data);
                String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
                String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");

                Log.i(TAG, "EEEEEEEEEEEEEEEEEEE[BILLING][onActivityResult][3] [responseCode]=["
                        + BillingHelper.getBillingResponseCodeString(responseCode) + "].");
                Log.i(TAG,
                        "EEEEEEEEEEEEEEEEEEE[BILLING][onActivityResult][4] [purchaseData]=["
                                + purchaseData + "].");
                Log.i(TAG,
                        "EEEEEEEEEEEEEEEEEEE[BILLING][onActivityResult][5] [dataSignature]=[" + dataSignature
                                + "].");
                Log.i(TAG,
                        "EEEEEEEEEEEEEEEEEEE[BILLING][onActivityResult][6] [data.getExtras]=["
                                + data.getExtras() + "].");

                if (responseCode == 0)
                {
                    // Both the purchase JSON and its signature must be present before parsing.
                    if (purchaseData != null && dataSignature != null)
                    {
                        try
                        {
                            // getString throws JSONException when productId or purchaseToken is
                            // missing, so valid JSON lacking either key still goes to the
                            // parse-failure branch.
                            JSONObject jsonPurchaseData = new JSONObject(purchaseData);

                            String productId = jsonPurchaseData.getString("productId");
                            String purchaseToken = jsonPurchaseData.getString("purchaseToken");

                            // The token is masked as *** in the log.
                            Log.i(TAG, "EEEEEEEEEEEEEEEEEEE[BILLING][onActivityResult][7]"
                                    + " [productId]=[" + productId + "]"
                                    + ", [purchaseToken]=[" + (purchaseToken != null ? "***" : null) + "].");

                            Toast toast = Toast.makeText(this, "The purchase is successful.", Toast.LENGTH_LONG);
                            toast.setGravity(Gravity.CENTER, 0, 0);
                            toast.show();

                            if (MHelper.isWebViewUrl(mWebView.getUrl(), this))
                            {
                                Log.i(TAG, "EEEEEEEEEEEEEEEEEEE[BILLING][onActivityResult][8].");

                                // On success the page receives the raw purchase JSON, escaped by
                                // StrHelper.forJavaScript to fit inside a single-quoted literal.
                                // The typeof guard makes the call a no-op on pages without
                                // onPurchaseResult. Failure branches pass an error message through
                                // the same function, so the page must tell the two apart by
                                // content.
                                mWebView.evaluateJavascript(
                                        "if (typeof onPurchaseResult == 'function') { onPurchaseResult('"
                                                + StrHelper.forJavaScript(purchaseData)
                                                + "'); };", null);
                            }
                        }
                        catch (JSONException e)
                        {
                            // JSONException is caught before the general Exception, so parse
                            // failures get their own message and toast.
                            String errMsg = "EEEEEEEEEEEEEEEEEEE[BILLING][onActivityResult][10] Failed to purchase."
                                    + " Cannot parse [purchaseData]=[" + purchaseData + "].";
                            Log.e(TAG, errMsg, e);
                            Toast toast = Toast.makeText(this, "Failed to purchase. Cannot parse purchase data: ["
                                            + purchaseData + "].",
                                    Toast.LENGTH_LONG);
                            toast.setGravity(Gravity.CENTER, 0, 0);
                            toast.show();

                            if (MHelper.isWebViewUrl(mWebView.getUrl(), this))
                            {
                                Log.i(TAG, "EEEEEEEEEEEEEEEEEEE[BILLING][onActivityResult][11].");

                                mWebView.evaluateJavascript(
                                        "if (typeof onPurchaseResult == 'function') { onPurchaseResult('"
                                                + StrHelper.forJavaScript(errMsg)
                                                + "'); };", null);
                            }
                        }
                        catch (Exception e)
                        {
                            // Catches any other exception thrown after parsing starts, including
                            // from the toast or WebView calls.
                            String errMsg = "EEEEEEEEEEEEEEEEEEE[BILLING][onActivityResult][13] Failed to purchase."
                                    + " [purchaseData]=[" + purchaseData + "].";
                            Log.e(TAG, errMsg, e);
                            Toast toast =
                                    Toast.makeText(this, "Failed to purchase. Purchase data: [" + purchaseData + "].",
                                            Toast.LENGTH_LONG);
                            toast.setGravity(Gravity.CENTER, 0, 0);
                            toast.show();

                            if (MHelper.isWebViewUrl(mWebView.getUrl(), this))
                            {
                                Log.i(TAG, "EEEEEEEEEEEEEEEEEEE[BILLING][onActivityResult][14].");

                                mWebView.evaluateJavascript(
                                        "if (typeof onPurchaseResult == 'function') { onPurchaseResult('"
                                                + StrHelper.forJavaScript(errMsg)
                                                + "'); };", null);
                            }
                        }
                    }
                    else
                    {
                        // Reached when either extra is missing; null values print as null in the
                        // message.
                        String errMsg = "EEEEEEEEEEEEEEEEEEE[BILLING][onActivityResult][16] Failed to purchase."
                                + " [purchaseData]=[" + purchaseData + "]"
                                + ", [dataSignature]=[" + dataSignature + "].";
                        Log.e(TAG, errMsg);
                        Toast toast = Toast.makeText(this,
                                "Failed to purchase. Missing purchase data and/or signature.",
                                Toast.LENGTH_LONG);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();

                        if (MHelper.isWebViewUrl(mWebView.getUrl(), this))
                        {
                            Log.i(TAG, "EEEEEEEEEEEEEEEEEEE[BILLING][onActivityResult][17].");

                            mWebView.evaluateJavascript(
                                    "if (typeof onPurchaseResult == 'function') { onPurchaseResult('"
                                            + StrHelper.forJavaScript(errMsg)
                                            + "'); };", null);
                        }
                    }
                }
                else
                {
                    String errMsg = "EEEEEEEEEEEEEEEEEEE[BILLING][onActivityResult][19] Failed to purchase."
                            + " [responseCode]=[" + BillingHelper.getBillingResponseCodeString(responseCode) + "].";
                    Log.e(TAG, errMsg);
                    Toast toast = Toast.makeText(this,
                            "Failed to purchase. Response code: ["
                                    + BillingHelper.getBillingResponseCodeString(responseCode) + "].",
                            Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();

                    if (MHelper.isWebViewUrl(mWebView.getUrl(), this))
                    {
                        Log.i(TAG, "EEEEEEEEEEEEEEEEEEE[BILLING][onActivityResult][20].");

                        mWebView.evaluateJavascript(
                                "if (typeof onPurchaseResult == 'function') { onPurchaseResult('"
                                        + StrHelper.forJavaScript(errMsg)
                                        + "'); };", null);
                    }
                }
            }
            else
            {
                // Also reached when resultCode is OK but data is null.
                String errMsg = "EEEEEEEEEEEEEEEEEEE[BILLING][onActivityResult][22] Purchase canceled."
                        + " [resultCode]=[" + resultCode + "]"
                        + ", [data]=[" + data + "].";
                Log.i(TAG, errMsg);

                if (MHelper.isWebViewUrl(mWebView.getUrl(), this))
                {
                    Log.i(TAG, "EEEEEEEEEEEEEEEEEEE[BILLING][onActivityResult][23].");

                    mWebView.evaluateJavascript(
                            "if (typeof onPurchaseResult == 'function') { onPurchaseResult('"
                                    + StrHelper.forJavaScript(errMsg)
                                    + "'); };", null);
                }
            }
        }

        // Result returned from launching the Intent from GoogleSignInApi.getSignInIntent(...);
        if (requestCode == RC_SIGN_IN_WITH_GOOGLE)
        {
            Log.i(TAG, "EEEEEEEEEEEEEEEEEEE[SIGN_IN_WITH_GOOGLE][onActivityResult][1].");

            // Only an OK result with data is processed; a cancelled sign-in produces no toast and
            // no page callback.
            if (resultCode == RESULT_OK && data != null)
            {
                try
                {
                    // getResult throws ApiException, carrying the sign-in status code, when the
                    // task failed; that selects the first catch below.
                    GoogleSignInAccount acct =
                            GoogleSignIn.getSignedInAccountFromIntent(data).getResult(ApiException.class);

                    String id = acct.getId();
                    String idToken = acct.getIdToken();
                    String displayName = acct.getDisplayName();
                    String email = acct.getEmail();
                    String familyName = acct.getFamilyName();
                    String givenName = acct.getGivenName();
                    String photoUrl = null;
                    // getPhotoUrl is null for accounts without a profile photo, and photoUrl then
                    // stays null.
                    if (acct.getPhotoUrl() != null)
                    {
                        photoUrl = acct.getPhotoUrl().toString();
                    }
                    String serverAuthCode = acct.getServerAuthCode();

                    // Gender is fixed to USER_GENDER_UNKNOWN; nothing here reads it from the
                    // account.
                    String alt = UserGenderComboBox.USER_GENDER_UNKNOWN.toString();
                    String url = "https://plus.google.com/" + id;

                    Log.i(TAG, "EEEEEEEEEEEEEEEEEEE[SIGN_IN_WITH_GOOGLE][onActivityResult][2]"
                            + " [id]=[" + id + "],"
                            + " [displayName]=[" + displayName + "],"
                            + " [email]=[" + email + "],"
                            + " [familyName]=[" + familyName + "],"
                            + " [givenName]=[" + givenName + "],"
                            + " [photoUrl]=[" + photoUrl + "],"
                            + " [serverAuthCode]=[" + (serverAuthCode != null ? "***" : null) + "],"
                            + " [gender]=[" + alt + "],"
                            + " [url]=[" + url + "],"
                            + " [secCode]=[" + secCode + "].");
                    // Logged separately, with the ID token masked.
                    Log.i(TAG, "EEEEEEEEEEEEEEEEEEE[SIGN_IN_WITH_GOOGLE][onActivityResult][3]"
                            + " [idToken]=[" + (idToken != null ? "***" : null) + "].");

                    Toast toast = Toast.makeText(this, "Connected successfully.", Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();

                    if (MHelper.isWebViewUrl(mWebView.getUrl(), this))
                    {
                        Log.i(TAG, "EEEEEEEEEEEEEEEEEEE[SIGN_IN_WITH_GOOGLE][onActivityResult][4].");

                        // Nine arguments: null for no error, the id passed through
                        // Coder.encryptUrlSafe, the escaped token and profile fields, the gender
                        // constant, the URL and secCode. Both failure calls pass the error message
                        // first followed by eight nulls, so the page tells the cases apart by the
                        // first argument.
                        mWebView.evaluateJavascript(
                                "if (typeof onSignInWithGoogleResult == 'function') { onSignInWithGoogleResult(null, '"
                                        + Coder.encryptUrlSafe(id)
                                        + "', '" + StrHelper.forJavaScript(idToken)
                                        + "', '" + StrHelper.forJavaScript(displayName)
                                        + "', '" + StrHelper.forJavaScript(email)
                                        + "', '" + StrHelper.forJavaScript(photoUrl)
                                        + "', '" + alt
                                        + "', '" + StrHelper.forJavaScript(url)
                                        + "', '" + secCode
                                        + "'); };", null);
                    }
                }
                catch (ApiException e)
                {
                    // The ApiException status code indicates the detailed failure reason.
                    // Please refer to the GoogleSignInStatusCodes class reference for more information.
                    String errMsg = "EEEEEEEEEEEEEEEEEEE[SIGN_IN_WITH_GOOGLE][onActivityResult][6]"
                            + " Failed to connect. Status code: ["
                            + GoogleSignInStatusCodes.getStatusCodeString(e.getStatusCode()) + "].";
                    // GoogleSignInStatusCodes.getStatusCodeString turns the numeric status into
                    // its name for both the log and the toast.
                    Log.e(TAG, errMsg, e);
                    Toast toast = Toast.makeText(this,
                            "Failed to connect. Status code: [" + GoogleSignInStatusCodes.getStatusCodeString(
                                    e.getStatusCode())
                                    + "].", Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();

                    if (MHelper.isWebViewUrl(mWebView.getUrl(), this))
                    {
                        Log.i(TAG, "EEEEEEEEEEEEEEEEEEE[SIGN_IN_WITH_GOOGLE][onActivityResult][7].");

                        mWebView.evaluateJavascript("if (typeof onSignInWithGoogleResult == 'function') { onSignInWithGoogleResult('"
                                + StrHelper.forJavaScript(errMsg)
                                + "', null, null, null, null, null, null, null, null); };", null);
                    }
                }
                catch (Exception e)
                {
                    // Covers any other failure, such as a null account or an exception from Coder
                    // or the WebView; the page gets a message without a status code.
                    String errMsg = "EEEEEEEEEEEEEEEEEEE[SIGN_IN_WITH_GOOGLE][onActivityResult][9] Failed to connect.";
                    Log.e(TAG, errMsg, e);
                    Toast toast = Toast.makeText(this, "Failed to connect.", Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();

                    if (MHelper.isWebViewUrl(mWebView.getUrl(), this))
                    {
                        Log.i(TAG, "EEEEEEEEEEEEEEEEEEE[SIGN_IN_WITH_GOOGLE][onActivityResult][10].");

                        mWebView.evaluateJavascript("if (typeof onSignInWithGoogleResult == 'function') { onSignInWithGoogleResult('"
                                +
                                StrHelper.forJavaScript(errMsg)
                                +
                                "', null, null, null, null, null, null, null, null); };", null);
                    }
                }
            }
        }
    }

    /**
     * Both request codes share one grant check, and only the first entry of grantResults is
     * inspected. An empty array from a cancelled request counts as denied.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults)
    {
        if (requestCode == ACCESS_FINE_LOCATION_REQUEST_CODE
                || requestCode == READ_EXTERNAL_STORAGE_REQUEST_CODE)
        {
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                // A location grant is reported to the page through onPermissionGranted. A storage
                // grant has no page hook; the user is instead asked by toast to tap once more.
                if (requestCode != READ_EXTERNAL_STORAGE_REQUEST_CODE)
                {
                    if (MHelper.isWebViewUrl(mWebView.getUrl(), this))
                    {
                        // Permission was granted. Do the location-related task you need to do.
                        mWebView.evaluateJavascript(
                                "if (typeof onPermissionGranted == 'function') { onPermissionGranted(); };", null);
                    }
                }
                else
                {
                    Toast toast = Toast.makeText(this, R.string.tap_once_more_to_proceed, Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                }
            }
            else
            {
                // Permission denied. Disable the functionality that depends on this permission.
                Toast toast = Toast.makeText(this, R.string.missing_permission, Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            }
        }
    }

    /**
     * True when the launching intent has no extras or no WEB_VIEW_URL extra, meaning this instance
     * is the main window; an instance started with that extra is a secondary window. The result
     * decides ad loading, third-party cookies, the initial URL, billing unbinding and whether back
     * needs a second press.
     */
    public boolean noWindow()
    {
        return (getIntent().getExtras() == null
                || getIntent().getExtras().get(ParamCode.WEB_VIEW_URL) == null);
    }

    /**
     * On pages MHelper.isWebViewUrl accepts, the page handles back first. evaluateJavascript
     * returns the result JSON-encoded, and goBackOrExitApp runs unless it is true, 1 or their
     * quoted string forms. When the page defines no onBackPressed, the if statement yields
     * undefined, which arrives as null, so native handling proceeds.
     */
    @Override
    public void onBackPressed()
    {
        if (MHelper.isWebViewUrl(mWebView.getUrl(), this))
        {
            mWebView.evaluateJavascript("if (typeof onBackPressed == 'function') { onBackPressed(); };",
                    new ValueCallback<String>()
                    {
                        @Override
                        public void onReceiveValue(String s)
                        {
                            // Example: a page returning true yields true and stays put; returning
                            // the string 1 yields "1" with quotes, also matched; returning false
                            // or nothing yields false or null and navigates back.
                            if (!s.equals("true") && !s.equals("\"true\"") && !s.equals("1") && !s.equals("\"1\""))
                            {
                                goBackOrExitApp();
                            }
                        }
                    });
        }
        else
        {
            goBackOrExitApp();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * WebView history is used first; back counts toward exiting only when no history is left.
     */
    private void goBackOrExitApp()
    {
        if (mWebView != null)
        {
            if (mWebView.canGoBack())
            {
                mWebView.goBack();
            }
            else
            {
                // Exit only on a second back press within 4 seconds.
                if (lastBackPressTime < (System.currentTimeMillis() - 4000) && noWindow())
                {
                    // Example: a first press at 10000 ms with lastBackPressTime 0 passes the
                    // cutoff, shows this toast and records 10000. A press at 12000 fails the 8000
                    // cutoff and exits; one at 15000 passes the 11000 cutoff and shows the toast
                    // again.
                    exitAppToast = Toast.makeText(this, R.string.tap_once_more_to_exit, Toast.LENGTH_LONG);
                    exitAppToast.setGravity(Gravity.CENTER, 0, 0);
                    exitAppToast.show();
                    lastBackPressTime = System.currentTimeMillis();
                }
                else
                {
                    // Secondary windows skip the toast and close on the first back press once
                    // history is empty. A pending exit toast is cancelled so it does not stay on
                    // screen after the activity finishes.
                    if (exitAppToast != null)
                    {
                        exitAppToast.cancel();
                    }
                    // Calls the Activity implementation directly, bypassing this class's override,
                    // so the activity finishes.
                    super.onBackPressed();
                }
            }
        }
    }

    /**
     * Static so the same connection object is used to bind in onCreate and unbind in onDestroy,
     * whichever instance runs them; it keeps the static billingService in step with the binding.
     */
    public static ServiceConnection billingConn = new ServiceConnection()
    {
        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            Log.i(TAG, "EEEEEEEEEEEEEEEEEEE[BILLING][onServiceDisconnected] [" + billingService + "].");

            // Clearing it lets the next onCreate bind again and makes onDestroy skip unbinding.
            billingService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            Log.i(TAG, "EEEEEEEEEEEEEEEEEEE[BILLING][onServiceConnected][1] [" + billingService + "].");

            // Stub.asInterface wraps the raw binder in the AIDL interface: a local object for an
            // in-process binder, a proxy otherwise.
            billingService = IInAppBillingService.Stub.asInterface(service);

            Log.i(TAG, "EEEEEEEEEEEEEEEEEEE[BILLING][onServiceConnected][2] [" + billingService + "].");
        }
    };

    /**
     * Process-wide flag read by onStart; a new process starts with it true again.
     */
    private static boolean runNextTime = true;

    /**
     * Background version of the ad setup in onCreate: initializes MobileAds and loads an ad for
     * the activity passed as the first argument, which must exist. Cancellation is checked before
     * each step; progress 0 to 3 marks the steps reached, and the returned string records where it
     * stopped. Both are only logged, and any exception ends in failed.
     */
    private static class InitAdMob extends AsyncTask<MainActivity, Long, String>
    {
        @Override
        protected String doInBackground(MainActivity... activities)
        {
            try
            {
                if (isCancelled())
                {
                    return "cancelled at progress [0]";
                }
                publishProgress((long)0);

                MobileAds.initialize(activities[0], activities[0].getResources().getString(R.string.ad_app_id));

                if (isCancelled())
                {
                    return "cancelled at progress [1]";
                }
                publishProgress((long)1);

                AdRequest adRequest = new AdRequest.Builder().build();

                if (isCancelled())
                {
                    return "cancelled at progress [2]";
                }
                publishProgress((long)2);

                // Reads the private mAdView of the passed activity, which this nested class can
                // access; onCreate must already have set it.
                activities[0].mAdView.loadAd(adRequest);

                if (isCancelled())
                {
                    return "cancelled at progress [3]";
                }
                publishProgress((long)3);

                return "finished";
            }
            catch (Exception e)
            {
                Log.e(TAG, "Failed to init or load ad.", e);
            }

            return "failed";
        }

        @Override
        protected void onProgressUpdate(Long... progress)
        {
            // Logs each step number published by doInBackground.
            Log.i(TAG, "EEEEEEEEEEEEEEEEEEE[InitAdMob][onProgressUpdate] [progress]=["
                    + progress[0] + "].");
        }

        @Override
        protected void onPostExecute(String result)
        {
            // Logs finished, failed or the cancelled-at message.
            Log.i(TAG, "EEEEEEEEEEEEEEEEEEE[InitAdMob][onPostExecute] [result]=["
                    + result + "].");
        }
    }
}
