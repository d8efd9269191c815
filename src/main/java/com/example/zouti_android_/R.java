package com.example.zouti_android_;

public final class R {

    public static final class id {
        public static int webview = 2131231237;
        public static int progress_bar = 2131231096;
        public static int setup_edit_text = 2131231135;
        public static int save_url_button = 2131231113;
        public static int bottom_navigation = 2131230815;
        public static int btn_back = 2131230820;
        public static int btn_forward = 2131230822;
        public static int btn_refresh = 2131230825;
        public static int btn_share_url = 2131230826;
        public static int btn_clear_cache = 2131230821;
        public static int dialog_file_name = 2131230880;
        public static int menu_bookmarks = 2131230998;
        public static int menu_share = 2131231001;
        public static int menu_settings = 2131231000;
        public static int btn_home = 2131230823;
        public static int btn_panel = 2131230824;
        public static int menu_clear_cache = 2131230999;
        public static int swipe_refresh = 2131231176;
        public static int center_loader = 2131230836;
        public static int option_save = 2131231074;
        public static int option_share = 2131231075;
        public static int option_print = 2131231073;

        private id() {
        }
    }

    public static final class layout {
        public static int setup_activity = 2131427434;
        public static int activity_main = 2131427356;
        public static int dialog_file_options = 2131427373;

        private layout() {
        }
    }

    public static final class string {
        public static int app_logo = 2131755036;
        public static int app_name = 2131755037;
        public static int veuillez_entrer_l_url_compl_te_charger_au_d_marrage_de_l_application = 2131755186;
        public static int enregistrer_et_d_marrer = 2131755054;
        public static int enter_url_or_search = 2131755055;
        public static int url_de_base = 2131755185;
        public static int https_example_com = 2131755064;
        public static int bookmarks = 2131755041;
        public static int share = 2131755181;
        public static int settings = 2131755180;
        public static int home = 2131755063;
        public static int back = 2131755039;
        public static int forward = 2131755061;
        public static int refresh = 2131755175;
        public static int clear_cache = 2131755051;
        public static int board = 2131755040;
        public static int webview_browser = 2131755187;
        public static int print = 2131755174;

        private string() {
        }
    }

    public static final class drawable {
        public static int skip_next_24px = 2131165409;
        public static int dashboard_2_gear_24px = 2131165314;
        public static int home_app_logo_24px = 2131165320;
        public static int settings_power_24px = 2131165407;
        public static int change_circle_24px = 2131165313;
        public static int skip_previous_24px = 2131165410;
        public static int share_24px = 2131165408;
        public static int ic_save = 2131165333;
        public static int ic_print = 2131165332;

        private drawable() {
        }
    }

    public static final class xml {
        public static int file_paths = 2131951616;

        private xml() {
        }
    }

    public static final class mipmap {
        private mipmap() {
        }

        public static int launcher_icon = 2131623936;
    }

    public static final class menu {
        public static int main_menu = 2131558400;

        private menu() {
        }
    }

    private R() {
    }
}
