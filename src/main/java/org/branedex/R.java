package org.branedex;

public final class R {
    public static final class string {
        public static final int app_name=0x7f020000;
    }
    public static final class drawable {
        public static final int icon=0x7f010000;
        public static final int stat_notify=0x7f010001;
    }
}
