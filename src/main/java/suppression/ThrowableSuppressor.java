package suppression;

import org.jetbrains.annotations.NotNull;

import kotlin.jvm.internal.Intrinsics;

public class ThrowableSuppressor extends app.errors.ThrowableSuppressor {

    /**
     * Checks each argument is non-null, by its name, then attaches exception to cause as suppressed.
     */
    @Override
    public void addSuppressedSafely(@NotNull Throwable cause, @NotNull Throwable exception) {
        Intrinsics.checkNotNullParameter(cause, "cause");
        Intrinsics.checkNotNullParameter(exception, "exception");
        cause.addSuppressed(exception);
    }

}
