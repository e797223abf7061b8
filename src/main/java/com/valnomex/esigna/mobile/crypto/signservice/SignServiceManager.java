package com.valnomex.esigna.mobile.crypto.signservice;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import app.util.Logger;

/**
 * Administra el servicio de firma
 */
public class SignServiceManager {
    /**
     * Singleton, always built with bindActivity true, so the bound service always receives the
     * activity.
     */
    private static SignServiceManager instance;
    /**
     * Set when the connection is established and cleared on disconnect; null means a new bind is
     * needed.
     */
    SignService boundService;
    private ServiceConnection connection;
    boolean bindActivity;

    private SignServiceManager(boolean bindActivity) {
        this.bindActivity = bindActivity;
    }

    public static SignServiceManager getInstance() {
        if (null == instance) {
            instance = new SignServiceManager(true);
        }
        return instance;
    }

    /**
     * Comienza el servicio de firma asociado a la actividad
     *
     * @param activity Activity que usa el servicio
     * @param callback Acción a realizar cuando el servicio se haya enlazado
     */
    public void bind(final Activity activity, final SignServiceCallback callback) {
        final Intent intent = new Intent(activity, SignService.class);
        boolean success = false;

        if (null == boundService) { // Si el servicio no existía, comenzarlo
            connection = new SignServiceConnection(this, activity, callback);
            Logger.debug("SignService", "Servicio de firma bindeado y comenzado");
            // Starting before binding keeps the service alive after unbind until stopService is
            // called.
            activity.getApplicationContext().startService(intent);
            // A false return means the bind failed at once and onNotBound runs. On success,
            // onBound comes later from the connection.
            success = activity.bindService(intent, connection, Context.BIND_ABOVE_CLIENT);
        } else { // Si el servicio ya existía
            if (bindActivity) {
                boundService.setActivity(activity);
            }
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Logger.debug("SignService", "El servicio de firma ya existía, no se vuelve a crear");
                    callback.onBound(boundService);
                }
            });

            success = true;
        }

        if (!success) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    callback.onNotBound();
                }
            });
        }
    }

    /**
     * Cierra el servicio asociado a la actividad
     *
     * @param activity Activity contenedora del servicio
     */
    public void unbind(Activity activity) {
        // unbindService throws IllegalArgumentException for a connection that is not registered;
        // that case is only logged.
        if (null != connection) {
            try {
                activity.unbindService(connection);
            } catch (IllegalArgumentException e) {
                Logger.debug("unbindService", "El servicio de firma no estaba en ejecución");
                Logger.logException(e);
            }
        }
        Intent intent = new Intent(activity, SignService.class);
        // Needed because the service was also started, so unbinding alone would leave it running.
        activity.stopService(intent);
        // The stopped service must not be handed to the next bind.
        boundService = null;
    }

    /**
     * Define las acciones a realizar cuando el servicio se comporte correctamente o cuando falle al bindearse
     */
    public interface SignServiceCallback {
        /**
         * Acciones cuando el servicio se enlazó satisfactoriamente
         */
        void onBound(SignService boundService);

        /**
         * Acciones cuando el servicio no se pudo enlazar
         */
        void onNotBound();
    }

    /**
     * Conexión con el servicio de firma
     */
    static class SignServiceConnection implements ServiceConnection {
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
            activity.runOnUiThread(new BoundCallbackRunnable(this));
        }

        SignServiceConnection(SignServiceManager manager, Activity activity, SignServiceManager.SignServiceCallback callback) {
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

        /**
         * Entrega al callback el servicio conectado
         */
        static class BoundCallbackRunnable implements Runnable {
            final SignServiceConnection connection;

            BoundCallbackRunnable(SignServiceConnection connection) {
                this.connection = connection;
            }

            @Override
            public void run() {
                // boundService is read here on the UI thread, after onServiceConnected has set it.
                connection.callback.onBound(connection.manager.boundService);
            }
        }
    }
}
