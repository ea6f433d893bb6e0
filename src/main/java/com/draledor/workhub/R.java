package com.draledor.workhub;

public final class R {
    private R() {}
    public static final class color {
        private color() {}

        public static int ic_launcher_background = 2130771968;

        public static int workhub_toolbar_ink = 2130771969;

        public static int workhub_toolbar_surface = 2130771970;
    }
    public static final class drawable {
        private drawable() {}

        public static int ic_launcher_mark = 2130837504;

        public static int ic_toolbar_back = 2130837505;

        public static int ic_toolbar_location = 2130837506;
    }
    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 2130903040;
    }
    public static final class string {
        private string() {}

        public static int workhub_toolbar_back = 2130968576;

        public static int workhub_toolbar_location = 2130968577;

        public static int workhub_toolbar_title = 2130968578;
    }
}
