/*
 * Single shared wrapper around one mono 16-bit microphone AudioRecord and the RecordThread that
 * reads from it. init keeps the first sample rate in SAMPLE_RATES that the device accepts, and
 * startRecording starts capture and checks it with one test read. startReadThread hands the
 * recorder and buffer size to a new RecordThread. release cancels the thread and frees the
 * recorder, after which init builds a fresh one.
 */
package drarivia.key.audio.sdk;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import drarivia.key.audio.sdk.comm.RecordThread;
import drarivia.key.audio.sdk.log.L;

public class MicLowEnergyHelper {
	/**
	 * Tried in this order, highest first; the first rate that yields an initialized AudioRecord is
	 * kept, and the exception is thrown only when every rate fails.
	 */
	public static int[] SAMPLE_RATES = { 48000, 44100, 22050, 16000, 11025, 8000 };
	public static int CHANNEL = AudioFormat.CHANNEL_IN_MONO;
	public static int FORMAT = AudioFormat.ENCODING_PCM_16BIT;
	private static final String TAG = MicLowEnergyHelper.class.getSimpleName();
	private AudioRecord mAudioRecord;
	private static MicLowEnergyHelper instance;
	private RecordThread mRecThread = null;
	private int mBufSize;

	private MicLowEnergyHelper() {
	}

	public static synchronized MicLowEnergyHelper getInstance() {
		if (instance == null) instance = new MicLowEnergyHelper();
		return instance;
	}

	private void initRecord() throws AudioKeyExcep {
		for (int i = 0; i < SAMPLE_RATES.length; i++) {
			if (initRecord(SAMPLE_RATES[i], CHANNEL, FORMAT)) {
				log("MicLowEnergyHelper initRecord() - ok : rate=" + SAMPLE_RATES[i] + ",size=" + mBufSize);
				return;
			} else {
				log("MicLowEnergyHelper initRecord() - fail : rate=" + SAMPLE_RATES[i]);
			}
		}
		throw new AudioKeyExcep(1610809617);
	}

	public void init() throws AudioKeyExcep {
		if (mAudioRecord == null) initRecord();
	}

	public synchronized void release() {
		log("MicLowEnergyHelper release()");
		if (mRecThread != null) {
			mRecThread.cancel();
			mRecThread = null;
		}
		if (mAudioRecord != null) {
			mAudioRecord.release();
			mAudioRecord = null;
		}
	}

	public void startReadThread() {
		// Assumes init or startRecording already ran. An existing thread is kept, so a second call
		// starts nothing.
		if (mRecThread == null) {
			mRecThread = new RecordThread(mAudioRecord, mBufSize);
			log("start Record Thread.");
			mRecThread.start();
		}
	}

	public void startRecording() throws AudioKeyExcep {
		init();
		// When the recorder is already recording, the start and the test read are skipped.
		if (mAudioRecord.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
			mAudioRecord.startRecording();
			if (mAudioRecord.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
				throw new AudioKeyExcep(1610809618);
			}
			byte[] data = new byte[mBufSize];
			// One blocking read of a full buffer confirms that data arrives; a result of zero or a
			// negative error code throws.
			if (mAudioRecord.read(data, 0, data.length) <= 0) {
				throw new AudioKeyExcep(1610809619);
			}
		}
	}

	private synchronized boolean initRecord(int sampleRate, int channelConfig, int audioFormat) {
		int bufSize = AudioRecord.getMinBufferSize(sampleRate, channelConfig, audioFormat);
		// A negative size means the platform rejects this rate, channel or format.
		if (bufSize < 0) return false;
		// The buffer is at least 4096 bytes: a minimum of 3584 becomes 4096, while 7680 is kept.
		mBufSize = bufSize >= 4096 ? bufSize : 4096;
		mAudioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, sampleRate, channelConfig, audioFormat, mBufSize);

		if (mAudioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
			// release also nulls mAudioRecord, so the next rate, or a later init, starts from
			// scratch.
			release();
			return false;
		}
		return true;
	}

	private static void log(String msg) {
		L.d(TAG, msg);
	}
}
