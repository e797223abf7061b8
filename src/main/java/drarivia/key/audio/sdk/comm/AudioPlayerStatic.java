/*
 * Plays one buffer through a single AudioTrack in static mode. The whole clip is written at once,
 * so the track's buffer is sized to fit it. onPrePlay builds the track sized to the data, onPlay
 * writes it and starts playback, and onPostSend releases the track, so every send builds a new
 * one. One shared instance comes from getInstance.
 */
package drarivia.key.audio.sdk.comm;

import android.media.AudioFormat;
import android.media.AudioTrack;

import drarivia.key.audio.sdk.AudioKeyExcep;
import drarivia.key.audio.sdk.log.L;

public class AudioPlayerStatic implements IAudioPlayer{
	public static int RATE = 44100;
	public static int CHANNEL = AudioFormat.CHANNEL_OUT_STEREO; // 立体声
	public static int FORMAT = AudioFormat.ENCODING_PCM_8BIT; // 音频格式
	public static int MODE = AudioTrack.MODE_STATIC;

	private AudioTrack mAudioTrack;
	private int mBufSize;
	private int mPlayDataLen;
	private byte[] mPlayData;

	private static AudioPlayerStatic instance = null;

	public synchronized static AudioPlayerStatic getInstance() {
		if (instance == null) {
			instance = new AudioPlayerStatic();
		}
		return instance;
	}

	private void initTrack() throws AudioKeyExcep {
		initTrack(RATE, CHANNEL, FORMAT);
	}
	
	/**
	 * Only a missing track is built, and the length is stored first so initTrack sizes the buffer
	 * to at least the clip; a track left from an earlier send keeps its old size.
	 */
	public void init(int length) throws AudioKeyExcep {
		if (mAudioTrack == null) {
			mPlayDataLen = length;
			initTrack();
		}
	}
	
	public synchronized int play(byte[] data, int len) throws AudioKeyExcep {
		if (len == 0) {
			return 0;
		}

		log("play() - enter : bufSize=" + mBufSize + ",len=" + len);

		mPlayData = data;
		mPlayDataLen = len;
		
		try {
			log("play() - write : len=" + mPlayDataLen);
			// A static track must hold all the data before play(), so this writes the whole clip
			// in one call.
			int ret = mAudioTrack.write(mPlayData, 0, mPlayDataLen);
			log("play() - write : return=" + ret);
			if (ret >= 0) {
				// start to play!
				mAudioTrack.play();
			} else {
				throw new AudioKeyExcep(1610809603);
			}
		} catch (Exception e) {
			// Also catches the AudioKeyExcep thrown just above and rethrows it with the same code.
			throw new AudioKeyExcep(1610809603);
		}

		log("play() - end.");
		return 0;
	}

	public synchronized void release() {
		log("release() - null ? " + (mAudioTrack == null));
		if (mAudioTrack != null) {
			// A playing track is paused before release, and the field is nulled so the next init
			// builds a new track.
			if (mAudioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
				mAudioTrack.pause();
			}
			mAudioTrack.release();
			mAudioTrack = null;
		}
	}
	
	public void stopPlaying() {
		if (mAudioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
			mAudioTrack.stop();
		}
	}
	

	private synchronized void initTrack(int RATE, int CHANNEL, int FORMAT)
			throws AudioKeyExcep {
		int bufSize = AudioTrack.getMinBufferSize(RATE, CHANNEL, FORMAT);

		if (bufSize >= 0) {
			log("getMinBufferSize()=" + bufSize);
			// With a 5096-byte clip and a smaller platform minimum, the buffer is 5096 bytes.
			mBufSize = Math.max(bufSize, mPlayDataLen);
			mAudioTrack = new AudioTrack(AudioComm.AUDIO_STREAM_TYPE, RATE,
					CHANNEL, FORMAT, mBufSize, MODE);

			// A new static track reports STATE_NO_STATIC_DATA until data is written, so only
			// STATE_UNINITIALIZED counts as failure here.
			if (mAudioTrack.getState() == AudioTrack.STATE_UNINITIALIZED) {
				release();
				throw new AudioKeyExcep(1610809601);
			}
		} else {
			throw new AudioKeyExcep(1610809601);
		}
	}
	
	private AudioPlayerStatic() {
		
	}

	private static void log(String msg) {
		L.d("AudioPlayer", msg);
	}

	@Override
	public void onCreate() {
		
	}

	@Override
	public void onDestroy() {
		release();
	}

	@Override
	public void onPrePlay(byte[] data, int len) throws AudioKeyExcep {
		init(len);
	}

	@Override
	public void onPlay(byte[] data, int len) throws AudioKeyExcep {
		play(data, len);
	}

	@Override
	public void onPostPlay() {
		
	}

	@Override
	public void onPostSend() {
		release();
	}

}
