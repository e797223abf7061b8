/*
 * Converts text to UTF-8 bytes and hashes bytes to Base64 SHA-256, logging failures and falling
 * back instead of throwing.
 */
package app.signature;

import android.util.Base64;

import app.util.Logger;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class HashUtils {

    public static byte[] toUtf8Bytes(String text) {
        try {
            return text.getBytes("UTF-8");
        } catch(UnsupportedEncodingException e) {
            Logger.logException(e);
            return text.getBytes();
        }
    }

    public static String sha256Base64(byte[] bytes) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            // Base64.DEFAULT wraps lines and ends with a newline; a missing algorithm yields an
            // empty string.
            return Base64.encodeToString(digest.digest(bytes), Base64.DEFAULT);
        } catch(NoSuchAlgorithmException e) {
            Logger.logException(e);
        }
        return "";
    }

}
