package app.ui;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

/**
 * Listener optimizado para los click de los botones
 * Esta clase obliga un tiempo minimo entre un click y otro
 */

@SuppressWarnings("WeakerAccess")
public abstract class DebouncedClickListener implements View.OnClickListener {

    /**
     * A single shared runnable, so every listener posts the same reset.
     */
    private final static Runnable resetRunnable = DebouncedClickListener::enableClicks;

    private final static Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Static, so one click on any button blocks clicks on all debounced views until the reset
     * runs.
     */
    static boolean clickEnabled = true;

    @Override
    public final void onClick( View v) {
        if (clickEnabled) {
            clickEnabled = false;

            // Reinicia el click
            mainHandler.post(resetRunnable);

            handleClick(v);
        }
    }

    public abstract void handleClick( View v);

    private static void enableClicks() {
        clickEnabled = true;
    }
}
