/*
 * Creates the platform services and crypto objects FingerprintAuthenticator uses, turning lookup
 * failures into FingerprintException. The cipher transformation pairs AES with CBC and PKCS7 and
 * must match the block mode and padding of the key spec in createKey, or cipher initialization
 * fails. The key generator and key store both come from the AndroidKeyStore provider, so generated
 * keys live there and can be read back by alias.
 */
package app.fingerprint.support;

import android.annotation.TargetApi;
import android.app.KeyguardManager;
import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.security.keystore.KeyProperties;

import com.valnomex.esigna.mobile.crypto.fingerprint.FingerprintException;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;

@TargetApi(Build.VERSION_CODES.M)
public class FingerprintFactory {

    public static Cipher createCipher() {
        try {
            return Cipher.getInstance(KeyProperties.KEY_ALGORITHM_AES + "/"
                    + KeyProperties.BLOCK_MODE_CBC + "/"
                    + KeyProperties.ENCRYPTION_PADDING_PKCS7);
        } catch (NoSuchAlgorithmException | NoSuchPaddingException e) {

            throw new FingerprintException("Failed to get an instance of Cipher", e);

        }
    }

    public static KeyGenerator createKeyGenerator() {
        try {
            return KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        } catch (NoSuchAlgorithmException | NoSuchProviderException e) {

            throw new FingerprintException("Failed to get an instance of KeyGenerator", e);

        }
    }

    public static KeyStore createKeyStore() {
        try {
            return KeyStore.getInstance("AndroidKeyStore");
        } catch (KeyStoreException e) {

            throw new FingerprintException("Failed to get an instance of KeyStore", e);

        }
    }

    /**
     * Looks the service up by class, an overload available from API 23, which the class-level
     * target matches.
     */
    public static FingerprintManager getFingerprintManager(Context context) {
        return context.getSystemService(FingerprintManager.class);
    }

    public static KeyguardManager getKeyguardManager(Context context) {
        return context.getSystemService(KeyguardManager.class);
    }

}
