package ru.renvetia;

public final class R {
    private R() {}

    public static final class style {
        public static int Theme_Renvetia = 0x7f0d000a;

        private style() {}
    }

    public static final class color {
        public static int ic_launcher_background = 0x7f050013;

        private color() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0b0000;
        public static int ic_launcher_round = 0x7f0b0001;

        private mipmap() {}
    }

    public static final class drawable {
        public static int ic_launcher_foreground = 0x7f07001c;

        private drawable() {}
    }
}
