package com.valnomex.esigna.mobile.crypto.handsign.ui;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import app.callback.SignActionListener;
import app.callback.SignInfoListener;
import app.capture.HandSignFragment;
import app.util.media.ComponentRegistry;

import com.valnomex.esigna.mobile.box.R;
import com.valnomex.esigna.mobile.crypto.handsign.model.SignedImage;

import java.io.File;

/**
 * Lets the user hand-sign over the image file in the "image" extra, with the "name" extra shown as
 * the instructions, and hands the outcome to the listeners that ComponentRegistry holds (each is
 * used once). With "mustFinishActivity" the screen closes after saving; a cancel always closes it.
 */
public class HandSignActivity extends AppCompatActivity implements SignActionListener
{
	private boolean mustFinishActivity;
	private SignActionListener listener;
	private SignInfoListener infoListener;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_handsign);

		mustFinishActivity = getIntent().getBooleanExtra("mustFinishActivity", false);

		if (savedInstanceState == null)
		{
			String path = new File(getCacheDir(), System.currentTimeMillis() + ".png").getAbsolutePath();
			HandSignFragment fragment = HandSignFragment.newInstance(getIntent().getStringExtra("image"), path,
				getIntent().getStringExtra("name"), false);
			getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment, "HandSignFragment").commit();
		}
	}

	@Override
	public void onSuccessSaving(SignedImage signedImage)
	{
		takeListeners();
		if (listener != null)
		{
			listener.onSuccessSaving(signedImage);
		}
		if (infoListener != null)
		{
			infoListener.onSignInfoComplete(signedImage.getImage());
		}
		if (mustFinishActivity)
		{
			finish();
		}
	}

	@Override
	public void onErrorSaving(int errorCode)
	{
		takeListeners();
		if (listener != null)
		{
			listener.onErrorSaving(errorCode);
		}
		if (infoListener != null)
		{
			infoListener.onSignInfoError(String.valueOf(errorCode));
		}
		if (mustFinishActivity)
		{
			finish();
		}
	}

	@Override
	public void onUserCancel()
	{
		takeListeners();
		if (listener != null)
		{
			listener.onUserCancel();
		}
		if (infoListener != null)
		{
			infoListener.onSignInfoError("201");
		}
		finish();
	}

	@Override
	public void onBackPressed()
	{
		onUserCancel();
	}

	/**
	 * Takes both listeners out of the registry, so that an answer never reaches the caller of an
	 * earlier signature.
	 */
	private void takeListeners()
	{
		listener = ComponentRegistry.getSignActionListener();
		infoListener = ComponentRegistry.getSignInfoListener();
		ComponentRegistry.setSignActionListener(null);
		ComponentRegistry.setSignInfoListener(null);
	}
}
