package com.valnomex.esigna.mobile.androidcrop;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Shows a picture fitted to the view with a crop box of a fixed aspect ratio, kept in picture
 * pixels. Dragging inside the box moves it; dragging its bottom-right corner resizes it; it never
 * leaves the picture.
 */
public class CropImageView extends View
{
	private final Paint boxPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint shadePaint = new Paint();
	private final RectF box = new RectF();
	private final float handleSize;
	private RotatedBitmap image;
	private int aspectX = 1;
	private int aspectY = 1;
	private float scale = 1;
	private float offsetX;
	private float offsetY;
	private float lastX;
	private float lastY;
	private boolean resizing;

	public CropImageView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		float density = context.getResources().getDisplayMetrics().density;
		handleSize = 24 * density;
		boxPaint.setColor(Color.WHITE);
		boxPaint.setStyle(Paint.Style.STROKE);
		boxPaint.setStrokeWidth(2 * density);
		shadePaint.setColor(0x99000000);
	}

	public void setImage(RotatedBitmap image, int aspectX, int aspectY)
	{
		this.image = image;
		setAspect(aspectX, aspectY);
	}

	/**
	 * Swaps the box's sides, so 3:1 becomes 1:3, and centres it again.
	 */
	public void rotateBox()
	{
		setAspect(aspectY, aspectX);
	}

	/**
	 * The box starts centred, as large as 80% of the picture allows at the ratio. For example, a
	 * 600x400 picture at 3:1 gets 480x160 at (60, 120).
	 */
	private void setAspect(int x, int y)
	{
		aspectX = x;
		aspectY = y;
		float width = image.getRotatedWidth() * 0.8f;
		float height = width * aspectY / aspectX;
		if (height > image.getRotatedHeight() * 0.8f)
		{
			height = image.getRotatedHeight() * 0.8f;
			width = height * aspectX / aspectY;
		}
		float left = (image.getRotatedWidth() - width) / 2;
		float top = (image.getRotatedHeight() - height) / 2;
		box.set(left, top, left + width, top + height);
		invalidate();
	}

	public Rect getCropRect()
	{
		return new Rect(Math.round(box.left), Math.round(box.top), Math.round(box.right), Math.round(box.bottom));
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		if (image == null || image.getBitmap() == null)
		{
			return;
		}
		scale = Math.min((float) getWidth() / image.getRotatedWidth(), (float) getHeight() / image.getRotatedHeight());
		offsetX = (getWidth() - image.getRotatedWidth() * scale) / 2;
		offsetY = (getHeight() - image.getRotatedHeight() * scale) / 2;

		Matrix matrix = image.getRotationMatrix();
		matrix.postScale(scale, scale);
		matrix.postTranslate(offsetX, offsetY);
		canvas.drawBitmap(image.getBitmap(), matrix, null);

		RectF shown = new RectF(offsetX + box.left * scale, offsetY + box.top * scale, offsetX + box.right * scale, offsetY + box.bottom * scale);
		canvas.save();
		canvas.clipRect(shown, Region.Op.DIFFERENCE);
		canvas.drawRect(offsetX, offsetY, offsetX + image.getRotatedWidth() * scale, offsetY + image.getRotatedHeight() * scale, shadePaint);
		canvas.restore();
		canvas.drawRect(shown, boxPaint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		if (image == null)
		{
			return false;
		}
		float x = event.getX();
		float y = event.getY();
		switch (event.getActionMasked())
		{
			case MotionEvent.ACTION_DOWN:
				resizing = Math.abs(x - (offsetX + box.right * scale)) < handleSize && Math.abs(y - (offsetY + box.bottom * scale)) < handleSize;
				break;
			case MotionEvent.ACTION_MOVE:
				if (resizing)
				{
					resize((x - lastX) / scale);
				}
				else
				{
					move((x - lastX) / scale, (y - lastY) / scale);
				}
				invalidate();
				break;
		}
		lastX = x;
		lastY = y;
		return true;
	}

	private void move(float dx, float dy)
	{
		dx = Math.max(-box.left, Math.min(dx, image.getRotatedWidth() - box.right));
		dy = Math.max(-box.top, Math.min(dy, image.getRotatedHeight() - box.bottom));
		box.offset(dx, dy);
	}

	/**
	 * The width follows the finger and the height keeps the ratio; the box stays no smaller than
	 * the handle on screen and inside the picture.
	 */
	private void resize(float dx)
	{
		float width = Math.min(Math.max(handleSize / scale, box.width() + dx), image.getRotatedWidth() - box.left);
		float height = width * aspectY / aspectX;
		if (box.top + height > image.getRotatedHeight())
		{
			height = image.getRotatedHeight() - box.top;
			width = height * aspectX / aspectY;
		}
		box.right = box.left + width;
		box.bottom = box.top + height;
	}
}
