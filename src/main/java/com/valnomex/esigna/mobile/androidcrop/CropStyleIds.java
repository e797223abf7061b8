/*
 * Holds one fixed integer identifier constant, referenced by name.
 */
package com.valnomex.esigna.mobile.androidcrop;

public final class CropStyleIds
{
	public static final int cropTheme = 2131492901;
}
