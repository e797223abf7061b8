/*
 * Launch screen that routes on a stored first-time flag. On first run, or when rebuilt from saved
 * state, it migrates old data, clears the flag and shows the splash layout. It then animates the
 * image after 400 ms and opens the tutorial after 2000 ms. Otherwise it migrates and goes straight
 * to MainActivity. Both delayed tasks are posted to one static Handler.
 */
package com.valnomex.esigna.mobile.box.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;

import com.valnomex.esigna.mobile.box.R;

import app.support.AppDataCleaner;
import app.support.PrefsStore;

public class SplashScreen extends OrientationActivity
{
	/**
	 * Static and bound to the looper of the thread that initializes the class. Its posted
	 * runnables keep a reference to the activity until they run.
	 */
	private static final Handler handler = new Handler();
	private View imageView;
	private AnimationSet animationSet;

	private void migrateIfNeeded()
	{
		PrefsStore store = PrefsStore.getInstance(context);
		// The version defaults to 1 when absent, so a fresh install also runs the cleanup once. A
		// stored 24 is cleared and set to 25; a stored 25 does nothing.
		int actual = store.getInt("version", 1);
		// Data from previous version is removed
		if(actual < 25)
		{
			// The new version is written after both clears, so it persists even if they remove
			// stored preferences.
			AppDataCleaner.clearCache(context);
			AppDataCleaner.clearAppData(context);
			PrefsStore.getInstance(context).putInt("version", 25);
		}
	}

	private void buildAnimations()
	{
		// true makes both child animations share the set's interpolator, and both run 400 ms from
		// the same start.
		animationSet = new AnimationSet(true);
		addSlideIn();
		addFadeIn();
	}

	private void startFirstRun()
	{
		migrateIfNeeded();
		setContentView(R.layout.activity_splash);
		// Cleared here, so the next launch without saved state skips the splash and goes straight
		// to MainActivity.
		PrefsStore.getInstance(getApplicationContext()).putBoolean("firstTime", false);
		scheduleTutorial();
		imageView = findViewById(R.id.image);
		buildAnimations();
		scheduleImageAnimation();
	}

	private void goToMain()
	{
		migrateIfNeeded();
		startActivity(new Intent(getApplicationContext(), MainActivity.class));
		finish();
	}

	private void goToTutorial()
	{
		startActivity(new Intent(getApplicationContext(), TutoActivity.class));
		finish();
	}

	public void addFadeIn()
	{
		Animation fadeInAnimation = new AlphaAnimation(0.0f, 1.0f);
		fadeInAnimation.setDuration(400);
		// Fill-after keeps the final alpha, so the image stays visible instead of snapping back
		// when the 400 ms end.
		fadeInAnimation.setFillAfter(true);
		fadeInAnimation.setFillEnabled(true);
		animationSet.addAnimation(fadeInAnimation);
	}

	public void addSlideIn()
	{
		// Y starts at 0.2 of the view's own height and ends at 0, while X stays put, so the image
		// slides up into place.
		TranslateAnimation slideInAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
			Animation.RELATIVE_TO_SELF, 0.2f, Animation.RELATIVE_TO_SELF, 0.0f);
		slideInAnimation.setDuration(400);
		slideInAnimation.setFillAfter(true);
		slideInAnimation.setFillEnabled(true);
		animationSet.addAnimation(slideInAnimation);
	}

	@Override public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		boolean firstRun = PrefsStore.getInstance(getApplicationContext()).getBoolean("firstTime", true);
		// First time opening application, or its splash rebuilt (e.g. by the orientation request)
		if(firstRun || savedInstanceState != null)
		{
			startFirstRun();
		}
		else
		{
			goToMain();
		}
	}

	private void scheduleTutorial()
	{
		// After 2000 ms, opens the tutorial unless the activity is finishing or was destroyed (a
		// rebuilt splash schedules its own).
		handler.postDelayed(new Runnable()
		{
			@Override public void run()
			{
				if(activity != null && !activity.isFinishing() && !activity.isDestroyed())
				{
					goToTutorial();
				}
			}
		}, 2000);
	}

	private void scheduleImageAnimation()
	{
		handler.postDelayed(new Runnable()
		{
			@Override public void run()
			{
				// Made visible in the same step the animation starts, so it appears with the set's
				// first frame, 400 ms after startFirstRun posted it.
				imageView.setVisibility(View.VISIBLE);
				imageView.startAnimation(animationSet);
			}
		}, 400);
	}
}
