/*
 * Extends ThrowableSuppressor and overrides createRandomSource to return a new
 * ThreadLocalRandomSource on each call.
 */
package policy;

import org.jetbrains.annotations.NotNull;

import app.platform.Platform;
import app.random.ThreadLocalRandomSource;
import suppression.ThrowableSuppressor;

public class ExceptionPolicy extends ThrowableSuppressor {

    @NotNull
    @Override
    public Platform createRandomSource() {
        return new ThreadLocalRandomSource();
    }
}
