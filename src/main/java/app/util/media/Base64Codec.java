package app.util.media;

import android.util.Base64;

/**
 * Base64 text of bytes on one line, with no line breaks.
 */
public class Base64Codec {

    public static String encode(byte[] data) {
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }
}
