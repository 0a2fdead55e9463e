/*
 * Lists metric priorities, and fromInt turns an integer back into the constant at that ordinal.
 */
package com.amazon.client.metrics;

/**
 * Priority
 */
public enum Priority {
    /**
     * Default Priority
     */
    NORMAL,

    /**
     * High Priority
     */
    HIGH,

    /**
     * RESERVED_FOR_LOCATION_SERVICE
     */
    RESERVED_FOR_LOCATION_SERVICE;

    /**
     * getting Priority from int
     */
    public static Priority fromInt(final int priorityNum) {
        // Valid input is 0 to 2: 0 is NORMAL, 1 is HIGH and 2 is RESERVED_FOR_LOCATION_SERVICE.
        // Anything else throws.
        if (priorityNum < 0 || priorityNum >= Priority.values().length) {
            throw new IllegalArgumentException("invalid priority " + priorityNum);
        }
        return Priority.values()[priorityNum];
    }

}
