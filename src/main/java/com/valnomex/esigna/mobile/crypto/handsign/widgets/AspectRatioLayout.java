package com.valnomex.esigna.mobile.crypto.handsign.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * A FrameLayout that shrinks one side so that width / height equals the aspect ratio it is given;
 * with no positive ratio it measures as a plain FrameLayout.
 */
public class AspectRatioLayout extends FrameLayout
{
	private float aspectRatio;

	public AspectRatioLayout(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public void setAspectRatio(float aspectRatio)
	{
		this.aspectRatio = aspectRatio;
		requestLayout();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		if (aspectRatio > 0)
		{
			int width = getMeasuredWidth();
			int height = getMeasuredHeight();

			if (width > height * aspectRatio)
			{
				width = (int) (height * aspectRatio);
			}
			else
			{
				height = (int) (width / aspectRatio);
			}
			super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
		}
	}
}
