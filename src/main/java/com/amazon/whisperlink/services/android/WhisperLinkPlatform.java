/*
 * Keeps one process-wide instance that binds the application context to a core service and tracks
 * whether the platform is stopped, starting or running. The static bind and unbind methods check
 * their arguments, then call the synchronized bindSdk and unbindSdk on the shared instance. Each
 * registered listener is kept in a set, and the service is unbound only when the last listener
 * leaves. The connection callbacks start or stop the platform and then report the result to every
 * listener through invokeListenerCallback. A listener must be bound before it is unbound,
 * otherwise unbind throws.
 */
package com.amazon.whisperlink.services.android;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.amazon.whisperlink.annotation.Concurrency;
import com.amazon.whisperlink.platform.PlatformManager;
import com.amazon.whisperlink.port.android.GenericAndroidProperties;
import com.amazon.whisperlink.util.Log;

import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

@Concurrency.ThreadSafe
public class WhisperLinkPlatform {
    private static final String TAG = "WhisperLinkPlatform";

    /**
     * Selectors passed as the function argument of invokeListenerCallback, one per listener
     * method.
     */
    private static final int onConnected = 1;
    private static final int onDisconnected = 2;
    private static final int onConnectFailed = 3;
    private static final int onDisconnectFailed = 4;
    /**
     * Values held by platformState, set by bindSdk, unbindSdk and the connection callbacks.
     */
    private static final int PLATFORM_STATE_STOPPED = 1;
    private static final int PLATFORM_STATE_IS_STARTING = 2;
    private static final int PLATFORM_STATE_RUNNING = 3;

    /**
     * Overwritten by every bindSdk call, so the most recent bind supplies the context used for
     * binding and unbinding the service.
     */
    private Context context;

    private final AtomicInteger platformState = new AtomicInteger(
            PLATFORM_STATE_STOPPED);
    /**
     * Membership decides when the service is unbound: unbindSdk stops the platform only once this
     * set becomes empty.
     */
    private final Set<WhisperLinkPlatformListener> listenerSet = Collections
            .synchronizedSet(new HashSet<WhisperLinkPlatformListener>());
    /**
     * The same connection object is passed to bindService and unbindService, so the two calls
     * refer to one binding.
     */
    private final ServiceConnection whisperLinkServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            Log.info(TAG, "on whisperlink core connected");
            // Listeners are notified only after the state is final, so a listener that checks or
            // rebinds sees STOPPED or RUNNING, not a state in between.
            boolean isError = false;
            try {
                PlatformManager.getPlatform().start();
                synchronized (this) {
                    // The state becomes RUNNING only after start() returns. If start() throws, the
                    // service is unbound, the state goes back to STOPPED so the next bind starts
                    // again, and listeners get onConnectFailed with PLATFORM_STATE_STOPPED.
                    platformState.set(PLATFORM_STATE_RUNNING);
                }
            } catch (Exception e) {
                Log.error(TAG, "Fail to start platform", e);
                platformState.set(PLATFORM_STATE_STOPPED);
                // Drops the binding made in bindToWPCoreService, so the next bindSdk call goes
                // through the STOPPED branch and binds again.
                context.getApplicationContext().unbindService(this);
                isError = true;
            }
            // Listener exceptions are caught here and logged, so they do not escape from
            // onServiceConnected.
            try {
                if (isError) {
                    invokeListenerCallback(onConnectFailed,
                            PLATFORM_STATE_STOPPED);
                } else {
                    invokeListenerCallback(onConnected, 0);
                }
            } catch (Exception e) {
                Log.error(TAG, "WhisperLinkPlatformListener error", e);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            Log.info(TAG, "on whisperlink core disconnected");
            // The binding stays, so the platform is starting again until the core reconnects.
            platformState.set(PLATFORM_STATE_IS_STARTING);
            try {
                invokeListenerCallback(onDisconnected, 0);
            } catch (Exception e) {
                Log.error(TAG, "WhisperLinkPlatformListener error", e);
            }

            // The platform is stopped only after listeners hear onDisconnected; if stop fails,
            // they also get onDisconnectFailed with the STARTING state.
            try {
                PlatformManager.getPlatform().stop();
            } catch (Exception e) {
                Log.error(TAG, "Fail to stop platform", e);
                try {
                    invokeListenerCallback(onDisconnectFailed,
                            PLATFORM_STATE_IS_STARTING);
                } catch (Exception ex) {
                    Log.error(TAG, "WhisperLinkPlatformListener error", ex);
                }
            }
        }
    };

    /**
     * Private, so the only instance is the one created by SingletonHolder.
     */
    private WhisperLinkPlatform() {
    }

    /**
     * The application context, not the caller's context, is stored, so the binding does not depend
     * on the lifetime of the component that calls bind. Returns bindSdk's result.
     */
    public static boolean bind(Context context,
            WhisperLinkPlatformListener whisperLinkPlatfromListener) {
        if (context == null) {
            throw new IllegalArgumentException("Context cannot be null");
        }
        if (whisperLinkPlatfromListener == null) {
            throw new IllegalArgumentException(
                    "WhisperLinkPlatformListener cannot be null");
        }
        return SingletonHolder.getInstance().bindSdk(
                context.getApplicationContext(), whisperLinkPlatfromListener);
    }

    /**
     * Throws IllegalArgumentException for a null listener, or, from unbindSdk, for one that was
     * never bound.
     */
    public static boolean unbind(
            WhisperLinkPlatformListener whisperLinkPlatfromListener) {
        if (whisperLinkPlatfromListener == null) {
            throw new IllegalArgumentException(
                    "WhisperLinkPlatformListener cannot be null");
        }
        return SingletonHolder.getInstance().unbindSdk(
                whisperLinkPlatfromListener);
    }

    /**
     * The JVM initializes this holder class on the first getInstance call, which creates INSTANCE
     * once.
     */
    private static class SingletonHolder {
        private static final WhisperLinkPlatform INSTANCE = new WhisperLinkPlatform();

        public static WhisperLinkPlatform getInstance() {
            return INSTANCE;
        }
    }

    /**
     * Runs under this object's lock, over a copy of listenerSet, so a listener may unbind from its
     * callback. Listeners are called in HashSet order, not the order they were bound. An exception
     * from one listener ends the loop, so the listeners after it are not called.
     */
    private synchronized void invokeListenerCallback(int function, int errorCode) {
        Iterator<WhisperLinkPlatformListener> iter = new HashSet<WhisperLinkPlatformListener>(
                listenerSet).iterator();
        while (iter.hasNext()) {
            WhisperLinkPlatformListener listener = iter.next();
            switch (function) {
            case onConnected:
                listener.onConnected();
                break;
            case onDisconnected:
                listener.onDisconnected();
                break;
            case onConnectFailed:
                listener.onConnectFailed(errorCode);
                break;
            case onDisconnectFailed:
                listener.onDisconnectFailed(errorCode);
                break;
            default:
                break;
            }
        }
    }

    private synchronized boolean unbindSdk(
            WhisperLinkPlatformListener whisperLinkPlatfromListener) {
        Log.debug(TAG, "unbindSdk");
        // This check runs outside the try, so the exception reaches the caller instead of becoming
        // a false return.
        if (!listenerSet.contains(whisperLinkPlatfromListener)) {
            throw new IllegalArgumentException(
                    "WhisperLinkPlatformListener is different");
        }
        boolean rv = false;
        try {
            listenerSet.remove(whisperLinkPlatfromListener);
            // If the platform is already stopped, the listener is only removed. If other listeners
            // remain, the platform keeps running and true is returned.
            if (platformState.get() == WhisperLinkPlatform.PLATFORM_STATE_STOPPED) {
                Log.debug(TAG, "unbindSdk: already stopped");
            } else if (listenerSet.isEmpty()) {
                Log.debug(TAG, "unbindSdk: stopping platform");
                platformState.set(WhisperLinkPlatform.PLATFORM_STATE_STOPPED);

                if (context.getApplicationContext() != null) {
                    context.getApplicationContext().unbindService(
                            whisperLinkServiceConnection);
                }
                // If stop throws, the method returns false, but the listener has already been
                // removed and the state is already STOPPED.
                PlatformManager.getPlatform().stop();
            }
            rv = true;
        } catch (Exception e) {
            Log.error(TAG, "Fail to stop platform", e);
        }
        return rv;
    }

    private synchronized boolean bindSdk(Context context,
            WhisperLinkPlatformListener whisperLinkPlatfromListener) {
        Log.debug(TAG, "bindSdk");
        boolean rv = false;
        try {
            this.context = context;

            // A repeated bind with the same listener keeps a single entry, so one unbind removes
            // it.
            if (listenerSet.contains(whisperLinkPlatfromListener)) {
                Log.warning(TAG, "WhisperLinkPlatformListener is already used");
            } else {
                listenerSet.add(whisperLinkPlatfromListener);
            }

            // Example: a first bind from STOPPED with a successful bindService sets STARTING and
            // returns true, and onConnected comes later from the connection. A second listener
            // binding while STARTING gets true now and onConnected with the rest. A bind while
            // RUNNING calls onConnected right away on the calling thread, under this lock.
            switch (platformState.get()) {
            case PLATFORM_STATE_STOPPED:
                Log.debug(TAG, "bindSdk: starting platform");
                initializeWPPlatform();

                boolean result = bindToWPCoreService();
                Log.debug(TAG, "bindService returns: " + result);
                // When bindService returns false, the state stays STOPPED, so a later bind tries
                // again, but the listener stays in the set.
                updatePlatformState(result);
                rv = result;
                break;
            case PLATFORM_STATE_IS_STARTING:
                Log.debug(TAG, "bindSdk: already is starting");
                rv = true;
                break;
            case PLATFORM_STATE_RUNNING:
                Log.debug(TAG, "bindSdk: already started");
                whisperLinkPlatfromListener.onConnected();
                rv = true;
                break;
            default:
                Log.warning(TAG,
                        "Unrecognized platform state:" + platformState.get());
                rv = false;
                break;
            }
        } catch (Exception e) {
            // Any exception in this method, including one thrown by the listener's onConnected in
            // the RUNNING case, resets the state to STOPPED and returns false.
            Log.error(TAG, "Error initializing PlatformManager", e);
            platformState.set(PLATFORM_STATE_STOPPED);
            rv = false;
        }
        return rv;
    }

    private void initializeWPPlatform() {
        // PlatformManager is initialized once per process; later binds reuse the existing
        // platform.
        if (PlatformManager.getPlatform() == null) {
            PlatformManager.initialize(context,
                    GenericAndroidProperties.getDefaultProperties(context));
        }
    }

    private boolean bindToWPCoreService() {
        // The service is found by its action string; BIND_AUTO_CREATE creates it if it is not
        // running. The return value reports only whether the bind request was accepted.
        Intent serviceIntent = new Intent("com.amzn.startWhisperlink");
        return context.getApplicationContext().bindService(serviceIntent,
                whisperLinkServiceConnection, Context.BIND_AUTO_CREATE);
    }

    private void updatePlatformState(boolean result) {
        // Only a successful bind moves the state to STARTING; RUNNING is set later by
        // onServiceConnected.
        if (result) {
            platformState.set(PLATFORM_STATE_IS_STARTING);
        }
    }
}
