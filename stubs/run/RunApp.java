// The start: plays the phone's part for the app, hosted by Robolectric. It lets bindService reach the
// store's billing stand-in, launches MainActivity (with the WEB_VIEW_URL extra when -Durl=... is given)
// and prints what the app did. Run it with: mvn -B -q test -Dtest=RunApp [-Durl=...]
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

import fm.travelfriends.android.mytravelmap.MainActivity;
import fm.travelfriends.android.mytravelmap.ParamCode;
import fm.travelfriends.android.mytravelmap.R;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RunApp {

    @Test
    public void run() {
        Intent bindIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName("com.android.vending", InAppBillingService.class.getName()),
                Robolectric.setupService(InAppBillingService.class).onBind(bindIntent));

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
        String url = System.getProperty("url");
        if (url != null && !url.isEmpty()) {
            intent.putExtra(ParamCode.WEB_VIEW_URL, url);
        }
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();

        WebView webView = activity.findViewById(R.id.webView);
        System.out.println("[RunApp] loaded URL: " + shadowOf(webView).getLastLoadedUrl());
        System.out.println("[RunApp] user agent: " + webView.getSettings().getUserAgentString());
        System.out.println("[RunApp] own window: " + !activity.noWindow());
    }
}
