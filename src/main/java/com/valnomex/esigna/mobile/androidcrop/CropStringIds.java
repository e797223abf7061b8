/*
 * Groups three fixed integer identifier constants under one final class.
 */
package com.valnomex.esigna.mobile.androidcrop;

public final class CropStringIds
{
	public static final int cropCancelLabel = 2131886162;
	public static final int cropOkLabel = 2131886163;
	public static final int cropTitle = 2131886134;
}
