/*
 * Runs a camera preview inside a fragment, takes a JPEG picture, writes it to the file path given
 * in the arguments, then shows the saved image with retake and accept buttons. onResume opens the
 * camera, and configureCamera picks sizes and calls applyCameraSettings, which starts the preview;
 * onPause releases the camera again. The capturing flag decides whether the preview is restarted
 * when the surface changes or settings are applied. showPreview and showCapturedImage switch
 * between the two modes by swapping the capture button's text and listener, and accept hands the
 * path and the kept bytes to the host activity.
 */
package app.capture;

import android.hardware.Camera;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import app.ids.LayoutIds;
import app.ids.ResourceIds;
import app.ids.StringIds;

import app.callback.ImageSaveListener;

import com.valnomex.esigna.mobile.crypto.handsign.widgets.AspectRatioLayout;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;

import app.util.media.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

public class CameraFragment extends Fragment implements Camera.PictureCallback, SurfaceHolder.Callback
{
	/**
	 * Static, so every instance shares these bounds; onCreateView sets them from the arguments,
	 * and configureCamera uses them as the inclusive range for the picture width.
	 */
	private static int minWidth;
	private static int maxWidth;
	/**
	 * Static as well; onCreateView sets it, and every view lookup in this class goes through it,
	 * including those in configureCamera and applyCameraSettings.
	 */
	private static View rootView;
	private AspectRatioLayout aspectLayout;
	private Camera camera;
	private ImageView previewImage;
	private SurfaceView surfaceView;
	private TextView captureButton;
	private TextView acceptButton;
	/**
	 * Bytes of the last picture that was written to filePath; null until then, and set back to
	 * null when writing fails, in which case accept does nothing.
	 */
	private byte[] pictureData;
	/**
	 * True in preview mode. startCameraPreview and surfaceChanged check it before calling
	 * startPreview, and onSaveInstanceState saves it.
	 */
	private boolean capturing;
	/**
	 * Blocks a second takePicture until onPictureTaken runs; onPause also clears it so capture
	 * works again after a resume.
	 */
	private boolean takingPicture;
	private int pictureHeight;
	private int pictureWidth;
	private int previewWidth;
	private int previewHeight;
	/**
	 * Read and edited in configureCamera and written back by applyCameraSettings, so
	 * applyCameraSettings needs configureCamera to have run first.
	 */
	private Camera.Parameters cameraParams;
	/**
	 * Target file from the "fileName" argument; onPictureTaken writes it and showCapturedImage
	 * loads it back.
	 */
	private String filePath;


	/**
	 * Only the JPEG callback is passed, so onPictureTaken gets compressed bytes. Nothing happens
	 * while the camera is released or still taking the last picture.
	 */
	private void takePicture()
	{
		if (camera != null && !takingPicture)
		{
			takingPicture = true;
			camera.takePicture(null, null, CameraFragment.this);
		}
	}


	/**
	 * Called from onCreateView, and from showPreview when no camera is open. Registering this
	 * fragment as the surface callback lets surfaceChanged attach the preview once the surface has
	 * a size.
	 */
	private void setupViews()
	{
		previewImage = (ImageView) rootView.findViewById(ResourceIds.previewImage);
		previewImage.setVisibility(View.GONE);

		surfaceView = (SurfaceView) rootView.findViewById(ResourceIds.surfaceView);
		surfaceView.getHolder().addCallback(CameraFragment.this);

		captureButton = (TextView) rootView.findViewById(ResourceIds.captureButton);
		captureButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				takePicture();
			}
		});

		acceptButton = (TextView) rootView.findViewById(ResourceIds.acceptButton);
		acceptButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Clicks on accept are ignored until a picture has been written.
				if (pictureData != null)
				{
					if (getActivity() instanceof ImageSaveListener)
					{
						((ImageSaveListener) getActivity()).onImageData(filePath, pictureData);
					}
					else
					{
						throw new RuntimeException("Activity must implement CapturedImageListener");
					}
				}
			}
		});

		// Starts in preview mode, so the first surfaceChanged or startCameraPreview starts the
		// preview.
		capturing = true;
	}


	/**
	 * Picks the picture size first, then a preview size of the same aspect, then applies both. If
	 * no size matches, the first size the camera lists is used.
	 */
	private void configureCamera()
	{
		// Needs an open camera; onResume calls this right after Camera.open.
		cameraParams = camera.getParameters();

		List<Camera.Size> sizes = cameraParams.getSupportedPictureSizes();
		pictureWidth = sizes.get(0).width;
		pictureHeight = sizes.get(0).height;

		for (Camera.Size size : sizes)
		{
			// Takes the first size, in the camera's own order, whose width lies in the range; e.g.
			// with 1500 to 2500 and sizes 4000x3000, 1920x1080, 1600x1200, it picks 1920x1080.
			if (size.width >= minWidth && size.width <= maxWidth)
			{
				pictureWidth = size.width;
				pictureHeight = size.height;
				break;
			}
		}

		Logger.log("e", "W: " + pictureWidth + " || H: " + pictureHeight);

		sizes = cameraParams.getSupportedPreviewSizes();
		previewWidth = sizes.get(0).width;
		previewHeight = sizes.get(0).height;

		for (Camera.Size size : sizes)
		{
			int aspectRatioWidth = size.width;
			int aspectRatioHeight = size.height;

			// Exact float comparison: for a 1920x1080 picture, a 1280x720 preview matches because
			// both divisions round 16/9 to the same float, while a ratio only close to it does not
			// match.
			float currentAspectRatio = (float) aspectRatioWidth / aspectRatioHeight;
			float pictureAspectRatio = (float) pictureWidth / pictureHeight;

			if (currentAspectRatio == pictureAspectRatio)
			{
				previewWidth = aspectRatioWidth;
				previewHeight = aspectRatioHeight;
				break;
			}
		}

		final View frame = rootView.findViewById(ResourceIds.frameId);

		// Once laid out, size the frame to a 160:200 width-to-height ratio
		frame.post(new Runnable()
		{
			@Override
			public void run()
			{
				// Multiplies before dividing so the integer result keeps its precision, e.g.
				// height 1000 gives 160000 / 200 = 800.
				int width = frame.getHeight() * 160 / 200;
				Logger.log("e", "frameWidth: " + width);
				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) frame.getLayoutParams();
				params.width = width;
				frame.setLayoutParams(params);
				frame.invalidate();
			}
		});

		// Continuous focus is set only where the camera offers it, since setParameters rejects
		// any other mode; otherwise the camera keeps its own.
		try
		{
			if (cameraParams.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE))
			{
				cameraParams.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
			}
		}
		catch (Exception e)
		{
			Logger.log("e", "No tengo autofocus");
			Logger.log("e", Log.getStackTraceString(e));
		}

		// JPEG quality on the camera's 1 to 100 scale; it takes effect only when
		// applyCameraSettings calls setParameters.
		cameraParams.setJpegQuality(70);

		applyCameraSettings();
	}


	/**
	 * The keys stored here are the ones onCreateView reads back.
	 */
	public static CameraFragment newInstance(String fileName, int minWidth, int maxWidth)
	{
		CameraFragment fragment  = new CameraFragment();
		Bundle bnd = new Bundle();
		bnd.putString("fileName", fileName);
		bnd.putInt("minWidth", minWidth);
		bnd.putInt("maxWidth", maxWidth);

		fragment.setArguments(bnd);
		return fragment;
	}


	/**
	 * Returns to preview mode: hides the captured image and accept, shows the aspect layout,
	 * restarts the preview and points the capture button back at takePicture. It uses
	 * aspectLayout, which applyCameraSettings sets.
	 */
	private void showPreview()
	{
		if (camera != null)
		{
			capturing = true;
			previewImage.setRotation(0);
			previewImage.setVisibility(View.GONE);
			acceptButton.setVisibility(View.GONE);
			aspectLayout.setVisibility(View.VISIBLE);
			camera.startPreview();

			captureButton.setText(StringIds.takePicture);
			captureButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					takePicture();
				}
			});
		}
		else
		{
			// With no open camera there is nothing to preview, so only the views and listeners are
			// set up again.
			setupViews();
		}
	}


	private void showCapturedImage()
	{
		if (camera != null)
		{
			capturing = false;
			// NO_STORE keeps the bitmap out of Picasso's memory cache, so a later picture written
			// to the same path is loaded from the file and not from that cache.
			Picasso.with(getActivity()).load(new File(filePath)).memoryPolicy(MemoryPolicy.NO_STORE).into(previewImage);
			// Setting capturing to false above keeps surfaceChanged from restarting the preview
			// while the still image is shown.
			camera.stopPreview();
			aspectLayout.setVisibility(View.GONE);
			previewImage.setVisibility(View.VISIBLE);
			acceptButton.setVisibility(View.VISIBLE);
			captureButton.setText(StringIds.retake);
			// In this mode the capture button acts as retake and goes back to the preview.
			captureButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					showPreview();
				}
			});
		}
	}


	/**
	 * Attaches the surface holder and starts the preview only in preview mode; an IOException is
	 * only logged.
	 */
	private void startCameraPreview()
	{
		try
		{
			camera.setPreviewDisplay(surfaceView.getHolder());

			if (capturing)
			{
				camera.startPreview();
			}
		}
		catch (IOException e)
		{
			Logger.log("e", Log.getStackTraceString(e));
		}
	}

	public void applyCameraSettings()
	{
		// Sets display orientation 0, then writes the sizes chosen in configureCamera.
		// aspectLayout is looked up here, so showPreview and showCapturedImage rely on this method
		// having run.
		camera.setDisplayOrientation(0);

		cameraParams.setPictureSize(pictureWidth, pictureHeight);
		cameraParams.setPreviewSize(previewWidth, previewHeight);

		Logger.log("e", "picture size: " + cameraParams.getPictureSize().width + "x" + cameraParams.getPictureSize().height);
		Logger.log("e", "preview size: " + cameraParams.getPreviewSize().width + "x" + cameraParams.getPreviewSize().height);

		// One setParameters call applies every change from configureCamera together: both sizes,
		// the focus mode and the JPEG quality.
		camera.setParameters(cameraParams);

		// Ratio of the picture, not of the preview, e.g. 1920x1080 gives about 1.78 for the
		// layout.
		float aspectRatio = (float) pictureWidth / pictureHeight;

		aspectLayout = (AspectRatioLayout) rootView.findViewById(ResourceIds.aspectLayout);
		aspectLayout.setAspectRatio(aspectRatio);

		startCameraPreview();
	}


	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Runs only when the fragment is being restored from saved state.
		if (savedInstanceState != null)
		{
			// If the flag is missing, the fragment counts as capturing only when no picture exists
			// yet. A process that was killed has no view yet; onCreateView sets it up.
			capturing = savedInstanceState.getBoolean("is_capturing", pictureData == null);
			if (pictureData != null)
			{
				showCapturedImage();
			}
			else if (rootView != null)
			{
				showPreview();
			}
		}
	}


	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
	{
		// Assigned to the static field, so it holds the view of the latest fragment that was
		// inflated.
		rootView = inflater.inflate(LayoutIds.cameraLayout, container, false);

		if (isAdded())
		{
			Bundle bnd = getArguments();
			filePath = bnd.getString("fileName");
			// Defaults of 1500 and 2500 are used when the arguments lack these keys.
			minWidth = bnd.getInt("minWidth", 1500);
			maxWidth = bnd.getInt("maxWidth", 2500);

			setupViews();
		}

		return rootView;
	}


	@Override
	public void onPause()
	{
		super.onPause();

		// Releasing and nulling the camera makes onResume open it again and makes showPreview and
		// showCapturedImage skip their camera work in the meantime.
		if (camera != null)
		{
			camera.release();
			camera = null;
			takingPicture = false;
		}
	}


	/**
	 * Each call overwrites filePath and keeps the bytes for accept. If no data arrives, a toast is
	 * shown instead; if the file cannot be written, the bytes are dropped, a toast is shown and the
	 * preview comes back.
	 */
	@Override
	public void onPictureTaken(byte[] data, Camera camera)
	{
		// Cleared first, so a new picture can be taken even when the data is missing or the write
		// fails.
		takingPicture = false;
		FileOutputStream fos = null;
		if (data != null)
		{
			try
			{
				fos = new FileOutputStream(filePath);

				// Kept before the write; the catch sets it back to null, so accept never sends
				// bytes that failed to save.
				pictureData = data;
				fos.write(pictureData);
				Logger.print("Guardando foto");
				// Runs only after the write, since showCapturedImage loads the image from
				// filePath.
				showCapturedImage();
			}catch (Exception e)
			{
				Logger.log("e", Log.getStackTraceString(e));
				pictureData = null;
				Toast.makeText(getActivity(), StringIds.noImage, Toast.LENGTH_SHORT).show();
				showPreview();
			}
			finally
			{
				// Closes the stream on both paths; an error while closing is only logged.
				try
				{
					if (fos != null)
						fos.close();
				}
				catch (IOException e)
				{
					Logger.log("e", Log.getStackTraceString(e));
				}
			}
		}
		else
		{
			// With no data the fragment stays in preview mode, and takingPicture is already
			// cleared.
			Toast.makeText(getActivity(), StringIds.noImage, Toast.LENGTH_SHORT).show();
		}
	}


	@Override
	public void onResume()
	{
		super.onResume();

		if (camera == null)
		{
			try
			{
				// Camera.open without an id opens the first back-facing camera; any failure in
				// opening or configuring is logged and shown as a toast.
				camera = Camera.open();
				configureCamera();
			}
			catch (Exception ex)
			{
				Logger.log("e", Log.getStackTraceString(ex));
				Toast.makeText(getActivity(), StringIds.cameraError, Toast.LENGTH_LONG).show();
			}
		}
	}


	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		// onCreate reads this key back when the fragment is recreated.
		outState.putBoolean("is_capturing", capturing);
	}


	/**
	 * Nothing is done here; surfaceChanged, which follows creation, attaches the preview.
	 */
	@Override
	public void surfaceCreated(SurfaceHolder holder)
	{

	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
	{
		// The preview is restarted only in preview mode; the toast is shown only while the
		// fragment is added, since getActivity is needed for it.
		if (camera != null)
		{
			try
			{
				camera.setPreviewDisplay(holder);

				if (capturing)
				{
					camera.startPreview();
				}
			}
			catch (IOException e)
			{
				if (isAdded())
				{
					Toast.makeText(getActivity(), "Unable to start camera preview.", Toast.LENGTH_LONG).show();
				}
			}
		}
	}


	/**
	 * Nothing to do here; the camera is released in onPause.
	 */
	@Override
	public void surfaceDestroyed(SurfaceHolder holder)
	{

	}
}
