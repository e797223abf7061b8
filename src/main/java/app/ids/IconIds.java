/*
 * Two public compile-time int constants, first and second, which javac inlines wherever they are
 * referenced.
 */
package app.ids;

public final class IconIds {
    public static final int first = 2131230860;
    public static final int second = 2131230861;
}
