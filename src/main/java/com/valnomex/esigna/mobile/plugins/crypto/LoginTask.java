/*
 * Runs on the Cordova thread pool after authentication succeeds. It fetches the signature adapter
 * for the plugin's activity and passes it to signLogin, together with the callback context and
 * challenge kept by LoginAllowedCallback.
 */
package com.valnomex.esigna.mobile.plugins.crypto;

import app.res.SignatureProvider;

import app.signature.SignatureAdapterProvider;

class LoginTask implements Runnable {
    final LoginAllowedCallback callback;

    LoginTask(LoginAllowedCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        SignatureProvider providerAdapter = SignatureAdapterProvider.getSignatureAdapter(this.callback.login.cordova.getActivity());
        this.callback.login.signLogin(providerAdapter, this.callback.callbackContext, this.callback.challenge);
    }
}
