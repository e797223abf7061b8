package app.platform;

/**
 * What ThrowableSuppressor hands out for the platform's writer and random source.
 */
public interface Platform {
}
