package com.altevel.agent;

/** Resource ids used by the app. */
public final class R {
    private R() {}
    public static final class mipmap {
        public static int ic_launcher = 0x7f090000;
        private mipmap() {}
    }
    public static final class style {
        public static int AppTheme = 0x7f0c0000;
        private style() {}
    }
    public static final class xml {
        public static int data_extraction_rules = 0x7f0e0000;
        private xml() {}
    }
    public static final class drawable {
        public static int ic_brand = 0x7f040018;
        public static int app_icon_foreground = 0x7f040000;
        public static int brand_wordmark = 0x7f040001;
        public static int growthkit_mark = 0x7f040017;
        public static int launch_background = 0x7f040019;
        public static int launch_wordmark = 0x7f04001a;
        public static int nav_calls = 0x7f04001b;
        public static int nav_leads = 0x7f04001c;
        public static int nav_pipeline = 0x7f04001d;
        public static int nav_tasks = 0x7f04001e;
        private drawable() {}
    }
    public static final class font {
        public static int inter = 0x7f050000;
        private font() {}
    }
}
