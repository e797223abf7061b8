package io;

import java.io.Closeable;
import java.io.IOException;

import org.jetbrains.annotations.Nullable;

import exceptions.ThrowableSuppressor;

public final class Closeables {

    public static final void closeFinally(@Nullable final Closeable closeable, @Nullable final Throwable cause) throws IOException {
        if (closeable == null) {
            return;
        }
        if (cause == null) {
            closeable.close();
            return;
        }
        try {
            closeable.close();
        }
        catch (final Throwable closeException) {
            ThrowableSuppressor.addSuppressed(cause, closeException);
        }
    }
}
