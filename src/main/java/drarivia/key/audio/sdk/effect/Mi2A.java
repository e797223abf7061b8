package drarivia.key.audio.sdk.effect;

import android.media.AudioManager;

/**
 * Xiaomi Mi2A: turns the MiSound enhancement off.
 */
public class Mi2A {
	private static final VendorParameter P = new VendorParameter("mi_sound");

	public static void set(AudioManager am) {
		P.set(am);
	}

	public static void restore() {
		P.restore();
	}
}
