/*
 * Plays a byte buffer through one shared Android AudioTrack in stream mode. The IAudioPlayer
 * callbacks map onto the public methods: onPrePlay creates the track, sized to at least the given
 * length, onPlay starts it and writes the bytes, onPostPlay stops it if it is playing, and
 * onDestroy and onPostSend release it. The track is only created when none exists, so the length
 * passed to the first onPrePlay after a release fixes the buffer size until the next release.
 */
package drarivia.key.audio.sdk.comm;

import android.media.AudioFormat;
import android.media.AudioTrack;

import drarivia.key.audio.sdk.AudioKeyExcep;
import drarivia.key.audio.sdk.log.L;

public class AudioPlayerStreamVarBuf implements IAudioPlayer {

	/**
	 * Options
	 */
	public static int RATE = 44100;
	public static int CHANNEL = AudioFormat.CHANNEL_OUT_STEREO;
	public static int FORMAT = AudioFormat.ENCODING_PCM_8BIT;
	public static int MODE = AudioTrack.MODE_STREAM;

	private AudioTrack mAudioTrack;

	// play buffer
	private byte[] mPlayData;
	private int mPlayDataLen;
	
	/**
	 * The larger of the platform minimum and the play length; for example a minimum of 3528 and a
	 * length of 8000 gives 8000, so the whole buffer fits in one stream write.
	 */
	private int mBufSize;//AudioTrack Buf size

	static private AudioPlayerStreamVarBuf instance = null;

	// singleton
	private AudioPlayerStreamVarBuf() {

	}

	public static synchronized AudioPlayerStreamVarBuf getInstance() {

		if (instance == null)
			instance = new AudioPlayerStreamVarBuf();

		return instance;
	}

	private void initTrack() throws AudioKeyExcep {

		initTrack(RATE, CHANNEL, FORMAT);
	}
	@Override
	public void onCreate() {

	}

	@Override
	public void onDestroy() {

		release();// complete, release player
	}


	//播放之前初始化AudioTrack
	@Override
	public void onPrePlay(byte[] data, int len) throws AudioKeyExcep {

		init(len);
	}

	@Override
	public void onPlay(byte[] data, int len) throws AudioKeyExcep{

		play(data, len);
	}

	@Override
	public void onPostPlay() {

		stopPlaying();
	}

	@Override
	public void onPostSend() {

		release();
	}

	private static void log(String s) {
		L.d("AudioPlayer", s);
	}

	/**
	 * Init audio track
	 * 初始化AudioTrack
	 * @param playDataLen
	 * @throws AudioKeyExcep
	 */
	public void init(int playDataLen) throws AudioKeyExcep {

		// Later calls are ignored while a track exists, including their playDataLen, so a bigger
		// payload needs release() first.
		if (mAudioTrack == null) {
			this.mPlayDataLen = playDataLen;

			initTrack();
		}
	}


	/**
	 * Play
	 * 初始化数据 .mPlayData, .mPlayDataLen,并播放
	 * @param data
	 * @param dataLen
	 * @throws AudioKeyExcep
	 */
	public synchronized int play(byte[] data, int dataLen) throws AudioKeyExcep {

		// An empty payload returns before the track is touched, so this path works even if init
		// was never called.
		if(0==dataLen){
			return 0;
		}
		log("play() - enter : "+"bufSize="+mBufSize+",len="+dataLen);

		this.mPlayData = data;
		this.mPlayDataLen = dataLen;

		try {
			// this will make the track ready to be played
			mAudioTrack.play();

			log("play() - write : len="+mPlayDataLen);
			// In stream mode this write can block until all bytes are queued to the track.
			int ret = mAudioTrack.write(mPlayData, 0, mPlayDataLen);
			log("play() - write : return="+ret);

			if (ret < 0){
				throw new AudioKeyExcep(1610809603);
			}

		} catch (Exception e) {
			throw new AudioKeyExcep(1610809603);
		}


		// Every path that does not throw returns 0.
		return  0;
	}


	/**
	 * Release the player
	 */
	public  synchronized void release() {

		log("release() - null ? " + (mAudioTrack==null));

		if (null != mAudioTrack) {
            mAudioTrack.release();
            // Clearing the field lets the next init build a new track.
            mAudioTrack = null;
		}
	}
	
	public void stopPlaying() {
		
		// Stop is skipped when the track is not playing; the track must already exist here.
		if (mAudioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
			mAudioTrack.stop();
		}
	}

	private synchronized void initTrack(int rate, int channel, int format) throws AudioKeyExcep {

		// Minimum buff size
		int bufSize = AudioTrack.getMinBufferSize(rate, channel, format);
		if(bufSize < 0){
			throw new AudioKeyExcep(1610809601);
		}
		
		log("getMinBufferSize()="+bufSize);
		
		// Uses mPlayDataLen as set by init before calling initTrack.
		mBufSize = Math.max(bufSize, mPlayDataLen);
		mAudioTrack = new AudioTrack(AudioComm.AUDIO_STREAM_TYPE, rate, channel, format, mBufSize, MODE);

		// A track that failed to initialize is released so the next init tries again instead of
		// reusing it.
		if (mAudioTrack.getState() == AudioTrack.STATE_UNINITIALIZED) {
			release();
			throw new AudioKeyExcep(1610809601);
		}
	}
}
