/*
 * Holds one sign action listener and one sign info listener in static fields shared by the whole
 * process. Each setter replaces the previous listener, and each getter returns null until its
 * setter has been called.
 */
package app.util.media;

import app.callback.SignActionListener;
import app.callback.SignInfoListener;

public class ComponentRegistry {

    private static SignActionListener signActionListener;
    private static SignInfoListener signInfoListener;

    public static SignActionListener getSignActionListener() {
        return signActionListener;
    }

    public static SignInfoListener getSignInfoListener() {
        return signInfoListener;
    }

    public static void setSignActionListener(SignActionListener signActionListener) {
        ComponentRegistry.signActionListener = signActionListener;
    }

    public static void setSignInfoListener(SignInfoListener signInfoListener) {
        ComponentRegistry.signInfoListener = signInfoListener;
    }
}
