/*
 * Wraps an audio-jack key device behind one process-wide instance that initAudioToken must create
 * before the other calls are useful. Creating it stores the context and its files directory in
 * static fields, loads the key's native library, initializes the key API (a nonzero code becomes
 * an AudioKeyExcep) and registers a headset-plug receiver. That receiver keeps the shared static
 * isInsert flag current, which isKeyPull reads. The static moduelStart and moduelFinish helpers
 * forward to the instance, and Release unregisters the receiver and releases the API.
 */
package cfca.mobile.keydevice;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;

import com.ft.key.audio.AudioKeyApi;

import drarivia.key.audio.sdk.AudioKeyExcep;

public class AudioToken {

    public static boolean TEST_AS_LOCAL_APP = true;

    private AudioKeyApi mAudioKeyApi;

    private static AudioToken instance;

    private static String filePath;

    private static Context mContext;

    private static AudioManager am;

    private static boolean isInsert;

    private AudioToken(Context context) throws AudioKeyExcep {

        mContext = context;
        filePath = mContext.getFilesDir().toString();
        initPlugin(mContext);
    }

    /**
     * Only the first call builds the instance, and later contexts are ignored; if the constructor
     * throws, instance stays null so a later call tries again.
     */
    public synchronized static void initAudioToken(Context context) throws AudioKeyExcep {
        if (instance == null) {
            instance = new AudioToken(context);
        }
    }

    private boolean initPlugin(Context context) throws AudioKeyExcep {
        mAudioKeyApi = new AudioKeyApi(context);
        // The key's native library must be loaded before the first call into it.
        mAudioKeyApi.loadLib();
        int ret = mAudioKeyApi.init();
        if (ret != 0) {
            throw new AudioKeyExcep(ret);
        }

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_HEADSET_PLUG);
        context.registerReceiver(receiver, intentFilter);
        return true;
    }

    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A state of 0 clears the flag and 1 sets it, while any other value leaves it as it
            // was.
            if (intent.getIntExtra("state", 0) == 0) {
                isInsert = false;
            } else if (intent.getIntExtra("state", 0) == 1) {
                isInsert = true;
            }
        }
    };

    public void Release() {
        // Errors from unregistering or releasing are only printed, so callers never see them.
        try {
            if (mContext != null && receiver != null) {
                mContext.unregisterReceiver(receiver);
            }
            mAudioKeyApi.release();
        } catch (Exception e) {
            e.printStackTrace();
            System.out.println("safeFinalize() cause exception:" + e.toString());
        }
    }

    public static String getFilesDir() {
        return filePath != null ? filePath : null;
    }

    public synchronized static AudioToken getInstance() {
        return instance;
    }

    public void ModuelFinish() {
        mAudioKeyApi.moduelFinish();
    }

    public void ModuelStart() throws AudioKeyExcep {
        mAudioKeyApi.moduelStart();
    }

    public static int isKeyPull() {
        am = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        // Either source counts as inserted, so if the receiver last saw state 1 but
        // isWiredHeadsetOn is false, the flag stays true and the result is 0; otherwise it is -1.
        if (am.isWiredHeadsetOn() || isInsert) {
            isInsert = true;
        } else {
            isInsert = false;
        }
        return isInsert ? 0 : -1;
    }

    public static int moduelStart() {
        // The result is 1 on a successful start, -1 when the key API throws, and 0 when there is
        // no instance yet.
        int isStart = 0;
        if (instance != null) {
            try {
                instance.ModuelStart();
                isStart = 1;
            } catch (AudioKeyExcep e) {
                isStart = -1;
                e.printStackTrace();
            }
            return isStart;
        }

        return 0;
    }

    public String getSn() throws AudioKeyExcep {
        return mAudioKeyApi.getSerialNo(0, 0);
    }

    public static void moduelFinish() {
        if (instance != null) {
            instance.ModuelFinish();
        }
    }
}
