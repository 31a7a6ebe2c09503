/*
 * Encrypts text with AES under a 128-bit key made in memory once per process, and returns URL-safe
 * Base64. init must run before encryptUrlSafe. Within one process the same text always gives the
 * same output, because the mode uses no IV. In a new process the key is new, so the output
 * differs.
 */
package fm.travelfriends.android.mytravelmap;

import android.util.Log;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

public class Coder {

    private static final String TAG = Coder.class.getSimpleName();

    private static final String TRANSFORMATION = "AES/ECB/PKCS5Padding";

    private static SecretKey key = null;

    public static synchronized void init() {
        // The method is synchronized, so repeated or concurrent calls keep the first key.
        if (key == null) {
            try {
                KeyGenerator keyGenerator = KeyGenerator.getInstance("AES");
                keyGenerator.init(128);
                key = keyGenerator.generateKey();
            }
            catch (Exception e) {
                // If this fails, key stays null and the error is only logged.
                Log.e(TAG, "Failed to init coder.", e);
            }
        }
    }

    public static String encryptUrlSafe(String text) throws Exception {
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.ENCRYPT_MODE, key);
        return StrHelper.encodeBase64UrlSafe(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)));
    }

}
