package com.alrelor.app;

public final class R {
    private R() {}
    public static final class id {
        private id() {}
        public static int service_details = 0x7f080166;
        public static int resume_pick = 0x7f080147;
        public static int notice_img_pick = 0x7f08011c;
        public static int grid_pick = 0x7f0800b5;
    }
    public static final class color {
        private color() {}
        public static int accent = 0x7f050019;
        public static int accent_soft = 0x7f05001c;
        public static int bg = 0x7f050023;
        public static int black = 0x7f050024;
        public static int card = 0x7f05002f;
        public static int chip_bg = 0x7f050034;
        public static int danger = 0x7f050035;
        public static int danger_soft = 0x7f050036;
        public static int divider = 0x7f050061;
        public static int gray_bg = 0x7f050066;
        public static int gray_text = 0x7f050067;
        public static int green_dark = 0x7f050068;
        public static int green_light = 0x7f050069;
        public static int green_primary = 0x7f05006a;
        public static int ic_launcher_background = 0x7f05006d;
        public static int info = 0x7f05006e;
        public static int info_soft = 0x7f05006f;
        public static int line = 0x7f050070;
        public static int pink = 0x7f050301;
        public static int pink_soft = 0x7f050302;
        public static int primary = 0x7f050303;
        public static int primary_dark = 0x7f050304;
        public static int primary_soft = 0x7f050309;
        public static int purple = 0x7f05030e;
        public static int purple_soft = 0x7f05030f;
        public static int red_danger = 0x7f050310;
        public static int success = 0x7f050317;
        public static int success_soft = 0x7f050318;
        public static int tab_active_bg = 0x7f05031f;
        public static int tab_inactive = 0x7f050320;
        public static int text_hint = 0x7f050321;
        public static int text_main = 0x7f050322;
        public static int text_sub = 0x7f050323;
        public static int warning = 0x7f050326;
        public static int warning_soft = 0x7f050327;
        public static int white = 0x7f050328;
    }
    public static final class drawable {
        private drawable() {}
        public static int bg_badge = 0x7f070079;
        public static int bg_btn_outline = 0x7f07007a;
        public static int bg_btn_primary = 0x7f07007b;
        public static int bg_card = 0x7f07007c;
        public static int bg_chip = 0x7f07007d;
        public static int bg_chip_active = 0x7f07007e;
        public static int bg_circle = 0x7f07007f;
        public static int bg_input = 0x7f070080;
        public static int bg_logo_circle = 0x7f070081;
        public static int bg_ripple = 0x7f070082;
        public static int bg_topbar = 0x7f070083;
        public static int ic_about = 0x7f070091;
        public static int ic_add = 0x7f070092;
        public static int ic_book = 0x7f070094;
        public static int ic_booking = 0x7f070095;
        public static int ic_call = 0x7f070096;
        public static int ic_camera = 0x7f07009d;
        public static int ic_career = 0x7f07009e;
        public static int ic_check_circle = 0x7f07009f;
        public static int ic_chevron_right = 0x7f0700a0;
        public static int ic_clock = 0x7f0700a2;
        public static int ic_close = 0x7f0700a4;
        public static int ic_copy = 0x7f0700a5;
        public static int ic_dashboard = 0x7f0700a6;
        public static int ic_delete = 0x7f0700a7;
        public static int ic_doctor = 0x7f0700a8;
        public static int ic_edit = 0x7f0700a9;
        public static int ic_email = 0x7f0700aa;
        public static int ic_event = 0x7f0700ab;
        public static int ic_gallery = 0x7f0700ac;
        public static int ic_groups = 0x7f0700ad;
        public static int ic_home = 0x7f0700ae;
        public static int ic_launcher_foreground = 0x7f0700b0;
        public static int ic_link = 0x7f0700b1;
        public static int ic_location = 0x7f0700b2;
        public static int ic_login = 0x7f0700b3;
        public static int ic_logo_default = 0x7f0700b4;
        public static int ic_logout = 0x7f0700b5;
        public static int ic_money = 0x7f0700b9;
        public static int ic_notice = 0x7f0700be;
        public static int ic_pdf = 0x7f0700bf;
        public static int ic_person = 0x7f0700c0;
        public static int ic_refresh = 0x7f0700c1;
        public static int ic_resume = 0x7f0700c2;
        public static int ic_search = 0x7f0700c3;
        public static int ic_service = 0x7f0700c5;
        public static int ic_settings = 0x7f0700c6;
        public static int ic_share = 0x7f0700c7;
        public static int ic_shield = 0x7f0700c8;
    }
    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f0d0000;
        public static int ic_launcher_round = 0x7f0d0001;
    }
    public static final class string {
        private string() {}
        public static int app_name = 0x7f0f001c;
    }
    public static final class style {
        private style() {}

        public static int Theme_AlreLor = 0x7f100274;
    }
    public static final class xml {
        private xml() {}
        public static int network_security = 0x7f120000;
    }
}
