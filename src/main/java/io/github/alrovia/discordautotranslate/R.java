package io.github.alrovia.discordautotranslate;

public final class R {
  private R() {
  }

  public static final class color {
    public static int ic_launcher_background = 0x7f010000;

    private color() {
    }
  }

  public static final class drawable {
    public static int error_24 = 0x7f020000;
    public static int ic_launcher_art = 0x7f020001;
    public static int ic_launcher_foreground = 0x7f020002;
    public static int progress_activity_24 = 0x7f020003;
    public static int translate_24 = 0x7f020004;

    private drawable() {
    }
  }

  public static final class mipmap {
    public static int ic_launcher = 0x7f030000;

    private mipmap() {
    }
  }

  public static final class string {
    public static int button_config_check = 0x7f040000;
    public static int button_reset_saved_settings = 0x7f040001;
    public static int button_save = 0x7f040002;
    public static int button_test_connection = 0x7f040003;
    public static int button_test_translation = 0x7f040004;
    public static int confirm_reset_saved_settings = 0x7f040005;
    public static int hint_api_url = 0x7f040006;
    public static int hint_logging_off = 0x7f040007;
    public static int hint_logging_on = 0x7f040008;
    public static int hint_logging_privacy = 0x7f040009;
    public static int hint_protocol = 0x7f04000a;
    public static int hint_streaming_off = 0x7f04000b;
    public static int hint_streaming_on = 0x7f04000c;
    public static int hint_streaming_protocol = 0x7f04000d;
    public static int hint_switch_draft = 0x7f04000e;
    public static int hint_switch_invalid = 0x7f04000f;
    public static int hint_switch_loading = 0x7f040010;
    public static int hint_system_prompt = 0x7f040011;
    public static int hint_test_text = 0x7f040012;
    public static int hint_translation_off = 0x7f040013;
    public static int hint_translation_on = 0x7f040014;
    public static int label_api_key = 0x7f040015;
    public static int label_api_url = 0x7f040016;
    public static int label_concurrency = 0x7f040017;
    public static int label_headers = 0x7f040018;
    public static int label_logging = 0x7f040019;
    public static int label_model = 0x7f04001a;
    public static int label_protocol = 0x7f04001b;
    public static int label_streaming = 0x7f04001c;
    public static int label_system_prompt = 0x7f04001d;
    public static int label_target_language = 0x7f04001e;
    public static int label_test_text = 0x7f04001f;
    public static int label_timeout = 0x7f040020;
    public static int label_translation = 0x7f040021;
    public static int legacy_language = 0x7f040022;
    public static int module_description = 0x7f040023;
    public static int module_name = 0x7f040024;
    public static int privacy_notice = 0x7f040025;
    public static int result_category_cancelled = 0x7f040026;
    public static int result_category_config = 0x7f040027;
    public static int result_category_empty = 0x7f040028;
    public static int result_category_http = 0x7f040029;
    public static int result_category_network = 0x7f04002a;
    public static int result_category_parse = 0x7f04002b;
    public static int result_category_rate_limit = 0x7f04002c;
    public static int result_category_timeout = 0x7f04002d;
    public static int result_category_unknown = 0x7f04002e;
    public static int result_configuration_success = 0x7f04002f;
    public static int result_connection_success = 0x7f040030;
    public static int result_failure_category = 0x7f040031;
    public static int result_failure_exception = 0x7f040032;
    public static int result_failure_http = 0x7f040033;
    public static int result_failure_reason = 0x7f040034;
    public static int result_kind_configuration = 0x7f040035;
    public static int result_kind_connection = 0x7f040036;
    public static int result_kind_translation = 0x7f040037;
    public static int result_reason_cancelled = 0x7f040038;
    public static int result_reason_config_invalid = 0x7f040039;
    public static int result_reason_empty_text = 0x7f04003a;
    public static int result_reason_generation_stopped = 0x7f04003b;
    public static int result_reason_http_authentication = 0x7f04003c;
    public static int result_reason_http_error = 0x7f04003d;
    public static int result_reason_http_not_found = 0x7f04003e;
    public static int result_reason_http_parameters = 0x7f04003f;
    public static int result_reason_http_permission = 0x7f040040;
    public static int result_reason_http_server = 0x7f040041;
    public static int result_reason_network_failure = 0x7f040042;
    public static int result_reason_rate_limited = 0x7f040043;
    public static int result_reason_request_timeout = 0x7f040044;
    public static int result_reason_response_incomplete = 0x7f040045;
    public static int result_reason_response_invalid = 0x7f040046;
    public static int result_reason_translation_invalid = 0x7f040047;
    public static int result_reason_unknown_failure = 0x7f040048;
    public static int result_test_failure = 0x7f040049;
    public static int result_translation = 0x7f04004a;
    public static int result_translation_success = 0x7f04004b;
    public static int result_upstream_error = 0x7f04004c;
    public static int scope_action_label = 0x7f04004d;
    public static int scope_add = 0x7f04004e;
    public static int scope_add_channel = 0x7f04004f;
    public static int scope_add_server = 0x7f040050;
    public static int scope_apply = 0x7f040051;
    public static int scope_cancel = 0x7f040052;
    public static int scope_channels_title = 0x7f040053;
    public static int scope_close = 0x7f040054;
    public static int scope_default_do_not_translate = 0x7f040055;
    public static int scope_default_policy = 0x7f040056;
    public static int scope_default_translate = 0x7f040057;
    public static int scope_delete = 0x7f040058;
    public static int scope_do_not_translate = 0x7f040059;
    public static int scope_edit_channel = 0x7f04005a;
    public static int scope_edit_hint = 0x7f04005b;
    public static int scope_edit_server = 0x7f04005c;
    public static int scope_error_action = 0x7f04005d;
    public static int scope_error_duplicate = 0x7f04005e;
    public static int scope_error_id = 0x7f04005f;
    public static int scope_error_label = 0x7f040060;
    public static int scope_error_limit = 0x7f040061;
    public static int scope_explanation = 0x7f040062;
    public static int scope_id_hint = 0x7f040063;
    public static int scope_id_label = 0x7f040064;
    public static int scope_label_hint = 0x7f040065;
    public static int scope_label_label = 0x7f040066;
    public static int scope_label_limit = 0x7f040067;
    public static int scope_no_matches = 0x7f040068;
    public static int scope_no_rules = 0x7f040069;
    public static int scope_rule_id = 0x7f04006a;
    public static int scope_rule_summary = 0x7f04006b;
    public static int scope_save_rule = 0x7f04006c;
    public static int scope_search_hint = 0x7f04006d;
    public static int scope_servers_title = 0x7f04006e;
    public static int scope_summary = 0x7f04006f;
    public static int scope_title = 0x7f040070;
    public static int scope_translate = 0x7f040071;
    public static int status_connected = 0x7f040072;
    public static int status_enter_test_text = 0x7f040073;
    public static int status_invalid_config = 0x7f040074;
    public static int status_invalid_saved_config = 0x7f040075;
    public static int status_local_ready = 0x7f040076;
    public static int status_requesting = 0x7f040077;
    public static int status_reset_failed = 0x7f040078;
    public static int status_reset_saved_restart = 0x7f040079;
    public static int status_reset_sync_failed = 0x7f04007a;
    public static int status_reset_sync_pending = 0x7f04007b;
    public static int status_resetting = 0x7f04007c;
    public static int status_save_failed = 0x7f04007d;
    public static int status_save_persist_failed = 0x7f04007e;
    public static int status_saved_restart = 0x7f04007f;
    public static int status_saving = 0x7f040080;
    public static int status_sync_failed = 0x7f040081;
    public static int status_sync_pending = 0x7f040082;
    public static int status_syncing = 0x7f040083;
    public static int status_test_failed = 0x7f040084;
    public static int status_test_failed_detail = 0x7f040085;
    public static int status_test_not_started = 0x7f040086;
    public static int status_test_passed = 0x7f040087;
    public static int switch_loading = 0x7f040088;
    public static int switch_off = 0x7f040089;
    public static int switch_on = 0x7f04008a;
    public static int switch_title_state = 0x7f04008b;
    public static int switch_unavailable = 0x7f04008c;
    public static int toast_saved = 0x7f04008d;
    public static int unknown_error = 0x7f04008e;

    private string() {
    }
  }
}
