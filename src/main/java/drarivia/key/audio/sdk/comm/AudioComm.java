/*
 * Runs a play-then-record exchange over the phone's audio path. onPreSend takes music audio focus,
 * unloads sound effects, raises the stream volume and builds the player the first time. send plays
 * the outgoing bytes through that player, then restarts the recorder and reads the reply into
 * recvData/recvLen. onPostSend hands cleanup to the player, and onDestroy tears down player and
 * recorder, puts back the saved volume and abandons focus. send uses mPlayer without a null check,
 * so onPreSend must succeed first. Every public int method returns 0 on success or the
 * AudioKeyExcep code.
 */
package drarivia.key.audio.sdk.comm;

import android.content.Context;
import android.media.AudioManager;
import android.media.AudioManager.OnAudioFocusChangeListener;

import drarivia.key.audio.sdk.AudioKeyDevice;
import drarivia.key.audio.sdk.AudioKeyExcep;
import drarivia.key.audio.sdk.config.AudioKeyConfig;
import drarivia.key.audio.sdk.log.L;

public class AudioComm {
	/**
	 * When true, send pads each outgoing buffer with 4096 trailing zero bytes before playing it.
	 */
	public static boolean PLAY_DATA_APPEND_0 = true;
	/**
	 * Stream whose volume is raised and restored here; the players also build their AudioTrack on
	 * this stream.
	 */
	public static int AUDIO_STREAM_TYPE = AudioManager.STREAM_MUSIC;
	/**
	 * Fraction of the maximum volume to set, truncated: with max 15 and factor 0.5, setVolume
	 * targets (int) 7.5 = 7.
	 */
	public static double SET_VOL_FACTOR = 1;

	/**
	 * Passed unchanged to AudioPlayerFactory.createPlayer the first time onPreSend runs.
	 */
	public static int PLAYER_TYPE = 1;

	private IAudioPlayer mPlayer = null;
	private AudioRecorder mRecord = null;

	private AudioManager mAudioMgr;
	private int mOldVolume;
	/**
	 * Counts setVolume adjustments since the last restore; restoreVolume resets it to 0.
	 */
	private int mSetVolumeTimes = 0;
	private OnAudioFocusChangeListener mFocusListener;

	public AudioComm(Context appContext) {
		mAudioMgr = (AudioManager) appContext
				.getSystemService(Context.AUDIO_SERVICE);
		mRecord = AudioRecorder.getInstance();
		mSetVolumeTimes = 0;
	}

	private void abandonAudioFocus() {
		log("abandonAudioFocus()");
		mAudioMgr.abandonAudioFocus(mFocusListener);
	}

	private void requestAudioFocus() {
		// Made once, so the one listener that onDestroy abandons covers the request of every send.
		if (mFocusListener == null) mFocusListener = new OnAudioFocusChangeListener() {
			@Override
			public void onAudioFocusChange(int focusChange) {
				// Focus losses are only logged; playback and recording carry on.
				switch (focusChange) {
				case AudioManager.AUDIOFOCUS_LOSS:
				case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
				case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
					log("Loss Audio Focus - " + focusChange);
					break;
				}
			}
		};

		int result = mAudioMgr.requestAudioFocus(mFocusListener,
				AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
		// Neither result stops the send; onPreSend goes on either way.
		if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
			log("requestAudioFocus() - GRANTED");
		} else if (result == AudioManager.AUDIOFOCUS_REQUEST_FAILED) {
			log("requestAudioFocus() - FAILED");
		}
	}

	private void restoreVolume() {
		log("Volume ---- restore()");
		// only restore a volume that setVolume() actually saved
		boolean volumeChanged = mSetVolumeTimes > 0;
		mSetVolumeTimes = 0;
		int curVol = mAudioMgr.getStreamVolume(AUDIO_STREAM_TYPE);
		if (volumeChanged && mOldVolume != curVol) {
			mAudioMgr.setStreamVolume(AUDIO_STREAM_TYPE, mOldVolume,
					AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
		}
	}

	private void setVolume() {
		int curVol = mAudioMgr.getStreamVolume(AUDIO_STREAM_TYPE);
		int maxVol = mAudioMgr.getStreamMaxVolume(AUDIO_STREAM_TYPE);
		// With max 15 and factor 1, the target is 15; a current volume of 10 is raised to 15 and
		// 10 is kept for restoring.
		int toSetVol = (int) (maxVol * SET_VOL_FACTOR);
		log("Volume ==== max:" + maxVol + ", cur:" + curVol);
		if (curVol != toSetVol) {
			int flag = 0;
			// The toast (asking for maximum media volume) and the system volume UI appear only on
			// the second adjustment, when the volume has dropped again after an earlier change;
			// otherwise the change is silent.
			if (mSetVolumeTimes == 1 && curVol < maxVol) {
				AudioKeyDevice.toastOnUIThread("为保证通讯速度，请您把媒体音量调到最大");
				log("Volume ---- cur:" + curVol);
				flag = AudioManager.FLAG_SHOW_UI;
			} else {
				flag = AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE;
			}
			mAudioMgr.setStreamVolume(AUDIO_STREAM_TYPE, toSetVol, flag);
			mOldVolume = curVol;
			mSetVolumeTimes++;
		}
	}

	/**
	 * Recorder calls run in this order: init, start recording, then start the read thread; send
	 * repeats the same sequence before each recv.
	 */
	public void onCreate() throws AudioKeyExcep {
		mRecord.init();
		mRecord.startRecording();
		mRecord.startReadThread();
	}

	/**
	 * Teardown order: player first, then recorder, then volume and focus; restoreVolume does
	 * nothing unless setVolume changed the volume.
	 */
	public void onDestroy() {
		if (mPlayer != null) {
			mPlayer.onDestroy();
		}

		if (mRecord != null) {
			mRecord.release();
		}

		restoreVolume();
		abandonAudioFocus();
	}

	public void onPostSend() {
		if (mPlayer != null) {
			mPlayer.onPostSend();
		}
	}

	public int onPreSend() {
		requestAudioFocus();
		mAudioMgr.unloadSoundEffects();
		setVolume();

		// The player is made only once per AudioComm, after AudioKeyConfig.setProperties; later
		// calls reuse it.
		if (mPlayer == null) {
			AudioKeyConfig.setProperties();
			mPlayer = AudioPlayerFactory.createPlayer(PLAYER_TYPE);
			log("CreatePlayer() - type=" + PLAYER_TYPE);
			try {
				mPlayer.onCreate();
			} catch (AudioKeyExcep e) {
				return e.code;
			}
		}

		return 0;
	}

	public int send(byte[] playData, int playLen,byte[] recvData, int[] recvLen, int sessionKeyMode, int timeout) {
		// play
		if (playData != null && playLen > 0) {
			// The new array is zero-filled by Java, so only playLen bytes are copied: 1000 bytes
			// become a 5096-byte buffer ending in 4096 zeros.
			if (PLAY_DATA_APPEND_0) {
				int extLen = 4096;
				byte[] extPlayData = new byte[playLen + extLen];
				System.arraycopy(playData, 0, extPlayData, 0, playLen);
				playData = extPlayData;
				playLen += extLen;
			}

			try {
				// Every player gets the same three-step sequence; what each step does depends on
				// the player type.
				mPlayer.onPrePlay(playData, playLen);
				mPlayer.onPlay(playData, playLen);
				mPlayer.onPostPlay();
			} catch (AudioKeyExcep e) {
				e.printStackTrace();
				return e.code;
			}
		}

		// record
		if (recvData != null && recvLen != null) {
			try {
				mRecord.init();
				mRecord.startRecording();
				mRecord.startReadThread();
				mRecord.recv(recvData, recvLen, sessionKeyMode, timeout);
			} catch (AudioKeyExcep e) {
				e.printStackTrace();
				return e.code;
			}
		} else {
			log("send() - don't record.");
			// With no receive buffers this nonzero code is returned even if playback succeeded.
			return 1610809856;
		}

		return 0;
	}
	
	private static void log(String msg) {
		L.d(AudioComm.class.getSimpleName(), msg);
	}
}
