/*
 * Drains a Sequence into collections. toCollection appends each element in iteration order,
 * toMutableList gives it a new ArrayList to fill, and toList passes that list through
 * Lists.toReadOnlyList.
 */
package app.sequence;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.jetbrains.annotations.NotNull;

import app.collections.Lists;
import kotlin.jvm.internal.Intrinsics;

class SequenceCollectionsKt extends CollectionBase {
    @NotNull
    public static final <T, C extends Collection<? super T>> C toCollection(@NotNull Sequence<? extends T> sequence, @NotNull C destination) {
        Intrinsics.checkNotNullParameter(sequence, "<this>");
        Intrinsics.checkNotNullParameter(destination, "destination");
        // iterator() is called once here, so a single-use sequence is used up by this call and
        // cannot be read again.
        Iterator<? extends T> it = sequence.iterator();
        while (it.hasNext()) {
            destination.add(it.next());
        }
        // The destination object itself is returned, and any contents it had before are kept.
        return destination;
    }

    @NotNull
    public static <T> List<T> toList(@NotNull Sequence<? extends T> sequence) {
        Intrinsics.checkNotNullParameter(sequence, "<this>");
        return Lists.toReadOnlyList(toMutableList(sequence));
    }

    @NotNull
    public static final <T> List<T> toMutableList(@NotNull Sequence<? extends T> sequence) {
        Intrinsics.checkNotNullParameter(sequence, "<this>");
        return toCollection(sequence, new ArrayList());
    }
}
