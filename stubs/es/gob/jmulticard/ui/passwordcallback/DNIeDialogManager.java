package es.gob.jmulticard.ui.passwordcallback;

/**
 * Stand-in for the DNIe SDK's dialog registry (no registry serves that SDK): holds the handler
 * that the card asks for the PIN.
 */
public final class DNIeDialogManager {

    private static DialogUIHandler handler;

    private DNIeDialogManager() {
    }

    public static void setDialogUIHandler(final DialogUIHandler h) {
        handler = h;
    }

    public static DialogUIHandler getDialogUIHandler() {
        return handler;
    }
}
