package com.dravizo.sessioncaptain.remote;

/**
 * Resource ID constants for resources used by the Captain's Remote app.
 */
public final class R {

    private R() {}

    public static final class drawable {
        public static int ic_deck = 2131230822;
        public static int ic_launcher_fg = 2131230823;
        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131558400;
        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 2131689500;
        private string() {}
    }

    public static final class color {
        public static int bg     = 2131099682;
        public static int accent = 2131099673;
        public static int icon_bg = 2131099704;
        private color() {}
    }

    public static final class style {
        public static int Theme_CaptainRemote = 2131755274;
        private style() {}
    }

    public static final class xml {
        public static int no_backup = 2131886080;
        private xml() {}
    }
}
