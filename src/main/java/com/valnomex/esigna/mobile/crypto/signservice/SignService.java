package com.valnomex.esigna.mobile.crypto.signservice;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PowerManager;

import androidx.core.app.NotificationCompat;

import java.util.Queue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.PriorityBlockingQueue;

import org.json.JSONException;
import org.json.JSONObject;

import app.listeners.SignTaskListener;
import app.util.Logger;
import signing.BaseTask;
import signing.NotificationIcons;
import signing.StringResources;

/**
 * Runs queued BaseTask signings one at a time. The running task was the head of signQueue when it
 * started, and it stays queued until it reports back. A progress notification is shown while work
 * remains, then one success or error notification when the queue drains.
 */
public class SignService extends Service {
    private static ExecutorService executor;
    private static final String CHANNEL_ID = "com.valnomex.esigna.mobile.crypto.signservice";
    /**
     * This is a priority queue, so the head is whichever task BaseTask ordering ranks first, not
     * the oldest. Every peek, remove, add and size goes through synchronized(signQueue) because
     * these calls come from different threads.
     */
    private final Queue<BaseTask> signQueue = new PriorityBlockingQueue<BaseTask>();
    /**
     * Stays 0 while every finished task succeeds. Any failure sets it to -1 until resetState, so
     * one failed task makes the whole batch end with the error notification.
     */
    private int signResult = 0;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    private PowerManager.WakeLock wakeLock;
    private int queuedCount;
    private int finishedCount;
    /**
     * The task that processNextTask started; a task of higher priority queued meanwhile may be
     * the head by the time it finishes.
     */
    private BaseTask runningTask;
    private String activityClassName;
    private Bundle extras;

    private SignTaskListener taskListener = new SignTaskListener() {
        /**
         * Se ejecuta cuando la firma se realizó con éxito
         *
         * @param response Respuesta de la tarea de firma
         */
        @Override
        public void onResult(JSONObject response) {
            Logger.debug("SignService", "onTaskSignSuccess");
            try {
                // Only a result of -1 counts as failure; other values leave signResult as it is. A
                // missing or non-integer "result" throws and is treated as a failure too.
                int result = response.getInt("result");
                if (result == -1) {
                    signResult = -1;
                }
            } catch (JSONException e) {
                signResult = -1;
                Logger.logException(e);
            }
            // Success or failure, the task is done and the queue must advance.
            finishTask();
        }

        /**
         * Se ejecuta cuando hay un error agregando la firma
         *
         * @param errorMsg Mensaje de error
         */
        @Override
        public void onError(String errorMsg) {
            Logger.debug("SignService", "onTaskSignError");
            signResult = -1;
            finishTask();
        }

        /**
         * Se ejecuta cuando cambia el progreso de la tarea
         *
         * @param value Valor actual
         * @param total Valor máximo
         */
        @Override
        public void onProgress(int value, int total) {
            Logger.debug("SignService", "onProgressChanged " + value + " / " + total);
            updateProgressNotification(value, total);
        }
    };

    /**
     * Adquirir lock para que continue la CPU funcionando
     */
    private void acquireWakeLock() {
        try {
            PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
            // A partial wake lock keeps the CPU running with the screen off so signing is not
            // suspended. It has no timeout and is released only in onDestroy.
            wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getClass().getSimpleName());
            wakeLock.acquire();
        } catch (Exception e) {
            Logger.logException(e);
            Logger.log("Sign service -> onCreate()", "Error acquiring locks: " + e.toString());
        }
    }

    /**
     * Se llama cuando finaliza una tarea de firmar documento
     */
    private void finishTask() {
        synchronized (signQueue) {
            // processNextTask only peeks, so the task that just reported is removed here. Removing
            // the listener stops that task from calling back into this service again. The lock is
            // held until the next task starts, so a task queued meanwhile is not started twice.
            BaseTask doneTask = runningTask;
            signQueue.remove(doneTask);
            doneTask.removeListener(taskListener);
            finishedCount++;
            Logger.debug("SignService", "processFinish: " + finishedCount + " / " + queuedCount);

            // Returns the bar to indeterminate until the next task reports progress.
            resetProgressNotification();
            // When the queue is now empty this shows the final result notification.
            processNextTask(); // Procesar la siguiente tarea en la cola
        }
    }

    /**
     * Obtiene el intento pendiente para volver a la pantalla de la aplicación desde las notificaciones
     *
     * @param action Acción a ejecutar (opcional)
     * @return El intento pendiente
     */
    private PendingIntent createPendingIntent(String action) {
        Intent intent;

        if (null != action) {
            intent = new Intent(action);

        } else {
            intent = new Intent();
        }

        if (null != activityClassName) {
            intent.setClassName(getApplicationContext(), activityClassName);
        }

        if (null != extras) {
            intent.putExtra("extra_bundle", extras);
        }

        // Needed because the activity is launched from a notification, outside any activity
        // context.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // With the fixed request code 100 and FLAG_UPDATE_CURRENT, every call reuses one
        // PendingIntent refreshed with the latest activity and extras. FLAG_IMMUTABLE is needed on
        // Android 12 and later.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;

        return PendingIntent.getActivity(getApplicationContext(), 100, intent, flags);
    }

    /**
     * Creates on first use the shared cached pool that enqueueSign runs on; it is not shut down
     * here.
     */
    public static ExecutorService getExecutor() {
        if (null == executor) {
            executor = Executors.newCachedThreadPool();
        }
        return executor;
    }

    /**
     * Libera el lock de la CPU adquirido al crear el servicio
     */
    private void releaseWakeLock() {
        try {
            wakeLock.release();
        } catch (Exception e) {
            Logger.logException(e);
        }
    }

    /**
     * Resetea el estado global del servicio
     */
    private void resetState() {
        // Runs on creation and after each result notification, so every batch starts as a success
        // with zero counters.
        signResult = 0;
        queuedCount = 0;
        finishedCount = 0;
        synchronized (signQueue) {
            signQueue.clear();
        }
    }

    /**
     * Inicializa el gestor y el constructor de notificaciones si aún no existen
     */
    public void initNotifications() {
        if (null == notificationBuilder) {
            notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // From Android 8 this is the channel that updateProgressNotification, which always
            // runs before a result, creates.
            notificationBuilder = new NotificationCompat.Builder(this, CHANNEL_ID);
        }
    }

    /**
     * Procesar el siguiente la tarea de la cola de firmas, si no hay más tareas, mostrar notificación de correcto o error
     */
    public void processNextTask() {
        // Starts only the head task; it stays in the queue until finishTask removes it. An empty
        // queue means the batch has ended.
        synchronized (signQueue) {
            if (!signQueue.isEmpty()) {
                BaseTask queuedTask = signQueue.peek();
                runningTask = queuedTask;
                queuedTask.addListener(taskListener);
                Logger.debug("SignService", "initSign()");
                queuedTask.start();
            } else {
                showResultNotification();
                Logger.debug("SignService", "Fin de la cola");
            }
        }
    }

    /**
     * Prepara y muestra la notificación cuando termina el proceso de firmas de todas las tareas
     */
    public void showResultNotification() {
        // Removes the ongoing progress notification and leaves the foreground state before the
        // result is posted.
        stopForeground(true);
        String title;
        String text;
        int smallIcon;
        if (signResult == -1) {
            title = getString(StringResources.errorTitle);
            text = getString(StringResources.errorText);
            smallIcon = NotificationIcons.errorIcon;
        } else {
            title = getString(StringResources.successTitle);
            text = getString(StringResources.successText);
            smallIcon = NotificationIcons.successIcon;
        }
        initNotifications();
        Bitmap largeIcon = BitmapFactory.decodeResource(getResources(), NotificationIcons.largeIcon);
        notificationBuilder.setContentTitle(title)
                .setContentText(text)
                .setTicker(title)
                .setContentIntent(createDefaultIntent())
                .setSmallIcon(smallIcon)
                .setLargeIcon(largeIcon)
                .setProgress(0, 0, false)
                .setAutoCancel(true);
        // On versions before O this uses the same id as the progress notification, so the result
        // replaces it.
        notificationManager.notify(StringResources.notificationId, notificationBuilder.build());
        // Cleared only after the notification is built, because signResult decides its content.
        resetState();
    }

    @Override
    public IBinder onBind(Intent intent) {
        Logger.debug("SignService", "onBind");
        return new LocalBinder();
    }

    @Override
    public void onCreate() {
        acquireWakeLock();
        Logger.debug("SignService", "onCreate");
        super.onCreate();
        resetState();
    }

    @Override
    public void onDestroy() {
        releaseWakeLock();
        super.onDestroy();
    }

    /**
     * Muestra el progreso de la firma en una notificación en primer plano
     *
     * @param value Valor actual
     * @param total Valor final
     */
    public void updateProgressNotification(int value, int total) {
        Bitmap largeIcon = BitmapFactory.decodeResource(getResources(), NotificationIcons.largeIcon);
        // From Android 8 a notification needs a channel. Creating one with an existing id does not
        // add a duplicate.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, "SignService", NotificationManager.IMPORTANCE_LOW);
            channel.setLightColor(Color.BLUE);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(channel);
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID);
            // A total of 0 or less shows an indeterminate bar; resetProgressNotification passes
            // (0, 0).
            if (total > 0) {
                builder.setProgress(total, value, false);
            } else {
                builder.setProgress(0, 0, true);
            }
            // On O and later the progress uses id 2, not notificationId, so the result
            // notification is posted separately and stopForeground(true) removes this one.
            startForeground(2, builder.setOngoing(true)
                    .setContentIntent(createDefaultIntent())
                    .setSmallIcon(NotificationIcons.progressIcon)
                    .setLargeIcon(largeIcon)
                    .setContentTitle(getString(StringResources.progressTitle))
                    .setContentText(getString(StringResources.progressText))
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .build());
        } else {
            initNotifications();
            notificationBuilder.setContentTitle(getString(StringResources.progressTitle))
                    .setContentText(getString(StringResources.progressText))
                    .setTicker(getString(StringResources.progressTitle))
                    .setContentIntent(createDefaultIntent())
                    .setSmallIcon(NotificationIcons.progressIcon)
                    .setLargeIcon(largeIcon);
            if (total > 0) {
                notificationBuilder.setProgress(total, value, false);
            } else {
                notificationBuilder.setProgress(0, 0, true);
            }

            Notification notification = notificationBuilder.build();
            // Ongoing and no-clear, so the user cannot swipe the progress notification away while
            // signing runs.
            notification.flags = Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR;
            startForeground(StringResources.notificationId, notification);
        }
    }

    /**
     * Intento pendiente por defecto
     */
    private PendingIntent createDefaultIntent() {
        return createPendingIntent(null);
    }

    /**
     * Asigna la activity que será llamada por el pending intent
     */
    public void setActivity(Activity activity) {
        // Keeps only the class name, not the Activity itself. Notifications reopen that activity
        // class.
        activityClassName = activity.getClass().getName();
    }

    /**
     * Resetea la notificación del progreso
     */
    public void resetProgressNotification() {
        updateProgressNotification(0, 0);
    }

    /**
     * Agrega una firma a la cola
     *
     * @param task Tarea a ejecutar
     */
    public void enqueueSign(BaseTask task) {
        // The task is added on the shared pool, not on the caller's thread.
        getExecutor().execute(new EnqueueTask(task));
    }

    /**
     * Binder que da acceso al servicio
     */
    public class LocalBinder extends Binder {
        public SignService getService() {
            return SignService.this;
        }
    }

    /**
     * Agrega una tarea para firmar
     */
    private class EnqueueTask implements Runnable {
        private BaseTask task;

        EnqueueTask(BaseTask task) {
            this.task = task;
        }

        @Override
        public void run() {
            synchronized (signQueue) {
                queuedCount++;
                signQueue.add(task);

                Logger.debug("SignService", "added to queue: " + queuedCount);

                // A size of 1 after adding means the queue was empty and nothing was running, so
                // this task starts now. Otherwise it waits for finishTask to advance the queue.
                if (signQueue.size() == 1) {
                    resetProgressNotification();
                    processNextTask();
                }
            }
        }
    }
}
