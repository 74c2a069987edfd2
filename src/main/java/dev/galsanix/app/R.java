package dev.galsanix.app;

public final class R {
    private R() {
    }

    public static final class string {
        private string() {
        }

        public static int app_name = 2131034112;
        public static int vpn_notification_title = 2131034334;
        public static int vpn_notification_text = 2131034333;
        public static int notification_channel_name = 2131034244;
        public static int stop = 2131034328;
        public static int brand_name = 2131034115;
        public static int brand_mark = 2131034114;
        public static int setup_title = 2131034326;
        public static int setup_page_title = 2131034325;
        public static int link_page_title = 2131034221;
        public static int egress_page_title = 2131034174;
        public static int nav_setup = 2131034243;
        public static int nav_link = 2131034242;
        public static int nav_egress = 2131034241;
        public static int setup_intro = 2131034324;
        public static int overview_label = 2131034245;
        public static int link_state_label = 2131034222;
        public static int relay_label = 2131034264;
        public static int paths_label = 2131034254;
        public static int path_wifi = 2131034252;
        public static int path_cellular = 2131034246;
        public static int path_wifi_toggle =
                2131034253;
        public static int path_cellular_toggle =
                2131034247;
        public static int path_validated = 2131034251;
        public static int path_limited = 2131034249;
        public static int path_unavailable = 2131034250;
        public static int path_disabled = 2131034248;
        public static int relay_host_label = 2131034263;
        public static int relay_host_example = 2131034262;
        public static int relay_port_label = 2131034266;
        public static int relay_port_example = 2131034265;
        public static int pre_shared_key_label = 2131034257;
        public static int pre_shared_key_help = 2131034256;
        public static int pre_shared_key_stored_hint =
                2131034259;
        public static int pre_shared_key_stored_help =
                2131034258;
        public static int key_required_badge = 2131034212;
        public static int key_stored_badge = 2131034213;
        public static int edit_action = 2131034134;
        public static int edit_relay_description =
                2131034135;
        public static int collapsed = 2131034116;
        public static int expanded = 2131034209;
        public static int pre_shared_key_example =
                2131034255;
        public static int endpoint_label = 2131034202;
        public static int endpoint_not_configured =
                2131034208;
        public static int endpoint_meta_not_ready =
                2131034206;
        public static int endpoint_meta_key_required =
                2131034204;
        public static int endpoint_meta_key_entered =
                2131034203;
        public static int endpoint_meta_key_stored =
                2131034205;
        public static int endpoint_meta_vpn_running =
                2131034207;
        public static int privacy_label = 2131034261;
        public static int privacy_disclosure = 2131034260;
        public static int link_title_stopped =
                2131034228;
        public static int link_title_running =
                2131034227;
        public static int link_title_connected =
                2131034225;
        public static int link_title_attention =
                2131034223;
        public static int link_title_blocked =
                2131034224;
        public static int link_title_paused =
                2131034226;
        public static int link_detail_stopped =
                2131034220;
        public static int link_detail_running =
                2131034219;
        public static int link_detail_connected =
                2131034216;
        public static int link_detail_attention =
                2131034214;
        public static int link_detail_ready =
                2131034218;
        public static int link_detail_blocked =
                2131034215;
        public static int link_detail_paused =
                2131034217;
        public static int start_galsanix_action =
                2131034327;
        public static int stop_galsanix_action =
                2131034329;
        public static int hide_key_action = 2131034210;
        public static int reveal_key_action = 2131034267;
        public static int back_to_link_action =
                2131034113;
        public static int configure_relay_action =
                2131034117;
        public static int connection_details =
                2131034118;
        public static int native_benchmark_label =
                2131034235;
        public static int native_benchmark_action =
                2131034229;
        public static int native_benchmark_idle =
                2131034233;
        public static int native_benchmark_running =
                2131034237;
        public static int native_benchmark_result =
                2131034236;
        public static int native_benchmark_failed =
                2131034232;
        public static int native_benchmark_error =
                2131034231;
        public static int native_benchmark_intro =
                2131034234;
        public static int native_benchmark_engine =
                2131034230;
        public static int crypto_comparison_result =
                2131034119;
        public static int invalid_relay_configuration =
                2131034211;
        public static int unable_to_save_configuration =
                2131034330;
        public static int unable_to_start_tunnel =
                2131034331;
        public static int vpn_permission_denied =
                2131034335;
        public static int encryption_badge =
                2131034200;
        public static int encryption_scope =
                2131034201;
        public static int routes_label = 2131034314;
        public static int routes_loading = 2131034315;
        public static int routes_refreshing = 2131034317;
        public static int routes_intro = 2131034313;
        public static int routes_empty = 2131034311;
        public static int routes_default_note =
                2131034310;
        public static int routes_pending = 2131034316;
        public static int routes_unavailable = 2131034318;
        public static int routes_failed_closed =
                2131034312;
        public static int route_enabled_label =
                2131034281;
        public static int route_via_label =
                2131034309;
        public static int route_via_format =
                2131034308;
        public static int route_target_inactive =
                2131034306;
        public static int route_edit_description =
                2131034279;
        public static int route_status_applied =
                2131034301;
        public static int route_status_pending =
                2131034304;
        public static int route_status_failed =
                2131034303;
        public static int route_status_disabled =
                2131034302;
        public static int route_status_unknown =
                2131034305;
        public static int route_add_action =
                2131034268;
        public static int route_edit_action =
                2131034278;
        public static int route_edit_title =
                2131034280;
        public static int route_add_title =
                2131034269;
        public static int route_name_label =
                2131034294;
        public static int route_name_hint =
                2131034293;
        public static int route_destination_label =
                2131034277;
        public static int route_destination_hint =
                2131034276;
        public static int route_choose_target =
                2131034270;
        public static int route_save_action =
                2131034297;
        public static int route_delete_action =
                2131034271;
        public static int route_delete_description =
                2131034273;
        public static int route_delete_title =
                2131034275;
        public static int route_delete_message =
                2131034274;
        public static int route_delete_confirm =
                2131034272;
        public static int route_scope_confirm =
                2131034299;
        public static int route_error_name =
                2131034287;
        public static int route_error_name_length =
                2131034288;
        public static int route_error_destination_empty =
                2131034284;
        public static int route_error_destination_address =
                2131034282;
        public static int route_error_destination_prefix =
                2131034285;
        public static int route_error_destination_canonical =
                2131034283;
        public static int route_error_target =
                2131034290;
        public static int route_error_target_inactive =
                2131034291;
        public static int route_error_overlap =
                2131034289;
        public static int route_error_format =
                2131034286;
        public static int route_review_action =
                2131034296;
        public static int route_scope_title =
                2131034300;
        public static int route_saving_action =
                2131034298;
        public static int route_limit_action =
                2131034292;
        public static int route_no_target_action =
                2131034295;
        public static int route_via_description =
                2131034307;
        public static int diagnostics_measurement_details =
                2131034127;
        public static int diagnostics_intro =
                2131034126;
        public static int diagnostics_pipeline =
                2131034128;
        public static int diagnostics_timing =
                2131034131;
        public static int diagnostics_timing_help =
                2131034132;
        public static int diagnostics_rates =
                2131034129;
        public static int diagnostics_counts =
                2131034123;
        public static int diagnostics_engine =
                2131034124;
        public static int diagnostics_counter_scope =
                2131034122;
        public static int diagnostics_copy =
                2131034121;
        public static int diagnostics_waiting =
                2131034133;
        public static int diagnostics_stopped =
                2131034130;
        public static int diagnostics_back =
                2131034120;
        public static int native_pipeline_toggle =
                2131034240;
        public static int native_pipeline_help =
                2131034238;
        public static int native_pipeline_timing_help =
                2131034239;
        public static int diagnostics_gotatun_unavailable =
                2131034125;
        public static int server_egress_label =
                2131034321;
        public static int server_egress_open_summary =
                2131034322;
        public static int server_egress_closed_summary =
                2131034320;
        public static int server_egress_unavailable_summary =
                2131034323;
        public static int server_egress_checking_summary =
                2131034319;
        public static int view_egress_action =
                2131034332;
        public static int egress_title =
                2131034199;
        public static int egress_intro =
                2131034164;
        public static int egress_applied_label =
                2131034136;
        public static int egress_route_label =
                2131034183;
        public static int egress_public_identity_label =
                2131034178;
        public static int egress_data_policy_label =
                2131034148;
        public static int egress_health_label =
                2131034162;
        public static int egress_change_choice =
                2131034139;
        public static int egress_refresh =
                2131034180;
        public static int egress_retry =
                2131034182;
        public static int egress_checks_label =
                2131034140;
        public static int egress_dns_label =
                2131034161;
        public static int egress_https_label =
                2131034163;
        public static int egress_probe_passed =
                2131034176;
        public static int egress_probe_failed =
                2131034175;
        public static int egress_probe_unknown =
                2131034177;
        public static int egress_latency =
                2131034166;
        public static int egress_loss =
                2131034169;
        public static int egress_last_success =
                2131034165;
        public static int egress_not_reported =
                2131034172;
        public static int egress_status_unavailable =
                2131034197;
        public static int egress_status_label =
                2131034193;
        public static int egress_status_changing =
                2131034186;
        public static int egress_status_checking =
                2131034187;
        public static int egress_status_healthy =
                2131034192;
        public static int egress_status_degraded =
                2131034189;
        public static int egress_status_failed =
                2131034191;
        public static int egress_status_unusable =
                2131034198;
        public static int egress_status_disconnected =
                2131034190;
        public static int egress_status_closed =
                2131034188;
        public static int egress_status_stale =
                2131034196;
        public static int egress_status_policy_not_ready =
                2131034195;
        public static int egress_status_not_verified =
                2131034194;
        public static int egress_detail_checking =
                2131034150;
        public static int egress_detail_healthy =
                2131034155;
        public static int egress_detail_degraded =
                2131034152;
        public static int egress_detail_failed =
                2131034154;
        public static int egress_detail_unusable =
                2131034160;
        public static int egress_detail_disconnected =
                2131034153;
        public static int egress_detail_closed =
                2131034151;
        public static int egress_detail_changing =
                2131034149;
        public static int egress_detail_stale =
                2131034158;
        public static int egress_detail_unavailable =
                2131034159;
        public static int egress_detail_policy_not_ready =
                2131034157;
        public static int egress_detail_not_verified =
                2131034156;
        public static int egress_requested_label =
                2131034181;
        public static int egress_server_reason_label =
                2131034185;
        public static int egress_command_accepted =
                2131034142;
        public static int egress_command_applied =
                2131034143;
        public static int egress_command_failed =
                2131034144;
        public static int egress_command_stale =
                2131034146;
        public static int egress_command_invalid =
                2131034145;
        public static int egress_command_unavailable =
                2131034147;
        public static int egress_selected =
                2131034184;
        public static int egress_not_ready =
                2131034171;
        public static int egress_applying =
                2131034138;
        public static int egress_apply =
                2131034137;
        public static int egress_open =
                2131034173;
        public static int egress_loading_options =
                2131034168;
        public static int egress_closed =
                2131034141;
        public static int egress_no_options =
                2131034170;
        public static int egress_recent_flow_label =
                2131034179;
        public static int egress_lifecycle_label =
                2131034167;
    }

    public static final class drawable {
        private drawable() {
        }

        public static int ic_galsanix =
                2131230720;
    }

    public static final class xml {
        private xml() {
        }

        public static int backup_rules = 2131165184;
        public static int data_extraction_rules =
                2131165185;
    }

    public static final class mipmap {
        private mipmap() {
        }

        public static int ic_galsanix = 2130903040;
    }

    public static final class style {
        private style() {
        }

        public static int Theme_GalsaNix = 2131099648;
    }

    public static final class plurals {
        private plurals() {
        }

        public static int route_scope_message =
                2130968576;
    }

    public static final class id {
        private id() {
        }

        public static int nav_setup_tab =
                2130837513;
        public static int nav_link_tab =
                2130837512;
        public static int nav_egress_tab =
                2130837511;
        public static int egress_status_title =
                2130837510;
        public static int egress_status_facts =
                2130837509;
        public static int egress_checks =
                2130837505;
        public static int egress_refresh_action =
                2130837507;
        public static int egress_provider_list =
                2130837506;
        public static int egress_apply_action =
                2130837504;
        public static int egress_retry_action =
                2130837508;
        public static int route_rule_list =
                2130837515;
        public static int route_add_action =
                2130837514;
    }
}
