package br.com.torsabex.app;

public final class R {

    private R() {
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f030000;
        public static int ic_launcher_round = 0x7f030001;

        private mipmap() {
        }
    }

    public static final class drawable {
        public static int banner = 0x7f020000;
        public static int ic_launcher_background = 0x7f020001;
        public static int ic_launcher_foreground = 0x7f020002;
        public static int ic_launcher_monochrome = 0x7f020003;

        private drawable() {
        }
    }

    public static final class color {
        public static int bg = 0x7f070001;
        public static int bar = 0x7f070000;

        private color() {
        }
    }

    public static final class string {
        public static int app_name = 0x7f040000;
        public static int host_orientation = 0x7f040001;

        private string() {
        }
    }

    public static final class style {
        public static int AppTheme = 0x7f050000;

        private style() {
        }
    }

    public static final class xml {
        public static int network_security_config = 0x7f060000;

        private xml() {
        }
    }
}
