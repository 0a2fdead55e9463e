package com.amazon.whisperlink.port.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.amazon.dp.logger.DPLogger;
import com.amazon.whisperlink.android.listener.NetworkStateChangeListener;
import com.amazon.whisperlink.android.util.AccountUtil;
import com.amazon.whisperlink.annotation.Concurrency;
import com.amazon.whisperlink.platform.AbstractWPPlatform;
import com.amazon.whisperlink.platform.PasswordProvider;
import com.amazon.whisperlink.service.Device;
import com.amazon.whisperlink.service.Dictionary;
import com.amazon.whisperlink.service.ExtendedInfo;
import com.amazon.whisperlink.service.Route;
import com.amazon.whisperlink.transport.TExternalCommunicationChannelFactory;
import com.amazon.whisperlink.transport.TTransportManager;
import com.amazon.whisperlink.transport.WPSSLTransportParameters;
import com.amazon.whisperlink.util.Log;
import com.amazon.whisperlink.util.StringUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.TrustManager;

import org.apache.thrift.transport.TTransportException;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A class that acts as a generic android Whisperplay platform
 */
@Concurrency.NotThreadSafe
public class GenericAndroidPlatform extends AbstractWPPlatform {

    private static final String TAG = "GenericAndroidPlatform";

    protected static final String TLS_RSA_WITH_AES_256_CBC_SHA= "TLS_RSA_WITH_AES_256_CBC_SHA";

    protected static final String WHISPERLINK_PROPS_FILE = "whisperlink.properties";

    // Default application ID for application context-less platform implementation
    protected static final String DEFAULT_APP_ID = "com.amzn.wp.default";

    /*
     * Whenever any of the following device properties (parsed from device cursor) are accessed
     * or updated they need to be synchronized on DEVICE_INFO_LOCK.
     */
    private static final Object DEVICE_INFO_LOCK = new Object();

    protected Context ctx;

    protected boolean checkedKeys;

    /**
     * An observer that is notified when the device information content changes.
     */
    protected DeviceInfoContentObserver deviceInfoObserver;

    /**
     * A listener that is notified when the device change their connection.
     */
    protected NetworkStateChangeListener networkStateChangeListener;

    /**
     * Thread and handler for the network state change listener and the deviceInfoObserver.
     */
    protected HandlerThread handlerThread;

    protected Handler handler;

    protected PasswordProvider passwordProvider;

    /*
     * Whenever any of the following device properties (parsed from device cursor) are accessed
     * or updated they need to be synchronized on DEVICE_INFO_LOCK.
     */
    public static String UUID = null;

    protected static String FRIENDLY_NAME = null;

    protected static String MANUFACTURER = null;

    protected static String CLASS_MAJOR = null;

    protected static String CLASS_MINOR = null;

    protected static String MODEL = null;

    /**
     * -1 means the type has not been loaded yet.
     */
    protected static int TYPE = -1;

    protected static String ACCOUNT = null;

    protected static String SSO_TYPE = null;

    protected static String CDS_ID = null;

    protected static Map<String, String> CAPABILITIES = null;

    public GenericAndroidPlatform() {
        this(new DefaultAndroidLogHandler());
    }

    /**
     * Creates a generic android platform which uses the defined logHandler to handle logs.
     */
    public GenericAndroidPlatform(Log.LogHandler logHandler) {
        // Only the first handler installed wins. If a handler was already set, it is put back, so
        // the handler passed here takes effect only when none was installed before.
        Log.LogHandler h = Log.setLogHandler(logHandler);
        if (h != null) {
            // Restore the old logHandler as GenericAndroidPlatform cannot change it
            Log.setLogHandler(h);
        }
    }

    @Override
    public PasswordProvider getPasswordProvider() {
        return passwordProvider;
    }

    @Override
    public String getAppId() {
        // Without a context, DEFAULT_APP_ID is used.
        return ctx != null ? ctx.getPackageName() : DEFAULT_APP_ID;
    }

    /**
     * Initializes the instance of this class.
     *
     * @param ctx        Context to be used for accessing system settings.
     * @param passProvider Password provider for this context.
     * @throws IllegalStateException if the device properties were not set in time.
     */
    protected void init(final Context ctx,
                        PasswordProvider passProvider) throws IllegalStateException {
        this.ctx = ctx;
        checkedKeys = false;

        if (passProvider == null) {
            this.passwordProvider = new PasswordProvider() {
                @Override
                public WPSSLTransportParameters getSSLParams() {
                    // The default provider captures the ctx parameter, not the field. It
                    // initializes the SecurityManagerFactory singleton on each call, and restricts
                    // the cipher suites to the single suite above.
                    android.util.Log.e(TAG, "GenericAndroidPlatformInit for " + ctx.getFilesDir().getAbsolutePath());
                    SecurityManagerFactory.getInstance().init(ctx);
                    WPSSLTransportParameters params = new WPSSLTransportParameters();
                    params.setKeyStore("password");
                    params.setTrustStore("password", KeyManagerFactory.getDefaultAlgorithm(), "BKS");
                    params.setCipherSuites(new String[] {TLS_RSA_WITH_AES_256_CBC_SHA});
                    return params;
                }

                @Override
                public KeyManager[] getKeyManagers() {
                    // Key and trust managers come from the same singleton that getSSLParams
                    // initializes.
                    return SecurityManagerFactory.getInstance().getKeyManagers();
                }

                @Override
                public TrustManager[] getTrustManagers() {
                    return SecurityManagerFactory.getInstance().getTrustManagers();
                }
            };
        } else {
            this.passwordProvider = passProvider;
        }

        // Update the content of device info properties.
        if (requiredDevicePropertiesNotSet()) {
            // The properties are static and shared by all instances, so a later init reuses values
            // already loaded and skips the query.
            refreshLocalDeviceInfo();

            // Couldn't get device information, no need to initialize anything.
            if (requiredDevicePropertiesNotSet()) {
                // One refresh attempt only. If the content provider still yields no complete row,
                // init fails instead of leaving the platform half configured.
                throw new IllegalStateException("Device properties have not been set yet, " +
                        "please install WhisperPlay core daemon.");
            }
        }
    }

    /**
     * @return True if any of the required device properties are not set
     */
    private static boolean requiredDevicePropertiesNotSet() {
        // TYPE == -1 is the "not loaded" sentinel. ACCOUNT, SSO_TYPE and CDS_ID are optional and
        // are not checked here.
        synchronized (DEVICE_INFO_LOCK) {
            return UUID == null
                    || FRIENDLY_NAME == null
                    || MANUFACTURER == null
                    || CLASS_MAJOR == null
                    || CLASS_MINOR == null
                    || MODEL == null
                    || TYPE == -1
                    || CAPABILITIES == null;
        }
    }

    /**
     * Reads content of the device info properties by querying
     * {@link WhisperLinkDeviceInfo.Device#DEVICE_URI} with {@link Context#getContentResolver()}.
     */
    public void refreshLocalDeviceInfo() {
        android.util.Log.d(TAG, "Refreshing local info");

        Cursor cursor = null;
        try {
            // Read the information from the content provider
            cursor = ctx.getContentResolver().query(WhisperLinkDeviceInfo.Device.DEVICE_URI,
                                 new String[]{"classMajor", "classMinor",
                                              "manufacturer", "model", "type",
                                              "uuid", "friendlyName", "account",
                                              "sso_type", "capabilities", "cdsId"}, null, null, null);

            android.util.Log.d(TAG, "Refreshing local info, cursor=" + cursor);
            // Only the first row is read, and the column indices follow the projection order
            // above. Reordering the projection means changing every getString/getInt index. A null
            // cursor or an empty result leaves all previously loaded values untouched.
            if (cursor != null && cursor.moveToFirst()) {
                synchronized (DEVICE_INFO_LOCK) {
                    CLASS_MAJOR = cursor.getString(0);
                    CLASS_MINOR = cursor.getString(1);
                    MANUFACTURER = cursor.getString(2);
                    MODEL = cursor.getString(3);
                    TYPE = cursor.getInt(4);
                    UUID = cursor.getString(5);
                    FRIENDLY_NAME = cursor.getString(6);
                    ACCOUNT = cursor.getString(7);
                    SSO_TYPE = cursor.getString(8);
                    String capsStr = cursor.getString(9);
                    android.util.Log.i(TAG, "Caps:" + capsStr);
                    // jsonStringToMap never returns null. Once a row is read, CAPABILITIES is
                    // non-null even when the JSON is malformed, and the required-property check
                    // passes.
                    CAPABILITIES = jsonStringToMap(capsStr);
                    CDS_ID = cursor.getString(10);

                    android.util.Log.d(TAG, "Type=" + TYPE + ", UUID=" + UUID);
                }
            }
        } catch (Exception e) {
            // Any failure is logged and swallowed. Fields assigned before the failing column keep
            // their new values, so a partial refresh is possible. init detects a missing required
            // field by calling requiredDevicePropertiesNotSet again afterwards.
            android.util.Log.e(TAG, "Cannot read from cursor", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    private Map<String, String> jsonStringToMap(String jsonString) {
        Map<String, String> retVal = new HashMap<String, String>();
        try {
            JSONObject jo = new JSONObject(jsonString);

            if (jo.length() > 0) {
                Iterator iter = jo.keys();
                while (iter.hasNext()) {
                    String val = (String) iter.next();
                    retVal.put(val, jo.getString(val));
                }
            }
        } catch (JSONException e1) {
            android.util.Log.e(TAG, "Capabilities malformed:" + jsonString);
        } catch (Exception e) {
            android.util.Log.e(TAG, "unknown error getting capabilities");
        }
        // On malformed or missing JSON the result is an empty map, or whatever entries were
        // collected before an error. It is never null.
        return retVal;
    }

    @Override
    public Device getLocalDevice(boolean full) {
        // Each call builds a new snapshot of the current device properties and routes.
        return new GenericAndroidDevice(ctx, full);
    }

    @Override
    public boolean isLocalDevice(Device d) {
        synchronized (DEVICE_INFO_LOCK) {
            // False for a null device, a null uuid, or while the local UUID is still unloaded.
            return d != null && d.uuid != null && d.uuid.equals(UUID);
        }
    }

    /**
     * Logs a warning message by passing it to logger.
     * @param tag the tag for the message to be logged
     * @param msg the message to be logged
     * @deprecated use one of the {@code warning} functions instead
     * {@link com.amazon.whisperlink.util.Log#warning(String, String, Throwable)},
     * {@link com.amazon.whisperlink.util.Log#warning(String, String)}.
     */
    @Deprecated
    public void warning(String tag, String msg) {
        Log.warning(tag, msg);
    }

    /**
     * Start WhisperLink services on the platform.
     */
    @Override
    public void start() {
        android.util.Log.d(TAG, "Start GenericAndroidPlatform, context=" + ctx);
        if (ctx != null) {
            // start without a context, that is before initialize, does nothing. Any previous
            // listener, observer and handler thread are torn down first, so a repeated start
            // registers them again on its new handler and doesn't pile up threads.
            tearDownNetworkChangeListener();
            tearDownDeviceInfoObserver();
            quitOldHandlerThread();

            // Create a message handler to use in listeners than don't have a local handler
            handler = createHandler();

            setUpNetworkChangeListener(handler);

            // The observer is registered before refreshLocalDeviceInfo runs. A change made after
            // the read then still triggers onChange, so no update is missed.
            setUpDeviceInfoObserver(handler);
        }
    }

    /**
     * Stops WhisperLink services on the platform.
     */
    @Override
    public void stop() {
        android.util.Log.d(TAG, "Stop GenericAndroidPlatform, context=" + ctx);
        if (ctx != null) {
            // The listener and observer are removed before the thread is quit, so no new callbacks
            // are dispatched to a handler whose looper is going away.
            tearDownNetworkChangeListener();
            tearDownDeviceInfoObserver();
            quitOldHandlerThread();
        }
    }

    /**
     * Attempts to deregister {@link BroadcastReceiver} safely from given {@link Context}.
     * @param context of the broadcast receiver
     * @param receiver attempted to be removed
     */
    protected boolean deregisterReceiverSafely(Context context, BroadcastReceiver receiver) {
        // Returns true only when unregisterReceiver did not throw. A receiver that was never
        // registered makes Android throw, which is logged here instead of propagating.
        boolean result = false;
        if (context != null && receiver != null) {
            try {
                context.unregisterReceiver(receiver);
                result = true;
            } catch (Exception e) {
                android.util.Log.w(TAG, "Could not deregister receiver", e);
            }
        } else {
            android.util.Log.d(TAG,
                    "Fail to deregister receiver due to invalid input, context=" + context
                            + ", receiver=" + receiver);
        }

        return result;
    }

    /**
     * Attempts to deregister receiver from given {@link Context}.
     * @param context of the broadcast receiver
     * @param receiver attempted to be removed
     * @deprecated use deregisterReceiverSafely
     * @see GenericAndroidPlatform#deregisterReceiverSafely(Context, BroadcastReceiver)
     */
    @Deprecated
    protected boolean deregisterReceiver(Context context, BroadcastReceiver receiver) {
        return deregisterReceiverSafely(context, receiver);
    }


    @Override
    public void initialize(Object platformObject) {
        // The platform object must be a Context, or the cast throws ClassCastException. A null
        // provider selects the default SSL provider.
        init((Context) platformObject, null);
    }

    private void setUpDeviceInfoObserver(Handler handler) {
        // start has torn down any earlier observer, so each start registers one on its handler.
        if (deviceInfoObserver == null) {
            createAndRegisterDeviceInfoObserver(handler);
            refreshLocalDeviceInfo();
        }
    }

    private void createAndRegisterDeviceInfoObserver(Handler handler) {
        deviceInfoObserver = new DeviceInfoContentObserver(handler);
        try {
            ctx.getContentResolver().registerContentObserver(WhisperLinkDeviceInfo.Device.DEVICE_URI,
                                                             false, deviceInfoObserver);
        } catch (Exception e) {
            // Reset to null so a later start can retry registration.
            deviceInfoObserver = null;
            throw new RuntimeException("Registering deviceInfoObserver failed", e);
        }
    }

    private void setUpNetworkChangeListener(Handler handler) {
        android.util.Log.d(TAG,
                "Seting up network state change listener, listner=" + networkStateChangeListener);
        if (networkStateChangeListener == null) {
            networkStateChangeListener = new NetworkStateChangeListener(handler);
            try {
                android.util.Log.i(TAG,
                        "Registering network state change listener, listener="
                                + networkStateChangeListener);
                ctx.registerReceiver(networkStateChangeListener,
                                     networkStateChangeListener.getIntentFilter());
            } catch (Exception e) {
                // Reset to null so a later start can retry registration.
                networkStateChangeListener = null;
                throw new RuntimeException("Starting NetworkStateChangeListener failed", e);
            }
        }
    }

    /**
     * Creates a message handler in a new background thread.
     * @return created message handler.
     */
    private Handler createHandler() {
        // Create background thread and send messages to it.
        handlerThread = createAndStartNewHandlerThread();
        // getLooper blocks until the started thread has prepared its looper.
        handler = new Handler(handlerThread.getLooper());
        return handler;
    }

    private HandlerThread createAndStartNewHandlerThread() {
        handlerThread = new HandlerThread("GenericAndroidPlatform");
        handlerThread.start();
        return handlerThread;
    }

    private void quitOldHandlerThread() {
        if (handlerThread != null) {
            // Looper.quit discards pending messages without handling them. Queued refreshes are
            // dropped.
            handlerThread.quit();
            handlerThread.interrupt();
            handlerThread = null;
        }
    }

    private void tearDownDeviceInfoObserver() {
        if (deviceInfoObserver != null) {
            try {
                ctx.getContentResolver().unregisterContentObserver(deviceInfoObserver);
            } catch (Exception e) {
                android.util.Log.w(TAG,
                        "Stopping NetworkStateChangeListener failed :" + e.getMessage());
            }
            // Cleared even if unregistering threw, so the next start registers a fresh observer.
            deviceInfoObserver = null;
        }
    }

    private void tearDownNetworkChangeListener() {
        android.util.Log.d(TAG,
                "Tearing down network state change listener, listner=" + networkStateChangeListener);
        if (networkStateChangeListener != null) {
            deregisterReceiverSafely(ctx, networkStateChangeListener);
            networkStateChangeListener = null;
        }
    }

    /**
     * {@link ContentObserver} to get notified when device information content changes.
     */
    private class DeviceInfoContentObserver extends ContentObserver {

        public DeviceInfoContentObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange) {
            android.util.Log.d(TAG, "onChange");
            // Both overloads end in a full refresh. They run on the handler thread, and the
            // refresh takes DEVICE_INFO_LOCK, so readers on other threads never see a half-written
            // row.
            onChange(selfChange, null);
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            android.util.Log.d(TAG,
                    "onChange with uri, selfChange=" + selfChange + ", uri=" + uri);
            refreshLocalDeviceInfo();
        }
    }

    @Override
    public String getLocalDeviceUUID() {
        synchronized (DEVICE_INFO_LOCK) {
            // Null until a refresh has read a row.
            return UUID;
        }
    }

    @Override
    public String getLocalDeviceType() {
        synchronized (DEVICE_INFO_LOCK) {
            // Returns the SSO type string, not the numeric TYPE. May be null because it is an
            // optional property.
            return SSO_TYPE;
        }
    }

    /**
     * A {@link Device} instance that represents the current device.
     */
    private static class GenericAndroidDevice extends Device{

        private static final long serialVersionUID = 1L;

        public GenericAndroidDevice(Context context, boolean full) {
           init(context, full);
        }

        private void init(Context context, boolean full) {
            // The basic fields are read in one locked block, so they come from a single refresh.
            // The extended fields below take the lock again separately.
            synchronized (DEVICE_INFO_LOCK) {
                setDeviceType(TYPE);
                setUuid(UUID);
                setFriendlyName(FRIENDLY_NAME);
                setCdsId(CDS_ID);
                // An account hint is set only for a non-empty account.
                if (!StringUtil.isEmpty(ACCOUNT)) {
                    setAccountHint(AccountUtil.getAccountHint(ACCOUNT));
                }
            }

            // Routes start empty. With no external channels, the device is still returned without
            // routes.
            setRoutes(new HashMap<>());

            // Add all the discoverable channels that are available as routes.
            TExternalCommunicationChannelFactory extchannels[] =
                    TTransportManager.getTransportManager().getExternalChannels();

            if (extchannels == null || extchannels.length == 0) {
                android.util.Log.e(TAG, "No external channel is available");
            } else {

                for (TExternalCommunicationChannelFactory f : extchannels) {
                    // Non-discoverable channels are skipped. A channel that returns no connection
                    // info or throws is left out without stopping the others.
                    if (!f.isDiscoverable()) {
                        continue;
                    }
                    try {
                        Route connInfo = f.getLocalConnInfo();
                        if (connInfo != null) {
                            putToRoutes(f.getCommunicationChannelId(), connInfo);
                        }
                    } catch (TTransportException e) {
                        android.util.Log.w(TAG,
                                "Couldn't add route for channel: "
                                        + f.getCommunicationChannelId() + ". Reason :" + e.getMessage());
                    }
                }
            }

            if (full) {
                setExInfo(new ExtendedInfo());
                synchronized (DEVICE_INFO_LOCK) {
                    exInfo.setDeviceClassMajor(CLASS_MAJOR);
                    exInfo.setDeviceClassMinor(CLASS_MINOR);
                    // OS name and version come from JVM system properties, not from the content
                    // provider.
                    exInfo.setOSMajor(System.getProperty("os.name"));
                    exInfo.setOSMinor(System.getProperty("os.version"));
                    exInfo.setManufacturer(MANUFACTURER);
                    exInfo.setModel(MODEL);
                    exInfo.setCapabilities(new Dictionary());
                    exInfo.capabilities.setEntries(new HashMap<>(CAPABILITIES));
                    exInfo.capabilities.setVersion((short) 1);
                }

                // add information about the resolution of the main display
                DisplayMetrics displaymetrics = new DisplayMetrics();
                // check the display to know which resolution we need to send
                WindowManager wm =
                        (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
                // Density is in dpi and the size is in pixels, stored as decimal strings; a width
                // of 1080 becomes "1080".
                wm.getDefaultDisplay().getMetrics(displaymetrics);
                exInfo.capabilities.putToEntries("dev.display.ppi",
                                                 Integer.toString(displaymetrics.densityDpi));
                exInfo.capabilities.putToEntries("dev.display.res.H",
                                                 Integer.toString(displaymetrics.heightPixels));
                exInfo.capabilities.putToEntries("dev.display.res.w",
                                                 Integer.toString(displaymetrics.widthPixels));
            }
        }
    }

    /**
     * A default implementation of {@link com.amazon.whisperlink.util.Log.LogHandler} which uses the
     * {@link DPLogger} for WhisperLink logs.
     */
    private static class DefaultAndroidLogHandler implements Log.LogHandler {

        private static final String WHISPERLINK = "WhisperLink";

        private final DPLogger dpLogger;

        private DefaultAndroidLogHandler() {
            this.dpLogger = new DPLogger(WHISPERLINK);
        }

        /**
         * Metrics are dropped by this handler.
         */
        @Override
        public void metric(String metricsTag, String counter, Log.LogHandler.Metrics metrics,
                           double value) {
            // Do nothing.
        }

        @Override
        public void error(String tag, String msg, Throwable throwable) {
            dpLogger.error(tag, msg, throwable);
        }

        @Override
        public void warning(String tag, String msg, Throwable throwable) {
            dpLogger.warn(tag, msg, throwable);
        }

        @Override
        public void info(String tag, String msg, Throwable throwable) {
            dpLogger.info(tag, msg, throwable);
        }

        @Override
        public void debug(String tag, String msg, Throwable throwable) {
            dpLogger.debug(tag, msg, throwable);
        }

        @Override
        public void perf(String tag, String perfSubTag, String msg, Log.LogHandler.PerfIndicator indicator) {
            // The output has the form "subTag:indicator:msg". A null indicator leaves the middle
            // empty, so subtag "load" with message "done" gives "load::done".
            StringBuilder builder = new StringBuilder();
            builder.append(perfSubTag);
            builder.append(':');
            builder.append(indicator != null ? indicator.toString() : "");
            builder.append(':');
            builder.append(msg);
            dpLogger.debug(tag, builder.toString());
        }
    }
}
