/*
 * Demo host for the hand-signature fragment. It reads the image, the output path and a capture
 * flag from the intent, with the path defaulting to a cache file, then shows HandSignFragment. The
 * callbacks swap fragments in the same container. A captured picture brings a new signing fragment
 * with capture off. A successful save brings a fragment that shows the saved image with a text
 * dump of the strokes. Errors and cancellation show toasts.
 */
package com.valnomex.esigna.mobile.box.activities;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.valnomex.esigna.mobile.box.R;
import com.valnomex.esigna.mobile.crypto.handsign.model.Point;
import com.valnomex.esigna.mobile.crypto.handsign.model.SignPath;
import com.valnomex.esigna.mobile.crypto.handsign.model.SignedImage;
import com.squareup.picasso.Picasso;

import java.io.File;

import app.callback.SignActionListener;
import app.callback.ImageSaveListener;
import app.capture.HandSignFragment;
import app.support.UiUtils;

public class HandSignDemoActivity extends AppCompatActivity implements SignActionListener, ImageSaveListener
{
	/**
	 * Shared by the first fragment and by any fragment created after a capture, so both write to
	 * the same file.
	 */
	private String path;
	/**
	 * Always empty here; it is passed on as the instructions argument.
	 */
	private String instruccions;

	@Override protected void onCreate(Bundle savedInstanceState)
	{
		// Set before super.onCreate. Tablets follow the user's orientation, and phones are held in
		// landscape.
		setRequestedOrientation(UiUtils.isTablet(getApplicationContext()) ? ActivityInfo.SCREEN_ORIENTATION_USER : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_handsign);

		setTitle(R.string.app_name);

		Intent intent = getIntent();
		final String image = intent.getStringExtra("image");
		path = intent.getStringExtra("path");
		instruccions = "";

		boolean useCapture = intent.getBooleanExtra("useCapture", false);

		if(path == null)
		{
			// With no path extra, the output goes to a cache-dir file named by currentTimeMillis
			// plus ".jpg".
			path = new File(getCacheDir(), System.currentTimeMillis() + ".jpg").getAbsolutePath();
		}

		// The capture flag defaults to false when the extra is absent. replace also discards a
		// fragment restored after recreation.
		HandSignFragment fragment = HandSignFragment.newInstance(image, path, instruccions, useCapture);
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		transaction.replace(R.id.container, fragment, "HandSignFragment");
		transaction.commit();
	}

	@Override public void onSuccessSaving(SignedImage image)
	{
		// The dump has a header line per stroke, numbered from 0 ("Trazo 0", "Trazo 1", ...). Each
		// point of a stroke follows on its own line as "(x , y) -> millis", e.g. "(3 , 4) -> 120".
		StringBuilder content = new StringBuilder();

		int i = 0;
		for(SignPath signPath : image.getHistoric())
		{
			content.append("\nTrazo ".concat(String.valueOf(i)).concat("\n"));

			for(Point point : signPath.getPoints())
			{
				content.append(
					"(".concat(String.valueOf(point.x)).concat(" , ").concat(String.valueOf(point.y)).concat(")")
						.concat(" -> ").concat(String.valueOf(point.millis)).concat("\n"));

			}
			i++;
		}

		// The saved path and the dump travel as fragment arguments, so they survive recreation
		// along with the fragment.
		SignedImageFragment fragment = SignedImageFragment.newInstance(image.getPath(), content.toString());
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		transaction.replace(R.id.container, fragment, "SignedImageFragment");
		transaction.commit();
	}

	/**
	 * A picture accepted in the capture becomes the image to sign over.
	 */
	@Override public void onImageData(String name, byte[] data)
	{
		// The picture is handed on by name, with capture turned off and the same output path as
		// before.
		HandSignFragment fragment = HandSignFragment.newInstance(name, path, instruccions, false);
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		transaction.replace(R.id.container, fragment, "HandSignFragment");
		transaction.commit();
	}

	@Override public void onErrorSaving(int errorCode)
	{
		// The raw error code is shown as is.
		Toast.makeText(this, "Error saving: " + errorCode, Toast.LENGTH_SHORT).show();
	}

	@Override public void onUserCancel()
	{
		Toast.makeText(this, "User cancel", Toast.LENGTH_SHORT).show();
	}

	public static class SignedImageFragment extends Fragment
	{
		/**
		 * The framework needs a public no-argument constructor to re-create the fragment, which is
		 * why data goes through newInstance arguments.
		 */
		public SignedImageFragment()
		{
		}

		public static SignedImageFragment newInstance(String path, String text)
		{
			SignedImageFragment fragment = new SignedImageFragment();

			Bundle args = new Bundle();
			args.putString("path", path);
			args.putString("text", text);
			fragment.setArguments(args);

			return fragment;
		}

		@Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
		{
			View view = inflater.inflate(R.layout.fragment_img, container, false);

			// When the fragment is not attached, the views are left unfilled, but the inflated
			// view is still returned.
			if(isAdded())
			{
				String path = getArguments().getString("path");
				String text = getArguments().getString("text");

				// Image
				ImageView image = (ImageView) view.findViewById(R.id.image);
				if(path != null)
				{
					// Picasso loads the file off the main thread and sets it on the view when
					// ready.
					Picasso.with(getActivity()).load(Uri.fromFile(new File(path))).into(image);
				}

				// Text
				TextView textView = (TextView) view.findViewById(R.id.text);
				// Each argument is checked on its own, so the fragment can show only the image or
				// only the text.
				if(text != null)
				{
					textView.setText(text);
				}
			}

			return view;
		}
	}
}
