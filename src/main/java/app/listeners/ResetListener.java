package app.listeners;

/**
 * Told when the store has been wiped.
 */
public interface ResetListener {

    void onReset();
}
