package drarivia.key.audio.sdk.comm;

/**
 * Player for AudioComm.PLAYER_TYPE: 0 static, 1 stream with the minimum buffer (the default), 2
 * stream sized to the data, 3 minimum buffer without stopping, 4 stream with a 100 KiB buffer.
 */
public class AudioPlayerFactory {

	public static IAudioPlayer createPlayer(int type) {
		switch (type) {
		case 0:
			return AudioPlayerStatic.getInstance();
		case 2:
			return AudioPlayerStreamVarBuf.getInstance();
		case 3:
			return AudioPlayerStreamMinBuf_NoStop.getInstance();
		case 4:
			return AudioPlayerStream100Buf.getInstance();
		default:
			return AudioPlayerStreamMinBuf.getInstance();
		}
	}
}
