/*
 * Applies per-device audio effect tweaks and later undoes them, choosing the effect classes from
 * Build.MANUFACTURER, or from Build.BRAND for Coolpad. set and restore test the same branches in
 * the same order, so each tweak applied by set has a matching restore, and any new branch belongs
 * in both. The public INVALID flag turns both methods into no-ops.
 */
package drarivia.key.audio.sdk;

import android.content.Context;
import android.media.AudioManager;
import android.os.Build;

import drarivia.key.audio.sdk.effect.HM1;
import drarivia.key.audio.sdk.effect.HTCOneX;
import drarivia.key.audio.sdk.effect.HuaWeiMT7;
import drarivia.key.audio.sdk.effect.HuaWeiP6;
import drarivia.key.audio.sdk.effect.Mi2;
import drarivia.key.audio.sdk.effect.Mi2A;
import drarivia.key.audio.sdk.effect.Mi3;
import drarivia.key.audio.sdk.log.L;

public class AudioEffectSetting {
	public static boolean INVALID = false;

	public static void set(Context ctx) {
		if (INVALID) return;

		AudioManager audiomanager = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
		// An exception from any call ends its branch early and is dropped, so the remaining effect
		// classes in that branch are not applied.
		try {
			String mf = Build.MANUFACTURER;
			if (mf.equalsIgnoreCase("Xiaomi")) {
				Mi2.set(ctx);
				Mi2A.set(audiomanager);
				Mi3.set();
				HM1.set(audiomanager);
			} else if (mf.contains("HTC")) {
				HTCOneX.set(audiomanager);
			} else if (mf.equalsIgnoreCase("Huawei")) {
				HuaWeiP6.set(ctx);
				HuaWeiMT7.set(ctx);
			} else if (Build.BRAND.equalsIgnoreCase("Coolpad")) {
				Mi2.set(ctx);
			}
		} catch (Exception e) {
		}
	}

	public static void restore() {
		if (INVALID) return;

		try {
			String mf = Build.MANUFACTURER;
			if (mf.equalsIgnoreCase("Xiaomi")) {
				Mi2.restore();
				Mi2A.restore();
				Mi3.restore();
				HM1.restore();
			} else if (mf.contains("HTC")) {
				HTCOneX.restore();
			} else if (mf.equalsIgnoreCase("Huawei")) {
				HuaWeiP6.restore();
				HuaWeiMT7.restore();
			} else if (Build.BRAND.equalsIgnoreCase("Coolpad")) {
				Mi2.restore();
			}
		} catch (Exception e) {
		}
	}

	private static void log(String msg) {
		L.d(AudioEffectSetting.class.getSimpleName(), msg);
	}
}
