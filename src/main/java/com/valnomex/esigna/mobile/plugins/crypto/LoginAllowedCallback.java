/*
 * Carries the Login plugin, the JavaScript callback and the challenge from runLogin until the
 * adapter reports the authentication result. On success it queues a LoginTask on the Cordova
 * thread pool to do the signing; on failure it replies with the adapter's error message. The
 * fields are package-visible so LoginTask can read them.
 */
package com.valnomex.esigna.mobile.plugins.crypto;

import app.listeners.AuthResultListener;

import org.apache.cordova.CallbackContext;

import app.util.Logger;

class LoginAllowedCallback implements AuthResultListener {
    final Login login;
    final CallbackContext callbackContext;
    final String challenge;

    LoginAllowedCallback(Login login, CallbackContext callbackContext, String challenge) {
        this.login = login;
        this.callbackContext = callbackContext;
        this.challenge = challenge;
    }

    @Override
    public void onResult(Boolean success, String errorMessage) {
        if (success) {
            this.login.cordova.getThreadPool().execute(new LoginTask(this));
        } else {
            callbackContext.error(errorMessage);
            Logger.info("CryptoPlugin", "onLoginAllowed false " + errorMessage);
        }
    }
}
