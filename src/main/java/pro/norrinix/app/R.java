package pro.norrinix.app;

/** Ресурсы приложения. */
public final class R {
    private R() {}

    public static final class color {
        public static int accent = 2131034137;
        public static int bg = 2131034146;
        public static int card = 2131034157;
        public static int danger = 2131034162;
        public static int icon_bg = 2131034211;
        public static int muted = 2131034866;
        public static int stroke = 2131034883;
        public static int text = 2131034890;

        private color() {}
    }

    public static final class drawable {
        public static int badge = 2131165305;
        public static int button = 2131165314;
        public static int card = 2131165315;
        public static int chip = 2131165316;
        public static int chip_on = 2131165317;
        public static int input = 2131165342;
        public static int pill = 2131165415;
        public static int row = 2131165416;

        private drawable() {}
    }

    public static final class id {
        public static int account = 2131230768;
        public static int addDevice = 2131230789;
        public static int back = 2131230803;
        public static int badge = 2131230804;
        public static int balance = 2131230805;
        public static int balanceCard = 2131230806;
        public static int body = 2131230812;
        public static int code = 2131230832;
        public static int container = 2131230836;
        public static int daysLeft = 2131230848;
        public static int deviceCount = 2131230859;
        public static int deviceList = 2131230860;
        public static int email = 2131230882;
        public static int empty = 2131230884;
        public static int error = 2131230889;
        public static int guide = 2131230917;
        public static int history = 2131230921;
        public static int info = 2131230932;
        public static int invite = 2131230934;
        public static int inviteHint = 2131230935;
        public static int logout = 2131230952;
        public static int monitoring = 2131230981;
        public static int name = 2131231013;
        public static int news = 2131231022;
        public static int password = 2131231053;
        public static int passwordBox = 2131231054;
        public static int prices = 2131231065;
        public static int progress = 2131231066;
        public static int reveal = 2131231073;
        public static int search = 2131231091;
        public static int submit = 2131231136;
        public static int subtitle = 2131231138;
        public static int support = 2131231139;
        public static int switchMode = 2131231140;
        public static int terms = 2131231155;
        public static int tgLogin = 2131231172;
        public static int title = 2131231174;
        public static int topup = 2131231180;

        private id() {}
    }

    public static final class layout {
        public static int activity_device = 2131427356;
        public static int activity_login = 2131427357;
        public static int activity_main = 2131427358;
        public static int activity_monitoring = 2131427359;
        public static int activity_prices = 2131427360;
        public static int activity_step = 2131427361;
        public static int item_device = 2131427380;

        private layout() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131558400;
        public static int ic_launcher_foreground = 2131558401;
        public static int ic_launcher_round = 2131558402;

        private mipmap() {}
    }

    public static final class string {
        public static int action_failed = 2131689499;
        public static int active_days_fmt = 2131689500;
        public static int add = 2131689501;
        public static int add_device_title = 2131689502;
        public static int amount_hint = 2131689503;
        public static int app_name = 2131689505;
        public static int back = 2131689507;
        public static int bad_amount_fmt = 2131689508;
        public static int bad_code = 2131689509;
        public static int bad_credentials = 2131689510;
        public static int balance_fmt = 2131689511;
        public static int book = 2131689512;
        public static int cancel = 2131689526;
        public static int catalog_failed = 2131689527;
        public static int chart = 2131689531;
        public static int chart_hint = 2131689532;
        public static int choose_amount = 2131689533;
        public static int clock = 2131689535;
        public static int close = 2131689536;
        public static int code_expired = 2131689537;
        public static int code_hint = 2131689538;
        public static int code_sent = 2131689539;
        public static int config_failed = 2131689540;
        public static int config_saved_body = 2131689541;
        public static int config_saved_title = 2131689542;
        public static int confirm_free = 2131689543;
        public static int confirm_trial_fmt = 2131689544;
        public static int connected_fmt = 2131689545;
        public static int create_device = 2131689546;
        public static int create_failed = 2131689547;
        public static int current_balance_fmt = 2131689548;
        public static int custom_amount = 2131689549;
        public static int days_left_fmt = 2131689550;
        public static int delete = 2131689551;
        public static int delete_confirm = 2131689552;
        public static int device_title = 2131689553;
        public static int discount_fmt = 2131689554;
        public static int done_deleted = 2131689555;
        public static int done_extended = 2131689556;
        public static int done_paused = 2131689557;
        public static int done_renamed = 2131689558;
        public static int done_resumed = 2131689559;
        public static int email = 2131689560;
        public static int enter = 2131689561;
        public static int enter_email_first = 2131689562;
        public static int extend = 2131689566;
        public static int extend_confirm = 2131689567;
        public static int fill_both = 2131689570;
        public static int fresh_account = 2131689571;
        public static int get_config = 2131689572;
        public static int got_it = 2131689573;
        public static int guide_subtitle = 2131689574;
        public static int guide_title = 2131689575;
        public static int handshake = 2131689576;
        public static int history = 2131689578;
        public static int history_empty = 2131689579;
        public static int history_title = 2131689580;
        public static int invite = 2131689582;
        public static int invite_friend = 2131689583;
        public static int invite_hint_fmt = 2131689584;
        public static int kind_subscription = 2131689586;
        public static int kind_topup = 2131689587;
        public static int last_seen_fmt = 2131689588;
        public static int load_failed_tap = 2131689589;
        public static int login_by_code = 2131689590;
        public static int login_by_password = 2131689591;
        public static int login_by_tg = 2131689592;
        public static int login_hint = 2131689593;
        public static int login_title = 2131689594;
        public static int logout = 2131689595;
        public static int logout_confirm = 2131689596;
        public static int money = 2131689635;
        public static int monitoring = 2131689636;
        public static int monitoring_empty = 2131689637;
        public static int monitoring_hint = 2131689638;
        public static int monitoring_title = 2131689639;
        public static int move_down = 2131689640;
        public static int move_up = 2131689641;
        public static int my_devices = 2131689704;
        public static int news = 2131689705;
        public static int newspaper = 2131689706;
        public static int no_browser = 2131689707;
        public static int no_connection = 2131689708;
        public static int no_devices = 2131689709;
        public static int no_money = 2131689710;
        public static int no_vpn_app = 2131689711;
        public static int nothing_found = 2131689712;
        public static int offline = 2131689713;
        public static int online = 2131689714;
        public static int open_now = 2131689715;
        public static int open_with = 2131689716;
        public static int password = 2131689717;
        public static int pause = 2131689723;
        public static int pause_confirm = 2131689724;
        public static int pay = 2131689725;
        public static int pay_hint = 2131689726;
        public static int payment_failed = 2131689727;
        public static int per_day_fmt = 2131689728;
        public static int per_month = 2131689729;
        public static int price_free = 2131689730;
        public static int price_month_fmt = 2131689731;
        public static int prices = 2131689732;
        public static int prices_daily_fmt = 2131689733;
        public static int prices_discount_fmt = 2131689734;
        public static int prices_failed = 2131689735;
        public static int prices_title = 2131689736;
        public static int prices_trial_fmt = 2131689737;
        public static int prices_volume_fmt = 2131689738;
        public static int received = 2131689739;
        public static int rename = 2131689740;
        public static int rename_hint = 2131689741;
        public static int resume = 2131689742;
        public static int resume_confirm = 2131689743;
        public static int rub_fmt = 2131689744;
        public static int save = 2131689745;
        public static int save_failed = 2131689746;
        public static int search_hint = 2131689747;
        public static int sent = 2131689752;
        public static int share_invite = 2131689753;
        public static int show_password = 2131689754;
        public static int sos = 2131689757;
        public static int stats_failed = 2131689758;
        public static int status_active = 2131689759;
        public static int status_paused = 2131689761;
        public static int step_confirm = 2131689762;
        public static int step_mode = 2131689763;
        public static int step_protocol = 2131689764;
        public static int step_server = 2131689765;
        public static int support = 2131689766;
        public static int tap_hint = 2131689767;
        public static int terms = 2131689768;
        public static int tg_timeout = 2131689769;
        public static int tg_waiting = 2131689770;
        public static int too_soon = 2131689771;
        public static int topup = 2131689772;
        public static int topup_title = 2131689773;
        public static int traffic_30 = 2131689774;
        public static int traffic_none = 2131689775;
        public static int traffic_unmeasurable = 2131689776;
        public static int trial = 2131689777;

        private string() {}
    }

    public static final class style {
        public static int Theme_RouterWG = 2131755636;

        private style() {}
    }

    public static final class xml {
        public static int file_paths = 2131886080;

        private xml() {}
    }
}
