package ru.renrato.vpnwidget;

public final class R {
    private R() {
    }

    public static final class drawable {
        public static int code_input = 0x7f030000;
        public static int ic_launcher = 0x7f030001;
        public static int ic_shield_off = 0x7f030002;
        public static int ic_shield_on = 0x7f030003;
        public static int main_button_off = 0x7f030004;
        public static int main_button_on = 0x7f030005;
        public static int status_card = 0x7f030006;
        public static int status_indicator_off = 0x7f030007;
        public static int status_indicator_on = 0x7f030008;
        public static int widget_background_off = 0x7f030009;
        public static int widget_background_on = 0x7f03000a;
        public static int widget_shield_large = 0x7f03000b;
        public static int widget_shield_medium = 0x7f03000c;
        public static int widget_shield_p = 0x7f03000d;
        public static int widget_shield_small = 0x7f03000e;
        public static int widget_transition_1 = 0x7f03000f;
        public static int widget_transition_10 = 0x7f030010;
        public static int widget_transition_2 = 0x7f030011;
        public static int widget_transition_3 = 0x7f030012;
        public static int widget_transition_4 = 0x7f030013;
        public static int widget_transition_5 = 0x7f030014;
        public static int widget_transition_6 = 0x7f030015;
        public static int widget_transition_7 = 0x7f030016;
        public static int widget_transition_8 = 0x7f030017;
        public static int widget_transition_9 = 0x7f030018;

        private drawable() {
        }
    }

    public static final class layout {
        public static int activity_main = 0x7f050000;
        public static int dialog_renew_access = 0x7f050001;
        public static int dialog_renew_period = 0x7f050002;
        public static int dialog_update_available = 0x7f050003;
        public static int vpn_widget = 0x7f050004;

        private layout() {
        }
    }

    public static final class id {
        public static int access_expiry = 0x7f040000;
        public static int copy_router_config = 0x7f040002;
        public static int main_content = 0x7f040005;
        public static int mobile_mode_button = 0x7f040006;
        public static int mode_buttons = 0x7f040007;
        public static int renew_access_link = 0x7f040008;
        public static int renew_cancel_button = 0x7f040009;
        public static int renew_confirm_button = 0x7f04000a;
        public static int renew_period_cancel_button = 0x7f04000b;
        public static int renew_period_dialog_title = 0x7f04000c;
        public static int renew_period_one_button = 0x7f04000d;
        public static int renew_period_six_button = 0x7f04000e;
        public static int renew_period_three_button = 0x7f04000f;
        public static int renew_period_twelve_button = 0x7f040010;
        public static int renew_telegram_link = 0x7f040011;
        public static int renewal_code = 0x7f040012;
        public static int retry_trial_button = 0x7f040013;
        public static int router_activate_button = 0x7f040014;
        public static int router_activation_form = 0x7f040015;
        public static int router_code = 0x7f040016;
        public static int router_config = 0x7f040017;
        public static int router_config_title = 0x7f040018;
        public static int router_content = 0x7f040019;
        public static int router_mode_button = 0x7f04001a;
        public static int router_scan_camera_button = 0x7f04001b;
        public static int router_scan_file_button = 0x7f04001c;
        public static int router_telegram_link = 0x7f04001d;
        public static int scan_camera_button = 0x7f04001e;
        public static int scan_file_button = 0x7f04001f;
        public static int status_detail = 0x7f040020;
        public static int status_indicator = 0x7f040021;
        public static int status_text = 0x7f040022;
        public static int toggle_button = 0x7f040023;
        public static int trial_loading = 0x7f040024;
        public static int trial_loading_text = 0x7f040025;
        public static int update_install_button = 0x7f040026;
        public static int update_install_status = 0x7f040027;
        public static int update_later_button = 0x7f040028;
        public static int update_message = 0x7f040029;
        public static int user_id_text = 0x7f04002a;
        public static int vpn_content = 0x7f04002b;
        public static int widget_button = 0x7f04002c;
        public static int widget_hint = 0x7f04002d;

        private id() {
        }
    }

    public static final class color {
        public static int status_off = 0x7f020000;
        public static int status_on = 0x7f020001;

        private color() {
        }
    }

    public static final class string {
        public static int access_expired = 0x7f070000;
        public static int access_until = 0x7f070001;
        public static int activating = 0x7f070002;
        public static int activation_success = 0x7f070003;
        public static int app_name = 0x7f070004;
        public static int camera_permission_required = 0x7f070006;
        public static int cancel = 0x7f070007;
        public static int code_hint = 0x7f070008;
        public static int config_copied = 0x7f070009;
        public static int copy_config = 0x7f07000a;
        public static int copy_user_id = 0x7f07000b;
        public static int expiry_notification_channel = 0x7f07000d;
        public static int expiry_notification_channel_description = 0x7f07000e;
        public static int expiry_notification_five_hours = 0x7f07000f;
        public static int expiry_notification_one_hour = 0x7f070010;
        public static int expiry_notification_title = 0x7f070011;
        public static int mobile_vpn = 0x7f07001b;
        public static int qr_file_not_found = 0x7f07001c;
        public static int qr_file_reading = 0x7f07001d;
        public static int qr_scanned = 0x7f07001e;
        public static int renew = 0x7f07001f;
        public static int renew_dialog_title = 0x7f070020;
        public static int renew_hint = 0x7f070021;
        public static int renew_period_hint = 0x7f070022;
        public static int renew_period_one = 0x7f070023;
        public static int renew_period_six = 0x7f070024;
        public static int renew_period_three = 0x7f070025;
        public static int renew_period_title = 0x7f070026;
        public static int renew_period_twelve = 0x7f070027;
        public static int renew_title = 0x7f070028;
        public static int retry = 0x7f070029;
        public static int router_config_title = 0x7f07002a;
        public static int router_get_config = 0x7f07002b;
        public static int router_hint = 0x7f07002c;
        public static int router_loading = 0x7f07002d;
        public static int router_title = 0x7f07002e;
        public static int scan_prompt = 0x7f07002f;
        public static int scan_qr = 0x7f070030;
        public static int scan_qr_camera = 0x7f070031;
        public static int scan_qr_file = 0x7f070032;
        public static int shield_description = 0x7f070033;
        public static int status_connecting = 0x7f070034;
        public static int status_detail_expired = 0x7f070035;
        public static int status_detail_off = 0x7f070036;
        public static int status_detail_on = 0x7f070037;
        public static int status_disabled = 0x7f070038;
        public static int status_enabled = 0x7f070039;
        public static int status_expired = 0x7f07003a;
        public static int subtitle = 0x7f07003b;
        public static int telegram_contact = 0x7f07003c;
        public static int telegram_message_prepared = 0x7f07003d;
        public static int telegram_renewal_message = 0x7f07003e;
        public static int toggle_notification = 0x7f07003f;
        public static int trial_creating = 0x7f070040;
        public static int trial_error = 0x7f070041;
        public static int turn_off = 0x7f070042;
        public static int turn_on = 0x7f070043;
        public static int update_available_message = 0x7f070044;
        public static int update_available_title = 0x7f070045;
        public static int update_available_version = 0x7f070046;
        public static int update_channel = 0x7f070047;
        public static int update_download_failed = 0x7f070048;
        public static int update_downloading = 0x7f070049;
        public static int update_install_permission = 0x7f07004a;
        public static int update_install_starting = 0x7f07004b;
        public static int update_later = 0x7f07004c;
        public static int update_now = 0x7f07004d;
        public static int user_id_copied = 0x7f07004e;
        public static int user_id_unavailable = 0x7f07004f;
        public static int vpn_error = 0x7f070050;
        public static int vpn_routing = 0x7f070051;
        public static int widget_checking = 0x7f070052;
        public static int widget_description = 0x7f070053;
        public static int widget_expired = 0x7f070054;
        public static int widget_hint = 0x7f070055;
        public static int widget_off = 0x7f070056;
        public static int widget_on = 0x7f070057;
        public static int your_id = 0x7f070058;

        private string() {
        }
    }

    public static final class style {
        public static int AppTheme = 0x7f080000;
        public static int TransparentTheme = 0x7f080001;

        private style() {
        }
    }

    public static final class xml {
        public static int vpn_widget_info = 0x7f0a0000;

        private xml() {
        }
    }
}
