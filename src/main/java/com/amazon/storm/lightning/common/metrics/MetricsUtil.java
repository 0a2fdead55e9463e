package com.amazon.storm.lightning.common.metrics;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * Helper class to generate installation Uuid from a shared preference file.
 */
public class MetricsUtil {
    /** SharedPrerference key for storing the installation Id. */
    private static final String INSTALLATION_UUID = "installation_uuid";

    /**
     * The first call generates a random UUID and stores it; later calls return the stored value.
     */
    public static String retreiveInstallationUuidFromSharedPreferences(
            final Context context, final String prefsName) {
        String result;

        final SharedPreferences prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        result = prefs.getString(INSTALLATION_UUID, null);

        if (result == null) {
            result = UUID.randomUUID().toString();

            // Record the newly created installation Id to shared preference.
            // If write fails, fail gracefully and still return the new uuid.
            final SharedPreferences.Editor edit = prefs.edit();
            edit.putString(INSTALLATION_UUID, result);
            // The commit result is ignored. If the write fails, the new UUID is still returned,
            // but the next call will generate a different one.
            edit.commit();
        }

        return result;
    }
}
