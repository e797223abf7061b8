package es.gob.jmulticard.ui.passwordcallback;

/**
 * Stand-in for the DNIe SDK's exception (no registry serves that SDK): the user cancelled a
 * dialog that the card asked for. Unchecked, so it passes through the JCA calls.
 */
public class CancelledOperationException extends RuntimeException {

    public CancelledOperationException(final String message) {
        super(message);
    }
}
