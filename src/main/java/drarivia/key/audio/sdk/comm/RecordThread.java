/*
 * Reads fixed-size chunks from an AudioRecord on its own thread into a ring of NUM slots and hands
 * them to a consumer one at a time. pWrite and pRead index the ring under mPointLock: run fills
 * the slot at pWrite, advances it and notifies, while read waits until the indexes differ, copies
 * the slot at pRead and advances it. When the ring is full the oldest unread chunk is dropped.
 * cancel clears mIsRunning and then waits on the thread's own monitor, which run holds until it
 * returns.
 */
package drarivia.key.audio.sdk.comm;

import android.media.AudioRecord;

import drarivia.key.audio.sdk.log.L;

public class RecordThread  extends Thread {

    /**
     * Equal indexes mean empty, so at most NUM - 1, here 7, unread chunks are kept.
     */
    private static final int NUM = 8;

    private AudioRecord mAudioRecord;
    private int mOnceReadLen;
    private boolean mIsRunning;
    /**
     * Allocated in run; mDataLen holds how many bytes each slot received.
     */
    private byte mData[][];
    private int mDataLen[];
    private int pRead;
    private int pWrite;
    private Object mPointLock;

    /**
     * @param onceReadLen
     */
    public RecordThread(AudioRecord recorder, int onceReadLen) {
        this.mAudioRecord = recorder;
        this.mOnceReadLen = onceReadLen;
        mIsRunning = true;
        mPointLock = new Object();
        pRead = 0;
        pWrite = 0;
        log("onceReadLen = " + onceReadLen);
    }

    public void cancel() {

        log("cancel() - enter");

        if (mIsRunning){

            mIsRunning = false;
            // wait run method finshed
            synchronized (this) {
            }
        }
        log("cancel() - exit");
    }

    /**
     *host call this method to notify that the old data has been read.
     */
    public void clearBuffer() {
        synchronized(mPointLock) {
            // Moving the read index onto the write index marks every buffered chunk as read.
            pRead = pWrite;
            log("clearBuffer() - pR="+pRead+"pW="+pWrite);
        }
    }

    /**
     *host call this method to wait for new data.
     * this method returns after new data comes. next read will get the data which arrived later
     */
    public int read(byte[] data) {

        log("read() - enter");
        int len;

        synchronized(mPointLock) {
            while((mIsRunning) && (!hasData())) {
                try {
                    log("read() - wait");
                    // The timed wait rechecks mIsRunning each second, so a stop is noticed even
                    // without a notify.
                    mPointLock.wait(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    return -1;
                }
            }
            // Once stopping, -1 is returned even if chunks are still buffered.
            if(!mIsRunning){
                log("read() - stop");
                return -1;
            }
            log("read() - arraycopy [pR="+pRead+",pW="+pWrite+"]");
            len = mDataLen[pRead];
            // The caller's array must hold at least mDataLen[pRead] bytes, at most mOnceReadLen.
            System.arraycopy(mData[pRead], 0, data, 0, len);
            increaseReadPoint();
        }

        return len;
    }

    @Override
    public synchronized void run() {

        log("run() - enter");

        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);

        mData = new byte[NUM][mOnceReadLen];
        mDataLen = new int[NUM];

        while(mIsRunning)
        {
            //----read recording
            log("run() - read [pW="+pWrite+",pR="+pRead+"]");
            // The slot at pWrite is filled outside the lock; read never copies it because only
            // slots before pWrite are readable.
            mDataLen[pWrite] = mAudioRecord.read(mData[pWrite], 0, mOnceReadLen);

            log("run() - read len = " + mDataLen[pWrite]);

            // A negative result is an AudioRecord error code; it ends the thread and makes later
            // reads return -1.
            if( (!mIsRunning) || (mDataLen[pWrite]<0) ) {
                mIsRunning = false;
                return;
            }

            synchronized(mPointLock) {

                increaseWritePoint();

                // With pRead 3 and pWrite 2, the write index moves to 3, matches, and the read
                // index moves to 4, dropping the chunk in slot 3.
                if(pRead == pWrite) {
                    log("!!! Buf overflow, abandon one");
                    increaseReadPoint();
                }

                log("run() - notify");

                mPointLock.notify();
            }
        }
    }

    private boolean hasData() {
        return (pRead != pWrite);
    }

    private void increaseReadPoint() {
        // Wraps to 0 after the last slot, so 7 becomes 0.
        pRead = (pRead + 1 == NUM)?0:pRead+1;
    }

    private void increaseWritePoint() {
        pWrite = (pWrite + 1 == NUM)?0:pWrite+1;
    }

    private static void log(String s) {
        L.d("RecordThread", s);
    }
}
