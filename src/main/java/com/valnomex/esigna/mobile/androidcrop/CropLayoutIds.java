/*
 * Holds one fixed integer identifier constant, referenced by name.
 */
package com.valnomex.esigna.mobile.androidcrop;

public final class CropLayoutIds
{
	public static final int cropActivity = 2130968896;
}
