/*
 * Holds four strings that describe an app installation: a per-install UUID, the app version name,
 * the build's product, model and device, and the SDK level with the OS release. The values come
 * either from the local Context or from a received LControlEvent. That event constructor reads
 * exactly the four fields that constructControlEvent writes. constructControlEvent also adds the
 * device's friendly name, which is not read back. addToMetricEvent copies the four values onto a
 * metrics event under keys prefixed by the device type.
 */
package com.amazon.storm.lightning.common.metrics;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import com.amazon.client.metrics.MetricEvent;
import com.amazon.storm.lightning.common.CommonConstants;
import com.amazon.storm.lightning.services.LControlEvent;
import com.amazon.whisperlink.service.Device;

public class MetricsDeviceInfo {
    private static final String TAG = CommonConstants.LOG_TAG_BASE + "MetricsDeviceInfo";

    private static final String PREFS_NAME =
            "com.amazon.storm.lightning.common.metrics.metricsdeviceinfo";

    public final String installationUuid;
    public final String appVersion;
    public final String buildInfo;
    public final String osVersion;

    public enum MetricsDeviceType { Bueller, Client };

    private static final String DEVICE_ID_NAME = "%s_ID";
    private static final String APP_VERSION_NAME = "%s_AppVersion";
    private static final String BUILD_INFO_NAME = "%s_BuildInfo";
    private static final String OS_VERSION_NAME = "%s_OsVersion";

    public MetricsDeviceInfo(final Context context) {
        // Comes from the shared preferences file named by PREFS_NAME, where a random UUID is
        // generated and stored on first use, so the value stays the same across launches.
        installationUuid = MetricsUtil.retreiveInstallationUuidFromSharedPreferences(
                context,
                PREFS_NAME);

        PackageInfo packageInfo = null;
        try {
            packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "NameNotFoundException: ", e);
        }

        // If the package lookup failed, the version becomes an empty string and construction still
        // completes.
        if (packageInfo != null) {
            appVersion = packageInfo.versionName;
        } else {
            appVersion = "";
        }

        buildInfo =
                Build.PRODUCT + ", " +
                Build.MODEL + ", " +
                Build.DEVICE;

        // Example: SDK level 19 with release 4.4.2 gives "19, 4.4.2".
        osVersion =
                Integer.toString(android.os.Build.VERSION.SDK_INT) + ", " +
                android.os.Build.VERSION.RELEASE;
    }

    public MetricsDeviceInfo(final LControlEvent controlEvent) {
    	
        // Each field the event leaves unset becomes an empty string.
        if (controlEvent.isSetInstallationUuid()) {
        	installationUuid = controlEvent.getInstallationUuid();
        }
        else {
        	installationUuid = "";
        }

        if (controlEvent.isSetAppVersion()) {
        	appVersion = controlEvent.getAppVersion();
        }
        else {
        	appVersion = "";
        }

        if (controlEvent.isSetBuildInfo()) {
        	buildInfo =controlEvent.getBuildInfo();
        }
        else {
        	buildInfo = "";
        }

        if (controlEvent.isSetOsVersion()) {
        	osVersion =controlEvent.getOsVersion();
        }
        else {
        	osVersion = "";
        }
    }
    
    public LControlEvent constructControlEvent(final Device device) {
    	LControlEvent controlEvent = new LControlEvent();
    	
    	controlEvent.setInstallationUuid(installationUuid);
    	controlEvent.setAppVersion(appVersion);
    	controlEvent.setBuildInfo(buildInfo);
    	controlEvent.setOsVersion(osVersion);
    	controlEvent.setFriendlyName(device.friendlyName);
    	
    	return controlEvent;
    }

    public void addToMetricEvent(final MetricsDeviceType deviceType,
                                 final MetricEvent event) {
        final String eventTypeName = deviceType.toString();
        // Keys are the type name plus a suffix. For example, Client gives Client_ID,
        // Client_AppVersion, Client_BuildInfo and Client_OsVersion, so Bueller and Client values
        // can sit on the same event without colliding.
        event.addString(String.format(DEVICE_ID_NAME, eventTypeName), installationUuid);
        event.addString(String.format(APP_VERSION_NAME, eventTypeName), appVersion);
        event.addString(String.format(BUILD_INFO_NAME, eventTypeName), buildInfo);
        event.addString(String.format(OS_VERSION_NAME, eventTypeName), osVersion);
    }

    @Override
    public String toString() {
        return String.format(
            "installation uuid: %s, app version: %s, build info: %s, android version: %s",
            installationUuid, appVersion, buildInfo, osVersion);
    }
}
