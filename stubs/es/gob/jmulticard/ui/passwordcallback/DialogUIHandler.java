package es.gob.jmulticard.ui.passwordcallback;

/**
 * Stand-in for the DNIe SDK's dialog contract (no registry serves that SDK): what the card calls
 * when it needs the holder's signing PIN.
 */
public interface DialogUIHandler {

    /**
     * Asks for the PIN. retriesLeft is -1 on the first ask, else the tries left after a wrong PIN.
     * Throws CancelledOperationException when the user cancels.
     */
    char[] showPasswordDialog(int retriesLeft);
}
