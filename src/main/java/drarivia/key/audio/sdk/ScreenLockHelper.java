package drarivia.key.audio.sdk;

import android.content.Context;
import android.os.PowerManager;

/**
 * Keeps the device awake while the audio channel is open, so playback and recording are not cut
 * by the screen going off.
 */
public class ScreenLockHelper {
	private static ScreenLockHelper instance;
	private PowerManager.WakeLock mWakeLock;

	private ScreenLockHelper(Context ctx) {
		// Without a context (a device closed before it was ever opened) there is no wake lock.
		if (ctx == null) return;
		PowerManager pm = (PowerManager) ctx.getApplicationContext().getSystemService(Context.POWER_SERVICE);
		mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "AudioKey:comm");
		mWakeLock.setReferenceCounted(false);
	}

	public static synchronized ScreenLockHelper getInstance(Context ctx) {
		if (instance == null || instance.mWakeLock == null) instance = new ScreenLockHelper(ctx);
		return instance;
	}

	public void keepAwake() {
		if (!mWakeLock.isHeld()) mWakeLock.acquire();
	}

	public void stopAwake() {
		if (mWakeLock != null && mWakeLock.isHeld()) mWakeLock.release();
	}
}
