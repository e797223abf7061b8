package com.valnomex.esigna.mobile.crypto.signservice;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Conexión con el servicio de firma
 */
class SignServiceManager$SignServiceConnection implements ServiceConnection {
    final SignServiceManager manager;
    final Activity activity;
    final SignServiceManager.SignServiceCallback callback;

    /**
     * Función que se ejecuta cuando el servicio está bindeado a la actividad
     */
    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        // This cast only holds for the in-process LocalBinder returned by SignService.onBind.
        manager.boundService = ((SignService.LocalBinder) service).getService();
        if (manager.bindActivity) {
            manager.boundService.setActivity(activity);
        }
        // The callback runs on the UI thread, the same as the already-bound path in bind.
        activity.runOnUiThread(new SignServiceManager$SignServiceConnection$BoundCallbackRunnable(this));
    }

    SignServiceManager$SignServiceConnection(SignServiceManager manager, Activity activity, SignServiceManager.SignServiceCallback callback) {
        this.manager = manager;
        this.activity = activity;
        this.callback = callback;
    }

    /**
     * Limpia la referencia al servicio
     */
    @Override
    public void onServiceDisconnected(ComponentName name) {
        // Called when the connection is lost, not on unbind. Clearing it makes the next bind
        // create a new connection.
        manager.boundService = null;
    }
}
