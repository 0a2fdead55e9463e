package com.amazon.storm.lightning.tutorial;

public final class R {

    public static final class id {
        public static final int pinDisplay = 2131099648;
    }

    public static final class string {
        public static final int app_name = 2130968576;
        public static final int ignore = 2130968577;
        public static final int jpake_pin_body = 2130968578;
        public static final int jpake_pin_title = 2130968579;
        public static final int unknown_device = 2130968580;
    }

    public static final class drawable {
        public static final int ic_launcher = 2130837504;
    }

    public static final class style {
        public static final int LightningServer = 2131034112;
    }

    public static final class layout {
        public static final int jpake_pin_alert_dialog = 2130903040;
    }

    public static final class attr {
    }
}
