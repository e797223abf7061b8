/*
 * Handles two login actions. "runLogin" takes a challenge from args[0], sets a
 * LoginAllowedCallback on the signature adapter and asks the adapter to authenticate. When the
 * adapter reports success, LoginTask runs signLogin on the Cordova thread pool; signLogin signs
 * the challenge and returns the certificate and signature. "csSubmitCredentials" works only when
 * the adapter is a CsManager: it passes the client id, user, password and public key to
 * CsAuthClient and forwards that client's outcome. signLogin is package-visible so that LoginTask
 * can call it.
 */
package com.valnomex.esigna.mobile.plugins.crypto;

import app.network.CsAuthClient;

import app.network.keys.CsManager;

import app.res.CertificateInfo;
import app.res.SignatureProvider;

import app.signature.SignatureAdapterProvider;

import com.valnomex.esigna.mobile.crypto.exception.AdapterException;
import com.valnomex.esigna.mobile.crypto.exception.CancelDialogException;
import com.valnomex.esigna.mobile.crypto.exception.SignatureException;

import java.security.cert.CertificateEncodingException;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.util.Logger;

public class Login extends CordovaPlugin {
    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        Logger.info("LOGIN", "execute action " + action);

        switch (action) {
            case "runLogin":
                this.runLogin(args, callbackContext);
                break;
            case "csSubmitCredentials":
                this.submitCredentials(args, callbackContext);
                break;
            default:
                return false;
        }

        return true;
    }

    private void runLogin(final JSONArray args, final CallbackContext callbackContext) throws JSONException {
        // If the first argument is missing, a JSONException leaves execute before any listener is
        // set. A first argument that is not a String fails the cast.
        final String challenge = (String) args.get(0);

        // The auth listener is set before authenticate starts, so the result is delivered to this
        // request's callback and challenge.
        SignatureAdapterProvider.getSignatureAdapter(this.cordova.getActivity()).setAuthListener(new LoginAllowedCallback(this, callbackContext, challenge));
        SignatureAdapterProvider.getSignatureAdapter(this.cordova.getActivity()).authenticate();
    }

    /**
     * Signs the challenge's bytes with SHA1withRSA, encodes the provider's certificate, and
     * encodes the signature with encodeBase64Twice. Encoding, adapter and signature failures
     * answer "-1", and a cancelled dialog answers "1110". Each of these returns early, so only one
     * reply is sent.
     */
    final void signLogin(SignatureProvider providerAdapter, CallbackContext callbackContext, String challenge) {
        String encodedSignature = null;
        String encodedCertificate = null;

        try {
            // String.getBytes() uses the platform default charset, so the bytes that are signed
            // depend on that charset.
            byte[] signatureBytes = providerAdapter.sign(challenge.getBytes(), "SHA1withRSA");
            encodedCertificate = CertificateInfo.encodeCertificate(providerAdapter.getCertificate());
            encodedSignature = CertificateInfo.encodeBase64Twice(signatureBytes);
        } catch (CertificateEncodingException | AdapterException | SignatureException e) {
            encodedCertificate = null;
            callbackContext.error("-1");
            Logger.logException(e);
            return;
        } catch (CancelDialogException e) {
            callbackContext.error("1110");
            Logger.logException(e);
            return;
        }

        // On success the reply has exactly two keys, "certificate" and "signature". A failure
        // while building the JSON gives "-2".
        JSONObject data = new JSONObject();
        try {
            Logger.debug("Login OK!", "sending cert & signature");
            data.put("certificate", encodedCertificate);
            data.put("signature", encodedSignature);

            Logger.info("TEST LOGIN JSON", data.toString());

            callbackContext.success(data);
        } catch (JSONException e) {
            Logger.logException(e);
            callbackContext.error("-2");
        }
    }

    private void submitCredentials(final JSONArray args, final CallbackContext callbackContext) throws JSONException {
        // The adapter type is checked before the input is parsed, so any other adapter gets "-4"
        // even when the input is malformed.
        if (!(SignatureAdapterProvider.getSignatureAdapter(this.cordova.getActivity()) instanceof CsManager)) {
            Logger.info("CentralizedSign", "El adapter tiene que ser de tipo CentralizedSignAdapter");
            callbackContext.error("-4");
            return;
        }

        final String data = args.getString(0);
        Logger.debug("csSubmitCredentials", "input received");
        // args[0] is JSON text, not a JSON object. Each of the four keys is required, and a
        // missing or mistyped key throws JSONException out of execute.
        JSONObject input = new JSONObject(data);
        int clientId = input.getInt("clientId");
        String csUser = input.getString("user");
        String csPass = input.getString("pass");
        String publicKey = input.getString("publicKey");

        CsManager csManager = (CsManager) SignatureAdapterProvider.getSignatureAdapter(this.cordova.getActivity());

        // The reply is asynchronous. The client's error message is passed through unchanged, and a
        // success replies with no payload, dropping the response string.
        CsAuthClient
                .getInstance(csManager)
                .requestCipheredKeySimple(this.cordova.getActivity(), clientId, csUser, csPass, publicKey, new CsAuthClient.AuthCallback() {
                    @Override
                    public void onError(String message) {
                        callbackContext.error(message);
                    }

                    @Override
                    public void onSuccess(String response) {
                        callbackContext.success();
                    }
                });
    }
}
