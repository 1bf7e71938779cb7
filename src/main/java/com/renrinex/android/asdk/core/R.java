package com.renrinex.android.asdk.core;

public final class R {
    private R() {
    }

    public static final class animator {
        public static int state_unelevated = 2130837536;

        private animator() {
        }
    }

    public static final class attr {
        public static int colorBackgroundPrimary = 2130968798;
        public static int colorBackgroundSecondary = 2130968799;
        public static int colorStroke = 2130968832;
        public static int coretype = 2130968880;
        public static int textColorPrimary = 2130969817;
        public static int textColorTertiary = 2130969819;

        private attr() {
        }
    }

    public static final class color {
        public static int background_activity_transparent = 2131099678;
        public static int bazar_violet = 2131099683;
        public static int button_background = 2131099696;
        public static int button_bg_blue = 2131099697;
        public static int button_stroke = 2131099700;
        public static int button_text = 2131099701;
        public static int greyscale_000 = 2131099791;
        public static int greyscale_100 = 2131099792;
        public static int greyscale_400 = 2131099793;
        public static int greyscale_500 = 2131099794;
        public static int greyscale_800 = 2131099795;
        public static int greyscale_900 = 2131099796;
        public static int login_text_name_color = 2131099799;
        public static int login_text_tips_color = 2131099800;
        public static int login_title_color = 2131099801;
        public static int pay_webview_toolbar_background = 2131100278;
        public static int pay_webview_toolbar_foreground = 2131100279;

        private color() {
        }
    }

    public static final class dimen {
        public static int margin_l = 2131165651;
        public static int margin_s = 2131165652;
        public static int margin_xs = 2131165653;
        public static int margin_xxl = 2131165654;
        public static int padding_xs = 2131165904;
        public static int pay_webview_toolbar_title_size = 2131165905;
        public static int radius_xxl = 2131166033;

        private dimen() {
        }
    }

    public static final class drawable {
        public static int back_icon = 2131230825;
        public static int bg_channel_select_item_icon = 2131230827;
        public static int bg_channel_select_item_select = 2131230828;
        public static int bg_channel_select_item_unselect = 2131230829;
        public static int bg_channel_select_pay_btn = 2131230830;
        public static int bg_dialog = 2131230831;
        public static int bg_login_method_item = 2131230832;
        public static int default_placeholder = 2131230883;
        public static int down_arrow = 2131230889;
        public static int ic_close = 2131231008;
        public static int icon_close = 2131231017;
        public static int img_permissions = 2131231018;
        public static int lang_bg = 2131231019;
        public static int login_bg = 2131231020;
        public static int renrinex_icon = 2131231154;
        public static int renrinex_text = 2131231155;

        private drawable() {
        }
    }

    public static final class font {
        public static int tt_fors_demibold = 2131296266;
        public static int tt_fors_medium = 2131296267;

        private font() {
        }
    }

    public static final class id {
        public static int bAgree = 2131361888;
        public static int bNotAgree = 2131361889;
        public static int channel_select_close = 2131361951;
        public static int channel_select_item_channel_icon = 2131361952;
        public static int channel_select_item_channel_name = 2131361953;
        public static int channel_select_play = 2131361954;
        public static int channel_select_product_icon = 2131361955;
        public static int channel_select_product_name = 2131361956;
        public static int channel_select_product_price = 2131361957;
        public static int channel_select_product_recycler_view = 2131361958;
        public static int channel_select_root = 2131361959;
        public static int clean_more_func_app_clean = 2131361969;
        public static int close_button = 2131361977;
        public static int contact_us_view = 2131361994;
        public static int game_name = 2131362087;
        public static int get_verify_code = 2131362088;
        public static int go_login = 2131362092;
        public static int iPermissions = 2131362106;
        public static int key_data_package = 2131362138;
        public static int loading = 2131362153;
        public static int login_methods_icon = 2131362158;
        public static int login_methods_list = 2131362159;
        public static int login_methods_text = 2131362160;
        public static int mail = 2131362169;
        public static int password = 2131362267;
        public static int password_check = 2131362268;
        public static int progressBar = 2131362284;
        public static int register_button = 2131362293;
        public static int root = 2131362302;
        public static int sBottom = 2131362307;
        public static int sTop = 2131362308;
        public static int system = 2131362377;
        public static int tool_bar = 2131362424;
        public static int tvTitle = 2131362440;
        public static int vBackground = 2131362459;
        public static int verify_code = 2131362460;
        public static int web_view = 2131362478;
        public static int web_view_container = 2131362479;
        public static int x5 = 2131362489;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_auth = 2131558428;
        public static int activity_error_dialog = 2131558430;
        public static int activity_huawei_pay = 2131558431;
        public static int activity_pay = 2131558432;
        public static int activity_permission_dialog = 2131558433;
        public static int channel_select_landscape_activity = 2131558437;
        public static int channel_select_portrait_activity = 2131558438;
        public static int dialog_activity = 2131558460;
        public static int find_account_activity = 2131558461;
        public static int item_channel_select = 2131558473;
        public static int login_activity = 2131558474;
        public static int login_method_item = 2131558475;
        public static int pay_webview_activity = 2131558539;
        public static int pay_webview_half_screen_activity = 2131558540;
        public static int register_activity = 2131558579;

        private layout() {
        }
    }

    public static final class string {
        public static int already_have_an_account = 2131820582;
        public static int app_name = 2131820584;
        public static int authorize_and_log_in = 2131820586;
        public static int auto_play_switch_change = 2131820587;
        public static int button_cancel = 2131820590;
        public static int button_download_jalnotro = 2131820591;
        public static int cancel = 2131820592;
        public static int channel_select_notice_more = 2131820593;
        public static int channel_select_pay_now = 2131820594;
        public static int channel_select_title = 2131820595;
        public static int common_all_in_settings = 2131820626;
        public static int common_not_now = 2131820644;
        public static int contact_us_s = 2131820650;
        public static int find_account_tips = 2131820662;
        public static int go_to_login_buff = 2131820675;
        public static int lifecycle_not_matched = 2131820693;
        public static int log_in_to_BuffBuff = 2131820694;
        public static int login_failed = 2131820695;
        public static int login_to_start_game = 2131820696;
        public static int no = 2131820768;
        public static int ok = 2131820769;
        public static int open_external_app_dialog_content = 2131820770;
        public static int open_external_app_dialog_title = 2131820771;
        public static int recyclerview_old_version_tips = 2131820864;
        public static int retry = 2131820865;
        public static int rustore_not_install_no_button = 2131820879;
        public static int rustore_not_install_ok_button = 2131820880;
        public static int rustore_not_install_tip = 2131820881;
        public static int rustore_payment_timeout_dialog_content = 2131820882;
        public static int rustore_payment_timeout_dialog_title = 2131820883;
        public static int sorry = 2131820885;
        public static int text_app_not_installed = 2131820887;
        public static int text_app_old_app_installed = 2131820888;
        public static int title_permission_floating_window = 2131820889;
        public static int video_report_switch_change = 2131820890;
        public static int web_channel_checking_payment_result = 2131820891;
        public static int web_channel_give_up_dialog_content = 2131820892;
        public static int web_channel_give_up_dialog_title = 2131820893;
        public static int web_channel_payment_result_not_found = 2131820894;
        public static int web_channel_result_dialog_content = 2131820895;
        public static int web_channel_result_dialog_title = 2131820896;
        public static int yes = 2131820900;
        public static int you_have_not_logged = 2131820901;

        private string() {
        }
    }

    public static final class style {
        public static int JalnoTroSdk_Theme_Base = 2131886088;
        public static int JalnoTroSdk_Theme_Dialog = 2131886089;
        public static int JalnoTroSdk_Theme_Transparent = 2131886090;
        public static int AppTheme_Dialog = 2131886092;
        public static int AppTheme_Dialog1 = 2131886093;
        public static int AppTheme_Transparent = 2131886094;
        public static int ShapeAppearance_App_Button_Large = 2131886422;
        public static int TextAppearance_App = 2131886484;
        public static int TextAppearance_App_Button_Large = 2131886485;
        public static int TextAppearance_App_H3 = 2131886486;
        public static int TextAppearance_App_H3_Demibold = 2131886487;
        public static int TextAppearance_App_P1 = 2131886488;
        public static int TextAppearance_App_P1_Medium = 2131886489;
        public static int ThemeOverlay_App_Button_Primary = 2131886719;
        public static int ThemeOverlay_App_Button_Tertiary2 = 2131886720;
        public static int Widget_App_Button = 2131886823;
        public static int Widget_App_Button_Large = 2131886824;
        public static int Widget_App_Button_Large_Primary = 2131886825;
        public static int Widget_App_Button_Large_Tertiary2 = 2131886826;

        private style() {
        }
    }

    public static final class styleable {
        public static int CustomWebView_coretype;
        public static int[] CustomWebView = {2130968880};

        private styleable() {
        }
    }

    public static final class xml {
        public static int backup_rules = 2132017153;
        public static int data_extraction_rules = 2132017155;
        public static int network_security_config = 2132017159;

        private xml() {
        }
    }
}
