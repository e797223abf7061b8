package drarivia.key.audio.sdk.comm;

import drarivia.key.audio.sdk.AudioKeyExcep;

/**
 * A way of playing data to the key. AudioComm calls onCreate once, then for each send onPrePlay,
 * onPlay, onPostPlay and onPostSend, and onDestroy when the channel closes.
 */
public interface IAudioPlayer {
	void onCreate() throws AudioKeyExcep;

	void onDestroy();

	void onPrePlay(byte[] data, int len) throws AudioKeyExcep;

	void onPlay(byte[] data, int len) throws AudioKeyExcep;

	void onPostPlay();

	void onPostSend();
}
