package com.renvavo.edu;

public final class R {

    public static final class attr {
    }

    public static final class drawable {
        public static final int app_banner = 2130837504;
        public static final int app_icon = 2130837505;
        public static final int bt_back = 2130837506;
        public static final int unity_static_splash = 2130837507;
    }

    public static final class id {
        public static final int activity_web_view = 2131165184;
        public static final int jsbridge_web_view = 2131165185;
        public static final int web_back_imgbtn = 2131165186;
    }

    public static final class layout {
        public static final int activity_webview = 2130903040;
    }

    public static final class string {
        public static final int app_name = 2131034112;
        public static final int shipped_ffmpeg_version = 2131034113;
    }

    public static final class style {
        public static final int UnityThemeSelector = 2131099648;
    }

    public static final class xml {
        public static final int filepaths = 2130968576;
    }
}
