/*
 * Checks that Priority.fromInt maps 0, 1 and 2 to NORMAL, HIGH and RESERVED_FOR_LOCATION_SERVICE,
 * and that it throws IllegalArgumentException just outside that range.
 */
package com.amazon.client.metrics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

public class PriorityTest {

    @Test
    public void fromIntGivesTheThreePrioritiesAndRefusesOtherNumbers() {
        assertEquals(Priority.NORMAL, Priority.fromInt(0));
        assertEquals(Priority.HIGH, Priority.fromInt(1));
        assertEquals(Priority.RESERVED_FOR_LOCATION_SERVICE, Priority.fromInt(2));
        // -1 and 3 each sit one step past an end of the accepted range, so both edges are probed.
        assertThrows(IllegalArgumentException.class, () -> Priority.fromInt(-1));
        assertThrows(IllegalArgumentException.class, () -> Priority.fromInt(3));
    }
}
