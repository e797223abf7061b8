/*
 * Holds a single compile-time integer resource identifier constant.
 */
package resources;

public final class ResourceIds {

    public static final int resId = 2131952737;
}
