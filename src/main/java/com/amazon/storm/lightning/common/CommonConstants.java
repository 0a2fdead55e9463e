/*
 * Shared constants: the prefix for log tags and a fixed-off debug flag.
 */
package com.amazon.storm.lightning.common;

public class CommonConstants {
    public static final String LOG_TAG_BASE = "LS:";
    public static final boolean DEBUG_MODE = false;
}
