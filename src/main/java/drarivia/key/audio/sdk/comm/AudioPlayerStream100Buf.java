/*
 * Plays a byte buffer through a streaming AudioTrack whose buffer holds at least 100 KiB. onCreate
 * or onPrePlay builds the track once. onPlay starts it and feeds the data in chunks of the buffer
 * size, and onPostPlay stops it. The track lives across sends and is released only by onDestroy.
 * One shared instance comes from getInstance.
 */
package drarivia.key.audio.sdk.comm;

import android.media.AudioFormat;
import android.media.AudioTrack;

import drarivia.key.audio.sdk.AudioKeyExcep;
import drarivia.key.audio.sdk.log.L;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

public class AudioPlayerStream100Buf implements IAudioPlayer{
	public static int RATE = 44100;
	public static int CHANNEL = AudioFormat.CHANNEL_OUT_STEREO; // 立体声
	public static int FORMAT = AudioFormat.ENCODING_PCM_8BIT; // 音频格式
	public static int MODE = AudioTrack.MODE_STREAM;

	private AudioTrack mAudioTrack;
	private int mBufSize;
	private int mPlayDataLen;
	private byte[] mPlayData;

	private static AudioPlayerStream100Buf instance = null;

	public synchronized static AudioPlayerStream100Buf getInstance() {
		if (instance == null) {
			instance = new AudioPlayerStream100Buf();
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

		// Builds the track if needed and starts it before writing, so the blocking stream writes
		// are drained as they arrive.
		startPlaying();
		
		InputStream inputStream = new ByteArrayInputStream(mPlayData, 0, mPlayDataLen);
		byte[] wData = new byte[mBufSize];
		int wLen;
		int ret = 0;
		try {
			// Chunks are mBufSize bytes: a 5096-byte message goes out in one write, a 150000-byte
			// one as 102400 then 47600.
			while ((wLen = inputStream.read(wData)) > 0) {
				log("play() - write : len=" + wLen);
				ret = mAudioTrack.write(wData, 0, wLen);
				log("play() - write : return=" + ret);
				if (ret < 0) {
					throw new AudioKeyExcep(1610809603);
				}
			}
		} catch (Exception e) {
			// Any failure, including the AudioKeyExcep thrown inside the loop, ends up as code
			// 1610809603.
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
	 * Calls play() only if the track is not already playing, and fails with 1610809602 if it still
	 * is not playing afterwards.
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
	
	/**
	 * Expects a built track. In stream mode, stop lets the data already written finish playing.
	 */
	public void stopPlaying() {
		if (mAudioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
			mAudioTrack.stop();
		}
	}
	

	private synchronized void initTrack(int RATE, int CHANNEL, int FORMAT)
			throws AudioKeyExcep {
		int bufSize = AudioTrack.getMinBufferSize(RATE, CHANNEL, FORMAT);

		if (bufSize >= 0) {
			// Raises the buffer to 102400 bytes unless the platform minimum is larger.
			mBufSize = Math.max(bufSize, 1024 * 100);
			mAudioTrack = new AudioTrack(AudioComm.AUDIO_STREAM_TYPE, RATE,
					CHANNEL, FORMAT, mBufSize, MODE);

			// A stream-mode track must be fully initialized right after construction; otherwise it
			// is released and 1610809601 is thrown.
			if (mAudioTrack.getState() != AudioTrack.STATE_INITIALIZED) {
				release();
				throw new AudioKeyExcep(1610809601);
			}
		} else {
			throw new AudioKeyExcep(1610809601);
		}
	}
	
	private AudioPlayerStream100Buf() {
		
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

	@Override
	public void onPostPlay() {
		stopPlaying();
	}

	@Override
	public void onPostSend() {
	}
}
