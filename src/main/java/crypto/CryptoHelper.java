package crypto;

import java.security.MessageDigest;

import app.util.Logger;

public class CryptoHelper {

    private static final String SHA_1_HASH = "SHA-1";
    private static final String ALGORITHM = "AES";
    private static final String TRANSFORMATION = "AES/ECB/PKCS5Padding";
    private static final int KEY_LENGTH   = 256;
    private static final int ITERATIONS = 1000;

    private static byte[] getSalt(final String password) {
        byte[] buff = null;
        try {
            final MessageDigest sha1Digest = MessageDigest.getInstance(SHA_1_HASH);
            buff           = sha1Digest.digest(password.getBytes());
        } catch (final Exception e) {
            Logger.error("Error building custom salt",e);
        }
        return buff;
    }

    public static byte[] encrypt(final String password, final byte[] content) {
        byte[] buff = null;
        try {
            final byte[] salt          = getSalt(password);
            final byte[] secKey        = AesCipher.deriveKey(password, null, salt, ITERATIONS, KEY_LENGTH);
            buff = AesCipher.encryptData(content, secKey, ALGORITHM, TRANSFORMATION);
        } catch(final Exception e) {
            Logger.error("Error in key derivation and ciphering", e);
        }
        return buff;
    }

    public static byte[] decrypt(final String password, final byte[] rawData) {
        byte[] buff = null;
        try {
            final byte[] salt          = getSalt(password);
            final byte[] secKey        = AesCipher.deriveKey(password, null, salt, ITERATIONS, KEY_LENGTH);
            buff = AesCipher.decryptData(rawData, secKey, ALGORITHM, TRANSFORMATION);
        } catch(final Exception e) {
            Logger.error("Error in key derivation and deciphering", e);
        }
        return buff;
    }

}
