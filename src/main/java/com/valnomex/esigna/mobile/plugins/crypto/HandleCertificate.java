/*
 * Lets JavaScript read the signing certificate from the signature adapter for the current activity
 * and get it back as a JSON object. "getCertificate" reads the certificate on the Cordova thread
 * pool and answers once. "setCertificate" sets a select listener on the adapter and then starts
 * the selection, so the answer comes when the adapter reports the chosen certificate. Both paths
 * build their result through certificateToJson, and both report JSON failures as "-2" and adapter
 * failures as "1100".
 */
package com.valnomex.esigna.mobile.plugins.crypto;

import app.res.CertificateInfo;

import app.signature.SignatureAdapterProvider;

import com.valnomex.esigna.mobile.crypto.exception.AdapterException;

import java.security.cert.X509Certificate;

import app.listeners.SelectListener;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.util.Logger;

public class HandleCertificate extends CordovaPlugin {

    @Override
    public boolean execute(String action, JSONArray args,
                           final CallbackContext callbackContext) throws JSONException {

        // Returning false for an unknown action makes Cordova report it as an invalid action.
        // Returning true only accepts the request; the reply arrives later through
        // callbackContext.
        switch (action) {
            case "getCertificate":
                this.fetchCertificate(callbackContext);
                break;
            case "setCertificate":
                this.pickCertificate(callbackContext);
                break;
            default:
                return false;
        }

        return true;
    }

    private void pickCertificate(final CallbackContext callbackContext) {
        // The listener is set before selectCertificate is called, so a selection reported while
        // that call runs still reaches this callback.
        SignatureAdapterProvider.getSignatureAdapter(cordova.getActivity()).setSelectListener(new SelectListener() {
            @Override
            public void onSelected(CertificateInfo certInfo) {
                try {
                    callbackContext.success(certificateToJson(certInfo));
                } catch (JSONException e) {
                    callbackContext.error("-2");
                    Logger.logException(e);
                }
            }
        });
        // If the adapter cannot start the selection, the request fails at once with "1100".
        try {
            SignatureAdapterProvider.getSignatureAdapter(cordova.getActivity()).selectCertificate();
        } catch (AdapterException e) {
            callbackContext.error("1100");
            Logger.logException(e);
        }
    }

    /**
     * The description is the subject followed by the issuer in parentheses; for example, subject
     * "CN=A" and issuer "CN=CA" give "CN=A (CN=CA)". The "cert" field carries
     * getEncodedCertificate's string unchanged.
     */
    private static JSONObject certificateToJson(CertificateInfo cert) throws JSONException {
        String certDesc = cert.getSubject()
                .concat(" (")
                .concat(cert.getIssuer())
                .concat(")");
        String encodedCertBase64 = cert.getEncodedCertificate();

        JSONObject res = new JSONObject();
        res.put("description", certDesc);
        res.put("cert", encodedCertBase64);

        return res;
    }

    private void fetchCertificate(final CallbackContext callbackContext) {
        // The adapter call runs off the thread that called execute, and the reply is sent from the
        // pool thread.
        this.cordova.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    X509Certificate cert = SignatureAdapterProvider.getSignatureAdapter(cordova.getActivity()).getCertificate();
                    CertificateInfo certificateInfo = new CertificateInfo(cert);
                    callbackContext.success(certificateToJson(certificateInfo));
                } catch (JSONException e) {
                    callbackContext.error("-2");
                    Logger.logException(e);
                } catch (Exception e) {
                    callbackContext.error("1100");
                    Logger.logException(e);
                }
            }
        });
    }

}
