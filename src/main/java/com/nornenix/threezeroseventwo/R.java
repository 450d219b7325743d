package com.nornenix.threezeroseventwo;

public final class R {
    public static final class drawable {
        public static final int ic_launcher = 0x7f020000;
        }
        public static final class id {
        public static final int adView = 0x7f050000;
        }
        public static final class integer {
        public static final int google_play_services_version=0x7f040000;
    }
        public static final class layout {
        public static final int main = 0x7f030000;
        }
        public static final class attr {
    }
}
