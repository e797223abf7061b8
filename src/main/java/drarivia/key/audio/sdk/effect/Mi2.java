package drarivia.key.audio.sdk.effect;

import android.content.Context;
import android.media.AudioManager;

/**
 * Xiaomi Mi2 (also used for Coolpad): turns the headset sound effect off.
 */
public class Mi2 {
	private static final VendorParameter P = new VendorParameter("headset_effect");

	public static void set(Context ctx) {
		P.set((AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE));
	}

	public static void restore() {
		P.restore();
	}
}
