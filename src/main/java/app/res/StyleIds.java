/*
 * Holds the app theme's style resource id as a literal integer.
 */
package app.res;

public final class StyleIds {

    public static final int THEME = 2131755008;
}
