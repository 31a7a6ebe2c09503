/*
 * Tests how MainActivity wires its WebView, as seen through Robolectric shadows: the first load,
 * page windows, the progress dialog, permission prompts and results, the file chooser, downloads,
 * long-press menus and the back button. Each test starts from the activity launched in setUp. It
 * drives the WebView's client objects or the activity's callbacks directly, then checks loaded
 * URLs, started intents, toasts, log lines and the last script run.
 */
package fm.travelfriends.android.mytravelmap;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.webkit.GeolocationPermissions;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MainActivityTest extends AppTestBase {

    private static boolean adRequested() {
        // Any log line under the "AdView" tag counts as an ad request, so a test expecting no ad
        // must clear the log first.
        return !ShadowLog.getLogsForTag("AdView").isEmpty();
    }

    @Test
    public void opensTheAppsSiteWithBridgeAndBanner() {
        // A launch without a URL opens the site root.
        assertEquals("https://localhost/", shadowWebView.getLastLoadedUrl());
        assertNotNull(bridge);
        // The user agent gains the package name, a number and the SDK. Only this fragment is
        // matched, so the rest of the default agent does not matter.
        assertTrue(webView.getSettings().getUserAgentString().contains(" fm.travelfriends.android.mytravelmap/33 (SDK "));
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        // The progress dialog shows from launch until a page finishes.
        assertTrue(activity.loadProgress.isShowing());
        assertTrue(activity.noWindow());
        // The root page counts as no separate window, and there a banner is requested.
        assertTrue(adRequested());
    }

    @Test
    public void opensAPageInItsOwnWindowWithoutAd() {
        // The log from setUp's launch already holds AdView lines, so it is reset and only this
        // launch counts.
        ShadowLog.reset();
        launch("https://localhost/page?id=7");
        assertEquals("https://localhost/page?id=7", shadowWebView.getLastLoadedUrl());
        assertFalse(activity.noWindow());
        // A page in its own window requests no banner.
        assertFalse(adRequested());
    }

    @Test
    public void pageProgressShowsAndDismissesTheDialogAndLogsErrors() {
        // The client's callbacks are called directly, in the order a page load would call them.
        MWebViewClient client = (MWebViewClient)shadowWebView.getWebViewClient();
        // Finishing a page hides the dialog, and starting the next one shows it again.
        client.onPageFinished(webView, "https://localhost/");
        assertFalse(activity.loadProgress.isShowing());
        client.onPageStarted(webView, "https://localhost/next", null);
        assertTrue(activity.loadProgress.isShowing());

        // The four-argument error callback is used. The first MWebViewClient log line must name
        // the failing URL.
        client.onReceivedError(webView, -2, "host lookup", "https://localhost/x");
        assertTrue(ShadowLog.getLogsForTag("MWebViewClient").get(0).msg.contains("failingUrl: [https://localhost/x]"));
    }

    @Test
    public void locationPermissionIsAskedAndItsResultReachesThePage() {
        // A one-element array lets the callback record its argument from inside the anonymous
        // class.
        final boolean[] allowed = { false };
        shadowWebView.getWebChromeClient().onGeolocationPermissionsShowPrompt("https://localhost",
                new GeolocationPermissions.Callback() {
                    public void invoke(String origin, boolean allow, boolean retain) {
                        allowed[0] = allow;
                    }
                });
        // The prompt asks for fine location under its own request code.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(MainActivity.ACCESS_FINE_LOCATION_REQUEST_CODE, request.requestCode);
        assertArrayEquals(new String[] { Manifest.permission.ACCESS_FINE_LOCATION }, request.requestedPermissions);
        // The origin is allowed straight away, before any permission result arrives.
        assertTrue(allowed[0]);

        String[] permissions = { Manifest.permission.ACCESS_FINE_LOCATION };
        activity.onRequestPermissionsResult(1, permissions, new int[] { PackageManager.PERMISSION_GRANTED });
        // A grant is forwarded to the page as a call to onPermissionGranted.
        assertTrue(lastJavaScript().contains("onPermissionGranted();"));

        activity.onRequestPermissionsResult(1, permissions, new int[] { PackageManager.PERMISSION_DENIED });
        // A denial shows a toast instead.
        assertEquals(activity.getString(R.string.missing_permission), ShadowToast.getTextOfLatestToast());
    }

    /**
     * Builds params with one accept type and the given mode. All other members return null or
     * false.
     */
    private static WebChromeClient.FileChooserParams params(final String acceptType, final int mode) {
        return new WebChromeClient.FileChooserParams() {
            public int getMode() { return mode; }
            public String[] getAcceptTypes() { return new String[] { acceptType }; }
            public boolean isCaptureEnabled() { return false; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return null; }
        };
    }

    /**
     * Records the last value handed to the chooser callback and how many calls there were.
     * Starting at Uri.EMPTY tells "never called" apart from "called with null".
     */
    private static class Picked implements ValueCallback<Uri[]> {
        Uri[] uris = { Uri.EMPTY };
        int calls = 0;

        public void onReceiveValue(Uri[] value) {
            uris = value;
            ++calls;
        }
    }

    @Test
    public void fileChooserAsksPermissionThenHandsPickedFilesToThePage() throws Exception {
        Picked refused = new Picked();
        // Without storage permission, the chooser asks for it and answers the page's callback with
        // null at once.
        shadowWebView.getWebChromeClient().onShowFileChooser(webView, refused, params("", 0));
        assertEquals(MainActivity.READ_EXTERNAL_STORAGE_REQUEST_CODE, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertNull(refused.uris);
        activity.onRequestPermissionsResult(2, new String[] { Manifest.permission.READ_EXTERNAL_STORAGE },
                new int[] { PackageManager.PERMISSION_GRANTED });
        // Granting afterwards does not reopen the chooser. A toast asks the user to tap again.
        assertEquals(activity.getString(R.string.tap_once_more_to_proceed), ShadowToast.getTextOfLatestToast());

        // With the permission held and a chooser handler present, later calls start the picker
        // directly.
        shadowOf(activity).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        phoneHandles(Intent.ACTION_CHOOSER);
        Uri one = Uri.parse("content://files/1");
        Uri two = Uri.parse("content://files/2");

        Picked single = new Picked();
        shadowWebView.getWebChromeClient().onShowFileChooser(webView, single, params("image/*", 0));
        // The picker is started for a result under RC_INPUT_FILE, wrapping the content intent in
        // EXTRA_INTENT.
        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MainActivity.RC_INPUT_FILE, chooser.requestCode);
        Intent content = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/*", content.getType());
        // The accept type becomes the intent type. In mode 0, multiple selection is not offered.
        assertFalse(content.hasExtra(Intent.EXTRA_ALLOW_MULTIPLE));
        // A single pick arrives as the result's data URI, and the page gets it as a one-element
        // array.
        activity.onActivityResult(MainActivity.RC_INPUT_FILE, Activity.RESULT_OK, new Intent().setData(one));
        assertArrayEquals(new Uri[] { one }, single.uris);

        Picked several = new Picked();
        shadowWebView.getWebChromeClient().onShowFileChooser(webView, several,
                params("", WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE));
        content = shadowOf(activity).getNextStartedActivityForResult().intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("*/*", content.getType());
        assertTrue(content.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
        // Several picks arrive as ClipData items and are handed over in the same order.
        ClipData clipData = ClipData.newRawUri("files", one);
        clipData.addItem(new ClipData.Item(two));
        Intent result = new Intent();
        result.setClipData(clipData);
        activity.onActivityResult(MainActivity.RC_INPUT_FILE, Activity.RESULT_OK, result);
        assertArrayEquals(new Uri[] { one, two }, several.uris);

        Picked canceled = new Picked();
        shadowWebView.getWebChromeClient().onShowFileChooser(webView, canceled, params("", 0));
        activity.onActivityResult(MainActivity.RC_INPUT_FILE, Activity.RESULT_CANCELED, null);
        assertNull(canceled.uris);
        // On cancel the callback gets null exactly once. calls would show a second answer.
        assertEquals(1, canceled.calls);
    }

    @Test
    public void downloadsAndLongPressOnImageOrLinkOpenTheBrowser() throws Exception {
        phoneHandles(Intent.ACTION_VIEW, "https");
        // A download is not fetched in the app. Its URL is opened with ACTION_VIEW for an https
        // handler.
        shadowWebView.getDownloadListener().onDownloadStart("https://localhost/file.pdf", "", "", "application/pdf", 10);
        assertEquals(Uri.parse("https://localhost/file.pdf"), nextStarted().getData());

        shadowWebView.setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.IMAGE_TYPE, "https://localhost/a.png"));
        // A long press on an image opens the image URL.
        activity.onCreateContextMenu(null, webView, null);
        assertEquals(Uri.parse("https://localhost/a.png"), nextStarted().getData());

        shadowWebView.setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.SRC_ANCHOR_TYPE, "https://other.example/"));
        activity.onCreateContextMenu(null, webView, null);
        // A link to another host opens the same way.
        assertEquals(Uri.parse("https://other.example/"), nextStarted().getData());

        shadowWebView.setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.EDIT_TEXT_TYPE, "text"));
        activity.onCreateContextMenu(null, webView, null);
        // Other hit types, such as edit text, start nothing.
        assertNull(nextStarted());
    }

    @Test
    public void backGoesToThePageThenHistoryThenAsksBeforeExit() {
        activity.onBackPressed();
        // Back first asks the page through onBackPressed(). A reply of "true" means the page
        // handled it, so there is no history step.
        assertTrue(lastJavaScript().contains("onBackPressed();"));
        shadowWebView.getLastEvaluatedJavascriptCallback().onReceiveValue("true");
        assertEquals(0, shadowWebView.getGoBackInvocations());

        shadowWebView.setCanGoBack(true);
        activity.onBackPressed();
        shadowWebView.getLastEvaluatedJavascriptCallback().onReceiveValue("null");
        // A reply of "null" falls back to WebView history when there is some.
        assertEquals(1, shadowWebView.getGoBackInvocations());

        shadowWebView.setCanGoBack(false);
        activity.onBackPressed();
        shadowWebView.getLastEvaluatedJavascriptCallback().onReceiveValue("null");
        // With no history, back shows the exit hint. A second back in a row finishes the activity.
        assertEquals(activity.getString(R.string.tap_once_more_to_exit), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        shadowWebView.getLastEvaluatedJavascriptCallback().onReceiveValue("null");
        assertTrue(activity.isFinishing());
    }
}
