/*
 * Wraps a list in a read-only view; changes made later to the given list still show through it.
 */
package app.collections;

import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public final class Lists {

	@NotNull
	public static <T> List<T> toReadOnlyList(@NotNull List<T> list) {
		return Collections.unmodifiableList(list);
	}
}
