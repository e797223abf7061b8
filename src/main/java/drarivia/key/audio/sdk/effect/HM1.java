package drarivia.key.audio.sdk.effect;

import android.media.AudioManager;

/**
 * Xiaomi HM1: turns the headset equalizer off.
 */
public class HM1 {
	private static final VendorParameter P = new VendorParameter("hm_headset_eq");

	public static void set(AudioManager am) {
		P.set(am);
	}

	public static void restore() {
		P.restore();
	}
}
