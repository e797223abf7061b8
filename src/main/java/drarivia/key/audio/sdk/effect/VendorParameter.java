package drarivia.key.audio.sdk.effect;

import android.media.AudioManager;

/**
 * One vendor audio parameter (a sound enhancement on the headset output) that is switched off
 * while the key talks and put back to the value it had afterwards.
 */
class VendorParameter {
	private final String key;
	private AudioManager am;
	private String saved;

	VendorParameter(String key) {
		this.key = key;
	}

	void set(AudioManager am) {
		this.am = am;
		// getParameters answers "key=value", or an empty text when the device has no such key
		saved = am.getParameters(key);
		am.setParameters(key + "=off");
	}

	void restore() {
		if (am != null && saved != null && saved.startsWith(key + "=")) am.setParameters(saved);
		saved = null;
	}
}
