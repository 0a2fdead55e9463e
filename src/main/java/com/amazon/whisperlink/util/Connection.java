/*
 * Opens and caches one Thrift client of type N for a remote service, reached either through a
 * device plus service description or through a device callback, with transports obtained from
 * TTransportManager. The public connect methods all end in doConnect, which returns the cached
 * client if one exists and otherwise calls doConnectOnce at most twice. When a connection attempt
 * fails, a chain of check methods maps the exception to a WPTException type. For some WhisperLink
 * response codes it instead throws RetryableException after storing retryProtocol, and doConnect
 * then makes one more attempt with that protocol. Every field is guarded by this object's monitor,
 * and close resets transport and both clients so the next connect builds new ones.
 */
package com.amazon.whisperlink.util;

import com.amazon.whisperlink.annotation.Concurrency;
import com.amazon.whisperlink.exception.RetryableException;
import com.amazon.whisperlink.exception.WPTException;
import com.amazon.whisperlink.service.AccessLevel;
import com.amazon.whisperlink.service.AuthResultCode;
import com.amazon.whisperlink.service.Description;
import com.amazon.whisperlink.service.Device;
import com.amazon.whisperlink.service.DeviceCallback;
import com.amazon.whisperlink.transport.TTransportManager;
import com.amazon.whisperlink.transport.TWhisperLinkTransport;
import com.amazon.whisperlink.transport.TWpObjectCacheTransport;

import org.apache.thrift.TException;
import org.apache.thrift.TServiceClient;
import org.apache.thrift.TServiceClientFactory;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.transport.TTransport;
import org.apache.thrift.transport.TTransportException;

public class Connection<N, T extends TServiceClient> {
    private static final String TAG = "Connection";
    private static final String SOCKET_TIMEOUT_EXCEPTION = "SocketTimeoutException";
    /**
     * Substrings searched for in an exception message; any match is reported as WPTException type
     * 2.
     */
    private static final String[] DEVICE_UNREACHABLE_ERROR_CODES = new String[]{"ETIMEDOUT", "EHOSTUNREACH", "ECONNREFUSED"};

    /**
     * Cached result of a successful connect; while it is non-null, doConnect returns it without
     * opening anything.
     */
    @Concurrency.GuardedBy("this")
    protected N client;
    /**
     * Second client built on the WhisperLink transport's associated protocol; it stays null for
     * other transports and for object-cache clients.
     */
    @Concurrency.GuardedBy("this")
    protected N dataChannelClient;
    /**
     * Transport of the latest attempt, kept so that close and the error checks can reach it after
     * a failure.
     */
    @Concurrency.GuardedBy("this")
    protected TTransport transport;
    @Concurrency.GuardedBy("this")
    protected TServiceClientFactory<T> factory;
    @Concurrency.GuardedBy("this")
    protected DeviceCallback callback;
    @Concurrency.GuardedBy("this")
    protected Device device;
    @Concurrency.GuardedBy("this")
    protected Description service;
    /**
     * Channel reported by the last WhisperLink transport opened; the channel argument of connect
     * is passed to the transport manager but is not stored here.
     */
    @Concurrency.GuardedBy("this")
    protected String channel;
    /**
     * Written by checkTWhisperLinkTransportErrorCode just before it throws RetryableException, and
     * read by doConnect for the second attempt.
     */
    @Concurrency.GuardedBy("this")
    protected String retryProtocol;

    /**
     * Callback-only connection: device and service stay null, so doConnectOnce asks the transport
     * manager for a transport by callback. The null checks run after the private constructor, so a
     * bad argument still throws.
     */
    public Connection(DeviceCallback callback, TServiceClientFactory<T> factory) {
        this(null, callback, null, factory);
        if (callback == null) {
            throw new IllegalArgumentException("Passed in argument for DeviceCallback is null");
        }
        if (factory == null) {
            throw new IllegalArgumentException("Passed in argument for TServiceClientFactory<T> is null");
        }
    }

    /**
     * Device-and-service connection; doConnectOnce refreshes the device from the registrar before
     * each attempt.
     */
    public Connection(Device device, Description service, TServiceClientFactory<T> factory) {
        this(device, null, service, factory);
        if (device == null) {
            throw new IllegalArgumentException("Passed in argument for Device is null");
        }
        if (service == null) {
            throw new IllegalArgumentException("Passed in argument for Description is null");
        }
        if (factory == null) {
            throw new IllegalArgumentException("Passed in argument for TServiceClientFactory<T> is null");
        }
    }

    /**
     * Service-only connection; the device stays null, so refreshDevice leaves it unchanged and the
     * transport manager gets a null device.
     */
    public Connection(Description service, TServiceClientFactory<T> factory) {
        this(null, null, service, factory);
        if (service == null) {
            throw new IllegalArgumentException("Passed in argument for Description is null");
        }
        if (factory == null) {
            throw new IllegalArgumentException("Passed in argument for TServiceClientFactory<T> is null");
        }
    }

    /**
     * Shared initialiser; the public constructors validate their arguments only after it has run.
     */
    private Connection(Device dev, DeviceCallback cb, Description svc, TServiceClientFactory<T> fac) {
        transport = null;
        client = null;
        factory = fac;
        callback = cb;
        device = dev;
        service = svc;
    }

    void setCallback(DeviceCallback cb) {
        callback = cb;
    }

    public void connectAsync(final ConnectCompleteHandler<N> handler) {
        connectAsync(handler, null);
    }

    /**
     * Connects on a new thread, and the result is reported only through the handler. A TException
     * that escapes doConnect, such as one thrown by the handler itself, is swallowed.
     */
    public void connectAsync(final ConnectCompleteHandler<N> handler, final String channel) {
        Thread t = new Thread(new Runnable() {
            public void run() {
                try {
                    doConnect(handler, channel, true, null, -1);
                } catch (TException e) {
                    // ignored
                }
            }
        });
        t.start();
    }

    public synchronized void connect(ConnectCompleteHandler<N> handler) throws TException {
        doConnect(handler, null, true, null, -1);
    }

    public synchronized N connect(String channel) throws TException {
        return connect(channel, null, -1);
    }

    /**
     * A timeout of -1, as passed by the other overloads, is handed on unchanged to the transport
     * manager.
     */
    public synchronized N connect(String channel, String protocol, int timeout) throws TException {
        return doConnect(channel, true, protocol, timeout, null);
    }

    public synchronized N connect() throws TException {
        return doConnect(null, true, null, -1, null);
    }

    public synchronized N connect(ConnectionOptions options) throws TException {
        return doConnect(null, true, null, -1, options);
    }

    public synchronized N connect(int timeout) throws TException {
        return doConnect(null, true, null, timeout, null);
    }

    @Deprecated
    public synchronized void connect(ConnectCompleteHandler<N> handler, String channel) throws TException {
        doConnect(handler, channel, true, null, -1);
    }

    /**
     * Only WPTException is turned into connectFail, with AuthResultCode.UNKNOWN_FAILURE's value;
     * any other TException propagates to the caller. On success the handler receives the client
     * field, which may already have been cached before this call.
     */
    private synchronized void doConnect(ConnectCompleteHandler<N> handler, String channel, boolean shouldRetry, String protocol, int timeoutInMillis) throws TException {
        if (handler == null) {
            throw new IllegalArgumentException("Handler can't be null.");
        }
        try {
            doConnect(channel, shouldRetry, protocol, timeoutInMillis, null);
        } catch (WPTException e) {
            handler.connectFail(AuthResultCode.UNKNOWN_FAILURE.getValue());
            return;
        }
        handler.connectSuccess(client);
    }

    /**
     * A cached client wins even when a different channel or protocol is asked for; call close
     * first to reconnect with new settings.
     */
    synchronized N doConnect(String channel, boolean shouldRetry, String protocol, int timeoutInMillis, ConnectionOptions options) throws TException {
        if(null != client) {
           return client;
        }
        // The retry runs with shouldRetry false, so checkTWhisperLinkTransportErrorCode cannot ask
        // for another retry, and a failure then ends as a WPTException. This caps the attempts at
        // two.
        if(shouldRetry) {
            try {
                client = doConnectOnce(channel, true, protocol, timeoutInMillis, options);
            } catch (RetryableException e) {
                try {
                    // retryProtocol is the protocol the error check chose: the original one for
                    // codes 401, 503 and 504, or a different one taken from the server's list for
                    // 501.
                    client = doConnectOnce(channel, false, retryProtocol, timeoutInMillis, options);
                } catch (RetryableException e1) {
                    Log.error(TAG, "It should never reach here, after retry", e1);
                    throw new WPTException(-1, e1);
                }
            }
        } else {
            try {
                client = doConnectOnce(channel, false, protocol, timeoutInMillis, options);
            } catch (RetryableException e1) {
                Log.error(TAG, "It should never reach here, no retry needed", e1);
                throw new WPTException(-1, e1);
            }
        }
        return client;
    }

    @SuppressWarnings("rawtypes")
    synchronized N doConnectOnce(String channel, boolean shouldRetry, String protocol, int timeoutInMillis, ConnectionOptions options) throws TException, RetryableException {
        Log.debug(TAG, "Connection=" + this + " doConnection, device=" + WhisperLinkUtil.printDeviceUuidAndRoutes(device) + ", service=" + service
                + ", callback=" + WhisperLinkUtil.printDeviceCallback(callback) + ", protocol=" + protocol);
        TProtocol prot = null;
        N ret = null;
        try {
            // Without a callback, the device is first replaced by the registrar's current copy so
            // that its routes are up to date.
            if (callback == null) {
                refreshDevice();
                transport = TTransportManager.getTransportManager().getTransport(device, service, channel, protocol,
                        timeoutInMillis, options);
            } else {
                transport = TTransportManager.getTransportManager().getTransport(callback, timeoutInMillis,
                        protocol);
            }
            // A null transport becomes WPTException type 1, which the catch below passes to
            // checkNoRouteToDevice; that method rethrows it unchanged after closing.
            if (transport == null) {
                Log.metric(null, "WPTEXCEPTION_ERROR_CODE_1", Log.LogHandler.Metrics.COUNTER,1);
                throw new WPTException(1);
            }

            // An object-cache transport can supply a ready processor, in which case nothing is
            // opened and no dataChannelClient is built. If it gives null, the normal open path
            // below runs on the same transport.
            if (transport instanceof TWpObjectCacheTransport) {
                ret = (N) TWpObjectCacheTransport
                        .getProcessor(((TWpObjectCacheTransport) transport).getService());
                if (ret == null) {
                    Log.metric(null, "TWPOCTRANSPORT_UNABLE_GET_CLIENT", Log.LogHandler.Metrics.COUNTER,1);
                    Log.warning(TAG, "Unable to get client for TWpObjectCacheTransport: "
                            + ((TWpObjectCacheTransport) transport).getService());
                }
            }

            if (ret == null) {
                Log.metric(null, "CONNECTION_SETUP_TIME_" + service, Log.LogHandler.Metrics.START_TIMER, 0);
                // The channel is read before open, so it is recorded even when open then fails.
                boolean isTWhisperLinkTransport = transport instanceof TWhisperLinkTransport;
                if (isTWhisperLinkTransport) {
                    this.channel = ((TWhisperLinkTransport) transport).getChannel();
                }
                transport.open(); // Connect
                Log.metric(null, "CONNECTION_SETUP_TIME_" + service, Log.LogHandler.Metrics.STOP_TIMER, 0);
                TProtocol parentProtocol = null;

                if (isTWhisperLinkTransport) {
                    TWhisperLinkTransport twlt = (TWhisperLinkTransport) transport;

                    // The client protocol carries calls to the service, while the associated
                    // transport protocol, if any, backs dataChannelClient.
                    prot = twlt.getClientProtocol();
                    parentProtocol = twlt.getAssociatedTransportProtocol();

                    // Encrypted connections need the public keys set on the transport.
                    if (service != null && WhisperLinkUtil.connectionRequiresEncryption(service.security)) {
                        twlt.setPublicKeys();
                    }
                } else {
                    prot = WhisperLinkUtil.getDefaultProtocol(transport);
                }

                // The factory builds the client from whichever protocol was chosen above,
                // WhisperLink or default.
                ret = (N) factory.getClient(prot);

                if (parentProtocol != null) {
                    dataChannelClient = (N) factory.getClient(parentProtocol);
                }
            }
        } catch (Exception e) {
            Log.debug(TAG, "Exception while connecting: " + e);
            // The setup timer started before open is discarded, so a failed attempt leaves no
            // timing behind.
            Log.metric(null, "CONNECTION_SETUP_TIME_" + service, Log.LogHandler.Metrics.REMOVE_TIMER, 0);
            // The checks run in a fixed order, and the first that matches throws. Message codes
            // come first (type 2, or 1007 for socket timeouts), then WPTException type 1, then
            // callback NOT_OPEN (1006), then the WhisperLink response code. If none matches, the
            // method closes and wraps the cause as type -1.
            checkDeviceUnreachable(e);
            checkNoRouteToDevice(e);
            checkCallbackUnreachable(e);
            // Passes the transport field, so this check applies only when the failing attempt got
            // a WhisperLink transport; for other transports it does nothing.
            checkTWhisperLinkTransportErrorCode(transport, shouldRetry, protocol);
            Log.metric(null, "HTTP_ERROR_CODE_NONE", Log.LogHandler.Metrics.COUNTER,1);
            close();
            throw new WPTException(-1, e);
        }
        return ret;
    }

    /**
     * Replaces the callback's device with the registrar's copy looked up by UUID, and keeps the
     * old one if the registrar has none. Logs an error when the lookup gives null.
     */
    void refreshCallback(DeviceCallback cb) {
        Device d = getCurrentDevice(cb.getDevice());
        if (d != null) {
            cb.setDevice(d);
            Log.debug(TAG, "Refreshed device object through querying registrar for callback connection, device="
                    + WhisperLinkUtil.printDeviceUuidAndRoutes(d));
        } else {
            Log.error(TAG, "Device object in callback is null, callback="
                    + WhisperLinkUtil.printDeviceCallback(cb));
        }
    }

    /**
     * Keeps the current device when it is null or unknown to the registrar, so a lookup that finds
     * nothing never clears it.
     */
    synchronized void refreshDevice() {
        Device d = getCurrentDevice(device);
        if (d != null) {
            device = d;
            Log.debug(TAG, "Refreshed device object through querying registrar for service connection, device="
                    + WhisperLinkUtil.printDeviceUuidAndRoutes(device));
        }
    }

    /**
     * Returns null both for a null input and for a UUID the registrar does not know.
     */
    private Device getCurrentDevice(Device deviceToRefresh) {
        if (deviceToRefresh != null) {
            Device d = getDeviceFromRegistrar(deviceToRefresh.getUuid());
            if (d != null) {
                return d;
            }
        }
        return null;
    }

    /**
     * Separate package-private method, so the registrar lookup can be overridden, for example in a
     * subclass.
     */
    Device getDeviceFromRegistrar(String uuid) {
        return WhisperLinkUtil.getDevice(uuid);
    }

    /**
     * Outcomes: no response code gives WPTException -1. A code that checkErrorCodeForRetry accepts
     * on the first attempt gives RetryableException. Any other code closes and throws the
     * exception that TWhisperLinkTransport maps from it.
     */
    @SuppressWarnings("rawtypes")
    synchronized void checkTWhisperLinkTransportErrorCode(TTransport transport, boolean shouldRetry, String protocol)
            throws TTransportException, RetryableException {
        if (transport instanceof TWhisperLinkTransport) {
            TWhisperLinkTransport twlt = (TWhisperLinkTransport) transport;
            int code = -1;
            // get error code
            try {
                code = twlt.getResponseCode();
                Log.debug(TAG, "Error code obtained from response :" + code);
            } catch (TTransportException tte) {
                Log.debug(TAG, "ErrorType: " + tte.getType() + " " + tte);
            }
            // -1 means getResponseCode threw or itself returned -1, so there is nothing to
            // classify.
            if (code == -1) {
                // no response code could be obtained
                Log.error(TAG, "Could not get response code for connection failure to :" + service
                        + ": on device :" + WhisperLinkUtil.printDeviceUuidAndRoutes(device));
                Log.metric(null, "HTTP_ERROR_CODE_" + code, Log.LogHandler.Metrics.COUNTER,1);
                close();
                throw new WPTException(-1);
            }
            Log.metric(null, "HTTP_ERROR_CODE_" + code, Log.LogHandler.Metrics.COUNTER,1);
            Log.debug(TAG, "Error code obtained from response=" + code + ", shouldRetry="
                    + shouldRetry);
            // On the second attempt a retryable code such as 503 skips this block and falls
            // through to the permanent-failure path.
            if (shouldRetry) { // checking shouldRetry here since we only want retry to happen once
                // check for error values of interest (values that are affected if called again) and
                // adjust protocol / take action accordingly
                RetryReturnValue retryValue = checkErrorCodeForRetry(twlt, protocol, code);
                Log.debug(TAG, "Error code obtained from response=" + code + ", performRetry="
                        + retryValue.performRetry);
                if (retryValue.performRetry) {
                    close();
                    // close runs first because it clears only the transport and clients, not
                    // retryProtocol, so the new protocol survives for the retry in doConnect.
                    retryProtocol = retryValue.protocol;
                    throw new RetryableException("Connection retry is required");
                }
            }
            // if we get to here, the code is not recognized or the connection has a permanent failure
            closeAndThrowExceptionByErrorCode(code);
        }
    }

    /**
     * Only type 1 is matched, as produced when the transport manager returns no transport. The
     * same exception object is rethrown, so the caller sees the original type.
     */
    @SuppressWarnings("rawtypes")
    synchronized void checkNoRouteToDevice(Exception e) throws WPTException {
        if (e instanceof WPTException && ((WPTException) e).getType() == 1) {
            Log.metric(null, "WPTEXCEPTION_ERROR_CODE_1", Log.LogHandler.Metrics.COUNTER,1);
            Log.warning(TAG, "No route to service :" + service + ": on device :"
                    + WhisperLinkUtil.printDeviceUuidAndRoutes(device));
            close();
            throw (WPTException) e;
        }
    }

    /**
     * Classifies by message text only, so an exception with a null message skips both checks.
     */
    synchronized void checkDeviceUnreachable(Exception e) throws WPTException {
        // check error code to get information on device reachability
        String errorMessage = e.getMessage();
        if (errorMessage != null) {
            checkDeviceUnreachableErrorCode(errorMessage);
            checkSocketTimeoutException(errorMessage);
        }
    }

    /**
     * Checks the codes in array order. For example, "connect failed: ECONNREFUSED" matches the
     * third entry, then closes and throws type 2.
     */
    @SuppressWarnings("rawtypes")
    private void checkDeviceUnreachableErrorCode(String errorMessage) throws WPTException {
        for (String errorCode : DEVICE_UNREACHABLE_ERROR_CODES) {
            if (errorMessage.contains(errorCode)) {
                Log.metric(null, "WPTEXCEPTION_ERROR_CODE_1", Log.LogHandler.Metrics.COUNTER,1);
                Log.warning(TAG, "Could not reach service :" + service + ", on device :"
                        + WhisperLinkUtil.printDeviceUuidAndRoutes(device) + ". Error code :" + errorCode
                        + ". Message :" + errorMessage);
                close();
                throw new WPTException(2);
            }
        }
    }

    /**
     * Any message containing the timeout exception's class name, such as
     * "java.net.SocketTimeoutException: Read timed out", becomes type 1007.
     */
    @SuppressWarnings("rawtypes")
    private void checkSocketTimeoutException(String errorMessage) throws WPTException {
        if (errorMessage.contains(SOCKET_TIMEOUT_EXCEPTION)) {
            Log.metric(null, "WPTEXCEPTION_ERROR_CODE_1007", Log.LogHandler.Metrics.COUNTER,1);
            close();
            throw new WPTException(1007);
        }
    }

    /**
     * Applies only to callback connections whose transport reported NOT_OPEN; such a failure is
     * reported as type 1006.
     */
    void checkCallbackUnreachable(Exception e) throws WPTException {
        // check if the exception was due to callback not reachable
        if (callback != null &&
                e instanceof TTransportException &&
                ((TTransportException) e).getType() == TTransportException.NOT_OPEN) {
            throw new WPTException(1006);
        }
    }

    /**
     * Starts from "no retry, same protocol" and changes only what a recognised code calls for. The
     * caller uses performRetry to decide whether to retry and protocol for the next attempt.
     */
    synchronized RetryReturnValue checkErrorCodeForRetry(TWhisperLinkTransport twlt, String protocol, int code) throws TTransportException {
        RetryReturnValue retryValue = new RetryReturnValue(protocol, false);
        switch (code) {
            // A retry is offered only when a device is known, because the tokens are revoked for
            // that device; a callback-only connection gets no retry here.
            case 401:
                Description authDaemonInternalDescription = new Description();
                authDaemonInternalDescription.sid = "amzn.auth.in";
                authDaemonInternalDescription.accessLevel = AccessLevel.ALL.getValue();

                Log.info(TAG, "Unable to authenticate with other device, clearing tokens and retrying (once).");
                if (device != null) {
                    revokeAuthenticationToken(device); // Clear authentication tokens and retry establishing the connection (once).
                    retryValue.performRetry = true;
                }
                break;
            // The server lists the protocols it accepts in a response header; with no header or no
            // usable entry, no retry is made.
            case 501:
                String supportedHeaders = twlt.getResponse("x-amzn-avail-prots");
                String newProtocol = null;

                if (!StringUtil.isEmpty(supportedHeaders)) {
                    String[] splitHeaders = supportedHeaders.split(",");
                    for (String header : splitHeaders) {
                        // The first listed entry that is locally supported and differs from the
                        // current protocol wins. For example, header "p1,p2" with protocol "p1"
                        // picks "p2" if it is supported. Entries are compared exactly as split,
                        // without trimming.
                        if (isProtocolSupported(header) && !header.equals(protocol)) {
                            newProtocol = header; // Keep going until a different header is found
                            break;
                        }
                    }
                    if (newProtocol != null) {
                        if (protocol != null) {
                            Log.error(TAG, "Client communication Protocol was changed from "
                                    + protocol + " to " + newProtocol);
                        }
                        retryValue.protocol = newProtocol;
                        retryValue.performRetry = true;
                        Log.info(TAG, "Specified protocol not supported, attempting"
                                + " connection again with new protocol: " + newProtocol);
                    }
                }
                break;
            // Busy server: waits 500 ms and retries with the same protocol; the retry is still
            // requested if the sleep is interrupted.
            case 503:
            case 504:
                Log.debug(TAG, "Server/Core busy, waiting briefly before one last attempt");
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e1) {
                }
                retryValue.performRetry = true;
                break;
            // Unknown codes leave performRetry false, so the caller throws the mapped permanent
            // exception.
            default:
                Log.debug(TAG, "Error code is not recognized, code=" + code);
                break;
        }
        return retryValue;
    }

    boolean isProtocolSupported(String protocol) {
        return WhisperLinkUtil.isProtocolSupported(protocol);
    }

    void revokeAuthenticationToken(Device device) throws TTransportException {
        WhisperLinkUtil.revokeAuthenticationTokens(device);
    }

    @SuppressWarnings("rawtypes")
    // throws WPTException based on error code
    private synchronized void closeAndThrowExceptionByErrorCode(int code)
            throws WPTException {
        // Closes before building the exception, so the transport is released even though the code
        // is only used for the mapping.
        close();
        WPTException exception = TWhisperLinkTransport.getWPTExceptionByErrorCode(code);
        Log.metric(null, "WPTEXCEPTION_ERROR_CODE_" + exception.getType(), Log.LogHandler.Metrics.COUNTER,1);
        throw exception;
    }

    /**
     * Idempotent: with no transport it only clears the two clients, so the next connect opens a
     * new transport.
     */
    public synchronized void close() {
        if (transport != null) {
            transport.close();
            transport = null;
        }
        client = null;
        dataChannelClient = null;
    }

    /**
     * Null until a connect succeeds, and again after close or after any failed attempt, since
     * failures call close.
     */
    public synchronized N getClient() {
        return client;
    }

    /**
     * Non-null only after a WhisperLink connection whose transport had an associated protocol.
     */
    public synchronized N getDataChannelClient() {
        return dataChannelClient;
    }

    public synchronized Device getDevice() {
        // Returns a copy, so callers cannot change the device this connection uses. A connection
        // made with a callback only has no device, and gives null.
        return device == null ? null : device.deepCopy();
    }

    /**
     * Also throws when no transport is held, since instanceof is false for null, for example after
     * close.
     */
    public synchronized TWhisperLinkTransport getWhisperLinkTransport() {
        if (!(transport instanceof TWhisperLinkTransport)) {
            throw new IllegalArgumentException("Invalid tranport class in getWhisperLinkTransport");
        }

        return (TWhisperLinkTransport) transport;
    }

    public synchronized String getChannel() {
        return channel;
    }

    /**
     * Stores the reference as given, unlike getDevice, which returns a copy.
     */
    synchronized void setDevice(Device device) {
        this.device = device;
    }


    /**
     * Result of checkErrorCodeForRetry: performRetry is whether to try once more, and protocol is
     * what the next attempt should use.
     */
    static class RetryReturnValue {
        public String protocol;
        public boolean performRetry;

        public RetryReturnValue(String p, boolean r) {
            protocol = p;
            performRetry = r;
        }
    }

    /**
     * Receives the outcome of the handler-based connect methods; connectFail is given an
     * AuthResultCode value, not the WPTException type.
     */
    public interface ConnectCompleteHandler<N> {
        void connectSuccess(N client) throws TException;

        void connectFail(int code) throws TException;
    }
}
