package com.syrodor.digifit;

public final class R {
    private R() {}

    public static final class drawable {
        public static final int unity_static_splash = 2130771968;

        private drawable() {}
    }

    public static final class id {
        public static final int unitySurfaceView = 2130837504;
        public static final int btnEnter = 2130837505;
        public static final int btnReset = 2130837506;
        public static final int etSerialNumber = 2130837507;
        public static final int etUserCode = 2130837508;
        public static final int rlMainUI = 2130837509;
        public static final int rlSignDialog = 2130837510;
        public static final int tvResult = 2130837511;

        private id() {}
    }

    public static final class layout {
        public static final int activity_main = 2131165184;
        public static final int dialog_progress = 2131165185;

        private layout() {}
    }

    public static final class mipmap {
        public static final int app_icon = 2130903040;
        public static final int app_icon_round = 2130903041;

        private mipmap() {}
    }

    public static final class string {
        public static final int app_name = 2130968576;
        public static final int game_view_content_description = 2130968577;

        private string() {}
    }

    public static final class style {
        public static final int BaseUnityTheme = 2131034112;
        public static final int UnityThemeSelector = 2131034113;
        public static final int UnityThemeSelector_Translucent = 2131034114;

        private style() {}
    }

    public static final class xml {
        public static final int filepaths = 2131099648;

        private xml() {}
    }
}
