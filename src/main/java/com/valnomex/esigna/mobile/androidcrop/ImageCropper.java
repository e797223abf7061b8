package com.valnomex.esigna.mobile.androidcrop;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

/**
 * Builds the request for CropImageActivity: the picture to crop, the file for the cropped part, the
 * box's aspect ratio and whether the box may be turned. The result comes back to the activity's
 * onActivityResult with REQUEST_CROP.
 */
public class ImageCropper
{
	public static final int REQUEST_CROP = 6709;
	static final String EXTRA_ASPECT_X = "aspect_x";
	static final String EXTRA_ASPECT_Y = "aspect_y";
	static final String EXTRA_ROTATABLE = "rotatable";

	private final Intent cropIntent = new Intent();

	private ImageCropper(Uri source, Uri destination)
	{
		cropIntent.setData(source);
		cropIntent.putExtra(MediaStore.EXTRA_OUTPUT, destination);
	}

	public static ImageCropper of(Uri source, Uri destination)
	{
		return new ImageCropper(source, destination);
	}

	public ImageCropper withAspectRatio(int x, int y)
	{
		cropIntent.putExtra(EXTRA_ASPECT_X, x);
		cropIntent.putExtra(EXTRA_ASPECT_Y, y);
		return this;
	}

	public ImageCropper setRotatable(boolean rotatable)
	{
		cropIntent.putExtra(EXTRA_ROTATABLE, rotatable);
		return this;
	}

	public void start(Activity activity)
	{
		cropIntent.setClass(activity, CropImageActivity.class);
		activity.startActivityForResult(cropIntent, REQUEST_CROP);
	}
}
