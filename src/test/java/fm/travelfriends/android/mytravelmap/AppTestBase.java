/*
 * Gives each Robolectric test the launched activity, its WebView, the WebView's shadow and the
 * object registered as "Android", all as fields. Before each test it clears the static billing
 * service, installs the store and launches once without a URL. Calling launch again replaces
 * activity, webView and bridge. The helpers run queued main-looper work, register handler apps in
 * the shadow package manager and read the next started intent.
 */
package fm.travelfriends.android.mytravelmap;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowWebView;

import static org.robolectric.Shadows.shadowOf;

// Launches MainActivity as the start (RunApp) does, with the store's billing stand-in reachable through bindService.
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    protected Application app;
    protected MainActivity activity;
    protected WebView webView;
    protected ShadowWebView shadowWebView;
    protected JavaScriptInterface bridge;

    @Before
    public void setUpPhone() {
        app = RuntimeEnvironment.getApplication();
        // billingService is static and outlives a test, so it is cleared first. Otherwise
        // reinitBillingService would skip binding, and the test would use the previous test's
        // service.
        MainActivity.billingService = null;
        RunApp.installStore();
        launch(null);
    }

    protected void launch(String webViewUrl) {
        activity = RunApp.launch(webViewUrl);
        webView = activity.findViewById(R.id.webView);
        shadowWebView = shadowOf(webView);
        // The interface is looked up by the name the page uses to call it.
        bridge = (JavaScriptInterface)shadowWebView.getJavascriptInterface("Android");
    }

    protected String lastJavaScript() {
        return shadowWebView.getLastEvaluatedJavascript();
    }

    protected static void idle() {
        // Runs main-thread work that Robolectric holds until asked. In BillingTest, this is what
        // lets a pending bind complete.
        ShadowLooper.idleMainLooper();
    }

    // An app on the phone that handles the action: for each scheme, or MIME type when it holds a '/'.
    protected void phoneHandles(String action, String... schemesOrTypes) throws Exception {
        // The action doubles as the handler's class name, so each action gets one handler, and a
        // repeat call reuses it.
        ComponentName handler = new ComponentName("phone.apps", action);
        ShadowPackageManager packageManager = shadowOf(app.getPackageManager());
        packageManager.addActivityIfNotPresent(handler);
        IntentFilter filter = new IntentFilter(action);
        // An implicit startActivity intent only resolves to filters that carry CATEGORY_DEFAULT.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String schemeOrType : schemesOrTypes) {
            // For example, "text/plain" becomes a data type and "https" becomes a scheme.
            if (schemeOrType.contains("/")) {
                filter.addDataType(schemeOrType);
            }
            else {
                filter.addDataScheme(schemeOrType);
            }
        }
        packageManager.addIntentFilterForActivity(handler, filter);
    }

    protected Intent nextStarted() {
        // Each call takes the intent off the queue. Successive calls see successive starts, and
        // the result is null when none are left.
        return shadowOf(activity).getNextStartedActivity();
    }
}
