/*
 * Holds three compile-time integer resource identifier constants.
 */
package styles;

public final class StyleIds {

    public static final int firstResId = 2130968619;
    public static final int secondResId = 2130969149;
    public static final int thirdResId = 2130969366;

}
