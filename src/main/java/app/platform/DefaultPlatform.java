/*
 * Implements the memberless Platform interface with no behaviour of its own.
 */
package app.platform;

public class DefaultPlatform implements Platform {
}
