/*
 * Static helpers: one turns a colour resource into a hex RGB string, one tests whether a URL
 * starts with the app's configured web view address, and one lazily builds the shared Google
 * sign-in options and the activity's sign-in client.
 */
package fm.travelfriends.android.mytravelmap;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;

public class MHelper {

    private static final String TAG = MHelper.class.getSimpleName();

    public static String int2HexColor(int color, Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // The alpha is masked off and toHexString drops leading zeros, so 0xFF00FF00 yields
            // "ff00" rather than "00ff00".
            return Integer.toHexString(context.getResources().getColor(color, null) & 0x00ffffff);
        }
        else {
            return Integer.toHexString(context.getResources().getColor(color) & 0x00ffffff);
        }
    }

    public static boolean isWebViewUrl(String url, Context context) {
        if (url == null) {
            return false;
        }
        url = url.toLowerCase();
        String webViewUrl = context.getResources().getString(R.string.web_view_url).replace("http://", "https://");
        return url.startsWith(webViewUrl);
    }

    public static void reinitSignInWithGoogle(MainActivity activity) {
        // The options are static and built once for all activities, while the client belongs to
        // each activity and is built from them, so the options must be created first.
        if (MainActivity.mGoogleSignInOptions == null) {
            Log.i(TAG, "EEEEEEEEEEEEEEEEEEE" + "[SIGN_IN_WITH_GOOGLE][reinitSignInWithGoogle][1].");
            MainActivity.mGoogleSignInOptions = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN).requestEmail().requestIdToken(activity.getResources().getString(R.string.web_client_1_id)).build();
        }
        if (activity.mGoogleSignInClient == null) {
            Log.i(TAG, "EEEEEEEEEEEEEEEEEEE" + "[SIGN_IN_WITH_GOOGLE][reinitSignInWithGoogle][2].");
            activity.mGoogleSignInClient = GoogleSignIn.getClient(activity, MainActivity.mGoogleSignInOptions);
        }
    }

}
