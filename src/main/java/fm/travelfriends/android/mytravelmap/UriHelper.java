package fm.travelfriends.android.mytravelmap;

import android.net.Uri;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public class UriHelper {

    private static final String TAG = UriHelper.class.getSimpleName();

    // UTF-8 '%'-escapes all but letters, digits, "_-!.~'()*" and '=', so that URL-safe Base64 stays as it is.
    public static String encode(String text) {
        return Uri.encode(text, "=");
    }

    // '+' is taken for a space, as in a query.
    public static String decode(String text) {
        try {
            return URLDecoder.decode(text, "UTF-8");
        }
        catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

}
