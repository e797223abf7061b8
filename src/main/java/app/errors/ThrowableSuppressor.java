/*
 * Adds one Throwable to another as a suppressed exception by calling Throwable's addSuppressed
 * through reflection, so the call compiles without a direct reference to that method. The nested
 * SuppressedMethods holder scans Throwable's public methods once, when the class is first loaded,
 * and keeps the matches in static fields. If no match was found, addSuppressedSafely does nothing.
 * createWriter and createRandomSource each return a new DefaultPlatform.
 */
package app.errors;

import java.lang.reflect.Method;

import kotlin.jvm.internal.Intrinsics;
import lombok.SneakyThrows;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import app.collections.ArrayUtils;
import app.platform.DefaultPlatform;
import app.platform.Platform;

public class ThrowableSuppressor {
	@SneakyThrows
	public void addSuppressedSafely(@NotNull Throwable cause, @NotNull Throwable exception) {
		// Both arguments must be non-null. exception is added to cause as suppressed.
		Intrinsics.checkNotNullParameter(cause, "cause");
		Intrinsics.checkNotNullParameter(exception, "exception");

		// Reading this field is the first use of SuppressedMethods, so it triggers that class's
		// static scan; later calls reuse the stored result.
		final Method methodAddSuppressed = ThrowableSuppressor.SuppressedMethods.addSuppressedMethod;
		if (methodAddSuppressed != null) {
			// Method.invoke declares checked reflection exceptions; @SneakyThrows lets them
			// propagate without a throws clause.
			methodAddSuppressed.invoke(cause, exception);
		}
	}

	@NotNull
	public Platform createWriter() {
		return new DefaultPlatform();
	}

	@NotNull
	public Platform createRandomSource() {
		return new DefaultPlatform();
	}

	private static final class SuppressedMethods {
		@NotNull
		public static final SuppressedMethods instance = new SuppressedMethods();

		@Nullable
		public static final Method addSuppressedMethod;

		@Nullable
		public static final Method getSuppressedMethod;

		static {
			Method foundAddSuppressed = null;
			final Method[] throwableMethods = Throwable.class.getMethods();
			Intrinsics.checkNotNullExpressionValue(throwableMethods, "throwableMethods");
			final int methodCount = throwableMethods.length;

			for (int j = 0; j < methodCount; ++j) {
				Method it = throwableMethods[j];
				if(Intrinsics.areEqual(it.getName(), "addSuppressed")) {
					final Class[] parameterTypes = it.getParameterTypes();
					Intrinsics.checkNotNullExpressionValue(parameterTypes, "it.parameterTypes");
					// Only an addSuppressed whose parameter check yields Throwable.class is kept;
					// the loop stops at the first such match.
					if (Intrinsics.areEqual(ArrayUtils.elementOrNull(parameterTypes), Throwable.class)) {
						foundAddSuppressed = it;
						break;
					}
				}
			}
			addSuppressedMethod = foundAddSuppressed;

			// getSuppressed is matched by name only
			Method foundGetSuppressed = null;
			for (Method it : throwableMethods) {
				if (Intrinsics.areEqual(it.getName(), "getSuppressed")) {
					foundGetSuppressed = it;
					break;
				}
			}

			getSuppressedMethod = foundGetSuppressed;
		}
	}
}
