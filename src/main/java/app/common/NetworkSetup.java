package app.common;

import java.net.CookieHandler;
import java.net.CookieManager;

/**
 * Process-wide network setup done before a REST client is made: a cookie store, so that the
 * cookies the signing server sets are sent back on the next calls of a task.
 */
public final class NetworkSetup {

    private NetworkSetup() {
    }

    public static synchronized void init() {
        if (CookieHandler.getDefault() == null) {
            CookieHandler.setDefault(new CookieManager());
        }
    }
}
