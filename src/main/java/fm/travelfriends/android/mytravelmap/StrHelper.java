/*
 * Encodes and escapes strings for the other layers. It converts between text and URL-safe Base64
 * without line breaks in both directions, and it escapes text for JavaScript string literals and
 * for XML or HTML. Text becomes UTF-8 bytes before Base64 encoding and is read back as UTF-8 after
 * decoding. Both escapers return an empty string for null.
 */
package fm.travelfriends.android.mytravelmap;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

public class StrHelper {

    private static final String TAG = StrHelper.class.getSimpleName();

    /**
     * URL_SAFE uses '-' and '_' in place of '+' and '/'. NO_WRAP leaves out line breaks, so the
     * output fits in one URL or one JS argument. The '=' padding is kept.
     */
    private static final int BASE64_URL_SAFE_FLAGS = Base64.URL_SAFE | Base64.NO_WRAP;

    public static String encodeBase64UrlSafe(String text) {
        return encodeBase64UrlSafe(text.getBytes(StandardCharsets.UTF_8));
    }

    public static String encodeBase64UrlSafe(byte[] bytes) {
        return new String(Base64.encode(bytes, BASE64_URL_SAFE_FLAGS), StandardCharsets.US_ASCII);
    }

    public static String decodeBase64UrlSafe(String base64UrlSafe) {
        // Decoding uses the same flags, so it accepts exactly what encodeBase64UrlSafe produces.
        return new String(Base64.decode(base64UrlSafe, BASE64_URL_SAFE_FLAGS), StandardCharsets.UTF_8);
    }

    // For a JavaScript string literal in single or double quotes.
    public static String forJavaScript(String text) {
        if (text == null) {
            return "";
        }
        StringBuilder result = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); ++i) {
            char c = text.charAt(i);
            switch (c) {
                // The backslash gets its own case, so an escape added for another character is
                // never itself re-escaped.
                case '\\': result.append("\\\\"); break;
                case '\'': result.append("\\'"); break;
                case '"': result.append("\\\""); break;
                case '\n': result.append("\\n"); break;
                case '\r': result.append("\\r"); break;
                case '\t': result.append("\\t"); break;
                case '\b': result.append("\\b"); break;
                case '\f': result.append("\\f"); break;
                // Older JavaScript treats U+2028 and U+2029 as line ends inside a string literal,
                // so they are escaped even though Java sees them as ordinary characters.
                case '\u2028': result.append("\\u2028"); break;
                case '\u2029': result.append("\\u2029"); break;
                default:
                    if (c < 0x20) {
                        result.append(String.format("\\u%04x", (int)c));
                    }
                    else {
                        result.append(c);
                    }
            }
        }
        return result.toString();
    }

    public static String forHtml(String text) {
        return forXml(text);
    }

    public static String forXml(String text) {
        if (text == null) {
            return "";
        }
        // '&' must be replaced first. If it were replaced later, it would re-escape the entities
        // already made, and "<" would end up as "&amp;lt;".
        return text.replace("&", "&amp;")
                .replace("<", "&lt;")
                .replace(">", "&gt;")
                .replace("\"", "&quot;")
                .replace("'", "&#39;");
    }

}
