package com.amazon.storm.lightning.tutorial;

public final class Manifest {

    public static final class permission {
        /**
         * Same string as JpakePinActivity.BROADCAST_PERMISSION, so change both together.
         */
        public static final String ALLOW_AUTHENTICATION = "com.amazon.storm.lightning.permission.ALLOW_AUTHENTICATION";
    }
}
