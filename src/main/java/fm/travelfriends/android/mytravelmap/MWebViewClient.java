/*
 * Controls navigation, loading feedback, error logging and authentication for the app's main
 * WebView. URLs containing "/logcat" are rendered from a local template, and URLs carrying the
 * external marker are opened in another app. All other URLs load in place. Page start and finish
 * show and hide the activity's shared loadProgress dialog, and finish also persists cookies.
 * Errors are logged. SSL failures show a notice and always cancel the load. HTTP auth first tries
 * credentials the WebView has stored, then falls back to a dialog whose input is saved for later
 * requests.
 */
package fm.travelfriends.android.mytravelmap;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.text.InputType;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

public class MWebViewClient extends WebViewClient {

    private static final String TAG = MWebViewClient.class.getSimpleName();

    private MainActivity mActivity;

    public MWebViewClient(MainActivity activity) {
        mActivity = activity;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // Matching is case-insensitive and anywhere in the URL; the page is built from an asset
        // template by replacing {TITLE} and {BODY}, and is loaded as data, so no request leaves
        // the device.
        if (url.toLowerCase().contains("/logcat")) {
            try {
                String templatePageHtml = IOHelper.openInputStreamAsString(mActivity.getAssets().open("template_page.html"));
                String logcatStr = ErrorHelper.getLogcat();
                String finalPageHtml = templatePageHtml
                        .replace("{TITLE}", "Logcat")
                        .replace("{BODY}", logcatStr);
                view.loadDataWithBaseURL(null, finalPageHtml, "text/html", "UTF-8", null);
            } catch (Exception e) {
                // If the template or log cannot be read, an inline error page with the stack trace
                // is shown instead.
                Log.e(TAG, "Failed to load logcat.", e);
                view.loadDataWithBaseURL(null, "<html><head></head><body><hr><div class=\"message_error\">"
                        + "Failed to load logcat."
                        + "</div>" + ErrorHelper.getStackTraceHtml(e) + "<hr></body></head>", "text/html", "UTF-8", null);
            }
            return true;
        }
        if (url.toLowerCase().contains(ParamCode.PATTERN_ANDROID_EXTERNAL_URL)) {
            int index = url.toLowerCase().indexOf(ParamCode.PATTERN_ANDROID_EXTERNAL_URL);
            String newUrl = url.substring(0, index)
                    + url.substring(index + ParamCode.PATTERN_ANDROID_EXTERNAL_URL.length());
            Uri uri = Uri.parse(newUrl);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            if (intent.resolveActivity(mActivity.getPackageManager()) != null) {
                mActivity.startActivity(intent);
            }
            return true;
        }
        // False lets the WebView load every other URL itself.
        return false;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // The checks stop the dialog from being shown twice, or shown while the activity is
            // finishing, when showing a window is not allowed.
            if (mActivity.loadProgress != null && !mActivity.loadProgress.isShowing() && !mActivity.isFinishing()) {
                mActivity.loadProgress.show();
            }
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        // Writes in-memory cookies to persistent storage after each page, so sessions survive the
        // process being killed.
        CookieManager.getInstance().flush();
        // Dismissal is wrapped in try/catch because dismissing a dialog whose window is already
        // gone can throw.
        if (mActivity.loadProgress != null && mActivity.loadProgress.isShowing() && !mActivity.isFinishing()) {
            try {
                mActivity.loadProgress.dismiss();
            } catch (Exception e) {
                Log.e(TAG, "Failed to dismiss [loadProgress].", e);
            }
        }
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        // Older error callback, used on releases before API 23; it only logs.
        Log.e(TAG, "errorCode: [" + errorCode + "], description: [" + description + "], failingUrl: [" + failingUrl + "]");
    }

    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        // Overload used from API 23; it also fires for subresources, not just the main page, and
        // only logs.
        Log.e(TAG, "errorCode: [" + error.getErrorCode() + "], description: [" + error.getDescription() + "], failingUrl: [" + request.getUrl() + "]");
    }

    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
        // Called for HTTP responses with error status codes, such as 404 or 500; it only logs, and
        // the server's error page still shows.
        Log.e(TAG, "errorCode: [" + errorResponse.getStatusCode() + "], description: [" + errorResponse.getReasonPhrase() + "], failingUrl: [" + request.getUrl() + "]");
    }

    @Override
    public void onReceivedSslError(final WebView view, final SslErrorHandler handler, SslError error) {
        // Every path through the dialog (OK, Cancel or dismissal) calls handler.cancel(), so the
        // page behind an invalid certificate never loads; the dialog only informs the user.
        Log.e(TAG, "Failed to check SSL certificate for [" + error.getUrl() + "] page. Error: [" + error.toString() + "].");

        new AlertDialog.Builder(mActivity).
                setMessage(mActivity.getString(R.string.failed_to_check_ssl_certificate)).
                setPositiveButton(R.string.ok,
                        new Dialog.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                handler.cancel();
                            }
                        }).
                setNegativeButton(R.string.cancel,
                        new Dialog.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                handler.cancel();
                            }
                        }).
                setOnCancelListener(
                        new Dialog.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                handler.cancel();
                            }
                        }).
                show();
    }

    @Override
    public void onReceivedHttpAuthRequest (WebView view, HttpAuthHandler handler, String host, String realm) {
        String username = null;
        String password = null;

        // The handler reports false when stored credentials should not be reused, in which case
        // the user is always asked.
        boolean reuseHttpAuthUsernamePassword = handler.useHttpAuthUsernamePassword();

        if (reuseHttpAuthUsernamePassword) {
            String[] credentials = view.getHttpAuthUsernamePassword(host, realm);
            // Stored credentials are used only when exactly a username and a password come back.
            if (credentials != null && credentials.length == 2) {
                username = credentials[0];
                password = credentials[1];
            }
        }

        if (username != null && password != null) {
            handler.proceed(username, password);
        } else {
            showHttpAuthDialog(view, handler, host, realm);
        }
    }

    /**
     * Builds a vertical form with a username field and a masked password field; the final copies
     * let the button listeners reach the handler and WebView.
     */
    private void showHttpAuthDialog(WebView view, HttpAuthHandler handler, String host, String realm) {
        final WebView webView = view;
        final HttpAuthHandler httpAuthHandler = handler;
        final String hostName = host;
        final String realmName = realm;

        LinearLayout layout = new LinearLayout(mActivity);
        TextView usernameLabel = new TextView(mActivity);
        final EditText usernameEditText = new EditText(mActivity);
        usernameEditText.setInputType(InputType.TYPE_CLASS_TEXT);

        TextView passwordLabel = new TextView(mActivity);
        final EditText passwordEditText = new EditText(mActivity);
        passwordEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);

        layout.setOrientation(LinearLayout.VERTICAL);
        usernameLabel.setText("User Name:");
        passwordLabel.setText("Password:");
        layout.addView(usernameLabel);
        layout.addView(usernameEditText);
        layout.addView(passwordLabel);
        layout.addView(passwordEditText);

        new AlertDialog.Builder(mActivity)
                .setTitle("Authentication Required")
                .setMessage("The server " + host + " requires a username and password. The server says: " + realm + ".")
                .setView(layout)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String username = usernameEditText.getText().toString();
                        String password = passwordEditText.getText().toString();
                        // Saving the pair under host and realm lets onReceivedHttpAuthRequest
                        // answer the next challenge without a dialog; empty fields are sent and
                        // saved as empty strings.
                        webView.setHttpAuthUsernamePassword(hostName, realmName, username, password);
                        httpAuthHandler.proceed(username, password);
                    }
                })
                .setNegativeButton(R.string.cancel, new Dialog.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Cancelling stops the request, and the WebView shows whatever the server
                        // returned for the failed challenge.
                        httpAuthHandler.cancel();
                    }
                })
                .setOnCancelListener(new Dialog.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        httpAuthHandler.cancel();
                    }
                })
                .show();
    }
}
