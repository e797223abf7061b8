package suppression;

import org.jetbrains.annotations.NotNull;

import w2.i_2;

public class ThrowableSuppressor extends app.errors.BaseThrowableSuppressor {

    /**
     * Passes each argument with its name to i_2.e, then attaches exception to cause as suppressed.
     */
    @Override
    public void addSuppressedSafely(@NotNull Throwable cause, @NotNull Throwable exception) {
        i_2.e(cause, "cause");
        i_2.e(exception, "exception");
        cause.addSuppressed(exception);
    }

}
