package com.gallalix.tv;

/**
 * Namespaced references to resources defined by this module.
 */
public final class R {
    private R() {
    }

    public static final class color {
        public static int accent = 2131099673;
        public static int accent_pressed = 2131099676;
        public static int bg = 2131099683;
        public static int danger = 2131099698;
        public static int fg = 2131099750;
        public static int fg_dim = 2131099751;
        public static int panel = 2131100413;

        private color() {
        }
    }

    public static final class drawable {
        public static int banner = 2131230841;
        public static int btn_focus_overlay = 2131230846;
        public static int ic_launcher_foreground = 2131230947;
        public static int overlay_pill = 2131231029;

        private drawable() {
        }
    }

    public static final class id {
        public static int btn_cancel = 2131361891;
        public static int btn_pair_accept = 2131361892;
        public static int btn_pair_deny = 2131361893;
        public static int btn_save = 2131361894;
        public static int btn_settings = 2131361895;
        public static int btn_unpair = 2131361896;
        public static int btn_update = 2131361897;
        public static int info_bitrate = 2131362080;
        public static int info_hint = 2131362081;
        public static int info_host = 2131362082;
        public static int info_overlay = 2131362083;
        public static int info_resolution = 2131362084;
        public static int info_session = 2131362085;
        public static int info_title = 2131362086;
        public static int input_port = 2131362087;
        public static int pair_request_panel = 2131362207;
        public static int player_view = 2131362219;
        public static int status_overlay = 2131362295;
        public static int track_audio_list = 2131362341;
        public static int track_picker = 2131362342;
        public static int track_picture_list = 2131362343;
        public static int track_subtitle_list = 2131362344;
        public static int tv_otp = 2131362356;
        public static int tv_otp_label = 2131362357;
        public static int tv_pair_device = 2131362358;
        public static int tv_paired_status = 2131362359;
        public static int tv_port_hint = 2131362360;
        public static int tv_server_url = 2131362361;
        public static int tv_status_overlay = 2131362362;
        public static int tv_title_overlay = 2131362363;
        public static int tv_update_notes = 2131362364;
        public static int tv_update_text = 2131362365;
        public static int tv_version = 2131362366;
        public static int tv_waiting = 2131362367;
        public static int update_card = 2131362372;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_main = 2131558428;
        public static int activity_player = 2131558429;
        public static int activity_settings = 2131558430;

        private layout() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131689472;
        public static int ic_launcher_round = 2131689473;

        private mipmap() {
        }
    }

    public static final class string {
        public static int app_name = 2131820572;
        public static int aspect_fill = 2131820574;
        public static int aspect_fit = 2131820575;
        public static int aspect_label = 2131820576;
        public static int aspect_zoom = 2131820577;
        public static int effect_gain = 2131820595;
        public static int effect_voice_off = 2131820596;
        public static int effect_voice_on = 2131820597;
        public static int effect_voice_unsupported = 2131820598;
        public static int enter_this_code = 2131820599;
        public static int info_bitrate_fmt = 2131820659;
        public static int info_codec_fmt = 2131820660;
        public static int info_host_fmt = 2131820661;
        public static int info_overlay_hint = 2131820662;
        public static int info_resolution_fmt = 2131820663;
        public static int info_session_fmt = 2131820664;
        public static int info_title_fmt = 2131820665;
        public static int info_value_unknown = 2131820666;
        public static int listening_at = 2131820668;
        public static int no_ip = 2131820769;
        public static int notif_pair_body = 2131820770;
        public static int notif_pair_title = 2131820771;
        public static int notif_server_listening = 2131820772;
        public static int pair_accept = 2131820773;
        public static int pair_deny = 2131820774;
        public static int pair_request_body = 2131820775;
        public static int pair_request_title = 2131820776;
        public static int paired = 2131820777;
        public static int server_offline = 2131820787;
        public static int settings_button = 2131820788;
        public static int settings_cancel = 2131820789;
        public static int settings_port_hint = 2131820790;
        public static int settings_port_invalid = 2131820791;
        public static int settings_port_label = 2131820792;
        public static int settings_port_saved = 2131820793;
        public static int settings_save = 2131820794;
        public static int settings_title = 2131820795;
        public static int status_loading = 2131820799;
        public static int status_reconnect_attempt = 2131820800;
        public static int status_reconnect_countdown = 2131820801;
        public static int status_reconnecting = 2131820802;
        public static int toast_adaptive_off = 2131820803;
        public static int toast_adaptive_on = 2131820804;
        public static int toast_emergency_reset = 2131820805;
        public static int toast_gain = 2131820806;
        public static int track_picker_audio = 2131820807;
        public static int track_picker_empty_audio = 2131820808;
        public static int track_picker_empty_subtitles = 2131820809;
        public static int track_picker_hint = 2131820810;
        public static int track_picker_image = 2131820811;
        public static int track_picker_subtitles = 2131820812;
        public static int track_picker_subtitles_off = 2131820813;
        public static int track_selected_mark = 2131820814;
        public static int track_unselected_mark = 2131820815;
        public static int unpair = 2131820816;
        public static int update_action = 2131820817;
        public static int update_available = 2131820818;
        public static int update_check_failed = 2131820819;
        public static int update_downloading = 2131820820;
        public static int update_needs_permission = 2131820821;
        public static int update_checking = 2131820824;
        public static int update_up_to_date = 2131820825;
        public static int update_ready = 2131820826;
        public static int version_label = 2131820822;
        public static int waiting_pairing = 2131820823;

        private string() {
        }
    }

    public static final class style {
        public static int Theme_GallalixTV = 2131886668;
        public static int Theme_GallalixTV_Player = 2131886669;

        private style() {
        }
    }

    public static final class xml {
        public static int file_paths = 2132017152;
        public static int network_security_config = 2132017153;

        private xml() {
        }
    }
}
