package drarivia.key.audio.sdk.log;

import android.util.Log;

/**
 * The SDK's logger. Messages go to the Android log only while DEBUG is on.
 */
public class L {
	public static boolean DEBUG = false;

	public static void d(String tag, String msg) {
		if (DEBUG) Log.d(tag, msg);
	}
}
