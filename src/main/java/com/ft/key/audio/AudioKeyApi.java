package com.ft.key.audio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import cfca.mobile.keydevice.AudioToken;

import com.ft.debug.D;

import drarivia.key.audio.sdk.AudioKeyDevice;
import drarivia.key.audio.sdk.AudioKeyExcep;

import ft.mobile.bank.utils.FTOneKeyTools;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Call order: init, then moduelStart, then key operations, then moduelFinish, and finally release.
 */
public class AudioKeyApi {

	private static boolean LOG_AUDIO_COMM;

	private Context mContext;
	private Context mAppContext;
	private boolean isInitialized = false;
	private boolean isSessionOpen = false;
	private List<HeadsetPlugListener> mListeners;
	public static boolean isLibLoaded;

	/**
	 * Static, so only the first init in the process registers it, bound to that instance's
	 * listeners. A release from any instance unregisters it.
	 */
	private static BroadcastReceiver receiver;


	public AudioKeyApi(Context context) {
		this.mContext = context;
		this.mAppContext = context.getApplicationContext();
		mListeners = new ArrayList<HeadsetPlugListener>();
	}

	private void checkEnv() {
		if (!isInitialized) {
			throw new RuntimeException("Api is not initialized.");
		}
	}

	/**
	 * Add a listener of the head set. It will be notified when the head set
	 * plugs or unplugs.
	 * 
	 * @param listener
	 *            listener.
	 */
	public void addHeadsetPlugListener(HeadsetPlugListener listener) {
		// Null listeners and ones already present by equals are ignored, so each listener is
		// notified once.
		if (listener == null) {
			return;
		}
		if (mListeners.contains(listener)) {
			return;
		}
		log("addHeadsetPlugListener()");
		mListeners.add(listener);
	}

	/**
	 * Remove a listener.
	 * 
	 * @param listener
	 *            listener
	 */
	public void deleteHeadsetPlugListener(HeadsetPlugListener listener) {
		log("deleteHeadsetPlugListener()");
		mListeners.remove(listener);
	}

	/**
	 * Get serial number
	 * 
	 * @param mode
	 *            Pass 0
	 * @return serial number in HEX
	 * @throws AudioKeyExcep
	 */
	public String getSerialNo(int devType, int mode) throws AudioKeyExcep {
		checkEnv();
		byte[] buffer = new byte[64];
		int[] length = new int[1];
		// The native call fills buffer and stores the byte count in length[0]; only that many
		// bytes are converted.
		int ret = KeyDeviceWrapper.GetDeviceSerial(devType,buffer, length, mode);
		if (ret != 0) {
			throw new AudioKeyExcep(ret);
		}
		return FTOneKeyTools.Bytes2HexString(buffer, length[0]);
	}

	/**
	 * Call this method first of all when using the key.
	 * 
	 * @return 0 on success, otherwise the native error code
	 * @throws AudioKeyExcep
	 */
	public int init() throws AudioKeyExcep {
		log("init() -- enter");
		int ret = KeyDeviceWrapper.Initialize();
		// The receiver is registered even when Initialize fails; isInitialized is set only when it
		// returns 0.
		if (receiver == null) {
			log("init() -- registerReceiver");
			receiver = new HeadsetPlugBR(this);
			IntentFilter intentFilter = new IntentFilter("android.intent.action.HEADSET_PLUG");
			// Registered on the application context so it outlives the context passed in.
			mAppContext.registerReceiver(receiver, intentFilter);
		}
		if(ret == 0){
			isInitialized = true;
		}
		return ret;
	}

	public void loadLib() {

		// Loads once per process. The flag picks the packaged library or the file in the private
		// "ftlib" directory.
		if (!isLibLoaded) {
			String internalDir = mContext.getDir("ftlib", Context.MODE_PRIVATE).getAbsolutePath();
			try {
				if(AudioToken.TEST_AS_LOCAL_APP){
					System.loadLibrary("ixsarel_api");
				}else{
					System.load(internalDir + File.separator+"libAudioKeyApi.so");
				}
				isLibLoaded = true;

			} catch (Exception | UnsatisfiedLinkError e) {
				isLibLoaded = false;
				e.printStackTrace();
				System.out.println("libraries file could not found!");
			}
		}
	}

	/**
	 * Call this method in the end of using, when going to exit or disconnect the key.
	 */
	public void moduelFinish() {
		KeyDeviceWrapper.ModuelFinish();
		isSessionOpen = false;
		// Native session is finished before the audio device is closed.
		AudioKeyDevice.closeDevice();
	}

	/**
	 * Call this method after Initialized is successful.
	 * That is, call this method before using the key.
	 */
	public void moduelStart() throws AudioKeyExcep {
		int ret = KeyDeviceWrapper.ModuelStart();
		if (ret != 0) {
			throw new AudioKeyExcep(ret);
		}
		AudioKeyDevice.openDevice(mAppContext);

		// Reached only when neither call above throws.
		isSessionOpen = true;
	}

	/**
	 * Call this method in the end of using, when going to exit or release the
	 * key.
	 */
	public void release() {
		log("release() - enter");
		if (receiver != null) {
			mAppContext.unregisterReceiver(receiver);
			// Cleared so a later init registers a fresh receiver.
			receiver = null;
		}
		isInitialized = false;
	}

	/**
	 * Log.
	 * 
	 * @param msg
	 *            message
	 */
	private static void log(String msg) {
		D.d(LOG_AUDIO_COMM, "AudioKeyApi", msg);
	}

	public interface HeadsetPlugListener {
		/**
		 * When the head set is plugged.
		 */
		void onPluged();

		/**
		 * When the head set is unplugged.
		 */
		void onUnpluged();
	}

	public void cancel() {
		AudioKeyDevice.closeDevice();
	}

	public void reset() {
		KeyDeviceWrapper.Reset();
	}

	private static class HeadsetPlugBR extends BroadcastReceiver {

		private AudioKeyApi api;

		public HeadsetPlugBR(AudioKeyApi api) {
			this.api = api;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			log("BroadcastReceiver.onReceive() - enter");
			if (api == null) {
				return;
			}
			if (intent.hasExtra("state")) {
				int state = intent.getIntExtra("state", 0);
				switch (state) {
				case 0:
					log("BroadcastReceiver.onReceive() - key out");
					// On unplug the device is closed and native state reset before listeners hear
					// about it.
					api.cancel();
					api.reset();
					log("mListeners.size() = " + api.mListeners.size());
					// Listeners must not add or remove listeners from inside the callback, or
					// iteration fails.
					for (HeadsetPlugListener listener : api.mListeners) {
						listener.onUnpluged();
					}
					break;

				case 1:
					log("BroadcastReceiver.onReceive() - key in");
					log("mListeners.size() = " + api.mListeners.size());
					for (HeadsetPlugListener listener : api.mListeners) {
						listener.onPluged();
					}
					break;

				default:
					break;
				}
			}
		}
	}
}
