package uk.brivoto.reiseapps;

public final class R {
    private R() {
    }

    public static final class bool {
        public static int hell = 0x7f010000;

        private bool() {
        }
    }

    public static final class color {
        public static int fenster = 0x7f020000;

        private color() {
        }
    }

    public static final class drawable {
        public static int ic_bg = 0x7f030001;
        public static int ic_fg = 0x7f030002;
        public static int ic_notify = 0x7f030003;
        public static int widget_bg = 0x7f030004;
        public static int widget_rainbow = 0x7f030005;

        private drawable() {
        }
    }

    public static final class id {
        public static int w_root = 0x7f040000;
        public static int w_status = 0x7f040001;
        public static int w_title = 0x7f040002;
        public static int w_when = 0x7f040003;
        public static int we_1 = 0x7f040004;
        public static int we_2 = 0x7f040005;
        public static int we_3 = 0x7f040006;
        public static int we_root = 0x7f040007;
        public static int we_title = 0x7f040008;

        private id() {
        }
    }

    public static final class layout {
        public static int widget_events = 0x7f050000;
        public static int widget_trip = 0x7f050001;

        private layout() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f060000;

        private mipmap() {
        }
    }

    public static final class string {
        public static int app_name = 0x7f070000;
        public static int widget_events = 0x7f070001;

        private string() {
        }
    }

    public static final class style {
        public static int AppTheme = 0x7f080000;

        private style() {
        }
    }

    public static final class xml {
        public static int locales_config = 0x7f090000;
        public static int widget_events_info = 0x7f090001;
        public static int widget_trip_info = 0x7f090002;

        private xml() {
        }
    }
}
