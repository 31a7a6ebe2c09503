// The start: plays the phone's part for the app, hosted by Robolectric. It lets bindService reach the
// store's billing stand-in, launches MainActivity (with the WEB_VIEW_URL extra when -Durl=... is given)
// and prints what the app did. Run it with: mvn -B -q test -Dtest=RunApp [-Durl=...]
// The tests start the app through the same two steps.
package fm.travelfriends.android.mytravelmap;

import android.content.ComponentName;
import android.content.Intent;
import android.webkit.WebView;

import com.android.vending.billing.InAppBillingService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RunApp {

    // Lets bindService reach the store's billing stand-in, as the store app does on a phone.
    static void installStore() {
        Intent bindIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName("com.android.vending", InAppBillingService.class.getName()),
                Robolectric.setupService(InAppBillingService.class).onBind(bindIntent));
    }

    // Launches MainActivity, in its own window for the page when webViewUrl is given.
    static MainActivity launch(String webViewUrl) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
        if (webViewUrl != null && !webViewUrl.isEmpty()) {
            intent.putExtra(ParamCode.WEB_VIEW_URL, webViewUrl);
        }
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    @Test
    public void run() {
        installStore();
        MainActivity activity = launch(System.getProperty("url"));
        ShadowLooper.idleMainLooper();

        WebView webView = activity.findViewById(R.id.webView);
        System.out.println("[RunApp] loaded URL: " + shadowOf(webView).getLastLoadedUrl());
        System.out.println("[RunApp] user agent: " + webView.getSettings().getUserAgentString());
        System.out.println("[RunApp] own window: " + !activity.noWindow());
    }
}
