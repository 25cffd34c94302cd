package tn.bassira.nativeapp;

public final class R {
    private R() {}
    public static final class drawable {
        public static int ic_launcher = 2131034193;
        private drawable() {}
    }
    public static final class style {
        public static int AppTheme = 2131558400;
        private style() {}
    }
}
