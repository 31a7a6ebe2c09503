/*
 * Routes the web page's browser-level requests to the Android host activity. JavaScript alert and
 * confirm calls become native dialogs. Geolocation and storage access trigger runtime permission
 * requests. A file input launches a system chooser whose pending callback is kept on the activity.
 * Requests to open a new window get a throwaway WebView that catches their first URL and sends it
 * to web search, a maps app, a new MainActivity or an external viewer. Every handler reads and
 * writes the activity passed to the constructor, which must be alive while the WebView calls back.
 */
package fm.travelfriends.android.mytravelmap;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.SearchManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Message;
import android.util.Log;
import android.webkit.GeolocationPermissions;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class MWebChromeClient extends WebChromeClient {

    private static final String TAG = MWebChromeClient.class.getSimpleName();

    /**
     * Host activity used for dialogs, permission checks and starting activities; its
     * inputFilePathCallback field holds the single pending file-chooser callback between
     * onShowFileChooser and the chooser result.
     */
    private MainActivity mActivity;

    public MWebChromeClient(MainActivity activity) {
        mActivity = activity;
    }

    @Override
    public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
        // The JsResult must be resolved so the page script can continue, so both OK and a
        // back-button dismissal confirm it.
        try {
            new AlertDialog.Builder(mActivity).
                    setMessage(message).
                    setPositiveButton(android.R.string.ok,
                            new Dialog.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    result.confirm();
                                }
                            }).
                    setOnCancelListener(
                            new Dialog.OnCancelListener() {
                                public void onCancel(DialogInterface dialog) {
                                    result.confirm();
                                }
                            }).
                    show();
        } catch (Exception e) {
            // If building or showing the dialog throws, the alert is still confirmed so the script
            // is not left waiting.
            Log.e(TAG, "Failed [onJsAlert].", e);
            result.confirm();
        }
        // Returning true tells the WebView this client handled the alert and it must not show its
        // own dialog.
        return true;
    }

    @Override
    public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
        try {
            // OK maps to a JavaScript confirm() value of true, and Cancel or dismissal to false.
            new AlertDialog.Builder(mActivity).
                    setMessage(message).
                    setPositiveButton(R.string.ok,
                            new Dialog.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    result.confirm();
                                }
                            }).
                    setNegativeButton(R.string.cancel,
                            new Dialog.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    result.cancel();
                                }
                            }).
                    setOnCancelListener(
                            new Dialog.OnCancelListener() {
                                public void onCancel(DialogInterface dialog) {
                                    result.cancel();
                                }
                            }).
                    show();
        } catch (Exception e) {
            Log.e(TAG, "Failed [onJsConfirm].", e);
            // On failure the confirm resolves as false, the same as the user declining.
            result.cancel();
        }
        return true;
    }

    @Override
    public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
        // Runtime permission checks apply only from API 23; earlier releases grant manifest
        // permissions at install time.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (mActivity.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                if (mActivity.shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION)) {
                    // requestPermissions is asynchronous; its outcome reaches the activity under
                    // ACCESS_FINE_LOCATION_REQUEST_CODE, not this method.
                    mActivity.requestPermissions(new String[] { Manifest.permission.ACCESS_FINE_LOCATION }, MainActivity.ACCESS_FINE_LOCATION_REQUEST_CODE);
                } else {
                    mActivity.requestPermissions(new String[] { Manifest.permission.ACCESS_FINE_LOCATION }, MainActivity.ACCESS_FINE_LOCATION_REQUEST_CODE);
                }
            }
        }
        // Allows the origin at once, without waiting for the permission result; the final false
        // means the grant is not remembered, so this prompt runs again on the next request.
        callback.invoke(origin, true, false);
    }

    @Override
    public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {
        // EXTERNAL_STORAGE
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Without storage read permission the chooser is not opened: the permission is
            // requested and this attempt ends, so the user must pick again after granting.
            if (mActivity.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                if (mActivity.shouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                    mActivity.requestPermissions(new String[] { Manifest.permission.READ_EXTERNAL_STORAGE }, MainActivity.READ_EXTERNAL_STORAGE_REQUEST_CODE);
                } else {
                    mActivity.requestPermissions(new String[] { Manifest.permission.READ_EXTERNAL_STORAGE }, MainActivity.READ_EXTERNAL_STORAGE_REQUEST_CODE);
                }
                // A null value reports that no file was chosen, which completes the page's pending
                // file input.
                filePathCallback.onReceiveValue(null);
                return true;
            }
        }

        // Only one callback is kept, so an earlier unresolved one is completed with null before
        // being replaced rather than left pending.
        if (mActivity.inputFilePathCallback != null) {
            mActivity.inputFilePathCallback.onReceiveValue(null);
        }
        mActivity.inputFilePathCallback = filePathCallback;

        Intent contentSelectionIntent = new Intent(Intent.ACTION_GET_CONTENT);
        contentSelectionIntent.addCategory(Intent.CATEGORY_OPENABLE);
        if (!(fileChooserParams.getAcceptTypes().length > 0) || fileChooserParams.getAcceptTypes()[0].equals("")) {
            contentSelectionIntent.setType("*/*");
        } else {
            contentSelectionIntent.setType(fileChooserParams.getAcceptTypes()[0]);
        }
        // For multiple-file inputs the picker is allowed to return several items.
        if (fileChooserParams.getMode() == WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE) {
            contentSelectionIntent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        }

        Intent chooserIntent = new Intent(Intent.ACTION_CHOOSER);
        chooserIntent.putExtra(Intent.EXTRA_INTENT, contentSelectionIntent);
        chooserIntent.putExtra(Intent.EXTRA_TITLE, mActivity.getResources().getString(R.string.choose_file));
        // Starts the chooser only when some activity can handle it; otherwise nothing opens, but
        // the stored callback stays in place.
        if (chooserIntent.resolveActivity(mActivity.getPackageManager()) != null) {
            mActivity.startActivityForResult(chooserIntent, MainActivity.RC_INPUT_FILE);
        }
        return true;
    }

    @Override
    public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
        // The new WebView is not added to any layout here; it exists only so its client can
        // intercept the window's first navigation and send it elsewhere.
        WebView newWebView = new WebView(view.getContext());
        newWebView.setWebViewClient(new WebViewClient(){
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // The prefix is matched case-insensitively, but the query is cut from the original
                // URL; the lengths match, so for ".../search?q=tokyo%20tower" q is "tokyo%20tower"
                // and the decoded search text is "tokyo tower".
                if (url.toLowerCase().startsWith("https://www.google.com/search?q=")) {
                    String q = url.substring("https://www.google.com/search?q=".length());
                    String queryText = UriHelper.decode(q);
                    Intent intent = new Intent(Intent.ACTION_WEB_SEARCH);
                    intent.putExtra(SearchManager.QUERY, queryText);
                    if (intent.resolveActivity(mActivity.getPackageManager()) != null) {
                        mActivity.startActivity(intent);
                    }
                    return true;
                } else if (url.toLowerCase().startsWith("https://maps.google.com/maps?q=")) {
                    String q = url.substring("https://maps.google.com/maps?q=".length());
                    // The query is decoded and then re-encoded through UriHelper before being
                    // placed in a geo: URI that map apps accept.
                    String queryText = UriHelper.encode(UriHelper.decode(q));
                    Uri uri = Uri.parse("geo:0,0?q=" + queryText);
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    if (intent.resolveActivity(mActivity.getPackageManager()) != null) {
                        mActivity.startActivity(intent);
                    }
                    return true;
                } else if (MHelper.isWebViewUrl(url, mActivity) && !url.toLowerCase().contains(ParamCode.PATTERN_ANDROID_EXTERNAL_URL)) {
                    Intent intent = new Intent(mActivity, MainActivity.class);
                    intent.putExtra(ParamCode.WEB_VIEW_URL, url);
                    if (intent.resolveActivity(mActivity.getPackageManager()) != null) {
                        mActivity.startActivity(intent);
                    }
                    return true;
                }
                Uri uri = null;
                int index = url.toLowerCase().indexOf(ParamCode.PATTERN_ANDROID_EXTERNAL_URL);
                if (index != -1) {
                    String newUrl = url.substring(0, index)
                            + url.substring(index + ParamCode.PATTERN_ANDROID_EXTERNAL_URL.length());
                    uri = Uri.parse(newUrl);
                } else {
                    uri = Uri.parse(url);
                }
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                if (intent.resolveActivity(mActivity.getPackageManager()) != null) {
                    mActivity.startActivity(intent);
                }
                return true;
            }
        });
        ((WebView.WebViewTransport)resultMsg.obj).setWebView(newWebView);
        resultMsg.sendToTarget();
        return true;
    }
}
