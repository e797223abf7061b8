/*
 * Holds four fixed integer identifier constants, so callers refer to them by name.
 */
package com.valnomex.esigna.mobile.androidcrop;

public final class CropViewIds
{
	public static final int cropDoneButton = 2131296345;
	public static final int cropFrame = 2131296641;
	public static final int cropImageView = 2131296344;
	public static final int cropRotateButton = 2131296383;
}
