/*
 * Implements DeviceUtil so that each of its three lookups returns an empty string instead of
 * device data.
 */
package com.amazon.device.utils;

public class NullDeviceUtil implements DeviceUtil {
    @Override
    public String fetchDeviceType() {
        return "";
    }

    @Override
    public String fetchDeviceSerialNumber() {
        return "";
    }

    @Override
    public String fetchDeviceSerialNumberOrAnonymous() {
        return "";
    }
}
