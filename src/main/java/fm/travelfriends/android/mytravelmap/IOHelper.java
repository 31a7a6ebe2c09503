/*
 * Small stream helpers. One reads a whole stream into a UTF-8 string and always closes it. The
 * other closes a reader, logging any error instead of throwing it.
 */
package fm.travelfriends.android.mytravelmap;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;

public class IOHelper {

    private static final String TAG = IOHelper.class.getSimpleName();

    public static String openInputStreamAsString(InputStream inputStream) throws IOException {
        try {
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int length;
            // read returns -1 only at the end of the stream. Each chunk is copied only up to
            // length, so a short last chunk brings no stale bytes.
            while ((length = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, length);
            }
            // All bytes are gathered before decoding, so a multi-byte UTF-8 character split across
            // two 8192-byte chunks stays whole.
            return new String(outputStream.toByteArray(), StandardCharsets.UTF_8);
        }
        finally {
            // The stream is closed even when reading throws. If close throws too, its exception
            // replaces the read error.
            inputStream.close();
        }
    }

    public static void closeReader(Reader reader) {
        // Null is accepted, so callers can close in a finally block without checking first.
        if (reader != null) {
            try {
                reader.close();
            }
            catch (IOException e) {
                Log.e(TAG, "Failed to close reader.", e);
            }
        }
    }

}
