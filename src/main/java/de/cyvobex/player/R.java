package de.cyvobex.player;

public final class R {
    private R() {
    }

    public static final class drawable {
        public static int banner;

        private drawable() {
        }

        static {
            banner = 2130771968;
        }
    }

    public static final class string {
        public static int app_name;

        private string() {
        }

        static {
            app_name = 2130903040;
        }
    }

    public static final class mipmap {
        public static int ic_launcher;

        private mipmap() {
        }

        static {
            ic_launcher = 2130837504;
        }
    }
}
