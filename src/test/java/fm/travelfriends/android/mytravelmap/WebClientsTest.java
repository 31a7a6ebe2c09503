/*
 * Drives the app's WebViewClient and WebChromeClient, as fitted to the activity's web view, by
 * calling their callbacks directly through Robolectric shadows. Each test then checks what came of
 * the call: the page that was loaded, the intent that was started, or the dialog that was shown
 * and how its buttons answer. Dialogs are found with ShadowAlertDialog.getLatestAlertDialog, so
 * each step must read or click its dialog before the next callback opens another one. Intents are
 * taken in start order from nextStarted, so every callback that launches one must be followed by
 * exactly one read.
 */
package fm.travelfriends.android.mytravelmap;

import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.Intent;
import android.net.Uri;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.webkit.HttpAuthHandler;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.LinearLayout;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class WebClientsTest extends AppTestBase {

    @Test
    public void logcatLinkShowsTheAppsLogInTheTemplatePage() {
        // True means the client handles the logcat link itself rather than loading it, and the
        // page it builds is read back from the last loadDataWithBaseURL call.
        assertTrue(shadowWebView.getWebViewClient().shouldOverrideUrlLoading(webView, "https://localhost/logcat"));
        String page = shadowWebView.getLastLoadDataWithBaseURL().data;
        assertTrue(page.contains("<title>Logcat</title>"));
        assertTrue(page.contains("I/MainActivity: EEEEEEEEEEEEEEEEEEE[onStart]"));
    }

    @Test
    public void markedLinksOpenOutsideAndOthersLoadInPlace() throws Exception {
        // The outside launch below needs a handler for VIEW on https, which phoneHandles sets up.
        phoneHandles(Intent.ACTION_VIEW, "https");
        WebViewClient client = shadowWebView.getWebViewClient();
        // The marker is cut out of the link, so ".../go?pattern_android_external_url__to=map" is
        // opened outside as ".../go?to=map", and true tells the web view not to load it.
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://localhost/go?pattern_android_external_url__to=map"));
        assertEquals(Uri.parse("https://localhost/go?to=map"), nextStarted().getData());
        // An unmarked link answers false, so the web view loads it in place.
        assertFalse(client.shouldOverrideUrlLoading(webView, "https://localhost/page"));
    }

    /**
     * Imitates a page opening a new window: onCreateWindow must answer true and put its new
     * WebView into the transport carried by the message, and that view's client then routes the
     * pop-up's first URL.
     */
    private WebViewClient popUpClient() {
        WebView.WebViewTransport transport = webView.new WebViewTransport();
        Message message = Message.obtain(new Handler(Looper.getMainLooper()), 0, transport);
        assertTrue(shadowWebView.getWebChromeClient().onCreateWindow(webView, false, true, message));
        return shadowOf(transport.getWebView()).getWebViewClient();
    }

    @Test
    public void popUpWindowsOpenSearchMapsOwnWindowOrBrowser() throws Exception {
        phoneHandles(Intent.ACTION_WEB_SEARCH);
        phoneHandles(Intent.ACTION_VIEW, "geo", "https");

        // The view argument is null, so none of these routes may rely on it. In the search query
        // both "+" and "%20" become spaces: "Riga+old%20town" gives "Riga old town".
        popUpClient().shouldOverrideUrlLoading(null, "https://www.google.com/search?q=Riga+old%20town");
        Intent intent = nextStarted();
        assertEquals(Intent.ACTION_WEB_SEARCH, intent.getAction());
        assertEquals("Riga old town", intent.getStringExtra(SearchManager.QUERY));

        // The maps query is passed on still percent-encoded, under a geo:0,0 URI.
        popUpClient().shouldOverrideUrlLoading(null, "https://maps.google.com/maps?q=R%C4%ABga%20centre");
        assertEquals("geo:0,0?q=R%C4%ABga%20centre", nextStarted().getDataString());

        // A link to the app's own host opens a new MainActivity, with the URL in the WEB_VIEW_URL
        // extra.
        popUpClient().shouldOverrideUrlLoading(null, "https://localhost/trip/5");
        intent = nextStarted();
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("https://localhost/trip/5", intent.getStringExtra(ParamCode.WEB_VIEW_URL));

        // Marked pop-up links lose the marker the same way: ".../pattern_android_external_url__x"
        // becomes ".../x".
        popUpClient().shouldOverrideUrlLoading(null, "https://localhost/pattern_android_external_url__x");
        assertEquals(Uri.parse("https://localhost/x"), nextStarted().getData());

        // Links to any other host go to a VIEW intent unchanged.
        popUpClient().shouldOverrideUrlLoading(null, "https://other.example/");
        intent = nextStarted();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(Uri.parse("https://other.example/"), intent.getData());
    }

    /**
     * Stays null until the JsResult hands on its outcome; after that it holds true for a confirmed
     * result.
     */
    private static class Result implements JsResult.ResultReceiver {
        Boolean confirmed = null;

        public void onJsResultComplete(JsResult result) {
            confirmed = result.getResult();
        }
    }

    /**
     * Idling after the click lets work the button posted run before the caller asserts.
     */
    private static void click(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        idle();
    }

    @Test
    public void alertAndConfirmDialogsConfirmOrCancel() {
        Result alert = new Result();
        // The alert's text is the dialog's message, and OK must confirm the result.
        shadowWebView.getWebChromeClient().onJsAlert(webView, "https://localhost/", "Saved", new JsResult(alert));
        assertEquals("Saved", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        click(AlertDialog.BUTTON_POSITIVE);
        assertEquals(Boolean.TRUE, alert.confirmed);

        Result ok = new Result();
        shadowWebView.getWebChromeClient().onJsConfirm(webView, "https://localhost/", "Delete?", new JsResult(ok));
        click(AlertDialog.BUTTON_POSITIVE);
        assertEquals(Boolean.TRUE, ok.confirmed);

        // Robolectric's JsResult records cancel() instead of handing it on.
        JsResult cancel = new JsResult(new Result());
        shadowWebView.getWebChromeClient().onJsConfirm(webView, "https://localhost/", "Delete?", cancel);
        click(AlertDialog.BUTTON_NEGATIVE);
        assertTrue(shadowOf(cancel).wasCancelled());

        JsResult back = new JsResult(new Result());
        shadowWebView.getWebChromeClient().onJsConfirm(webView, "https://localhost/", "Delete?", back);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Calls the dialog's cancel listener directly, as the back key would, and this too must
        // cancel the JsResult.
        shadowOf(dialog).getOnCancelListener().onCancel(dialog);
        assertTrue(shadowOf(back).wasCancelled());
    }

    /**
     * Records what the client does: proceed stores "username:password", and cancel sets the flag.
     * reuse is what useHttpAuthUsernamePassword answers, which chooses between saved credentials
     * and the form.
     */
    private static class Auth extends HttpAuthHandler {
        final boolean reuse;
        String proceeded = null;
        boolean canceled = false;

        Auth(boolean reuse) {
            this.reuse = reuse;
        }

        public boolean useHttpAuthUsernamePassword() { return reuse; }
        public void proceed(String username, String password) { proceeded = username + ":" + password; }
        public void cancel() { canceled = true; }
    }

    @Test
    public void sslErrorCancelsAndHttpAuthReusesOrAsks() {
        final boolean[] canceled = { false };
        // The array lets the anonymous handler record cancel in a variable the test can read
        // afterwards.
        shadowWebView.getWebViewClient().onReceivedSslError(webView, new SslErrorHandler() {
            public void cancel() { canceled[0] = true; }
        }, new SslError(SslError.SSL_UNTRUSTED, (SslCertificate)null, "https://localhost/"));
        // An SSL error shows the failed_to_check_ssl_certificate message, and OK cancels the load.
        assertEquals(activity.getString(R.string.failed_to_check_ssl_certificate),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        click(AlertDialog.BUTTON_POSITIVE);
        assertTrue(canceled[0]);

        // Gives saved credentials ann/secret for any host and realm.
        WebView saved = new WebView(activity) {
            public String[] getHttpAuthUsernamePassword(String host, String realm) {
                return new String[] { "ann", "secret" };
            }
        };
        Auth reused = new Auth(true);
        // With reuse true the saved pair is used at once, with no dialog.
        shadowWebView.getWebViewClient().onReceivedHttpAuthRequest(saved, reused, "localhost", "trips");
        assertEquals("ann:secret", reused.proceeded);

        Auth typed = new Auth(false);
        shadowWebView.getWebViewClient().onReceivedHttpAuthRequest(saved, typed, "localhost", "trips");
        // With reuse false a form is shown; its children at 1 and 3 take the user name and
        // password.
        LinearLayout form = (LinearLayout)shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        ((EditText)form.getChildAt(1)).setText("bob");
        ((EditText)form.getChildAt(3)).setText("pw");
        click(AlertDialog.BUTTON_POSITIVE);
        assertEquals("bob:pw", typed.proceeded);

        Auth refused = new Auth(false);
        shadowWebView.getWebViewClient().onReceivedHttpAuthRequest(saved, refused, "localhost", "trips");
        // The negative button cancels the request without proceeding.
        click(AlertDialog.BUTTON_NEGATIVE);
        assertTrue(refused.canceled);
        assertEquals(null, refused.proceeded);
    }
}
