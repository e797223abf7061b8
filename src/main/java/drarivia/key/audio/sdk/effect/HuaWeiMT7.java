package drarivia.key.audio.sdk.effect;

import android.content.Context;
import android.media.AudioManager;

/**
 * Huawei MT7: turns the DTS sound effect off.
 */
public class HuaWeiMT7 {
	private static final VendorParameter P = new VendorParameter("dts_effect");

	public static void set(Context ctx) {
		P.set((AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE));
	}

	public static void restore() {
		P.restore();
	}
}
