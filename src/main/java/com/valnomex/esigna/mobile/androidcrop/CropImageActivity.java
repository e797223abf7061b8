package com.valnomex.esigna.mobile.androidcrop;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;

import app.util.media.Logger;

import com.valnomex.esigna.mobile.box.R;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Shows the picture with a crop box. Done writes the boxed part as PNG to the output file and
 * answers RESULT_OK with the box in picture pixels (x_position, y_position, right_position,
 * bottom_position); Cancel, Back, an unreadable picture or a failed write answer RESULT_CANCELED.
 */
public class CropImageActivity extends CropLifecycleActivity
{
	private RotatedBitmap rotatedBitmap;
	private CropImageView imageView;
	private Uri saveUri;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		setTheme(CropStyleIds.cropTheme);
		super.onCreate(savedInstanceState);
		setContentView(CropLayoutIds.cropActivity);
		setTitle(CropStringIds.cropTitle);

		Intent intent = getIntent();
		saveUri = intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		Bitmap bitmap = BitmapFactory.decodeFile(intent.getData().getPath());
		if (bitmap == null)
		{
			finish();
			return;
		}
		// Pictures are shown as stored; the rotation stays 0.
		rotatedBitmap = new RotatedBitmap(bitmap, 0);

		imageView = (CropImageView) findViewById(CropViewIds.cropImageView);
		imageView.setImage(rotatedBitmap, intent.getIntExtra(ImageCropper.EXTRA_ASPECT_X, 1), intent.getIntExtra(ImageCropper.EXTRA_ASPECT_Y, 1));

		Button doneButton = (Button) findViewById(CropViewIds.cropDoneButton);
		doneButton.setText(CropStringIds.cropOkLabel);
		doneButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				saveCrop();
			}
		});

		Button cancelButton = (Button) findViewById(R.id.crop_cancel);
		cancelButton.setText(CropStringIds.cropCancelLabel);
		cancelButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				setResult(RESULT_CANCELED);
				finish();
			}
		});

		View rotateButton = findViewById(CropViewIds.cropRotateButton);
		rotateButton.setVisibility(intent.getBooleanExtra(ImageCropper.EXTRA_ROTATABLE, false) ? View.VISIBLE : View.GONE);
		rotateButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				imageView.rotateBox();
			}
		});
	}

	private void saveCrop()
	{
		Rect box = imageView.getCropRect();
		Bitmap cropped = Bitmap.createBitmap(rotatedBitmap.getBitmap(), box.left, box.top, box.width(), box.height());
		try (FileOutputStream out = new FileOutputStream(saveUri.getPath()))
		{
			cropped.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		catch (IOException e)
		{
			Logger.logException(e);
			setResult(RESULT_CANCELED);
			finish();
			return;
		}

		Intent result = new Intent();
		result.setData(saveUri);
		result.putExtra("x_position", box.left);
		result.putExtra("y_position", box.top);
		result.putExtra("right_position", box.right);
		result.putExtra("bottom_position", box.bottom);
		setResult(RESULT_OK, result);
		finish();
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		if (rotatedBitmap != null)
		{
			rotatedBitmap.recycle();
		}
	}
}
