/*
 * Turns a throwable into stack-trace text, either plain or escaped inside an HTML pre block, and
 * reads the device log by running logcat -d. getLogcat never throws. If reading fails, it returns
 * a message that holds that failure's own stack trace.
 */
package fm.travelfriends.android.mytravelmap;

import android.util.Log;

import java.io.PrintWriter;
import java.io.StringWriter;

public class ErrorHelper {

    private static final String TAG = ErrorHelper.class.getSimpleName();

    public static String getStackTracePlain(Throwable e) {
        StringWriter stringWriter = new StringWriter();
        e.printStackTrace(new PrintWriter(stringWriter));
        return stringWriter.toString();
    }

    public static String getStackTraceHtml(Throwable e) {
        // forHtml escapes the trace, so angle brackets in generic types or messages cannot break
        // the markup.
        return "<pre class=\"stack_trace\">" + StrHelper.forHtml(getStackTracePlain(e)) + "</pre>";
    }

    // The app's log, as the device's "logcat -d" prints it.
    public static String getLogcat() {
        try {
            // With -d, logcat prints the current log and exits, so reading its output reaches the
            // end instead of blocking.
            Process process = Runtime.getRuntime().exec(new String[] { "logcat", "-d" });
            return IOHelper.openInputStreamAsString(process.getInputStream());
        }
        catch (Exception e) {
            Log.e(TAG, "Failed to read logcat.", e);
            return "Failed to read logcat. [e]=[" + getStackTracePlain(e) + "].";
        }
    }

}
