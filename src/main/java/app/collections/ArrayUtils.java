package app.collections;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class ArrayUtils {

	/**
	 * The only element of the array, or null when it holds none or more than one.
	 */
	@Nullable
	public static <T> T elementOrNull(@NotNull T[] array) {
		return array.length == 1 ? array[0] : null;
	}
}
