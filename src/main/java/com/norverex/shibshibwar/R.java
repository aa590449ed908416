package com.norverex.shibshibwar;

public final class R {
    public static final class anim {
        public static final int progress_dialog = 0x7f040000;
    }
    public static final class attr {
    }
    public static final class drawable {
        public static final int app_icon = 0x7f020000;
        public static final int frame00 = 0x7f020001;
        public static final int frame01 = 0x7f020002;
        public static final int frame02 = 0x7f020003;
        public static final int frame03 = 0x7f020004;
        public static final int frame04 = 0x7f020005;
        public static final int frame05 = 0x7f020006;
        public static final int frame06 = 0x7f020007;
        public static final int frame07 = 0x7f020008;
        public static final int frame08 = 0x7f020009;
        public static final int frame09 = 0x7f02000a;
        public static final int frame10 = 0x7f02000b;
        public static final int frame11 = 0x7f02000c;
        public static final int ic_launcher = 0x7f02000d;
    }
    public static final class id {
        public static final int LinearProgress = 0x7f070002;
        public static final int frame = 0x7f070001;
        public static final int lwpFrame = 0x7f070000;
        public static final int progressDialog = 0x7f070003;
    }
    public static final class layout {
        public static final int lwp = 0x7f030000;
        public static final int main = 0x7f030001;
    }
    public static final class string {
        public static final int app_name = 0x7f050000;
    }
    public static final class style {
        public static final int AppBaseTheme = 0x7f060000;
        public static final int AppTheme = 0x7f060001;
    }
}
