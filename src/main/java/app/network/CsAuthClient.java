/*
 * Obtains a certificate and private key from a server in one round trip. buildAuthRequest puts the
 * user's credentials, a fresh AES key, a nonce and an expiry into JSON. That JSON is encrypted to
 * the server's RSA key and sent through Retrofit. The reply is decrypted with the same AES key,
 * its signature is checked with the same RSA key, and its nonce must match the one sent. The
 * returned key is then decrypted with a password, either passed in or prompted through CsManager,
 * and stored with the certificate via csManager. AuthCallback reports the outcome as onSuccess or
 * a string error code. One shared instance keeps the wrong-password count across prompts.
 */
package app.network;

import android.content.Context;
import android.content.DialogInterface;
import android.text.format.DateUtils;
import android.util.Base64;
import android.widget.EditText;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.valnomex.esigna.mobile.crypto.exception.CsException;
import com.nimbusds.jose.JOSEException;

import com.nimbusds.jose.EncryptionMethod;
import com.nimbusds.jose.JWEAlgorithm;
import com.nimbusds.jose.JWEHeader;
import com.nimbusds.jose.JWEObject;
import com.nimbusds.jose.JWSObject;
import com.nimbusds.jose.Payload;

import com.nimbusds.jose.crypto.RSAEncrypter;
import com.nimbusds.jose.crypto.RSASSAVerifier;
import com.nimbusds.jose.crypto.DirectDecrypter;

import app.util.Logger;

import app.network.api.CertApiFactory;
import app.network.auth.AuthResponse;
import app.network.auth.CertBundle;
import app.network.keys.CsManager;

import app.res.StringIds;

import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.text.ParseException;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class CsAuthClient {

    private static CsAuthClient instance = null;
    /**
     * Shared generator for the request nonces.
     */
    private static SecureRandom random = new SecureRandom();

    private CsManager csManager;
    /**
     * Counts consecutive wrong passwords entered at the prompt. It is reset to 0 on a correct
     * password and after the third miss.
     */
    private int failedAttempts = 0;

    private CsAuthClient(CsManager csManager) {
        this.csManager = csManager;
    }

    /**
     * Genera el JSON con los datos necesarios para realizar la solicitud del certificado
     * @param user usuario
     * @param pass contraseña del usuario
     * @return el JSONObject de la solicitud junto con la clave simétrica generada
     */
    public static CertBundle buildAuthRequest(String user, String pass) throws CsException {
        try {
            JSONObject jsonRequest = new JSONObject();
            KeyGenerator keyGenerator = KeyGenerator.getInstance("AES");
            // The 128-bit key is Base64-encoded without line breaks so it fits in one JSON string.
            // The SecretKey itself travels back in CertBundle, because parseAuthResponse needs it
            // to decrypt the reply.
            keyGenerator.init(128);
            SecretKey secretKey = keyGenerator.generateKey();
            String symmetricKey = Base64.encodeToString(secretKey.getEncoded(), Base64.NO_WRAP);
            // 130 random bits written in radix 32 (5 bits per digit) give at most 26 characters.
            String nonce = new BigInteger(130, random).toString(32);

            jsonRequest.put("user", user);
            jsonRequest.put("password", pass);
            jsonRequest.put("symmetricKey", symmetricKey);
            jsonRequest.put("nonce", nonce);
            // Expiry is epoch milliseconds one minute ahead, e.g. now + 60000.
            jsonRequest.put("exp", System.currentTimeMillis() + DateUtils.MINUTE_IN_MILLIS);

            return new CertBundle(jsonRequest, secretKey);
        } catch (JSONException | NoSuchAlgorithmException e) {
            throw new CsException(e);
        }
    }

    public static AuthResponse parseAuthResponse(String body, SecretKey sK, PublicKey pK) throws CsException {
        try {
            // DirectDecrypter uses the AES key sent in the request directly as the content key.
            // The decrypted payload must be a compact JWS signed with the private counterpart of
            // the key used for encryption.
            JWEObject jweObject = JWEObject.parse(body);
            jweObject.decrypt(new DirectDecrypter(sK));

            JWSObject jwsObject = JWSObject.parse(jweObject.getPayload().toString());
            RSASSAVerifier verifier = new RSASSAVerifier((RSAPublicKey) pK);

            // A bad signature yields null rather than an exception. requestCipheredKey treats null
            // like a nonce mismatch.
            if (jwsObject.verify(verifier)) {
                return new Gson().fromJson(jwsObject.getPayload().toString(), AuthResponse.class);
            } else {
                return null;
            }

        } catch (JOSEException | ParseException | JsonSyntaxException e) {
            throw new CsException(e);
        }
    }

    public static String encryptPayload(String payload, PublicKey pK) throws CsException {
        // RSA-OAEP wraps a random content key, and A256GCM encrypts the payload with it. serialize
        // returns the compact string form sent as the request body.
        JWEObject jweObject = new JWEObject(new JWEHeader(JWEAlgorithm.RSA_OAEP, EncryptionMethod.A256GCM), new Payload(payload));

        try {
            jweObject.encrypt(new RSAEncrypter((RSAPublicKey) pK));
            return jweObject.serialize();
        } catch (JOSEException e) {
            throw new CsException(e);
        }
    }

    /**
     * The first csManager wins. Later calls return the same instance and ignore their argument.
     */
    public static CsAuthClient getInstance(CsManager csManager) {
        if (instance == null) instance = new CsAuthClient(csManager);
        return instance;
    }

    public static PublicKey parsePublicKey(String keyString) throws CsException {
        try {
            // Expects Base64 of an X.509 SubjectPublicKeyInfo. Any failure, including malformed
            // Base64, is wrapped in CsException.
            byte[] byteKey = Base64.decode(keyString, Base64.DEFAULT);
            X509EncodedKeySpec keySpec = new X509EncodedKeySpec(byteKey);
            KeyFactory kf = KeyFactory.getInstance("RSA");
            return kf.generatePublic(keySpec);
        } catch (Exception e) {
            throw new CsException(e);
        }
    }

    public static String encryptObject(JSONObject request, PublicKey pK) throws CsException {
        return encryptPayload(request.toString(), pK);
    }

    public void requestCipheredKeySimple(
            final Context context, int clientId, String user, String pass, String rsaPublicKey,
            AuthCallback callback) {
        // A null key password makes a successful reply prompt the user for a password.
        this.requestCipheredKey(context, null, clientId, user, pass, rsaPublicKey, callback);
    }

    public void requestCipheredKey(
            final Context context, final String keyPassword, int clientId, String user, String pass,
            String rsaPublicKey,
            final AuthCallback callback) {
        try {
            // A CsException in any of these three steps is reported as "-5" and no request is
            // sent.
            final CertBundle certBundle = buildAuthRequest(user, pass);
            final PublicKey publicKey = parsePublicKey(rsaPublicKey);
            final String cipheredObject = encryptObject(certBundle.getJson(), publicKey);

            final String certType = context.getString(StringIds.certType);
            CertApiFactory.createCertApi(new RetrofitConfig(context)).getCsAuthTypeClientIdClientCert(certType, clientId,
                            cipheredObject,
                            new Callback<String>() {
                                @Override
                                public void success(String s, Response response) {
                                    try {
                                        AuthResponse authResponse = parseAuthResponse(s, certBundle.getSecretKey(), publicKey);
                                        // The nonce in the reply must equal the one sent in this
                                        // request; optString gives "" when the key is absent. A
                                        // failed signature or a different nonce both end in "-8".
                                        if (authResponse != null && authResponse.getNonce().equals(certBundle.getJson().optString("nonce"))) {

                                            final String cipheredKey = authResponse.getCipheredKey();
                                            final String x509 = authResponse.getX509();
                                            Logger.debug("CSApi", "cipheredKey received");
                                            Logger.debug("CSApi", "x509: " + x509);

                                            // With no preset password the user is prompted, and
                                            // the result arrives later through the listener.
                                            if (keyPassword == null) {
                                                promptPassword(context, cipheredKey, x509, callback);
                                            } else {
                                                decryptAndDeliver(keyPassword, cipheredKey, x509, callback);
                                            }
                                        } else {
                                            Logger.error("CS", "nonce no coincide");
                                            callback.onError("-8");
                                        }
                                    } catch (CsException e) {
                                        Logger.logException(e);
                                        callback.onError("-7");
                                    }
                                }

                                @Override
                                public void failure(RetrofitError error) {
                                    Logger.logException(error);
                                    // A 403 status gives "-2". Anything else, including an error
                                    // that carries no response, gives "-1".
                                    Response r = error != null ? error.getResponse() : null;
                                    if (r != null && r.getStatus() == HttpURLConnection.HTTP_FORBIDDEN) {
                                        callback.onError("-2");
                                    } else {
                                        callback.onError("-1");
                                    }
                                }

                            }
                    );
        } catch (CsException e) {
            callback.onError("-5");
            Logger.logException(e);
        }
    }

    private void decryptAndDeliver(String keyPassword, String cipheredKey, String x509, AuthCallback callback) {
        // decryptKey returns null when the password cannot decrypt the key, which is reported as
        // "-10". Otherwise its bytes are still Base64 text and are decoded again below.
        byte[] byteKey = CsManager.decryptKey(keyPassword, cipheredKey);
        if(byteKey == null) {
            callback.onError("-10");
        } else {
            // The certificate arrives as Base64 of its encoded bytes and is stored as raw bytes.
            byte[] byteCert = Base64.decode(
                    x509,
                    Base64.DEFAULT);

            try {
                byteKey = Base64.decode(byteKey, Base64.DEFAULT);
                // The doubly decoded bytes must be a PKCS#8 RSA private key; otherwise
                // generatePrivate throws and "-10" is reported.
                PKCS8EncodedKeySpec keySpec = new PKCS8EncodedKeySpec(byteKey);
                KeyFactory kf = KeyFactory.getInstance("RSA");
                PrivateKey privateKey = kf.generatePrivate(keySpec);
                csManager.storeKey(privateKey, null, byteCert, keyPassword);
                // The caller receives the password the key was stored with.
                callback.onSuccess(keyPassword);
            } catch (Exception e) {
                callback.onError("-10");
                Logger.logException(e);
            }
        }
    }

    private void promptPassword(final Context context, final String cipheredKey,
                                final String x509, final AuthCallback callback) {
        csManager.requestPassword(new CsManager.PasswordListener() {
            @Override
            public void onPasswordEntered(String keyPassword, DialogInterface dialog, EditText etPassword) {
                // The count rises before the check. For example, two wrong entries (1, 2) only set
                // an error on the field and keep the dialog open; the third (3) closes the dialog,
                // resets the count and reports "-9".
                failedAttempts++;
                // The key password comes from the password listener, not from the caller.
                byte[] byteKey = CsManager.decryptKey(keyPassword, cipheredKey);
                if (byteKey == null) {
                    if (failedAttempts == 3) {
                        dialog.dismiss();
                        failedAttempts = 0;
                        callback.onError("-9");
                    } else {
                        etPassword.setError(context.getString(StringIds.wrongPassword));
                    }
                } else {
                    failedAttempts = 0;
                    byte[] byteCert = Base64.decode(
                            x509,
                            Base64.DEFAULT);

                    try {
                        byteKey = Base64.decode(byteKey, Base64.DEFAULT);
                        PKCS8EncodedKeySpec keySpec = new PKCS8EncodedKeySpec(byteKey);
                        KeyFactory kf = KeyFactory.getInstance("RSA");
                        PrivateKey privateKey = kf.generatePrivate(keySpec);
                        csManager.storeKey(privateKey, null, byteCert, keyPassword);
                        if (dialog != null) dialog.dismiss();
                        callback.onSuccess(keyPassword);
                    } catch (Exception e) {
                        if (dialog != null) dialog.dismiss();
                        callback.onError("-10");
                        Logger.logException(e);
                    }
                }
            }

            @Override
            public void onCancel() {
                // Cancelling reports "-11" and leaves failedAttempts unchanged, so earlier misses
                // still count at the next prompt.
                callback.onError("-11");
            }
        });
    }

    /**
     * onSuccess gets the password the key was stored under. onError gets one of the codes set
     * above, from "-1" to "-11".
     */
    public interface AuthCallback {
        void onSuccess(String keyPassword);
        void onError(String errorCode);
    }
}
