/*
 * Two public compile-time int constants, first and second, copied by javac into each class that
 * uses them.
 */
package app.ids;

public final class TextIds {
    public static final int first = 2131100396;
    public static final int second = 2131100411;
}
