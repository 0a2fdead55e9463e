/*
 * Builds and runs one process-wide platform from a property map. initialize creates the single
 * instance, and doInitialization then does several things in order: it loads the WPPlatform
 * implementation named in the properties, reads the sleep and DIAL flags, creates the
 * EventManager, and loads the internal and external channel factories into maps keyed by channel
 * id. start and stop are counted through a static counter, so only the first start and the
 * matching last stop bring the implementation and factories up or down. After startup, network,
 * sleep and time notifications go to the matching factory and to registered listeners. Device and
 * identity queries are answered by the WPPlatform implementation.
 */
package com.amazon.whisperlink.platform;

import com.amazon.whisperlink.platform.event.EventManager;
import com.amazon.whisperlink.platform.listener.EventListener;
import com.amazon.whisperlink.service.Description;
import com.amazon.whisperlink.service.Device;
import com.amazon.whisperlink.transport.TExternalCommunicationChannelFactory;
import com.amazon.whisperlink.transport.TInternalCommunicationChannelFactory;
import com.amazon.whisperlink.util.Log;
import com.amazon.whisperlink.util.PlatformUtil;
import com.amazon.whisperlink.util.StringUtil;
import com.amazon.whisperlink.util.WhisperLinkUtil;

import java.security.InvalidParameterException;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Platform-specific behaviors.
 */
public class PlatformManager {
    private static final String TAG = "PlatformManager";
    /**
     * The single instance, set by initialize and returned by getPlatform.
     */
    protected static PlatformManager mPlatformManager;
    protected EventManager eventManager;
    protected ConcurrentHashMap<String, TExternalCommunicationChannelFactory> mExternalChannels;
    protected ConcurrentHashMap<String, TInternalCommunicationChannelFactory> mInternalChannels;
    protected WPPlatform mPlatformImpl;
    /**
     * Static and shared by every instance: the number of start calls not yet matched by stop.
     */
    protected static AtomicInteger mStartCounter = new AtomicInteger();
    protected volatile Object mPlatformObject;
    /**
     * Defaults to true and is replaced by the wp.property.can_sleep value during initialization;
     * sleep and wakeUp consult it.
     */
    protected boolean canSleep = true;
    protected boolean dialServer = false;
    protected Map<String, Object> properties = null;

    /**
     * Refuses a second call by throwing InvalidParameterException, a subclass of
     * IllegalArgumentException. The instance is stored before doInitialization runs, so if that
     * throws, the stored instance stays set and later calls are still refused.
     */
    public static synchronized PlatformManager initialize(Object platformObject,
                                                          Map<String, Object> props) throws IllegalArgumentException {
        if(mPlatformManager != null){
            throw new InvalidParameterException("Platform already initialized!!");
        }
        mPlatformManager = new PlatformManager();
        mPlatformManager.doInitialization(platformObject, props);
        return mPlatformManager;
    }

    public Object getPlatformObject() {
        return mPlatformObject;
    }

    /**
     * props must be non-null, since it is read before any check. wp.property.platform,
     * wp.property.channels.internal and wp.property.channels.external are required.
     */
    protected void doInitialization(Object platformObject,
                                    Map<String, Object> props) throws IllegalArgumentException {
        mPlatformObject = platformObject;

        // Create the platform impl using the property set on the props
        String platform = (String) props.get("wp.property.platform");
        if (platform == null) {
            throw new IllegalArgumentException(
                    "Platform impl must be set!! - Property value is: wp.property.platform");
        } else {
            try {
                mPlatformImpl = (WPPlatform) PlatformUtil.createObject(platform);
            } catch (ClassCastException e) {
                throw new IllegalArgumentException(
                        "Platform must implement WPPlatform.");
            }
        }

        // The implementation must be initialized here, before the external factories are set up
        // below, because they receive getPasswordProvider(), which delegates to mPlatformImpl.
        mPlatformImpl.initialize(platformObject);

        properties = props;
        // A missing or empty value keeps sleep support on. Otherwise Boolean.parseBoolean applies,
        // so "TRUE" gives true and "yes" or "1" give false.
        String canSleepStr = (String) props.get("wp.property.can_sleep");
        if (StringUtil.isEmpty(canSleepStr)) {
            canSleep = true;
        } else {
            canSleep = Boolean.parseBoolean(canSleepStr);
        }

        // Same parsing as can_sleep, but a missing or empty value leaves the DIAL server off.
        String dialStr = (String) props.get("wp.property.dial.server_enabled");
        if (StringUtil.isEmpty(dialStr)) {
            dialServer = false;
        } else {
            dialServer = Boolean.parseBoolean(dialStr);
        }

        eventManager = new EventManager();
        List<String> internalTransports = (List<String>) props.get("wp.property.channels.internal");
        if (internalTransports == null || internalTransports.isEmpty()) {
            throw new IllegalArgumentException(
                    "No internal transports specified, property: wp.property.channels.internal");
        }
        mInternalChannels = new ConcurrentHashMap<String, TInternalCommunicationChannelFactory>();
        // Each factory that fails to load or to report its id is logged and skipped, so the map
        // can end up empty even though the list was not. Two factories with the same id keep only
        // the later one.
        for (String transport : internalTransports) {
            try {
                TInternalCommunicationChannelFactory channelFactory = (TInternalCommunicationChannelFactory) PlatformUtil
                        .createObject(transport);
                mInternalChannels.put(channelFactory.getCommunicationChannelId(), channelFactory);
            } catch (Throwable t) {
                Log.warning(TAG, "Failed to load internal transport: " + transport +
                        "message=" + t.getMessage());
            }
        }

        List<String> externalTransports = (List<String>) props.get("wp.property.channels.external");
        if (externalTransports == null || externalTransports.isEmpty()) {
            throw new IllegalArgumentException(
                    "No external transports specified, property: wp.property.channels.external");
        }
        mExternalChannels = new ConcurrentHashMap<String, TExternalCommunicationChannelFactory>();
        for (String transport : externalTransports) {
            try {
                TExternalCommunicationChannelFactory factory = (TExternalCommunicationChannelFactory) PlatformUtil
                        .createObject(transport);
                // External factories are initialized with the platform object, the full property
                // map and the password provider before they are stored under their id.
                factory.initialize(platformObject, props, getPasswordProvider());
                mExternalChannels.put(factory.getCommunicationChannelId(), factory);
            } catch (Throwable t) {
                Log.warning(TAG, "Failed to load external transport: " + transport +
                        "message=" + t.getMessage());
            }
        }
    }

    /**
     * @return Properties passed at runtime to define WP2 behavior.
     */
    public Map<String, Object> getProperties() {
        // Read-only view over the map passed to initialize, not a copy.
        return Collections.unmodifiableMap(properties);
    }

    public static synchronized PlatformManager getPlatform() {
        return mPlatformManager;
    }

    private static final int FIRST_TIME_START = 1;

    /**
     * Start WhisperPlay services. Only the first time it is called will initialize everything.
     *
     * @throws Exception
     */
    public synchronized void start() throws Exception {
        // The first call raises the counter from 0 to 1 and does the startup. A second call gets 2
        // and returns at once, leaving one more stop needed before shutdown.
        int counter = mStartCounter.incrementAndGet();
        if (counter > FIRST_TIME_START) {
            Log.info(TAG, "Platform has already started, and don't need to start it again: counter=" + counter);
            return;
        }

        // Consumer init runs on its own thread, so its order relative to the starts below is not
        // fixed.
        new Thread(new Runnable() {

            @Override
            public void run() {
                whisperlinkConsumerInit();
            }
        }).start();

        // The platform implementation starts first, then every internal factory, then every
        // external factory.
        mPlatformImpl.start();

        for (TInternalCommunicationChannelFactory internalChannelFactories : mInternalChannels.values()) {
            internalChannelFactories.start();
        }
        for (TExternalCommunicationChannelFactory externalChannelFactories : mExternalChannels.values()) {
            externalChannelFactories.start();
        }
    }

    protected void whisperlinkConsumerInit() {
        WhisperLinkUtil.whisperlinkConsumerInit(getAppId());
    }

    /**
     * Stop WhisperPlay support, it will shutdown all services.
     */
    public synchronized void stop() {
        // Shutdown happens only when the counter falls below 1. With two starts, the first stop
        // leaves 1 and returns, and the second stop reaches 0 and shuts down.
        int counter = mStartCounter.decrementAndGet();
        if (counter >= FIRST_TIME_START) {
            Log.info(TAG, "Other components are using the platform object, and don't stop platform now. counter=" + counter);
            return;
        }
        // Teardown runs in the reverse of start: external factories first, then internal ones,
        // then the implementation.
        for (TExternalCommunicationChannelFactory externalChannelFactories : mExternalChannels.values()) {
            externalChannelFactories.stop();
        }

        for (TInternalCommunicationChannelFactory internalChannelFactories : mInternalChannels.values()) {
            internalChannelFactories.stop();
        }

        mPlatformImpl.stop();
    }

    /**
     * Send an Event to the channels which a network is connected.
     *
     * @param externalChannelId The external channel which has a network connected.
     */
    public void onNetworkConnected(String externalChannelId) {
        // ConcurrentHashMap rejects a null key, so a null id throws instead of reaching the
        // warning branch.
        TExternalCommunicationChannelFactory extChannel = mExternalChannels.get(externalChannelId);
        if (extChannel != null) {
            // The factory is told before listeners receive the event.
            extChannel.onNetworkConnected();
            eventManager.sendOnNetworkConnectedEvent(externalChannelId);
        } else {
            Log.warning(TAG, "External channel not available :" + externalChannelId);
        }
    }

    /**
     * Send an Event to the channels which a network is disconnected.
     *
     * @param externalChannelId The external channel which has a network disconnected.
     */
    public void onNetworkDisconnected(String externalChannelId) {
        TExternalCommunicationChannelFactory extChannel = mExternalChannels.get(externalChannelId);
        if (extChannel != null) {
            extChannel.onNetworkDisconnected();
            eventManager.sendOnNetworkDisconnectedEvent(externalChannelId);
        } else {
            Log.warning(TAG, "External channel not available :" + externalChannelId);
        }
    }

    /**
     * Send notification the platform is going to sleep.
     */
    public void sleep() {
        // When the platform was configured without sleep support, both sleep and wakeUp only log
        // and send no event.
        if (!canPlatformSleep()) {
            Log.info(TAG, "Platform can't go to sleep mode nor wake up, skip");
        } else {
            eventManager.sendOnSleepEvent();
        }
    }

    /**
     * Send notification the platform is waking up.
     */
    public void wakeUp() {
        if (!canPlatformSleep()) {
            Log.info(TAG, "Platform can't go to sleep mode nor wakeup, skip");
        } else {
            eventManager.sendOnWakeUpEvent();
        }
    }

    /**
     * Send notification the system time changed.
     */
    public void onTimeChange() {
        eventManager.sendSystemTimeChangedEvent();
    }

    /**
     * Register a module to listen to the eventManager.
     *
     * @param listener EventListener
     */
    public void registerListener(EventListener listener) {
        eventManager.registerListener(listener);
    }

    /**
     * Unregister a module listening to the eventManager.
     *
     * @param listener EventListener
     */
    public void deregisterListener(EventListener listener) {
        eventManager.deregisterListener(listener);
    }

    /**
     * Get an external channel
     *
     * @param id Name of the channel to return.
     * @return The TExternalCommunicationChannelFactory.
     */
    public TExternalCommunicationChannelFactory getExternalChannel(String id) {
        return mExternalChannels.get(id);
    }

    /**
     * Get an internal channel
     *
     * @param id The name of the internal channel
     * @return The TInternalCommunicationChannelFactory
     */
    @Deprecated
    public TInternalCommunicationChannelFactory getInternalChannel(String id) {
        return mInternalChannels.get(id);
    }

    /**
     * description is not used; the lookup is by id alone, the same as the deprecated overload.
     */
    public TInternalCommunicationChannelFactory getInternalChannel(Description description, String id) {
        return mInternalChannels.get(id);
    }

    /**
     * Return all the InternalChannels.
     *
     * @return A collection of TInternalCommunicationChannelFactory
     */
    public Collection<TInternalCommunicationChannelFactory> getAllInternalChannels() {
        // Live view of the map's values, so later removals show up in it.
        return mInternalChannels.values();
    }

    /**
     * Return all the ExternalChannels.
     *
     * @return A collection of TExternalCommunicationChannelFactory
     */
    public Collection<TExternalCommunicationChannelFactory> getAllExternalChannels() {
        return mExternalChannels.values();
    }

    /**
     * Remove the external channel specified and stop it
     *
     * @param channel The channel to remove
     */
    public void removeExternalChannel(String channel) {
        // The factory is removed before it is stopped, so a later stop() on the platform does not
        // stop it a second time.
        TExternalCommunicationChannelFactory factory = mExternalChannels.remove(channel);
        if (factory == null) {
            Log.debug(TAG, "Could not get factory for channel :" + channel);
        } else {
            Log.debug(TAG, "Stopping channel :" + channel + " and removing");
            factory.stop();
        }
    }

    public boolean isLocalDevice(Device d) {
        return mPlatformImpl.isLocalDevice(d);
    }

    public Device getLocalDevice(boolean fullInfo) {
        return mPlatformImpl.getLocalDevice(fullInfo);
    }

    public PasswordProvider getPasswordProvider() {
        return mPlatformImpl.getPasswordProvider();
    }

    public String getLocalDeviceUUID() {
        return mPlatformImpl.getLocalDeviceUUID();
    }

    public String getLocalDeviceType() {
        // Returns null when the implementation does not extend AbstractWPPlatform.
        return (mPlatformImpl instanceof AbstractWPPlatform) ?
                ((AbstractWPPlatform) mPlatformImpl).getLocalDeviceType() : null;
    }

    public String getAppId() {
        return mPlatformImpl.getAppId();
    }

    /**
     * @return True if the platform supports going to sleep and waking up.
     */
    public boolean canPlatformSleep() {
        return canSleep;
    }

    /**
     * @return True if the platform supports hosting the Dial Service.
     */
    public boolean supportsDialServices() {
        return dialServer;
    }
}
