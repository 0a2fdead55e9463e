/*
 * Runs one scheduled task every 5 seconds that either sends a heartbeat through the supplied
 * sender or, once no response has been seen within the threshold, tells the sender to disconnect.
 * The caller reports each response through updateTimestamp, which moves the timestamp the task
 * checks. The first response also shortens the threshold from 20 to 10 seconds. start seeds the
 * timestamp and schedules the task, and stop shuts the executor down for good, so a stopped
 * controller cannot be scheduled again.
 */
package com.amazon.storm.lightning.common.heartbeat;

import android.os.SystemClock;
import android.util.Log;

import com.amazon.storm.lightning.common.CommonConstants;

import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.thrift.TException;

public class HeartbeatController {

    public interface HeartbeatSender {
        void sendHeartbeat() throws TException;
        void disconnect();
    }

    private static final String TAG = CommonConstants.LOG_TAG_BASE + " HeartbeatController";
    private static final boolean DEBUG = CommonConstants.DEBUG_MODE;
    private static final long INITIAL_DELAY = 1;
    private static final long HEARTBEAT_DELAY = 5000;
    private static final long INITIAL_RESPONSE_THRESHOLD = 20000;
    private static final long RESPONSE_THRESHOLD = 10000;
    private static final int DISCONNECT_MULTIPLE = 2;

    private long mTimeoutThreshold = INITIAL_RESPONSE_THRESHOLD;
    private boolean mHadFirstResponse = false;
    private ScheduledThreadPoolExecutor mExecutor;
    /**
     * Volatile because updateTimestamp writes it on the caller's thread while the scheduled task
     * reads it on the executor thread.
     */
    private volatile long mTimestamp = 0;
    private HeartbeatSender mSender;

    public HeartbeatController(final HeartbeatSender heartbeatSender) {
        mSender = heartbeatSender;
        mExecutor = new ScheduledThreadPoolExecutor(1);
    }

    private Runnable Heartbeat = new Runnable() {
        @Override
        public void run() {
            if (DEBUG) {
                Log.d(TAG, "Heartbeat runnable executing at " + SystemClock.elapsedRealtime());
            }

            if (mExecutor.isShutdown()) {
                Log.e(TAG, "executor is still trying to execute tasks even though stop has"
                      + " been called");
            } else if(SystemClock.elapsedRealtime() - mTimestamp > mTimeoutThreshold) {
                if (DEBUG) {
                    Log.d(TAG, "Time since last received heartbeat has exceeded threshold "
                        + "- disconnecting, elapsedRealtime " + SystemClock.elapsedRealtime()
                        + " timestamp " + mTimestamp);
                }

                mSender.disconnect();
            } else {
                try {
                    if (DEBUG) {
                        Log.d(TAG, "Sending heartbeat at " + SystemClock.elapsedRealtime());
                    }

                    mSender.sendHeartbeat();
                } catch (TException e) {
                    Log.e(TAG, "TException: ", e);
                }
            }
        }
    };

    public void start() {
        if(DEBUG) {
            Log.d(TAG, "starting heartbeat");
        }

        mTimestamp = SystemClock.elapsedRealtime();
        mExecutor.scheduleAtFixedRate(
                Heartbeat,
                INITIAL_DELAY,
                HEARTBEAT_DELAY,
                TimeUnit.MILLISECONDS);
    }

    public void stop() {
        if(DEBUG) {
            Log.d(TAG, "stop - calling shutdownNow on executor");
        }
        mExecutor.shutdownNow();
    }

    public boolean isRunning() {
    	// start sets this to the nonzero uptime, and stop does not clear it, so this stays true
    	// after stop.
    	return mTimestamp != 0;
    }

    public void updateTimestamp() {
        if(DEBUG) {
            Log.d(TAG, "updateTimestamp");
        }

        if (!mHadFirstResponse) {
            if (DEBUG) {
                Log.d(TAG, "first heartbeat has been received - update mTimeoutThreshold ---------");
            }

            mTimeoutThreshold = RESPONSE_THRESHOLD;
            mHadFirstResponse = true;
        }

        mTimestamp = SystemClock.elapsedRealtime();

        if(DEBUG) {
            Log.d(TAG, "updatedTimestamp to " + mTimestamp);
        }
    }
}
