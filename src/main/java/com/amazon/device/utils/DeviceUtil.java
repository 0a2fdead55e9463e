package com.amazon.device.utils;

/**
 * interface for fetching device information.
 */
public interface DeviceUtil {
    /**
     * return the Device Type.
     */
    String fetchDeviceType();

    /**
     * return Device Serial Number.
     * @return String
     */
    String fetchDeviceSerialNumber();

    /**
     * return device serial number if exist, otherwise an anonymous value.
     * @return deviceSerial.
     */
    String fetchDeviceSerialNumberOrAnonymous();
}
