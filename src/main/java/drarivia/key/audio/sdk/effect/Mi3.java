package drarivia.key.audio.sdk.effect;

import drarivia.key.audio.sdk.comm.AudioComm;

/**
 * Xiaomi Mi3: its headset output clips at full volume, so the channel plays at 80% of the maximum.
 */
public class Mi3 {
	private static double saved = -1;

	public static void set() {
		if (saved < 0) saved = AudioComm.SET_VOL_FACTOR;
		AudioComm.SET_VOL_FACTOR = 0.8;
	}

	public static void restore() {
		if (saved >= 0) AudioComm.SET_VOL_FACTOR = saved;
		saved = -1;
	}
}
