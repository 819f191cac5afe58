package dev.mitevio.client;

public final class R {
    private R() {
    }

    public static final class color {
        private color() {
        }

        public static int ic_launcher_background = 0x7f050035;
        public static int sn_button_text = 0x7f050052;
        public static int sn_open_blue = 0x7f050053;
        public static int sn_start_green = 0x7f050054;
        public static int sn_stop_red = 0x7f050055;
    }

    public static final class drawable {
        private drawable() {
        }

        public static int ic_launcher_foreground = 0x7f07005d;
        public static int ic_stat_server = 0x7f07005e;
        public static int sn_logo = 0x7f07006c;
    }

    public static final class id {
        private id() {
        }

        public static int clearButton = 0x7f080046;
        public static int logScroll = 0x7f080065;
        public static int logText = 0x7f080066;
        public static int logToggleButton = 0x7f080067;
        public static int logoImage = 0x7f080068;
        public static int messageText = 0x7f08006a;
        public static int openButton = 0x7f080075;
        public static int startButton = 0x7f080096;
        public static int statusText = 0x7f080097;
        public static int stopButton = 0x7f080098;
        public static int titleText = 0x7f0800b0;
    }

    public static final class layout {
        private layout() {
        }

        public static int activity_main = 0x7f0b001c;
    }

    public static final class mipmap {
        private mipmap() {
        }

        public static int ic_launcher = 0x7f0c0000;
    }

    public static final class string {
        private string() {
        }

        public static int app_name = 0x7f0d001c;
        public static int app_title = 0x7f0d001d;
        public static int clear_log = 0x7f0d0025;
        public static int hide_log = 0x7f0d0026;
        public static int open_client = 0x7f0d0027;
        public static int show_log = 0x7f0d0029;
        public static int start = 0x7f0d002a;
        public static int stop = 0x7f0d002c;
    }

    public static final class style {
        private style() {
        }

        public static int Theme_Mitevio = 0x7f0e010a;
    }
}
