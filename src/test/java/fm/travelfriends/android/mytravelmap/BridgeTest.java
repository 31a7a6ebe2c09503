/*
 * Tests the bridge calls outside billing: toasts, the click sound, closing and exiting, the log
 * dump, sharing and the built-in self-check. Each Base64 variant takes URL-safe Base64 of UTF-8
 * text and is checked against the decoded text. Share results are read from the chooser intent
 * that the activity starts.
 */
package fm.travelfriends.android.mytravelmap;

import android.content.Intent;
import android.media.AudioManager;
import android.view.Gravity;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class BridgeTest extends AppTestBase {

    @Test
    public void toastShowsCentredTextAndDecodesBase64() {
        bridge.toast("Saved 'trip'");
        assertEquals("Saved 'trip'", ShadowToast.getTextOfLatestToast());
        // Toasts are centred, not shown at the default bottom position.
        assertEquals(Gravity.CENTER, ShadowToast.getLatestToast().getGravity());

        // The input uses '-', '_' and '=' padding, so it must be decoded as URL-safe Base64 and
        // then as UTF-8 to match the non-Latin text asserted below.
        bridge.toastBase64UrlSafe("UsSrZ2EgLyDQnNC-0YHQutCy0LA_IOKCrA==");
        assertEquals("Rīga / Москва? €", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void clickSoundPlaysKeyClick() {
        // A one-element array lets the anonymous subclass record the effect, since captured locals
        // must be effectively final.
        final int[] played = { -1 };
        AudioManager audioManager = MainActivity.mAudioManager;
        // The static manager is swapped for a subclass and restored in finally, so later tests get
        // the original even if clickSound throws.
        MainActivity.mAudioManager = new AudioManager(activity) {
            public void playSoundEffect(int effectType) {
                played[0] = effectType;
            }
        };
        try {
            bridge.clickSound();
        }
        finally {
            MainActivity.mAudioManager = audioManager;
        }
        assertEquals(AudioManager.FX_KEY_CLICK, played[0]);
    }

    @Test
    public void closeWindowAsksOnceThenFinishesAndExitAppFinishesAffinity() {
        // The first close only shows the hint toast. A second close in a row finishes the
        // activity.
        bridge.closeWindow();
        assertEquals(activity.getString(R.string.tap_once_more_to_exit), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        bridge.closeWindow();
        assertTrue(activity.isFinishing());

        // When launched with a page URL, the activity is its own window and finishes on the first
        // close, with no hint.
        launch("https://localhost/page");
        bridge.closeWindow();
        assertTrue(activity.isFinishing());

        launch(null);
        // After relaunching without a URL, exitApp finishes at once without the hint.
        bridge.exitApp();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void logcatGivesTheAppsLogPlainAndBase64() {
        // MainActivity logs this line in onStart during launch, so it must appear in the dump.
        String line = "I/MainActivity: EEEEEEEEEEEEEEEEEEE[onStart]";
        assertTrue(bridge.getLogcat().contains(line));
        assertTrue(StrHelper.decodeBase64UrlSafe(bridge.getLogcatBase64UrlSafe()).contains(line));
    }

    private Intent sharedIntent() {
        // Sharing wraps the send intent in a chooser titled with share_via. The wrapped intent is
        // returned for the checks.
        Intent chooser = nextStarted();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(activity.getString(R.string.share_via), chooser.getStringExtra(Intent.EXTRA_TITLE));
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    @Test
    public void shareSendsSubjectAndTextThroughAChooser() throws Exception {
        // Registers an app that takes ACTION_SEND for text/plain, so the share intent has
        // somewhere to resolve.
        phoneHandles(Intent.ACTION_SEND, "text/plain");

        bridge.share("My trip");
        Intent sent = sharedIntent();
        assertEquals("text/plain", sent.getType());
        assertEquals("My trip", sent.getStringExtra(Intent.EXTRA_TEXT));
        // With one argument the text goes only to EXTRA_TEXT, and no subject extra is set.
        assertFalse(sent.hasExtra(Intent.EXTRA_SUBJECT));

        bridge.share("Trip", "See https://localhost/trip/5");
        sent = sharedIntent();
        assertEquals("Trip", sent.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("See https://localhost/trip/5", sent.getStringExtra(Intent.EXTRA_TEXT));

        bridge.shareBase64UrlSafe("UsSrZ2E=", "0JzQvtGB0LrQstCw");
        sent = sharedIntent();
        assertEquals("Rīga", sent.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Москва", sent.getStringExtra(Intent.EXTRA_TEXT));

        // A single Base64 argument is the text alone, as with share.
        bridge.shareBase64UrlSafe("0JzQvtGB0LrQstCw");
        assertEquals("Москва", sharedIntent().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void selfCheckPrintsEveryCheckTrue() {
        // test() prints to System.out. Its output is captured here, and System.out is restored
        // even if test() throws.
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            bridge.test();
        }
        finally {
            System.setOut(out);
        }
        String text = printed.toString();
        for (String check : new String[] { "forHtml", "forJavaScript", "forXml", "encode", "equals" }) {
            // Each named check must print as [name][true]. The name is the failure message, so a
            // failing run shows which check broke.
            assertTrue(check, text.contains("[" + check + "][true]"));
        }
    }
}
