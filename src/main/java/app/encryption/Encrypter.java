/*
 * Contract for turning a text payload into an encrypted string, with any failure reported as
 * CipherException.
 */
package app.encryption;

import com.valnomex.esigna.mobile.plugins.crypto.cipher.CipherException;

public interface Encrypter {

    String encrypt(String payload) throws CipherException;
}
