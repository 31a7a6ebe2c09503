/*
 * Shared key names used in intents and in URL markers.
 */
package fm.travelfriends.android.mytravelmap;

public class ParamCode {
    public static final String WEB_VIEW_URL = "WEB_VIEW_URL";
    public static final String PATTERN_ANDROID_EXTERNAL_URL = "pattern_android_external_url__";
}
