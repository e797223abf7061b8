/*
 * Adapts an Iterator into a Sequence and makes sure the resulting Sequence can be consumed only
 * once.
 */
package app.sequence;

import java.util.Iterator;

import org.jetbrains.annotations.NotNull;

import kotlin.jvm.internal.Intrinsics;

class SequenceBuilderKt extends SequenceBase {
    @NotNull
    public static <T> Sequence<T> asSequence(@NotNull Iterator<? extends T> iterator) {
        Intrinsics.checkNotNullParameter(iterator, "<this>");
        // A single iterator can be walked only once, so the wrapper throws on a second iterator()
        // call.
        return constrainOnce(new Sequence<T>() {
            @Override
            @NotNull
            public Iterator<T> iterator() {
                return (Iterator<T>) iterator;
            }
        });
    }

    @NotNull
    public static final <T> Sequence<T> constrainOnce(@NotNull Sequence<? extends T> sequence) {
        Intrinsics.checkNotNullParameter(sequence, "<this>");
        // A sequence that is already single-use is returned as is, so it is never wrapped twice.
        return sequence instanceof OnceSequence ? (Sequence<T>) sequence : new OnceSequence<>(sequence);
    }
}
