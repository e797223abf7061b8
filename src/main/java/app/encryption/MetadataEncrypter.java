/*
 * Produces a hybrid-encrypted token from a text payload. A fresh 128-bit AES key and a random IV
 * encrypt the payload in CBC mode, and the AES key itself is encrypted with RSA-OAEP under the
 * public key of a certificate embedded in the class. A fixed header, the wrapped key, the IV and
 * the ciphertext are each Base64-encoded and joined with dots, and that whole string is
 * Base64-encoded once more. The private helpers keep no state, so each encrypt call creates its
 * own key, IV and parsed certificate. Every failure along the way surfaces as CipherException.
 */
package app.encryption;

import android.util.Base64;

import com.valnomex.esigna.mobile.plugins.crypto.cipher.CipherException;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.Key;
import java.security.SecureRandom;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

import app.util.Logger;
import app.signature.HashUtils;

public class MetadataEncrypter implements Encrypter {

    /**
     * Encrypts the raw bytes of the AES key with the embedded certificate's public key. With a
     * 128-bit key the input is 16 bytes, and the output is as long as the RSA modulus. Any
     * provider, padding or key error is rethrown as CipherException.
     */
    private static byte[] wrapKey(Key key) throws CipherException {
        try {
            Cipher cipher = Cipher.getInstance("RSA/ECB/OAEPWithSHA-1AndMGF1Padding");
            cipher.init(Cipher.ENCRYPT_MODE, loadCertificate());

            return cipher.doFinal(key.getEncoded());
        } catch (Exception e) {
            throw new CipherException(e);
        }
    }

    /**
     * Creates a new random 128-bit key, so getEncoded later yields 16 bytes for wrapKey. An
     * unsupported-algorithm error becomes CipherException.
     */
    private static SecretKey generateAesKey() throws CipherException {
        try {
            KeyGenerator keyGenerator = KeyGenerator.getInstance("AES");
            keyGenerator.init(128);

            return keyGenerator.generateKey();
        } catch (Exception e) {
            throw new CipherException(e);
        }
    }

    /**
     * Parses the certificate kept as a Base64 string in the source. It is rebuilt on every call,
     * because nothing caches it.
     */
    private static X509Certificate loadCertificate() throws CipherException {
        try {
            CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
            // The decoder skips the line feeds between the concatenated lines, so the whole string
            // decodes as one DER blob.
            InputStream in = new ByteArrayInputStream(Base64.decode("MIIHhjCCBW6gAwIBAgIIeBV2OjIIiekwDQYJKoZIhvcNAQELBQAwgYExFDASBgNV\n" +
                    "BAMMC0FDIEluZGVub3ZhMSAwHgYDVQQLDBdodHRwOi8vd3d3LmluZGVub3ZhLmNv\n" +
                    "bTEnMCUGA1UECgweQUMgSW5kZW5vdmEgU0wgLSBDSUYgQjk3NDU4OTk2MREwDwYD\n" +
                    "VQQHDAhWYWxlbmNpYTELMAkGA1UEBhMCRVMwHhcNMTcwMjA4MDgwNTEwWhcNMTkw\n" +
                    "MjA4MDgxNTEwWjCCAVcxCzAJBgNVBAYTAkVTMSswKQYJKoZIhvcNAQkBFhxlcXVp\n" +
                    "cG9tb3ZpbGlkYWRAaW5kZW5vdmEuY29tMR8wHQYDVQQEExZGSVJNQSBNQU5VU0NS\n" +
                    "SVRBIE1PVklMMRIwEAYDVQQFEwkxMjM0NTY3OFoxEDAOBgNVBCoTB0NJRlJBRE8x\n" +
                    "JDAiBgorBgEEAYGHLh4CExRDSUYgSVZBIChWQVQgbnVtYmVyKTEZMBcGCisGAQQB\n" +
                    "gYcuHgMTCUI5NzQ1ODk5NjEUMBIGA1UEChMLaW5EZW5vdmEgU0wxETAPBgNVBAsT\n" +
                    "CGluRGVub3ZhMScwJQYDVQQDEx5DSUZSQURPIEZJUk1BIE1BTlVTQ1JJVEEgTU9W\n" +
                    "SUwxEjAQBgNVBAwTCU1vdmlsaWRhZDEtMCsGA1UEDRMkQ2VydGlmaWNhZG8gZGUg\n" +
                    "UGVydGVuZW5jaWEgYSBFbXByZXNhMIIBIDANBgkqhkiG9w0BAQEFAAOCAQ0AMIIB\n" +
                    "CAKCAQEAgb8ZdMc/OxalimBbyZkIUTnh9LKbycyagPYeBK7urmbOpjSA7AXE7SF9\n" +
                    "eXdExf7LPchfkEnKp88T1ZYxJNPeWNJPpHIo2cek0zSshreGLfGm+A3vIO54+khe\n" +
                    "nWLCY1vVRwrdyDeMscflq5CxCAuFw3brR973lPptWGcqh59Xtv3BiRmR1fFGtS8T\n" +
                    "garIMaUA6PvKAqmIF7HKK3ysFU+f6M91qjDqasAJSZp6il5riqmn5j+vrT4BKGWp\n" +
                    "NHNF4M2tDwLpkL9CLUQndnVw+yPomxXHrzkGMe4yyLB0NGkRY3Cm6sGep+J2HXLn\n" +
                    "RlqmSWMc/gOQA/bti8xERgmeuSOmswIBA6OCAikwggIlMAwGA1UdEwEB/wQCMAAw\n" +
                    "DgYDVR0PAQH/BAQDAgP4MDUGA1UdJQQuMCwGCCsGAQUFBwMCBggrBgEFBQcDBAYK\n" +
                    "KwYBBAGCNxQCAgYKKwYBBAGCNwoDBDAdBgNVHQ4EFgQU5/jDHpn4eFs/03MnEWT5\n" +
                    "e+jH7uowga4GA1UdIwSBpjCBo4AUfm5leBqy4+sg31UdQjBEAWA5YrShgYekgYQw\n" +
                    "gYExFDASBgNVBAMTC0FDIEluZGVub3ZhMSAwHgYDVQQLDBdodHRwOi8vd3d3Lmlu\n" +
                    "ZGVub3ZhLmNvbTEnMCUGA1UEChMeQUMgSW5kZW5vdmEgU0wgLSBDSUYgQjk3NDU4\n" +
                    "OTk2MREwDwYDVQQHEwhWYWxlbmNpYTELMAkGA1UEBhMCRVOCAQAwNQYDVR0fBC4w\n" +
                    "LDAqoCigJoYkaHR0cDovL2NybC5pbmRlbm92YS5jb20vaW5kZW5vdmEuY3JsMCcG\n" +
                    "A1UdEQQgMB6BHGVxdWlwb21vdmlsaWRhZEBpbmRlbm92YS5jb20wgZ0GA1UdIASB\n" +
                    "lTCBkjCBjwYJKQEBAQEBAQEBMIGBMDIGCCsGAQUFBwIBFiZodHRwOi8vY3BzLmNh\n" +
                    "bWVyZmlybWEuY29tL2Nwcy9jc2MuaHRtbDBLBggrBgEFBQcCAjA/Gj1RdWFsaWZp\n" +
                    "ZWQgQ2VydGlmaWNhdGUgLSBSZWdpc3RyYW50OiBSQUNFUiAtIFN1YmplY3QgU3Rh\n" +
                    "dGVtZW50MA0GCSqGSIb3DQEBCwUAA4ICAQAm+PXxWDn9xoW+1onszmCmXgnodrBO\n" +
                    "LXtVlPKrQBFSKdzh0yrPOisEdYcxI6dHr5O6LnOp+Jkjz8iQkhtx/Z0UDKfjw5xT\n" +
                    "KiJzVhmpX+03X146luTsFb1asTK3oPFtLcfQe/Nh5HkQd/Iay5pJpij3MgkFapWG\n" +
                    "phdgawdOTw64cTGYc7XntOQQ3C1vSDHQ93Yf3tMf5gMrUyQxCA1BupTw0jsM5k1A\n" +
                    "WqyEQF2DeyY0hm+bgAg489Q4A+VMhYeRKF3CHKs5uekMAtExM3RCrfXMAwkIQ4g4\n" +
                    "LDZpNqJyspvGuCaTJv1IkiKez0RvVkqW4fQSSk7Ua8hhszFXGgnj0ZB6uj1Pa/fu\n" +
                    "lb3mSGCDRbvaPOOkF5InU8ODThjjkVLN6tW7wT8TMJV73uDbC5OflJ/tBMibkErd\n" +
                    "h0W2kSlHM8bJedVf1y/+bRNsjKWc99ox7TsjkB94ZB7DZHagnwMGg3ImGoorOFVB\n" +
                    "ECZFtfAOOtWcBvC+aS2dPMeBjAh+BYnpPPedyiqYgcpybXwuRvxgCNzUnT2D+iy2\n" +
                    "60SdRa8VtjoqKlDNmGfSaT3RgFzwbrNGWuBsfD2HA1uqBq5YpCPpl7GojluHLTmP\n" +
                    "dFXf2Lp4BpWwsneFayiD6FR7TqjoDq+3G9DqdyPp3MvEkllCXZzfYvKGEW3lwpdy\n" +
                    "z2okWFglYugV7A==", Base64.DEFAULT));

            // The cast holds because an X.509 factory returns X509Certificate instances.
            return (X509Certificate) certificateFactory.generateCertificate(in);
        } catch (Exception e) {
            throw new CipherException(e);
        }
    }

    /**
     * Returns the Base64 encoding of the bytes of header.wrappedKey.iv.ciphertext, so a receiver
     * decodes the outer layer before splitting on dots. Any checked or runtime failure in any step
     * is wrapped in CipherException.
     */
    @Override
    public String encrypt(String payload) throws CipherException {
        try {
            //We generate AES key to encrypt the message
            SecretKey aesKey = generateAesKey();

            //Initialization vector generation
            AlgorithmParameterSpec ivSpec;
            // AES has a 16-byte block, so the IV is 16 bytes. This Cipher instance only reads that
            // size; a second instance below does the actual encryption.
            byte[] iv = new byte[Cipher.getInstance("AES/CBC/PKCS5Padding").getBlockSize()];
            SecureRandom rand = new SecureRandom();
            // setSeed adds to the generator's own seeding rather than replacing it, so the 16
            // bytes from generateSeed only supplement it before the IV is drawn.
            rand.setSeed(rand.generateSeed(16));
            rand.nextBytes(iv);
            ivSpec = new IvParameterSpec(iv);
            // A 16-byte IV gives 24 Base64 characters. DEFAULT mode also adds line feeds, and they
            // stay inside this token segment.
            String ivForJwt = Base64.encodeToString(iv, Base64.DEFAULT);

            //Content encryption
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            // The IV passed here must be the same one recorded in ivForJwt, or the receiver cannot
            // decrypt the first block.
            cipher.init(Cipher.ENCRYPT_MODE, aesKey, ivSpec);
            // PKCS5 padding rounds up to the next 16-byte block. A 20-byte payload gives 32 bytes
            // of ciphertext, and a 16-byte payload also gives 32 because a full padding block is
            // added.
            String contentEncoded = Base64.encodeToString(cipher.doFinal(HashUtils.toUtf8Bytes(payload)), Base64.DEFAULT);

            //KeyWrapping
            String keyWrapEncoded = Base64.encodeToString(wrapKey(aesKey), Base64.DEFAULT);

            //Header
            String header = "{\"alg\":\"RSA-OAEP\",\"enc\":\"A128CBC\"}";
            // The fixed header is encoded like the other segments, in DEFAULT mode rather than the
            // URL-safe alphabet, so any segment may contain '+', '/', '=' and line feeds.
            String encodedHeader = Base64.encodeToString(header.getBytes("UTF-8"), Base64.DEFAULT);

            //token generation
            String token = encodedHeader.concat(".").concat(keyWrapEncoded)
                    .concat(".").concat(ivForJwt)
                    .concat(".").concat(contentEncoded);

            Logger.debug("MetadataEncrypterV1", "encrypted: " + token);
            // The dot-joined token is encoded again, so consumers decode this outer layer first
            // and then each of the four segments.
            return Base64.encodeToString(HashUtils.toUtf8Bytes(token), Base64.DEFAULT);
        } catch (Exception e) {
            throw new CipherException(e);
        }
    }

}
