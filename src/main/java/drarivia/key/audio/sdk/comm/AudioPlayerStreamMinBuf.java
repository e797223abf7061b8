/*
 * Streams a byte buffer through an AudioTrack whose buffer is exactly the platform minimum.
 * onCreate or onPrePlay builds the track once. onPlay starts it and writes the data in chunks of
 * that minimum, and onPostPlay stops it after each message. The track survives between sends until
 * onDestroy releases it. getInstance hands out one shared instance.
 */
package drarivia.key.audio.sdk.comm;

import android.media.AudioFormat;
import android.media.AudioTrack;

import drarivia.key.audio.sdk.AudioKeyExcep;
import drarivia.key.audio.sdk.log.L;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

public class AudioPlayerStreamMinBuf implements IAudioPlayer {
	public static int RATE = 44100;
	public static int CHANNEL = AudioFormat.CHANNEL_OUT_STEREO; // 立体声
	public static int FORMAT = AudioFormat.ENCODING_PCM_8BIT; // 音频格式
	public static int MODE = AudioTrack.MODE_STREAM;

	private AudioTrack mAudioTrack;
	private int mBufSize;
	private int mPlayDataLen;
	private byte[] mPlayData;

	private static AudioPlayerStreamMinBuf instance = null;

	public synchronized static AudioPlayerStreamMinBuf getInstance() {
		if (instance == null) {
			instance = new AudioPlayerStreamMinBuf();
		}
		return instance;
	}

	private void initTrack() throws AudioKeyExcep {
		initTrack(RATE, CHANNEL, FORMAT);
	}

	public void init() throws AudioKeyExcep {
		if (mAudioTrack == null) {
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

		// Playback starts before the first write so each blocking write can drain into the small
		// buffer.
		startPlaying();

		InputStream inputStream = new ByteArrayInputStream(mPlayData, 0,
				mPlayDataLen);
		byte[] wData = new byte[mBufSize];
		int wLen;
		int ret = 0;
		try {
			// Each chunk is at most mBufSize bytes: with a minimum of N, a message of len bytes
			// needs ceil(len / N) writes, and the last one may be shorter.
			while ((wLen = inputStream.read(wData)) > 0) {
				log("play() - write : len=" + wLen);
				ret = mAudioTrack.write(wData, 0, wLen);
				log("play() - write : return=" + ret);
				if (ret < 0) {
					throw new AudioKeyExcep(1610809603);
				}
			}
		} catch (Exception e) {
			// The AudioKeyExcep thrown inside the loop is caught here too and rethrown with the
			// same code 1610809603.
			throw new AudioKeyExcep(1610809603);
		} finally {
			try {
				inputStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return 0;
	}

	public synchronized void release() {
		log("release() - null ? " + (mAudioTrack == null));
		if (mAudioTrack != null) {
			mAudioTrack.release();
			mAudioTrack = null;
		}
	}

	/**
	 * Builds the track if needed; play() runs only when the track is not already playing, and a
	 * track that still does not report playing afterwards gives 1610809602.
	 */
	public void startPlaying() throws AudioKeyExcep {
		init();
		if (mAudioTrack.getPlayState() != AudioTrack.PLAYSTATE_PLAYING) {
			// start to play!
			mAudioTrack.play();
			if (mAudioTrack.getPlayState() != AudioTrack.PLAYSTATE_PLAYING) {
				throw new AudioKeyExcep(1610809602);
			}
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
			// No padding is added: the buffer is exactly what getMinBufferSize returned, and a
			// negative result means the format is not supported.
			mBufSize = bufSize;
			mAudioTrack = new AudioTrack(AudioComm.AUDIO_STREAM_TYPE, RATE,
					CHANNEL, FORMAT, mBufSize, MODE);

			// A stream-mode track that did not reach STATE_INITIALIZED is released before the
			// error is thrown, so the next init tries again.
			if (mAudioTrack.getState() != AudioTrack.STATE_INITIALIZED) {
				release();
				throw new AudioKeyExcep(1610809601);
			}
		} else {
			throw new AudioKeyExcep(1610809601);
		}
	}

	private AudioPlayerStreamMinBuf() {

	}

	private static void log(String msg) {
		L.d("AudioPlayer", msg);
	}

	@Override
	public void onCreate() throws AudioKeyExcep {
		init();
	}

	@Override
	public void onDestroy() {
		release();
	}

	@Override
	public void onPrePlay(byte[] data, int len) throws AudioKeyExcep {
		init();
	}

	@Override
	public void onPlay(byte[] data, int len) throws AudioKeyExcep {
		play(data, len);
	}

	/**
	 * Stops after each message; in stream mode the data already queued still plays out before the
	 * track halts.
	 */
	@Override
	public void onPostPlay() {
		stopPlaying();
	}

	@Override
	public void onPostSend() {

	}
}
