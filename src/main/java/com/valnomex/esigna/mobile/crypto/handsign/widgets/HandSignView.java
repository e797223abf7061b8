/*
 * Touch events feed two parallel lists: strokes holds the Path objects that onDraw paints, and
 * historic holds the same gestures as timed Point lists. Both lists gain one entry per touch-down,
 * so the last entry of each is the gesture in progress. start() paints strokes onto an offscreen
 * bitmap through the same drawStrokes used on screen, and takes its crop box from historic. It
 * then writes the bitmap to savePath and reports to the listener. setSavePath and setCrop only
 * store values that the next start() reads.
 */
package com.valnomex.esigna.mobile.crypto.handsign.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import app.callback.SignActionListener;
import app.callback.SignController;
import app.util.media.Logger;
import app.util.media.MediaUtils;

import com.valnomex.esigna.mobile.crypto.handsign.model.Point;
import com.valnomex.esigna.mobile.crypto.handsign.model.SignPath;
import com.valnomex.esigna.mobile.crypto.handsign.model.SignedImage;
import com.valnomex.esigna.mobile.crypto.handsign.model.Stroke;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * The signing surface: each touch from down to up draws one stroke and records its points with
 * their times. start() saves the strokes as a transparent PNG of the view's size (or, with crop on,
 * of the strokes' bounds, whose offset goes into the SignedImage).
 */
public class HandSignView extends View implements SignController
{
	/**
	 * Reported through onErrorSaving when the image file cannot be written.
	 */
	public static final int ERROR_SAVING = 102;

	/**
	 * One Paint serves every stroke; drawStrokes sets its width before each path.
	 */
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	/**
	 * Three pixels scaled by screen density, e.g. 6 px at density 2; strokeBounds also uses it as
	 * a margin around the points.
	 */
	private final float strokeWidth;
	/**
	 * Kept in step with historic: index i of each list describes the same gesture.
	 */
	private ArrayList<Stroke> strokes = new ArrayList<>();
	private ArrayList<SignPath> historic = new ArrayList<>();
	private String savePath;
	private boolean crop;
	private SignActionListener actionListener;

	public HandSignView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		strokeWidth = 3 * MediaUtils.getDensity(context);
		paint.setColor(Color.BLACK);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeCap(Paint.Cap.ROUND);
		paint.setStrokeJoin(Paint.Join.ROUND);
		// Default target in the cache directory, named by the current time in milliseconds, until
		// setSavePath replaces it.
		savePath = new File(context.getCacheDir(), System.currentTimeMillis() + ".png").getAbsolutePath();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		float x = event.getX();
		float y = event.getY();

		// The masked action has the pointer index stripped; getX/getY read the first pointer, and
		// second-finger down/up events fall to default.
		switch (event.getActionMasked())
		{
			case MotionEvent.ACTION_DOWN:
				Path path = new Path();
				path.moveTo(x, y);
				strokes.add(new Stroke(path, strokeWidth));
				historic.add(new SignPath());
				// The boolean is true only for the touch-down point, so each recorded stroke
				// starts with exactly one flagged point.
				historic.get(historic.size() - 1).getPoints().add(new Point(x, y, strokeWidth, true));
				break;
			case MotionEvent.ACTION_MOVE:
			case MotionEvent.ACTION_UP:
				// MOVE and UP extend the last stroke, so they need an earlier ACTION_DOWN to have
				// added an entry to both lists.
				strokes.get(strokes.size() - 1).getPath().lineTo(x, y);
				historic.get(historic.size() - 1).getPoints().add(new Point(x, y, strokeWidth, false));
				break;
			default:
				// Unhandled actions such as ACTION_CANCEL skip the redraw and report the event as
				// not consumed.
				return false;
		}
		invalidate();
		// Returning true on ACTION_DOWN is what makes Android deliver the later MOVE and UP events
		// of the gesture here.
		return true;
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
		drawStrokes(canvas);
	}

	private void drawStrokes(Canvas canvas)
	{
		for (Stroke stroke : strokes)
		{
			paint.setStrokeWidth(stroke.getStroke());
			canvas.drawPath(stroke.getPath(), paint);
		}
	}

	/**
	 * Saves the signature; with no stroke drawn yet there is nothing to save and nothing happens.
	 */
	@Override
	public void start()
	{
		if (historic.isEmpty())
		{
			return;
		}

		// A new ARGB_8888 bitmap starts fully transparent, so only the strokes are opaque in the
		// PNG.
		Bitmap image = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
		drawStrokes(new Canvas(image));

		int relativeX = 0;
		int relativeY = 0;
		if (crop)
		{
			Rect bounds = strokeBounds();
			// intersect clips the box to the bitmap and returns false when they do not overlap;
			// the full image and a (0,0) offset are then kept. Example: points from (40,60) to
			// (200,120) with width 6 give a 172x72 crop at offset (34,54).
			if (bounds.intersect(0, 0, image.getWidth(), image.getHeight()))
			{
				image = Bitmap.createBitmap(image, bounds.left, bounds.top, bounds.width(), bounds.height());
				relativeX = bounds.left;
				relativeY = bounds.top;
			}
		}

		try (FileOutputStream out = new FileOutputStream(savePath))
		{
			// PNG is lossless, so the quality argument 100 has no effect.
			image.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		catch (IOException e)
		{
			Logger.logException(e);
			if (actionListener != null)
			{
				actionListener.onErrorSaving(ERROR_SAVING);
			}
			// Returning here means a failed write never also reports success.
			return;
		}

		if (actionListener != null)
		{
			// The image passed on is the cropped bitmap when cropping applied.
			actionListener.onSuccessSaving(new SignedImage(savePath, image, relativeX, relativeY, historic));
		}
	}

	/**
	 * The box around every recorded point, widened by the stroke width on each side.
	 */
	private Rect strokeBounds()
	{
		// Starting at the extremes lets the first point set all four edges; -Float.MAX_VALUE is
		// used because Float.MIN_VALUE is the smallest positive float.
		float left = Float.MAX_VALUE;
		float top = Float.MAX_VALUE;
		float right = -Float.MAX_VALUE;
		float bottom = -Float.MAX_VALUE;
		for (SignPath signPath : historic)
		{
			for (Point point : signPath.getPoints())
			{
				left = Math.min(left, point.x);
				top = Math.min(top, point.y);
				right = Math.max(right, point.x);
				bottom = Math.max(bottom, point.y);
			}
		}
		// Left and top are truncated and right and bottom rounded up with ceil, so fractional
		// edges do not cut off the right or bottom of a line.
		return new Rect((int) (left - strokeWidth), (int) (top - strokeWidth), (int) Math.ceil(right + strokeWidth), (int) Math.ceil(bottom + strokeWidth));
	}

	@Override
	public void setSavePath(String path)
	{
		savePath = path;
	}

	@Override
	public void setCrop(boolean cropEnabled)
	{
		crop = cropEnabled;
	}

	/**
	 * New lists, so a SignedImage already handed on keeps its strokes.
	 */
	@Override
	public void clear()
	{
		strokes = new ArrayList<>();
		historic = new ArrayList<>();
		// Redraws the now-empty surface.
		invalidate();
	}

	@Override
	public void cancel()
	{
		if (actionListener != null)
		{
			// Only notifies; the drawn strokes stay until clear().
			actionListener.onUserCancel();
		}
	}

	@Override
	public void setHandSignActionListener(SignActionListener actionListener)
	{
		this.actionListener = actionListener;
	}
}
