package ru.rustore.sdk.scoring;

public final class R {
    private R() {}
    public static final class layout {
        private layout() {}

        public static final int touch_listener_layout_ts = 0x7f0c01c5;
    }
    public static final class string {
        private string() {}

        public static final int app_name = 0x7f110029;
    }
}
