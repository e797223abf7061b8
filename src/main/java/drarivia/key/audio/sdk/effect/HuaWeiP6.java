package drarivia.key.audio.sdk.effect;

import android.content.Context;
import android.media.AudioManager;

/**
 * Huawei P6: turns the SWS sound effect off.
 */
public class HuaWeiP6 {
	private static final VendorParameter P = new VendorParameter("sws_effect");

	public static void set(Context ctx) {
		P.set((AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE));
	}

	public static void restore() {
		P.restore();
	}
}
