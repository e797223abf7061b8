package app.util.media;

import app.callback.SignActionListener;
import app.callback.SignInfoListener;

/**
 * Holds one process-wide listener of each kind; a setter replaces the previous one, and getters
 * return null until set.
 */
public class ComponentRegistry {

    private static SignActionListener primary;
    private static SignInfoListener secondary;

    public static SignActionListener getPrimary() {
        return primary;
    }

    public static SignInfoListener getSecondary() {
        return secondary;
    }

    public static void setPrimary(SignActionListener primary) {
        ComponentRegistry.primary = primary;
    }

    public static void setSecondary(SignInfoListener secondary) {
        ComponentRegistry.secondary = secondary;
    }
}
