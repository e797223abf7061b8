package drarivia.key.audio.sdk;

/**
 * Failure of an audio key operation; code is the SDK's error code.
 */
public class AudioKeyExcep extends Exception {
	public int code;

	public AudioKeyExcep(int code) {
		super("AudioKey error " + code);
		this.code = code;
	}
}
