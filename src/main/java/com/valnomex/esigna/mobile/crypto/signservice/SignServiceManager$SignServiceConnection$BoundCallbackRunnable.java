package com.valnomex.esigna.mobile.crypto.signservice;

/**
 * Entrega al callback el servicio conectado
 */
class SignServiceManager$SignServiceConnection$BoundCallbackRunnable implements Runnable {
    final SignServiceManager$SignServiceConnection connection;

    SignServiceManager$SignServiceConnection$BoundCallbackRunnable(SignServiceManager$SignServiceConnection connection) {
        this.connection = connection;
    }

    @Override
    public void run() {
        // boundService is read here on the UI thread, after onServiceConnected has set it.
        connection.callback.onBound(connection.manager.boundService);
    }
}
