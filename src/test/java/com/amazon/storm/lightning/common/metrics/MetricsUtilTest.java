/*
 * Tests that the installation id helper makes a UUID on its first call, stores it in the named
 * shared preferences file, and returns that same value on later calls for that file name.
 */
package com.amazon.storm.lightning.common.metrics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MetricsUtilTest {

    @Test
    public void keepsOneInstallationIdPerPreferencesFile() {
        Context context = RuntimeEnvironment.getApplication();
        String id = MetricsUtil.retreiveInstallationUuidFromSharedPreferences(context, "metrics");
        // Parsing and reprinting the id checks that it is in canonical UUID string form.
        assertEquals(id, UUID.fromString(id).toString());
        // The id is looked for among the stored values under any key, so the test does not depend
        // on the key name.
        assertTrue(context.getSharedPreferences("metrics", Context.MODE_PRIVATE).getAll().containsValue(id));
        assertEquals(id, MetricsUtil.retreiveInstallationUuidFromSharedPreferences(context, "metrics"));
        // A different file name has no stored id yet, so the helper makes a fresh one.
        assertNotEquals(id, MetricsUtil.retreiveInstallationUuidFromSharedPreferences(context, "other"));
    }
}
