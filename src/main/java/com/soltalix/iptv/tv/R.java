package com.soltalix.iptv.tv;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}
        public static int ic_launcher = 2131034207;
        public static int badge_live = 2131034113;
        public static int badge_cat = 2131034112;
        public static int bg_card_selector = 2131034115;
        public static int bg_category_selector = 2131034116;
        public static int bg_dialog = 2131034117;
        public static int bg_input = 2131034118;
        public static int bg_button_selector = 2131034114;
        public static int default_channel_icon = 2131034119;
        public static int tv_banner = 2131034221;
    }

    public static final class color {
        private color() {}
        public static int bg_main          = 2130903050;
        public static int bg_card          = 2130903048;
        public static int bg_card_focused  = 2130903049;
        public static int accent_gold      = 2130903042;
        public static int accent_red       = 2130903044;
        public static int accent_cyan      = 2130903041;
        public static int accent_green     = 2130903043;
        public static int text_white       = 2130903069;
        public static int text_muted       = 2130903068;
        public static int border_focused   = 2130903052;
        public static int border_card      = 2130903051;
        public static int badge_live       = 2130903047;
        public static int accent_blue      = 2130903040;
        public static int dialog_bg        = 2130903057;
        public static int input_bg         = 2130903065;
        public static int button_bg        = 2130903053;
        public static int button_focused   = 2130903054;
    }

    public static final class string {
        private string() {}
        public static int app_name    = 2131427330;
        public static int live_badge  = 2131427397;
        public static int all_channels = 2131427328;

        public static int dialog_title = 2131427344;
        public static int dialog_desc  = 2131427342;
        public static int btn_connect  = 2131427333;
        public static int btn_cancel   = 2131427331;
        public static int dialog_hint  = 2131427343;
        public static int status_connecting  = 2131427403;
        public static int status_success     = 2131427405;
        public static int status_error       = 2131427404;
        public static int server_connected   = 2131427400;
        public static int server_disconnected = 2131427401;
        public static int loading_channels   = 2131427398;
        public static int no_channels        = 2131427399;
        public static int btn_config_api     = 2131427332;
        public static int btn_refresh        = 2131427334;
    }

    public static final class layout {
        private layout() {}
        public static int activity_main    = 2131296256;
        public static int dialog_api_config = 2131296259;
        public static int item_category    = 2131296272;
        public static int item_channel     = 2131296273;
        public static int activity_player   = 2131296257;
    }

    public static final class id {
        private id() {}

        public static int layoutStatus   = 2131165306;
        public static int txtStatus      = 2131165354;
        public static int btnRetry       = 2131165232;
        public static int layoutAppLoading= 2131165303;
        public static int txtAppLoading  = 2131165344;
        public static int cardChannel    = 2131165234;
        public static int txtCategoryName = 2131165346;
        public static int imgLogo        = 2131165298;
        public static int txtChannelName = 2131165347;
        public static int txtChannelNumber= 2131165348;
        public static int txtCategoryBadge= 2131165345;
        public static int badgeLive      = 2131165225;
        public static int txtDialogTitle = 2131165349;
        public static int editApiUrl     = 2131165238;
        public static int progressConnect = 2131165320;
        public static int btnConnect     = 2131165229;
        public static int btnCancel      = 2131165228;
        public static int tvWebView      = 2131165343;

        public static int btnPrefixHttp  = 2131165230;
        public static int btnPrefixHttps = 2131165231;
        public static int btnSuffixApi   = 2131165233;

        public static int playerView     = 2131165317;
        public static int progressBuffer = 2131165319;
        public static int layoutOverlay  = 2131165305;
        public static int txtPlayerChannelNum = 2131165353;
        public static int txtPlayerChannelName= 2131165352;
        public static int txtPlayerCategory= 2131165351;
        public static int layoutError    = 2131165304;
        public static int txtErrorMessage = 2131165350;
    }

    public static final class style {
        private style() {}
        public static int AppTheme      = 2131492864;
        public static int DialogTheme   = 2131492865;
    }

    public static final class xml {
        private xml() {}
        public static int network_security_config = 2131623936;
    }
}
