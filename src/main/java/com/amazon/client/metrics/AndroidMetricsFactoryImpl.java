/*
 * Provides one process-wide metrics factory backed by a remote metrics service, and decides from a
 * setting read over IPC whether to record metrics. getInstance(Context) must run first, because it
 * creates the connection that getBoundService, the rebinder and getService all read.
 * shouldRecordMetrics caches that remote setting and reads it again once it is over an hour old.
 */
package com.amazon.client.metrics;

import android.content.Context;
import android.os.RemoteException;

import com.amazon.dp.logger.DPLogger;
import com.dp.utils.DeviceUpTimeSource;
import com.dp.utils.SystemTime;

public class AndroidMetricsFactoryImpl extends AbstractMetricsFactoryImpl {
    private static MetricsServiceConnection sMetricsServiceConnection;

    private static final DPLogger log = new DPLogger();

    /** time recordMetricsSetting last read if time less then 1h,
     * we don't check again.
     */
    private static long mLastRecordSettingReadTime = 0;
    /**
     * Refresh interval for the cached record setting: 60 * 60 * 1000 = 3,600,000 ms, one hour.
     */
    private final long MAX_CHECK_RECORD_SETTING_TIME_MILLS = 60 * 60 * 1000; // 1h;
    /**
     * Starts as true, so metrics are recorded until a read succeeds, and also when every read so
     * far has failed.
     */
    private static boolean mRecordMetricsSetting = true;

    /**
     * <code>AndroidMetricsFactoryImpl</code> is a singleton, so never create
     * instances of this class directly. Use {@link #getInstance(Context)}.
     */
    private AndroidMetricsFactoryImpl() {
        // Runs once, since the singleton is built once, and from then on the shared SystemTime
        // clock is the device uptime source.
        SystemTime.setTimeSource(new DeviceUpTimeSource());
    }

    private static MetricsServiceWrapper.Rebinder sRebinder = new MetricsServiceWrapper.Rebinder() {
        @Override
        public IMetricsService rebind() {
            return AndroidMetricsFactoryImpl.getBoundService();
        }
    };

    private Context mContext;

    public static synchronized MetricsFactory getInstance(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("Context is null");
        }
        // Only the first call builds the connection, from the application context. Later calls
        // check their context for null but otherwise ignore it.
        if (sMetricsFactory == null) {
            sMetricsServiceConnection =
                    new MetricsServiceConnection(context.getApplicationContext());
            sMetricsFactory = new AndroidMetricsFactoryImpl();
        }
        return sMetricsFactory;
    }

    public static synchronized MetricsFactory getInstance() {
        throw new UnsupportedOperationException();
    }

    @Override
    protected IMetricsService getService() {
        if (sMetricsService == null) {
            sMetricsService = new MetricsServiceWrapper(getBoundService(), sRebinder);
        }

        return sMetricsService;
    }

    private static IMetricsService getBoundService() {
        return sMetricsServiceConnection.getService();
    }

    @Override
    protected boolean shouldRecordMetrics() {
        if (0 == mLastRecordSettingReadTime) {
            log.debug("shouldRecordMetrics", "First time check recordMetricsSetting");
            getRemoteRecordMetricsSetting();
        }

        // Example: the setting is read at T. A call at T+30 min returns the cached value, and a
        // call at T+61 min reads it again. If the read just above succeeded, the timestamp is now,
        // so this check does not fire.
        if (System.currentTimeMillis() - mLastRecordSettingReadTime >
                MAX_CHECK_RECORD_SETTING_TIME_MILLS) {
            log.debug("shouldRecordMetrics", "Check recordMetricsSetting");
            getRemoteRecordMetricsSetting();
        }

        return mRecordMetricsSetting;
    }

    private void getRemoteRecordMetricsSetting() {
        try {
            mRecordMetricsSetting = getService().getRecordMetricsSetting();
            mLastRecordSettingReadTime = System.currentTimeMillis();
            log.debug("shouldRecordMetrics",
                    "lastRecordSettingReadTime after IPC call getRecordMetricsSetting",
                    mLastRecordSettingReadTime);
        } catch (RemoteException re) {
            // The previous value and read time are both kept, so the next shouldRecordMetrics call
            // tries the read again.
            log.error("shouldRecordMetrics",
                    "Exception happen when get RecordMetrics Setting, Use last RecordMetrics Setting:"
                            + mRecordMetricsSetting,
                    re);
        }
    }
}
