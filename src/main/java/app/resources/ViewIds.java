/*
 * Holds fixed integer view ids as compile-time constants.
 */
package app.resources;

public final class ViewIds {

    public static final int captureButtonId = 2131296466;
    public static final int previewId = 2131296695;
    public static final int frameId = 2131296799;
}
