/*
 * Static front end for an audio communication link. openDevice applies audio effects, keeps the
 * screen awake, loads configuration and creates an AudioComm. send passes buffers through that
 * link, and closeDevice undoes the setup. All state lives in static fields shared by every caller:
 * open, close and the record-thread methods lock mLock, while send and toastOnUIThread lock the
 * class itself. The record thread starts only after setRecordSwitch has stored a non-zero value
 * and setKeyInsert(true) has been called.
 */
package drarivia.key.audio.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.widget.Toast;

import drarivia.key.audio.sdk.comm.AudioComm;
import drarivia.key.audio.sdk.config.AudioKeyConfig;
import drarivia.key.audio.sdk.log.L;
import drarivia.key.audio.sdk.log.LogFile;

import java.io.File;
import java.util.Properties;

public class AudioKeyDevice {
	private static AudioComm mComm;
	private static MicLowEnergyHelper mRecord;
	private static Object mLock = new Object();
	private static boolean mIsKeyInsert;
	/**
	 * Set from the first element of the array passed to setRecordSwitch; zero keeps the record
	 * thread from being started or stopped.
	 */
	private static int mIsRecordThread;
	public static boolean ENABLE_TOAST = false;
	private static Toast mToast;
	private static boolean mIsRecordThreadStart;
	private static boolean mIsDeviceOpen;
	/**
	 * Saved by openDevice and used later by closeDevice, getP, setP and toastOnUIThread, so those
	 * need an earlier open or a direct assignment.
	 */
	public static Context mContext;
	public static final String SDK_VERSION = "2015.08.26";

	static {
		{
			// Writes build details plus the SDK version to a text file in external storage once
			// per SDK_VERSION. The file name carries the version, so an existing file is left
			// alone and a new version writes a fresh one.
			String msg = "BRAND:" + Build.BRAND + "\r\n" + "MANUF:" + Build.MANUFACTURER + "\r\n" + "MODEL:" + Build.MODEL + "\r\n" + "Android:" + Build.VERSION.SDK_INT + "," + Build.VERSION.RELEASE + "\r\n" + "ID:" + Build.ID + "\r\n" + "Incremental:" + Build.VERSION.INCREMENTAL + "\r\n" + "------------------------------------------\r\n" + "SDK_VERSION:" + SDK_VERSION + "\r\n";
			byte[] data = msg.getBytes();
			File f = new File(Environment.getExternalStorageDirectory(), "FT_AkeySDK_" + SDK_VERSION + ".txt");
			if (!f.exists()) LogFile.write(f, data, 0, data.length);
		}
	}

	public static void closeDevice() {
		synchronized (mLock) {
			log("closeDevice()==========================BEGIN");
			// Cleared first, so a send that fails from here on reports the not-open code instead
			// of the link's own error.
			mIsDeviceOpen = false;
			AudioEffectSetting.restore();
			ScreenLockHelper.getInstance(mContext).stopAwake();
			// mComm is null if no open has ever got past the AudioComm constructor.
			if (mComm != null) {
				mComm.onDestroy();
			}
			log("closeDevice()========================== END ");
		}
	}

	public static void getP(String tag, int[] secretArr) {
		if (secretArr == null) return;
		// Reads back what setP stored: for "3,7,9" and an array of length 2, the array becomes
		// {3,7}. Nothing stored yields the empty string, whose single empty field fails to parse,
		// so the array is left unchanged. A bad field stops the loop with the earlier entries
		// already written.
		SharedPreferences prefs = AudioKeyDevice.mContext.getSharedPreferences(tag, Context.MODE_PRIVATE);
		String str = prefs.getString("p", "");
		String[] arr = str.split(",");
		try {
			if (arr != null && arr.length > 0) {
				for (int i = 0; i < secretArr.length && i < arr.length; i++) {
					secretArr[i] = Integer.parseInt(arr[i]);
				}
			}
		} catch (Exception e) {
		}
	}

	public static native int native_method_1(byte[] sndBuff, int sndLen, int sessionKeyMode, byte[] recvBuff, int[] recvLen);

	public static native int native_method_2(Properties prop, byte[] so_path);

	public static native void native_method_3();

	public static native int native_method_4();

	/**
	 * Does nothing while open. mIsDeviceOpen is set last, so if any step throws, the device stays
	 * closed, what was set up is undone, and a later call runs every step again.
	 */
	public static void openDevice(Context ctx) throws AudioKeyExcep {
		synchronized (mLock) {
			if (mIsDeviceOpen) return;

			log("openDevice()==========================BEGIN");
			mContext = ctx;
			AudioEffectSetting.set(mContext);
			ScreenLockHelper.getInstance(mContext).keepAwake();
			try {
				AudioKeyConfig.loadProperties(mContext);
				mComm = new AudioComm(mContext);
				mComm.onCreate();
			} catch (AudioKeyExcep | RuntimeException e) {
				closeDevice();
				throw e;
			}
			mIsDeviceOpen = true;
			log("openDevice()========================== END ");
		}
	}

	/**
	 * Returns 0 on success. The pre- and post-send hooks run only when sndBuff is non-null and
	 * sndLen is positive.
	 */
	public static synchronized int send(byte[] sndBuff, int sndLen, byte[] recvBuff, int[] recvLen, int sessionKeyMode, int timeout) {
		// Returns the not-open code without touching mComm.
		if (!mIsDeviceOpen) return 1610813184;
		int ret = 0;
		// The hooks wrap only real outgoing data; a null or empty sndBuff goes straight to
		// mComm.send. A non-zero onPreSend result skips the send and is returned as is.
		if (sndBuff != null && sndLen > 0) {
			ret = mComm.onPreSend();
		}
		if (ret == 0) {
			ret = mComm.send(sndBuff, sndLen, recvBuff, recvLen, sessionKeyMode, timeout);
			if (sndBuff != null && sndLen > 0) {
				mComm.onPostSend();
			}
		}
		// the device may have been closed while sending
		if (ret != 0 && !mIsDeviceOpen) ret = 1610813184;
		// recvLen[0] is read only on success and only when recvLen is non-null.
		if (ret == 0) log("recvLen=" + (recvLen == null ? "NULL" : recvLen[0]));
		return ret;
	}

	public static void setKeyInsert(boolean isKeyInsert) {
		mIsKeyInsert = isKeyInsert;
	}

	public static void setRecordSwitch(int[] data) {
		mIsRecordThread = data[0];
	}

	public static void setP(String tag, int[] secretArr) {
		if (secretArr == null) return;
		StringBuffer buf = null;
		// secretArr needs at least one element. {3,7,9} is stored as "3,7,9" under key "p", the
		// same format getP splits.
		buf = new StringBuffer(secretArr[0] + "");
		for (int i = 1; i < secretArr.length; i++) {
			buf.append(',');
			buf.append(secretArr[i]);
		}
		SharedPreferences prefs = mContext.getSharedPreferences(tag, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("p", buf.toString());
		editor.commit();
	}

	public static void startRecordThread(Context ctx) throws AudioKeyExcep {
		synchronized (mLock) {
			// Both the switch and the key-insert flag must be set, and mIsRecordThreadStart turns
			// repeat calls into no-ops. That flag is set only after the thread starts, so a throw
			// from init or startRecording leaves it false and a later call retries.
			if (mIsRecordThread == 0 || !mIsKeyInsert) return;
			if (mIsRecordThreadStart) return;

			log("startRecordThread()==========================BEGIN");
			mRecord = MicLowEnergyHelper.getInstance();
			mRecord.init();
			mRecord.startRecording();
			mRecord.startReadThread();
			mIsRecordThreadStart = true;
			log("startRecordThread()========================== END ");
		}
	}

	public static void stopRecordThread() {
		synchronized (mLock) {
			// Applies the same gate as startRecordThread, judged on the flags as they are at the
			// time of this call.
			if (mIsRecordThread == 0 || !mIsKeyInsert) return;
			log("stopRecordThread()===========================BEGIN");
			mIsRecordThreadStart = false;
			if (mRecord != null) mRecord.release();
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			log("stopRecordThread()=========================== END ");
		}
	}

	public static synchronized void toastOnUIThread(final String msg) {
		if (mContext == null || !ENABLE_TOAST) return;

		// The Toast is built and shown on the main looper, so mToast is touched only there. After
		// a failure it is dropped and rebuilt on the next message.
		Handler uiHandler = new Handler(mContext.getMainLooper());
		uiHandler.post(new Runnable() {
			@Override
			public void run() {
				try {
					if (mToast == null) mToast = Toast.makeText(mContext, "", Toast.LENGTH_SHORT);
					mToast.setText(msg);
					mToast.show();
				} catch (Exception e) {
					e.printStackTrace();
					mToast = null;
				}
			}
		});
	}

	private static void log(String msg) {
		L.d("AudioKeyDevice.java", msg);
	}

	public static boolean isDeviceMicLowEnergy() {
		return native_method_4() == 0;
	}
}
