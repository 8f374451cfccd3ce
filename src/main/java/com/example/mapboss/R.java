package com.example.mapboss;

public final class R {
    private R() {}

    public static final class array {
        public static final int s_source = 2130903040;

        private array() {}
    }

    public static final class color {
        public static final int black = 2131099681;
        public static final int blue = 2131099682;
        public static final int chk_background = 2131099696;
        public static final int chk_false = 2131099697;
        public static final int chk_true = 2131099698;
        public static final int colorAccent = 2131099699;
        public static final int colorPrimary = 2131099700;
        public static final int colorPrimaryDark = 2131099701;
        public static final int darkblue = 2131099702;
        public static final int green = 2131099749;
        public static final int lt_background = 2131099752;
        public static final int purple_200 = 2131099848;
        public static final int purple_500 = 2131099849;
        public static final int purple_700 = 2131099850;
        public static final int red = 2131099852;
        public static final int sel_background = 2131099859;
        public static final int spn_textcolor = 2131099860;
        public static final int teal_200 = 2131099867;
        public static final int teal_700 = 2131099868;
        public static final int test_color = 2131099869;
        public static final int transparent = 2131099874;
        public static final int white = 2131099875;

        private color() {}
    }

    public static final class drawable {
        public static final int add41 = 2131230806;
        public static final int add42 = 2131230807;
        public static final int btn_add_selector = 2131230810;
        public static final int btn_delete_selector = 2131230815;
        public static final int btn_move_selector = 2131230816;
        public static final int btn_move_selector2 = 2131230817;
        public static final int btn_start_sel2 = 2131230822;
        public static final int btn_start_selector = 2131230823;
        public static final int btn_syschr_selector = 2131230824;
        public static final int delete41 = 2131230825;
        public static final int delete42 = 2131230826;
        public static final int ic_launcher_background = 2131230834;
        public static final int ic_launcher_foreground = 2131230835;
        public static final int move41 = 2131230850;
        public static final int move42 = 2131230851;
        public static final int start41 = 2131230875;
        public static final int start42 = 2131230876;
        public static final int sys41 = 2131230877;
        public static final int sys42 = 2131230878;

        private drawable() {}
    }

    public static final class id {
        public static final int Maps_layout = 2131296262;
        public static final int act_allmap = 2131296305;
        public static final int act_selmap = 2131296306;
        public static final int action_contactus = 2131296314;
        public static final int action_helper = 2131296318;
        public static final int action_mapsetting = 2131296320;
        public static final int action_member = 2131296321;
        public static final int action_more = 2131296327;
        public static final int action_timersetting = 2131296329;
        public static final int action_upolice = 2131296330;
        public static final int action_usecurity = 2131296331;
        public static final int btn_actmap = 2131296355;
        public static final int btn_addmap = 2131296356;
        public static final int btn_adv_back = 2131296357;
        public static final int btn_adv_link = 2131296358;
        public static final int btn_adv_submit = 2131296359;
        public static final int btn_agreement_goback = 2131296360;
        public static final int btn_appg_back = 2131296361;
        public static final int btn_appg_submit = 2131296362;
        public static final int btn_delete = 2131296363;
        public static final int btn_ft_goback = 2131296364;
        public static final int btn_gaman_apply = 2131296365;
        public static final int btn_gaman_goback = 2131296366;
        public static final int btn_goback = 2131296367;
        public static final int btn_gpadd_back = 2131296368;
        public static final int btn_gpadd_submit = 2131296369;
        public static final int btn_gpochgpwd_back = 2131296370;
        public static final int btn_gpochgpwd_submit = 2131296371;
        public static final int btn_gpom_chgpwd = 2131296372;
        public static final int btn_gpom_goback = 2131296373;
        public static final int btn_gpom_log = 2131296374;
        public static final int btn_gpom_new = 2131296375;
        public static final int btn_gpom_uwlist = 2131296376;
        public static final int btn_gponew_back = 2131296377;
        public static final int btn_gponew_submit = 2131296378;
        public static final int btn_gpown_back = 2131296379;
        public static final int btn_gpown_submit = 2131296380;
        public static final int btn_invuser_back = 2131296381;
        public static final int btn_invuser_search = 2131296382;
        public static final int btn_lgp_back = 2131296383;
        public static final int btn_lgp_login = 2131296384;
        public static final int btn_mc_back = 2131296385;
        public static final int btn_mc_deleteacc = 2131296386;
        public static final int btn_mc_gpaddReg = 2131296387;
        public static final int btn_mc_gpownReg = 2131296388;
        public static final int btn_mc_logout = 2131296389;
        public static final int btn_mc_pay = 2131296390;
        public static final int btn_pay_ali = 2131296391;
        public static final int btn_pay_goback = 2131296392;
        public static final int btn_pay_wechat = 2131296393;
        public static final int btn_preg_back = 2131296394;
        public static final int btn_preg_submit = 2131296395;
        public static final int btn_sactmap = 2131296396;
        public static final int btn_saddmap = 2131296397;
        public static final int btn_sdelete = 2131296398;
        public static final int btn_show_all = 2131296399;
        public static final int btn_sshow_all = 2131296400;
        public static final int btn_sstarttimer = 2131296401;
        public static final int btn_submit = 2131296402;
        public static final int btn_sys_goback = 2131296403;
        public static final int btn_tm_goback = 2131296404;
        public static final int btn_usrrg_phone = 2131296405;
        public static final int btn_usrrg_wechat = 2131296406;
        public static final int btn_uwlsit_goback = 2131296407;
        public static final int btn_uwlsit_inv = 2131296408;
        public static final int chk_usrrg_ap = 2131296424;
        public static final int edt_adv_con = 2131296473;
        public static final int edt_appg_gid = 2131296474;
        public static final int edt_appg_gkey = 2131296475;
        public static final int edt_boss_name = 2131296476;
        public static final int edt_gpochgpwd_cnpass = 2131296477;
        public static final int edt_gpochgpwd_npass = 2131296478;
        public static final int edt_gpochgpwd_opass = 2131296479;
        public static final int edt_gponew_key = 2131296480;
        public static final int edt_gponew_name = 2131296481;
        public static final int edt_inter = 2131296482;
        public static final int edt_invuser_name = 2131296483;
        public static final int edt_lgp_pass = 2131296484;
        public static final int edt_lgp_username = 2131296485;
        public static final int edt_map_name = 2131296486;
        public static final int edt_preg_unname = 2131296487;
        public static final int frameLayout = 2131296507;
        public static final int ll_btn_bottom = 2131296548;
        public static final int ll_ft = 2131296549;
        public static final int ll_ft_inter = 2131296550;
        public static final int ll_gaman_app = 2131296551;
        public static final int ll_gaman_inv = 2131296552;
        public static final int ll_gaman_title = 2131296553;
        public static final int ll_gpom_GInfo = 2131296554;
        public static final int ll_gpom_title = 2131296555;
        public static final int ll_main_layout = 2131296556;
        public static final int ll_mc_basic = 2131296557;
        public static final int ll_mc_groupattend = 2131296558;
        public static final int ll_mc_groupowner = 2131296559;
        public static final int ll_pay_button = 2131296560;
        public static final int ll_pay_cancel = 2131296561;
        public static final int ll_pay_time = 2131296562;
        public static final int ll_sys = 2131296563;
        public static final int ll_table = 2131296564;
        public static final int ll_tm = 2131296565;
        public static final int ll_tm_timer = 2131296566;
        public static final int ll_tm_type = 2131296567;
        public static final int ll_uwlist_cancel = 2131296568;
        public static final int loginpass = 2131296569;
        public static final int pbBar_gaman_progress = 2131296649;
        public static final int pbBar_gpom_progress = 2131296650;
        public static final int pbBar_invuser_progress = 2131296651;
        public static final int pwd_appgroup = 2131296659;
        public static final int pwd_gamanager = 2131296660;
        public static final int pwd_gpaddreg = 2131296661;
        public static final int pwd_gpownchgpwd = 2131296662;
        public static final int pwd_gpownmanager = 2131296663;
        public static final int pwd_gpownreg = 2131296664;
        public static final int pwd_uwlist = 2131296665;
        public static final int pwer_btn_goback = 2131296666;
        public static final int pwer_btn_submit = 2131296667;
        public static final int pwer_edt_rmin = 2131296668;
        public static final int rb_1 = 2131296671;
        public static final int rb_2 = 2131296672;
        public static final int rb_3 = 2131296673;
        public static final int rb_aivoice = 2131296674;
        public static final int rb_auto = 2131296675;
        public static final int rb_lvoice = 2131296676;
        public static final int rb_manul = 2131296677;
        public static final int rb_pay_gpadd = 2131296678;
        public static final int rb_pay_gpown = 2131296679;
        public static final int rb_pay_month = 2131296680;
        public static final int rb_pay_puser = 2131296681;
        public static final int rb_pay_season = 2131296682;
        public static final int rb_pay_year = 2131296683;
        public static final int rb_vi = 2131296684;
        public static final int rg_ft_timer_inter = 2131296687;
        public static final int rg_pay_duration = 2131296688;
        public static final int rg_pay_utype = 2131296689;
        public static final int rg_sys_type = 2131296690;
        public static final int rg_tm_timer_inter = 2131296691;
        public static final int rg_tm_type = 2131296692;
        public static final int selMaps_layout = 2131296719;
        public static final int sll_table = 2131296730;
        public static final int spn_source = 2131296739;
        public static final int tabAll = 2131296757;
        public static final int tabLayout = 2131296758;
        public static final int tabSelected = 2131296760;
        public static final int tab_gaman_group = 2131296761;
        public static final int tab_gaman_inv = 2131296762;
        public static final int tab_gpom_group = 2131296763;
        public static final int tab_invuser_app = 2131296764;
        public static final int tab_uwlist_app = 2131296765;
        public static final int tab_uwlist_inv = 2131296766;
        public static final int tableMaps = 2131296767;
        public static final int tv_first_content = 2131296817;
        public static final int tv_first_disagree = 2131296818;
        public static final int tv_firts_agree = 2131296819;
        public static final int tv_gpom_gpid = 2131296820;
        public static final int tv_gpom_gpkey = 2131296821;
        public static final int tv_gpom_gpmap = 2131296822;
        public static final int tv_gpom_gpmem = 2131296823;
        public static final int tv_gpom_gpname = 2131296824;
        public static final int tv_mc_u_nname = 2131296825;
        public static final int tv_mc_uetime = 2131296826;
        public static final int tv_mc_uname = 2131296827;
        public static final int tv_mc_utype = 2131296828;
        public static final int tv_pay_gpadd = 2131296829;
        public static final int tv_pay_gpown = 2131296830;
        public static final int tv_pay_order = 2131296831;
        public static final int tv_pay_puser = 2131296832;
        public static final int tv_pay_userinfo = 2131296833;
        public static final int tv_preg_uname = 2131296834;
        public static final int tv_reply = 2131296835;
        public static final int tv_title = 2131296836;
        public static final int wbv_agmnt_view = 2131296848;
        public static final int wbv_gpadd_view = 2131296849;
        public static final int wbv_gpown_view = 2131296850;

        private id() {}
    }

    public static final class layout {
        public static final int activity_allmap = 2131492892;
        public static final int activity_main = 2131492893;
        public static final int activity_pwaddmap = 2131492894;
        public static final int activity_pweditrmin = 2131492895;
        public static final int activity_selectedmap = 2131492896;
        public static final int pwd_advice = 2131492962;
        public static final int pwd_agreement = 2131492963;
        public static final int pwd_appgroup = 2131492964;
        public static final int pwd_firstloadapp = 2131492965;
        public static final int pwd_ftsetting = 2131492966;
        public static final int pwd_gamanager = 2131492967;
        public static final int pwd_gpaddreg = 2131492968;
        public static final int pwd_gpownchgpwd = 2131492969;
        public static final int pwd_gpownmanager = 2131492970;
        public static final int pwd_gpownnew = 2131492971;
        public static final int pwd_gpownreg = 2131492972;
        public static final int pwd_invuser = 2131492973;
        public static final int pwd_loginpass = 2131492974;
        public static final int pwd_memcenter = 2131492975;
        public static final int pwd_nusrrg = 2131492976;
        public static final int pwd_pay = 2131492977;
        public static final int pwd_regphone = 2131492978;
        public static final int pwd_syschronize = 2131492979;
        public static final int pwd_timernoti = 2131492980;
        public static final int pwd_uwlist = 2131492981;
        public static final int spinner = 2131492985;

        private layout() {}
    }

    public static final class menu {
        public static final int mainmenu = 2131558402;

        private menu() {}
    }

    public static final class mipmap {
        public static final int add = 2131623936;
        public static final int ic_launcher = 2131623937;
        public static final int ic_launcher_round = 2131623938;
        public static final int timer = 2131623939;

        private mipmap() {}
    }

    public static final class raw {
        public static final int n0 = 2131755008;
        public static final int n1 = 2131755009;
        public static final int n2 = 2131755010;
        public static final int n3 = 2131755011;
        public static final int n4 = 2131755012;
        public static final int n5 = 2131755013;
        public static final int n9 = 2131755014;

        private raw() {}
    }

    public static final class string {
        public static final int addmap = 2131820571;
        public static final int all_fragment = 2131820572;
        public static final int app_name = 2131820574;
        public static final int contactus = 2131820583;
        public static final int delallmap = 2131820584;
        public static final int delselmap = 2131820585;
        public static final int mapsetting = 2131820593;
        public static final int memcenter = 2131820614;
        public static final int s_chkFalse = 2131820655;
        public static final int s_chkTrue = 2131820656;
        public static final int s_tvsource = 2131820657;
        public static final int selected_fragment = 2131820659;
        public static final int selected_item = 2131820660;
        public static final int showmap = 2131820661;
        public static final int sp_name = 2131820662;
        public static final int str_FRDTFormat = 2131820664;
        public static final int str_aivoice = 2131820665;
        public static final int str_newreg = 2131820666;
        public static final int str_phonereg = 2131820667;
        public static final int str_timerdowntype = 2131820668;
        public static final int str_tmComm = 2131820669;
        public static final int str_tm_type = 2131820670;
        public static final int str_vibration = 2131820671;
        public static final int str_voice = 2131820672;
        public static final int str_wxreg = 2131820673;
        public static final int timersetting = 2131820674;
        public static final int upolice = 2131820675;
        public static final int usecurity = 2131820676;

        private string() {}
    }

    public static final class style {
        public static final int Theme_MapBoss = 2131886497;

        private style() {}
    }

    public static final class xml {
        public static final int backup_rules = 2132017152;
        public static final int data_extraction_rules = 2132017153;
        public static final int provider_paths = 2132017154;

        private xml() {}
    }
}
