/*
 * Tests Google sign-in through the bridge. It covers starting the sign-in screen and passing
 * either the account or an error from the result to the page's onSignInWithGoogleResult. The
 * account id reaches the page encrypted with Coder, and each text field is escaped for JavaScript.
 */
package fm.travelfriends.android.mytravelmap;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignInClient;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SignInTest extends AppTestBase {

    @Test
    public void signInStartsTheSignInScreen() {
        // "0" is the bridge's success answer for both sign-in and sign-out.
        assertEquals("0", bridge.signInWithGoogle("sec-7"));
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MainActivity.RC_SIGN_IN_WITH_GOOGLE, started.requestCode);
        assertEquals(GoogleSignInClient.ACTION_SIGN_IN, started.intent.getAction());
        assertEquals("0", bridge.signOutGoogle());
    }

    @Test
    public void accountReachesThePageWithItsIdEncryptedAndFieldsEscaped() throws Exception {
        // The string given at sign-in is kept and handed back as the last argument of the page
        // callback.
        bridge.signInWithGoogle("sec-7");
        Intent data = new Intent();
        data.putExtra("id", "10987");
        data.putExtra("idToken", "token");
        // The quotes, backslash and newline test forJavaScript: each one becomes a backslash
        // escape in the script.
        data.putExtra("displayName", "Ann 'A\\B' \"O\"\nline");
        data.putExtra("email", "ann@localhost");
        activity.onActivityResult(MainActivity.RC_SIGN_IN_WITH_GOOGLE, Activity.RESULT_OK, data);
        // The expected id is encrypted in the same process with the same key, so it matches the
        // value the activity produced.
        assertEquals("if (typeof onSignInWithGoogleResult == 'function') { onSignInWithGoogleResult(null, '"
                + Coder.encryptUrlSafe("10987") + "', 'token', 'Ann \\'A\\\\B\\' \\\"O\\\"\\nline', 'ann@localhost', '', '3',"
                + " 'https://plus.google.com/10987', 'sec-7'); };", lastJavaScript());
    }

    @Test
    public void resultWithoutAccountHandsTheErrorToThePage() {
        // A result intent with no account is read as a cancelled sign-in. The error goes first,
        // and every account argument is null.
        activity.onActivityResult(MainActivity.RC_SIGN_IN_WITH_GOOGLE, Activity.RESULT_OK, new Intent());
        assertTrue(lastJavaScript().startsWith("if (typeof onSignInWithGoogleResult == 'function') { onSignInWithGoogleResult('"));
        assertTrue(lastJavaScript().contains("Failed to connect. Status code: [Sign in action cancelled]."));
        assertTrue(lastJavaScript().endsWith("', null, null, null, null, null, null, null, null); };"));
    }
}
