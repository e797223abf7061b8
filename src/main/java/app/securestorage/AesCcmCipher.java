package app.securestorage;

import android.annotation.TargetApi;
import android.os.Build;
import android.util.Base64;

import com.valnomex.esigna.mobile.securestorage.CipherException;

import java.security.Key;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

/**
 * Cipher tools based in AES/CCM cipher.
 */
@TargetApi(Build.VERSION_CODES.KITKAT)
class AesCcmCipher {
    /**
     * One shared Cipher; null when no provider offers AES/CCM, and then every call throws
     * CipherException. Callers lock on it because a Cipher keeps state between init and doFinal.
     */
    private static final Cipher cipher = createCipher();

    /**
     * Decrypts the given cipher text using the given key, iv and adata through the ccm cipher.
     *
     * @param cipherText The cipher text with the tag
     * @param rawKey     An AES key
     * @param iv         Initialization vector
     * @param adata      Adtional authenticated data
     * @return The plain text as string
     */
    static String decrypt(byte[] cipherText, byte[] rawKey, byte[] iv, byte[] adata) throws CipherException {

        if (cipher == null) throw new CipherException("Cipher not initialized");

        Key key = new SecretKeySpec(rawKey, "AES");

        // Init, AAD and doFinal must run under one lock, or another thread could re-init the
        // cipher in between.
        synchronized (cipher) {
            initCipher(Cipher.DECRYPT_MODE, key, iv, adata);
            try {
                // doFinal checks the tag at the end of cipherText; any change to key, iv, adata or
                // text makes it throw. The bytes are decoded with the platform default charset.
                return new String(cipher.doFinal(cipherText));
            } catch (Exception ex) {
                throw new CipherException(ex);
            }
        }
    }

    /**
     * Encrypt a plain text with an automatically generated key, iv and the given ohter paramenters through the ccm cipher.
     *
     * @param plainText The text to encrypt
     * @param adata     Aditional authenticated data
     * @return A json object with the fields required to decrypt the text
     */
    static JSONObject encrypt(byte[] plainText, byte[] adata) throws CipherException {
        if (cipher == null) throw new CipherException("Cipher not initialized");
        byte[] keyBytes;
        byte[] iv;
        byte[] cipherText;
        synchronized (cipher) {
            // A fresh 256-bit key for every call; it is returned in the JSON, so the caller must
            // protect it.
            Key key = generateKey();
            keyBytes = key.getEncoded();

            // A null IV lets the provider pick a random one, read back below before doFinal.
            initCipher(Cipher.ENCRYPT_MODE, key, null, adata);
            iv = cipher.getIV();

            try {
                cipherText = cipher.doFinal(plainText);
            } catch (Exception ex) {
                throw new CipherException(ex);
            }
        }

        try {
            JSONObject value = new JSONObject();
            String encodedIv = Base64.encodeToString(iv, Base64.DEFAULT);
            value.put("iv", encodedIv);
            // "ks" matches the 256-bit key from generateKey; SecureStore reads back key, value.ct,
            // value.iv and value.adata.
            value.put("v", Integer.toString(1));
            value.put("ks", Integer.toString(256));
            value.put("cipher", "AES");
            value.put("mode", "AES/CCM/NoPadding");
            value.put("adata", Base64.encodeToString(adata, Base64.DEFAULT));
            value.put("ct", Base64.encodeToString(cipherText, Base64.DEFAULT));

            JSONObject encryption = new JSONObject();
            encryption.put("key", Base64.encodeToString(keyBytes, Base64.DEFAULT));
            encryption.put("value", value);
            encryption.put("native", true);

            return encryption;
        } catch (Exception ex) {
            throw new CipherException(ex);
        }
    }

    /**
     * Generates a new 256 bits key
     */
    private static SecretKeySpec generateKey() throws CipherException {
        try {
            KeyGenerator keyGenerator = KeyGenerator.getInstance("AES");
            keyGenerator.init(256, new SecureRandom());
            Key key = keyGenerator.generateKey();
            // Rewraps the encoded bytes in a plain AES SecretKeySpec.
            return new SecretKeySpec(key.getEncoded(), "AES");
        } catch (Exception ex) {
            throw new CipherException(ex);
        }
    }

    /**
     * Initializes the cipher for either decryption or encryption mode
     *
     * @param mode ENCRYPT_MODE or DECRYPT_MODE
     * @param key  An AES key
     * @param iv   Initialization vector
     * @param adata Aditional authenticated data
     * @throws CipherException if the cipher is missing or cannot be initialized
     */
    private static void initCipher(int mode, Key key, byte[] iv, byte[] adata) throws CipherException {
        if (cipher == null) throw new CipherException("Cipher not initialized");

        try {
            // Decrypt passes the stored IV; encrypt passes null.
            if (iv != null) {
                cipher.init(mode, key, new IvParameterSpec(iv));
            } else {
                cipher.init(mode, key);
            }
        } catch (Exception ex) {
            throw new CipherException(ex);
        }
        // AAD must be given after init and before doFinal, and must equal the adata used when
        // encrypting.
        cipher.updateAAD(adata);
    }

    private static Cipher createCipher() {
        try {
            return Cipher.getInstance("AES/CCM/NoPadding");
        } catch (Exception ex) {
            return null;
        }
    }
}
