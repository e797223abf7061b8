/*
 * Captures microphone audio and feeds it chunk by chunk to a native decoder until a message is
 * decoded or time runs out. One shared instance owns an AudioRecord, created by trying sample
 * rates from highest to lowest, and a RecordThread that fills a ring buffer from it. recv starts
 * recording and the thread, drops stale chunks, then loops reading from the thread and calling
 * AudioKeyDevice.native_method_1, whose return code decides whether to return, keep reading or
 * throw. release stops the thread before freeing the recorder, so the next recv builds both again.
 */
package drarivia.key.audio.sdk.comm;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder.AudioSource;

import drarivia.key.audio.sdk.AudioKeyDevice;
import drarivia.key.audio.sdk.AudioKeyExcep;
import drarivia.key.audio.sdk.log.L;

public class AudioRecorder {

	/**
	 * Tried in this order; the first rate whose recorder initializes is kept.
	 */
	public static int SAMPLE_RATES[] = {48000, 44100, 22050, 16000, 11025, 8000};
	public static int CHANNEL = AudioFormat.CHANNEL_IN_MONO;
	public static int FORMAT = AudioFormat.ENCODING_PCM_16BIT;
	//ErrorCode
	private static final int ERR_INVALID_PARAMETER = 0x20020001;
	private static final int ERR_INSUFFICIENT_BUFFER     = 0x20020002;//buffer 过小
	private static final int ERR_DATA_INCOMPLETE    = 0x20020003;//数据不完全
	private static final int ERR_NO_HEADER    = 0x20020004;//没有找到头
	private static final int ERR_HEADER_INCOMPLETE    = 0x20020005;//头不完全
	private static final int ERR_BAD_DATA = 0x20020006;//坏数据，wave数据,重试
	private static final int ERR_BAD_CHECKSUM = 0x20020007;//checksum error，wave数据,重试

	private static String PCM_FILE_NAME = null;

	private AudioRecord mAudioRecord;
	private RecordThread mRecThread = null;

	/**
	 * Used for the recorder buffer, for the thread's chunk size and for the receive buffer, so
	 * each chunk copied by RecordThread.read fits.
	 */
	private int mBufSize;

	private static AudioRecorder instance;

	private AudioRecorder() {
	}

	public static synchronized AudioRecorder getInstance() {
		if (instance == null) {
			instance = new AudioRecorder();
		}
		return instance;
	}
	
	public void init() throws AudioKeyExcep{
		
		if (mAudioRecord == null) {
			initRecord();
		}
	}
	
	/**
	 * 初始化录音参数
	 **/
	private void initRecord() throws AudioKeyExcep {
		
		for (int i = 0; i < SAMPLE_RATES.length; i++) {
			if (initRecord(SAMPLE_RATES[i], CHANNEL, FORMAT)) {
				log("initRecord() - ok : rate=" + SAMPLE_RATES[i] + ",size=" + mBufSize);
				return;
			} else {
				log("initRecord() - fail : rate=" + SAMPLE_RATES[i]);
			}
		}

		// Reached only after every rate in SAMPLE_RATES failed.
		throw new AudioKeyExcep(1610809617);
	}

	/**
	 * 尝试初始化录音参数
	 * @param sampleRate、channel、format
	 **/
	private synchronized boolean initRecord(int sampleRate, int channel, int format) {

		int bufSize = AudioRecord.getMinBufferSize(sampleRate, channel, format);
		if (bufSize < 0) {
			return false;
		}
		
		// At least 4096 bytes; a platform minimum of 1280 becomes 4096, which is 2048 samples at
		// 16-bit mono.
		mBufSize = Math.max(bufSize, 4096);

		mAudioRecord = new AudioRecord(AudioSource.MIC, sampleRate, channel, format, mBufSize);

		if (mAudioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
			// release also clears the record thread, and leaves mAudioRecord null so the next rate
			// starts clean.
			release();
			return false;
		}

		return true;
	}

	/**
	 * 录音并解密。成功后，pb_msg有效. 使用录音线程，只能从录音线程中读取正确的wave数据
	 * @throws AudioKeyExcep
	 */
	public void recv(byte[] pb_msg, int[] bytesRead, int sessionKeyMode, int timeout) throws AudioKeyExcep{
		final byte[] buffer = new byte[mBufSize];

		startRecording();
        //use RecordThread to read
		startReadThread();
        // Drops chunks captured before this call so decoding starts from fresh audio.
        mRecThread.clearBuffer();
		final long t0 = System.currentTimeMillis();
		// A timeout of zero or less becomes 2000 ms, counted from t0.
		timeout = timeout <= 0 ? 2000 : timeout;
		final long t1 = t0 + timeout;

		boolean findWave = false;

		int numBytesRead = 0;

		boolean mute = true;

		while (true) {

			// read to buffer
			synchronized (this) {

				// release is also synchronized on this instance, so it cannot clear mRecThread
				// between this check and the read; it waits until the read returns.
				if (null == mRecThread) {
					throw new AudioKeyExcep(1610809619);
				}

				numBytesRead = mRecThread.read(buffer);
				if (numBytesRead < 0) {
					throw new AudioKeyExcep(1610809619);
				}
			}

            long cur = 0;

			// mute stays true only if every byte of every chunk read so far was zero; the scan
			// stops after the first nonzero byte.
			if (mute) {
				for (int i=0; i < numBytesRead; i++) {
					if (buffer[i] != 0) {
						mute = false;
						break;
					}
				}
			}

			// try decrypt
			cur = System.currentTimeMillis();
			// Set to the capacity of pb_msg before every decode call.
			bytesRead[0] = pb_msg.length;
            //real decrypt
			int ret = AudioKeyDevice.native_method_1(
					buffer, numBytesRead, sessionKeyMode, pb_msg, bytesRead);

			if (0 == ret) { // success
				return;
			}

			switch (ret) {

			case ERR_BAD_DATA:
			case ERR_BAD_CHECKSUM:
				throw new AudioKeyExcep(1610810112);

			// Incomplete data means a wave was detected; findWave is set once and extends the
			// deadline.
			case ERR_DATA_INCOMPLETE:// wave data
				if (!findWave) {
					log("FindWave time:" + (System.currentTimeMillis() - t0));
					findWave = true;
				}
				break;

			case ERR_INSUFFICIENT_BUFFER:
			case ERR_INVALID_PARAMETER:
				throw new AudioKeyExcep(1610678273);

			// Any other nonzero code, such as a missing or incomplete header, keeps reading.
			default:// e.g. no header or incomplete header, keep reading
				break;
			}

			cur = System.currentTimeMillis();
			// check timeout
			if (!findWave) { // timeout

				if (cur >= t1) {
					log("timeout no wave");
					break;
				}
			}
			else {
				// With a 2000 ms timeout the loop ends at 2000 ms when no wave was seen and at
				// 3500 ms when one was.
				if (cur >= t1 + 1500) {//extra 1500 ms once a wave was found

					log("timeout find wave");
					break;
				}
			}

		} // end while

		// wait done

		if (mute) { // record data is empty, check uses permission

            // The message is shown only when all captured bytes were zero; one of the exceptions
            // below is still thrown.
            AudioKeyDevice.toastOnUIThread("\u5f55\u97f3\u6570\u636e\u4e3a\u7a7a\uff0c\u8bf7\u68c0\u67e5\u5f55\u97f3\u6743\u9650\uff01");
		}

		if (!findWave) { // timeout without finding any wave

			throw new AudioKeyExcep(1610809856);
		}

		// wave found but not decrypted in time
		throw new AudioKeyExcep(1610810112);
	}
	
	/**
	 * 释放录音
	 **/
	public synchronized void release() {

		if (mRecThread != null) {

			// cancel waits for a started thread's run method to return, so the recorder is not
			// freed while the thread reads from it.
			mRecThread.cancel();//停止录音线程
			mRecThread = null;
		}

		if (mAudioRecord != null) {
			mAudioRecord.release();
			mAudioRecord = null;
		}
	}
	
	public void startReadThread() {
		// Only one thread is made per recorder; it keeps the AudioRecord it was given even if this
		// field changes later.
		if (null == mRecThread) {
			mRecThread = new RecordThread(mAudioRecord, mBufSize);
			log("start Record Thread.");
			mRecThread.start();
		}
	}

	/**
	 * 开始录音
	 **/
	public void startRecording() throws AudioKeyExcep{

		init();

		// Recording is started only once, so later recv calls skip the start check and the test
		// read.
		if (mAudioRecord.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
            mAudioRecord.startRecording();

			if (mAudioRecord.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING){
				throw new AudioKeyExcep(1610809618);
			}

			// read and discard one buffer to make sure recording works
			{
				// One buffer is read and dropped to confirm data flows; zero or a negative error
				// code fails.
				byte[] tmpBuffer = new byte[mBufSize];
				int len = mAudioRecord.read(tmpBuffer, 0, tmpBuffer.length);
				if (len <= 0) {
					throw new AudioKeyExcep(1610809619);
				}
			}
		}
	}

	private static void log(String s) {

		L.d(TAG, s);
	}

	private static final String TAG = AudioRecorder.class.getSimpleName();
}
