/*
 * Public entry point that forwards asSequence and toList to the package-private helper classes it
 * builds on.
 */
package app.sequence;

import java.util.Iterator;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public final class SequencesKt extends SequenceCollectionsKt {
    @NotNull
    public static <T> Sequence<T> asSequence(@NotNull Iterator<? extends T> iterator) {
        return SequenceBuilderKt.asSequence(iterator);
    }

    @NotNull
    public static <T> List<T> toList(@NotNull Sequence<? extends T> sequence) {
        return SequenceCollectionsKt.toList(sequence);
    }
}
