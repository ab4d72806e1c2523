package sa.belbezo.fleetix.maintenance;

public final class R {
    private R() {}
    public static final class color { private color() {}
        public static int ic_launcher_background = 2131034168;
    }
    public static final class drawable { private drawable() {}
        public static int etihad_lockup = 2131165274;
        public static int ic_back = 2131165275;
        public static int ic_home = 2131165282;
        public static int ic_launcher_background = 2131165283;
        public static int ic_launcher_foreground = 2131165284;
        public static int ic_refresh = 2131165285;
        public static int ic_settings = 2131165286;
        public static int splash = 2131165301;
    }
    public static final class layout { private layout() {}
        public static int activity_main = 2131427356;
    }
    public static final class mipmap { private mipmap() {}
        public static int ic_launcher = 2131492864;
        public static int ic_launcher_foreground = 2131492865;
        public static int ic_launcher_round = 2131492866;
    }
    public static final class string { private string() {}
        public static int app_name = 2131558428;
        public static int app_version = 2131558429;
        public static int back = 2131558430;
        public static int cancel = 2131558438;
        public static int close = 2131558439;
        public static int custom_url_scheme = 2131558440;
        public static int error_offline_text = 2131558441;
        public static int error_offline_title = 2131558442;
        public static int error_server_text = 2131558443;
        public static int error_server_title = 2131558444;
        public static int error_ssl_text = 2131558445;
        public static int error_ssl_title = 2131558446;
        public static int error_timeout_text = 2131558447;
        public static int error_timeout_title = 2131558448;
        public static int error_unreachable_text = 2131558449;
        public static int error_unreachable_title = 2131558450;
        public static int exit_title = 2131558451;
        public static int exit_yes = 2131558452;
        public static int home = 2131558453;
        public static int idle_track = 2131558454;
        public static int idle_welcome = 2131558455;
        public static int ok = 2131558457;
        public static int package_name = 2131558458;
        public static int pin_enter = 2131558459;
        public static int pin_mismatch = 2131558460;
        public static int pin_new = 2131558461;
        public static int pin_repeat = 2131558462;
        public static int pin_short = 2131558463;
        public static int pin_wrong = 2131558464;
        public static int printer_cover = 2131558465;
        public static int printer_error = 2131558466;
        public static int printer_hot = 2131558467;
        public static int printer_missing = 2131558468;
        public static int printer_ok = 2131558469;
        public static int printer_paper = 2131558470;
        public static int printer_sample = 2131558471;
        public static int printer_test = 2131558472;
        public static int refresh = 2131558473;
        public static int retry = 2131558474;
        public static int save = 2131558475;
        public static int server_address = 2131558477;
        public static int settings = 2131558478;
        public static int title_activity_main = 2131558480;
        public static int update_check = 2131558481;
        public static int update_downloading = 2131558482;
        public static int update_failed = 2131558483;
        public static int update_get = 2131558484;
        public static int update_none = 2131558485;
        public static int update_text = 2131558486;
        public static int update_title = 2131558487;
        public static int url_checking = 2131558488;
        public static int url_invalid = 2131558489;
        public static int url_unreachable = 2131558490;
    }
    public static final class style { private style() {}
        public static int AppTheme = 2131623941;
        public static int AppTheme_NoActionBar = 2131623942;
        public static int AppTheme_NoActionBarLaunch = 2131623943;
    }
    public static final class xml { private xml() {}
        public static int config = 2131755008;
        public static int file_paths = 2131755009;
    }
}
