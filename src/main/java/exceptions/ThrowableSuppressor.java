/*
 * Attaches exception to cause as a suppressed throwable, using the Kotlin standard library's
 * addSuppressed.
 */
package exceptions;

import org.jetbrains.annotations.NotNull;

import kotlin.ExceptionsKt;

public final class ThrowableSuppressor {

	public static void addSuppressed(@NotNull Throwable cause, @NotNull Throwable exception) {
		ExceptionsKt.addSuppressed(cause, exception);
	}
}
