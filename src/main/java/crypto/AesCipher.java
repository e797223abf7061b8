package crypto;

import com.valnomex.esigna.mobile.crypto.exception.CipherException;

import java.security.SecureRandom;
import java.security.spec.KeySpec;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import app.util.Logger;

public class AesCipher {

    
    static byte[] decryptData(final byte[] rawData, final byte[] secKey, final String algorithm, final String transformation) {
        byte[] buff = null;
        try {
            buff = cipherDecrypt(rawData, secKey, algorithm, transformation);
        } catch(final Exception e) {
            Logger.error("[ECipher]decryptAndDecode: Error al desencriptar " ,e);
            buff = null;
        }
        return buff;
    }
        
    private static byte[] cipherDecrypt(final byte[] rawData, final byte[] secKey, final String algorithm, final String transformation) {
        byte[] buff = null;
        try {
            final Cipher cipher = Cipher.getInstance(transformation);
            final SecretKeySpec key = createSecretKey(secKey, algorithm);
            cipher.init(Cipher.DECRYPT_MODE, key);
            buff = cipher.doFinal(rawData);

        } catch (final Exception e) {
            Logger.error("[ECipher]decryptAndDecode: Error al desencriptar " ,e);
            buff = null;
        }
        return buff;
    }
    
    static byte[] encryptData(final byte[] rawData, final byte[] secKey, final String algorithm, final String transformation) {
        byte[] buff = null;
        try {
            buff = cipherEncrypt(rawData, secKey, algorithm, transformation);
        } catch(final Exception e) {
            Logger.error("[ECipher]encryptAndEncode: Error al encriptar " ,e);
            buff = null;
        }
        return buff;
    }

    private static byte[] cipherEncrypt(final byte[] rawData, final byte[] secKey, final String algorithm, final String transformation) {
        byte[] buff = null;
        try {
            final Cipher cipher = Cipher.getInstance(transformation);
            final SecretKeySpec key = createSecretKey(secKey, algorithm);
            cipher.init(Cipher.ENCRYPT_MODE, key);

            buff = cipher.doFinal(rawData);
        } catch (final Exception e) {
            Logger.error("[ECipher]encryptAndEncode: Error al encriptar " ,e);
            buff = null;
        }
        return buff;
    }

    private static byte[] derivePbkdf2Key(String pwd, String algorithm,
                                          byte[] salt, int iterations, int keyLength)
            throws CipherException {
        try {
            //Asignar algoritmo predeterminado si no se especifica
            String pbkdfAlgorithm = algorithm;
            if(algorithm == null) {
                pbkdfAlgorithm = "PBKDF2WithHmacSHA1";
            }

            //Generar salt predeterminado si no se especifica
            byte[] salt_bytes = salt;
            if(salt == null) {
                salt_bytes = generateSalt();
            }

            //Iterar al menos una vez
            int iteration_number = iterations;
            if(iterations < 1) {
                iteration_number = 1000;
            }

            final SecretKeyFactory factory = SecretKeyFactory
                    .getInstance(pbkdfAlgorithm);
            final KeySpec keySpec = new PBEKeySpec(pwd.toCharArray(), salt_bytes, iteration_number, keyLength);
            final SecretKey key = factory.generateSecret(keySpec);
            return key.getEncoded();
        } catch (final Exception e) {
            Logger.error("Error generando clave derivada", e);
            throw new CipherException(e);
        }
    }

    private static byte[] generateSalt() {
        byte[] salt = null;
        try {
            salt = new byte[20];
            final SecureRandom secRandom = SecureRandom.getInstance("SHA1PRNG");
            secRandom.nextBytes(salt);
        } catch (final Exception e) {
            Logger.error("Error generando salt", e);
        }
        return salt;
    }

    static byte[] deriveKey(final String pwd, final String algorithm, final byte[] salt, final int iterations, final int keyLength) throws CipherException {
        return derivePbkdf2Key(pwd, algorithm, salt, iterations, keyLength);
    }
    
    private static SecretKeySpec createSecretKey(final byte[] secKey, final String algorithm) {
        return new SecretKeySpec(secKey, algorithm);
    }
}
