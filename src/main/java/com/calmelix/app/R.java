package com.calmelix.app;

public final class R {
    private R() {}

    public static final class color {
        public static int ic_bg = 0x7f020000;

        private color() {}
    }

    public static final class drawable {
        public static int ic_menu_dots = 0x7f040000;

        public static int ic_notif = 0x7f040001;

        public static int widget_bg = 0x7f04000e;

        private drawable() {}
    }

    public static final class id {
        public static int w_art = 0x7f050043;

        public static int w_fwd = 0x7f050044;

        public static int w_play = 0x7f050045;

        public static int w_rew = 0x7f050046;

        public static int w_root = 0x7f050047;

        public static int w_sub = 0x7f050048;

        public static int w_title = 0x7f050049;

        private id() {}
    }

    public static final class layout {
        public static int widget_player = 0x7f070007;

        private layout() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f080000;

        public static int ic_launcher_fg = 0x7f080001;

        private mipmap() {}
    }

    public static final class string {
        public static int widget_desc = 0x7f090001;

        private string() {}
    }

    public static final class style {
        public static int AppTheme = 0x7f0a0000;

        private style() {}
    }

    public static final class xml {
        public static int widget_info = 0x7f0c0000;

        private xml() {}
    }
}
