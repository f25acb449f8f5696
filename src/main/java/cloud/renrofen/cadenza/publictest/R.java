package cloud.renrofen.cadenza.publictest;

public final class R {
    private R() {}

    public static final class color {
        public static int ic_launcher_background = 0x7F050038;

        private color() {}
    }

    public static final class drawable {
        public static int ic_launcher_background = 0x7F070060;
        public static int ic_launcher_foreground = 0x7F070061;
        public static int splash = 0x7F070070;

        private drawable() {}
    }

    public static final class layout {
        public static int activity_main = 0x7F0B001C;

        private layout() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7F0C0000;
        public static int ic_launcher_foreground = 0x7F0C0001;
        public static int ic_launcher_round = 0x7F0C0002;

        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 0x7F0D001C;
        public static int custom_url_scheme = 0x7F0D0025;
        public static int package_name = 0x7F0D0027;
        public static int title_activity_main = 0x7F0D002A;

        private string() {}
    }

    public static final class style {
        public static int AppTheme = 0x7F0E0005;
        public static int AppTheme_NoActionBar = 0x7F0E0006;
        public static int AppTheme_NoActionBarLaunch = 0x7F0E0007;

        private style() {}
    }

    public static final class xml {
        public static int config = 0x7F100000;
        public static int file_paths = 0x7F100001;

        private xml() {}
    }
}
