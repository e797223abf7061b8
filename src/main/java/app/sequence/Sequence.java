/*
 * A source of elements that hands out an Iterator when asked.
 */
package app.sequence;

import java.util.Iterator;

import org.jetbrains.annotations.NotNull;

public interface Sequence<T> {
    @NotNull
    Iterator<T> iterator();
}
