package drarivia.key.audio.sdk.effect;

import android.media.AudioManager;

/**
 * HTC One X: turns Beats Audio off.
 */
public class HTCOneX {
	private static final VendorParameter P = new VendorParameter("beats_audio");

	public static void set(AudioManager am) {
		P.set(am);
	}

	public static void restore() {
		P.restore();
	}
}
