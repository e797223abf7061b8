/*
 * Pairs a bitmap with a rotation in degrees and derives the upright size and the transform needed
 * to draw it. Width and height swap when the rotation is an odd multiple of 90. A null bitmap
 * yields sizes of 0 and an identity matrix. After recycle frees the pixels and drops the
 * reference, later size queries return 0.
 */
package com.valnomex.esigna.mobile.androidcrop;

import android.graphics.Bitmap;
import android.graphics.Matrix;

class RotatedBitmap
{
	private Bitmap bitmap;
	private int rotation;

	public RotatedBitmap(Bitmap bitmap, int rotation)
	{
		this.bitmap = bitmap;
		// Reduced below 360 in magnitude, e.g. 450 becomes 90. A negative input keeps its sign, so
		// -90 stays -90.
		this.rotation = rotation % 360;
	}

	public int getRotatedHeight()
	{
		if(this.bitmap == null)
		{
			return 0;
		}
		if(this.isSideways())
		{
			return this.bitmap.getWidth();
		}
		return this.bitmap.getHeight();
	}

	public Matrix getRotationMatrix()
	{
		Matrix matrix = new Matrix();
		Bitmap current = this.bitmap;
		if(current != null)
		{
			int angle = this.rotation;
			if(angle != 0)
			{
				// The bitmap's center moves to the origin, the bitmap rotates about it, then it
				// shifts by half the rotated size so it lands in the positive quadrant. For
				// example, 100x60 at 90 degrees: center to (-50,-30), rotate, then shift by
				// (30,50).
				matrix.preTranslate((float)(-current.getWidth() / 2), (float)(-this.bitmap.getHeight() / 2));
				matrix.postRotate((float)angle);
				matrix.postTranslate((float)(this.getRotatedWidth() / 2), (float)(this.getRotatedHeight() / 2));
			}
		}
		return matrix;
	}

	public int getRotatedWidth()
	{
		if(this.bitmap == null)
		{
			return 0;
		}
		if(this.isSideways())
		{
			return this.bitmap.getHeight();
		}
		return this.bitmap.getWidth();
	}

	public void recycle()
	{
		Bitmap current = this.bitmap;
		if(current != null)
		{
			current.recycle();
			this.bitmap = null;
		}
	}

	public Bitmap getBitmap() {
		return bitmap;
	}

	public int getRotation() {
		return rotation;
	}

	public boolean isSideways() {
		// True for 90, 270 and -90, false for 0 and 180. Integer division rounds other angles
		// down, so 100 counts as 90.
		return (rotation / 90) % 2 != 0;
	}

	public void setBitmap(Bitmap bitmap) {
		this.bitmap = bitmap;
	}

	public void setRotation(int rotation) {
		this.rotation = rotation;
	}
}
