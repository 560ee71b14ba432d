/*
 * Holds int identifiers for strings, raw files, drawables, dimensions, colors, styleable
 * attributes and one emoji entry, with one nested holder class per kind and no methods. Each
 * holder is initialized independently on first use; reading a field in StringRes does not
 * initialize DrawableRes2 or the outer class. Most fields carry their number as a literal, and the
 * rest are blank finals that the holder's own static block assigns. StyleableRes instead takes its
 * int arrays and some of its indices from the generated R.styleable class and writes the other
 * indices as literals. Callers read the fields directly, so the only shared state is these static
 * finals and the arrays obtained from R.
 */
package im.xinda.youdu;

import im.xinda.youdu.cqzhyd.R;

/**
 * This class represents resource items used by this application.
 *
 */
public final class AppResources {

    /**
     * Strings use two forms of field. A field with a literal initializer, such as about =
     * 2131623967, is a constant variable: javac copies the number into every class that reads it,
     * it may appear as a switch case label, and reading it does not start initialization of
     * StringRes. A blank final such as add_sticker_exist gets its number from the static block
     * below. It is therefore read at run time, starts initialization of StringRes on first read,
     * and cannot be used as a case label.
     */
    public static final class StringRes {

        /**
         * 2131623936 is the smallest value in StringRes; a_week_earlier holds the next integer,
         * 2131623937.
         */
        public static final int a_month_earlier = 2131623936;
        /**
         * After 2131623937 the next value is about's 2131623967, a jump of 30. Neighbouring
         * constants are therefore not always consecutive, and no field's value can be found by
         * adding an offset to another's.
         */
        public static final int a_week_earlier = 2131623937;
        public static final int about = 2131623967;
        public static final int above_is_history = 2131623968;
        public static final int account = 2131623969;
        public static final int account_logined_in_multiple_clients = 2131623970;
        public static final int account_safety = 2131623971;
        public static final int action_settings = 2131623972;
        public static final int add = 2131623973;
        public static final int add_common_contact = 2131623974;
        public static final int add_common_dept = 2131623975;
        public static final int add_common_group = 2131623976;
        public static final int add_ent_group = 2131623977;
        public static final int add_favourite_failed_msg_not_exists = 2131623978;
        public static final int add_favourite_failed_session_not_exists = 2131623979;
        public static final int add_internal_address = 2131623980;
        public static final int add_member = 2131623981;
        public static final int add_members = 2131623982;
        public static final int add_members_failed = 2131623983;
        /**
         * add_mobile_number holds 2131623984; the three blank finals after it continue the run at
         * 2131623985.
         */
        public static final int add_mobile_number = 2131623984;
        /**
         * add_sticker_exist, add_sticker_failure and add_sticker_gif_too_big are assigned
         * 2131623985, 2131623986 and 2131623987 in the static block. Those values fill the run
         * between add_mobile_number (2131623984) and add_succ (2131623988) exactly. The
         * fs_add_sticker_ fields near 2131624330 are separate entries with their own numbers.
         */
        public static final int add_sticker_exist;
        public static final int add_sticker_failure;
        public static final int add_sticker_gif_too_big;
        /**
         * add_succ is a constant variable, so a switch on an id may use it as a case label; the
         * add_sticker_ fields just above may not. A class compiled against add_succ keeps
         * 2131623988 in its own bytecode until it is recompiled, even if this literal is changed.
         */
        public static final int add_succ = 2131623988;
        public static final int add_to_common_department = 2131623989;
        public static final int add_to_common_department_success = 2131623990;
        /**
         * add_to_contact is declared without a value and set to 2131623991 in the static block,
         * between add_to_common_department_success (2131623990) and add_to_desktop (2131623992).
         * Java requires that block to assign it exactly once, so removing the assignment or adding
         * a second one stops compilation.
         */
        public static final int add_to_contact;
        public static final int add_to_desktop = 2131623992;
        public static final int add_to_favourites_failed = 2131623993;
        public static final int add_to_favourites_success = 2131623994;
        public static final int add_to_stickers = 2131623995;
        public static final int adjust_font_size = 2131623996;
        public static final int adjust_picture = 2131623997;
        public static final int after_setting_up_you_need_to_fill_in_psw_to_login = 2131623998;
        public static final int alert = 2131623999;
        public static final int alert_window_permission = 2131624000;
        public static final int all_file = 2131624001;
        public static final int all_groups = 2131624002;
        /**
         * all_members and all_pictures take 2131624003 and 2131624004 from the static block,
         * between all_groups (2131624002) and all_read (2131624005).
         */
        public static final int all_members;
        public static final int all_pictures;
        public static final int all_read = 2131624005;
        public static final int all_session_background = 2131624006;
        /**
         * all_video gets 2131624007 in the static block, and its literal neighbours
         * all_session_background and allow hold 2131624006 and 2131624008.
         */
        public static final int all_video;
        public static final int allow = 2131624008;
        public static final int allow_member_invitation = 2131624009;
        public static final int allow_member_leaving = 2131624010;
        public static final int allow_title_modification = 2131624011;
        public static final int already_in_favorites = 2131624012;
        /**
         * The run skips 2131624013 here: already_in_favorites holds 2131624012 and
         * analyzing_qrcode holds 2131624014.
         */
        public static final int analyzing_qrcode = 2131624014;
        public static final int announce = 2131624015;
        public static final int announce_announcement_tip = 2131624016;
        public static final int answer = 2131624017;
        public static final int answered_by_other_device = 2131624018;
        public static final int app_might_be_large_a_wifi_environment_is_recommended = 2131624019;
        /**
         * From app_might_be_large_a_wifi_environment_is_recommended (2131624019) to
         * app_not_support (2131624023), the values skip three integers, 2131624020 to 2131624022.
         */
        public static final int app_not_support = 2131624023;
        /**
         * app_notice (2131624024) and app_session (2131624027) are static-block fields, while
         * app_package and app_removed between them keep literal values. Only the literal ones can
         * be used where Java needs a constant expression.
         */
        public static final int app_notice;
        public static final int app_package = 2131624025;
        public static final int app_removed = 2131624026;
        public static final int app_session;
        public static final int app_state_off = 2131624028;
        public static final int app_state_on = 2131624029;
        public static final int apple_map = 2131624030;
        public static final int application = 2131624031;
        public static final int application_detail = 2131624032;
        public static final int application_not_installed = 2131624033;
        public static final int apply_all_session = 2131624034;
        public static final int apply_to_be_an_admin = 2131624035;
        public static final int applying = 2131624036;
        public static final int attachment = 2131624037;
        public static final int back_to_all_files = 2131624038;
        public static final int baidu_map = 2131624039;
        public static final int banned_on_email_modification = 2131624040;
        public static final int banned_on_gender_modification = 2131624041;
        public static final int banned_on_head_modification = 2131624042;
        public static final int banned_on_landline_modification = 2131624043;
        public static final int banned_on_mobile_phone_modification = 2131624044;
        public static final int banned_on_name_modification = 2131624045;
        public static final int banned_on_position_modification = 2131624046;
        public static final int banned_on_profile_modification = 2131624047;
        public static final int banned_on_psw_modification = 2131624048;
        public static final int broadcast = 2131624049;
        /**
         * broadcast_msg (2131624050) and broadcast_with_bracket (2131624053) come from the static
         * block. broadcast_msg_detail and broadcast_setting, which lie between them, are literals.
         */
        public static final int broadcast_msg;
        public static final int broadcast_msg_detail = 2131624051;
        public static final int broadcast_setting = 2131624052;
        public static final int broadcast_with_bracket;
        /**
         * buin_str holds 2131624055; 2131624054 is skipped after broadcast_with_bracket's
         * 2131624053.
         */
        public static final int buin_str = 2131624055;
        /**
         * cType sorts between buin_str and call because uppercase 'T' (code 84) orders before
         * lowercase 'a' (code 97). Its static-block value, 2131624056, likewise lies between
         * buin_str's 2131624055 and call's 2131624057.
         */
        public static final int cType;
        /**
         * call is a blank final set to 2131624057, while the call_id_need_permission_tip field
         * after it is a literal, 2131624058.
         */
        public static final int call;
        public static final int call_id_need_permission_tip = 2131624058;
        public static final int caller_identification_is_close = 2131624059;
        public static final int caller_identification_is_open = 2131624060;
        public static final int calling_and_click_to_continue = 2131624061;
        public static final int calling_on_other_device = 2131624062;
        public static final int camera = 2131624063;
        public static final int camera_not_working = 2131624064;
        public static final int camera_setting_guide = 2131624065;
        public static final int cancel = 2131624066;
        public static final int cancel_download_file = 2131624067;
        public static final int cancel_login = 2131624068;
        public static final int cancel_receipt = 2131624069;
        public static final int cancel_sticky = 2131624070;
        /**
         * The five cannot_open_ fields take the consecutive values 2131624071 to 2131624075 in the
         * static block. card_with_bracket continues the run with the literal 2131624076.
         */
        public static final int cannot_open_admin_not_config_email;
        public static final int cannot_open_admin_not_config_secret;
        public static final int cannot_open_contact_enterprise_mail;
        public static final int cannot_open_email_invalid;
        public static final int cannot_open_failed_to_get_url;
        public static final int card_with_bracket = 2131624076;
        public static final int charactors_out_of_range = 2131624077;
        public static final int chat_images = 2131624078;
        public static final int check_new_version = 2131624079;
        public static final int check_version = 2131624080;
        public static final int clear_all_msgs_in_session_locally = 2131624081;
        public static final int clear_announcement_tip = 2131624082;
        public static final int clear_file = 2131624083;
        public static final int clear_history = 2131624084;
        public static final int clear_msgs = 2131624085;
        public static final int clear_server_info = 2131624086;
        public static final int clear_storage = 2131624087;
        public static final int clearing = 2131624088;
        public static final int click_to_start_new_conversation = 2131624089;
        /**
         * click_usage_guide (2131624090) and usage_guide (2131625092) are distinct entries, both
         * assigned in the static block.
         */
        public static final int click_usage_guide;
        public static final int close = 2131624091;
        public static final int code_receiving_need_time_go_back = 2131624092;
        public static final int colleague_call_phone_identify = 2131624093;
        public static final int common = 2131624094;
        public static final int common_application = 2131624095;
        /**
         * common_contacts, common_department and common_groups take 2131624096 to 2131624098 from
         * the static block. confirm, a literal, continues at 2131624099.
         */
        public static final int common_contacts;
        public static final int common_department;
        public static final int common_groups;
        public static final int confirm = 2131624099;
        public static final int confirm_adjust = 2131624100;
        public static final int confirm_and_back = 2131624101;
        public static final int confirm_login = 2131624102;
        public static final int confirm_modification = 2131624103;
        public static final int confirm_new_psw = 2131624104;
        public static final int confirm_psw = 2131624105;
        public static final int confirm_remove = 2131624106;
        public static final int confirm_remove_simple = 2131624107;
        public static final int confirm_to_be_an_admin = 2131624108;
        public static final int connect_server_fail_prompt_toast = 2131624109;
        public static final int connect_to_server_time_out = 2131624110;
        /**
         * connected, connecting and connecting_dots hold 2131624111, 2131624112 and 2131624113,
         * all assigned in the static block. The first read of any of them initializes StringRes,
         * which runs the whole block.
         */
        public static final int connected;
        public static final int connecting;
        public static final int connecting_dots;
        public static final int contact = 2131624114;
        /**
         * contact_me is set to 2131624115 in the static block; contact just above it is a literal
         * 2131624114.
         */
        public static final int contact_me;
        public static final int contact_permission_setting_guide = 2131624116;
        public static final int contain_unread_msg_prompt = 2131624117;
        public static final int continue_download = 2131624118;
        /**
         * conversation (2131624119) and conversation_end (2131624121) are blank finals.
         * conversation_detail, at 2131624120 between them, is a literal.
         */
        public static final int conversation;
        public static final int conversation_detail = 2131624120;
        public static final int conversation_end;
        public static final int conversation_management = 2131624122;
        public static final int conversation_removed = 2131624123;
        public static final int conversation_setting = 2131624124;
        public static final int copy_link = 2131624125;
        public static final int copy_right_string = 2131624126;
        public static final int copy_successfully = 2131624127;
        public static final int copy_text = 2131624128;
        public static final int could_not_open_app = 2131624129;
        public static final int could_not_read_sms = 2131624130;
        public static final int could_not_redirect = 2131624131;
        public static final int create = 2131624132;
        /**
         * create_new_contact is 2131624133 from the static block; create_success continues with
         * the literal 2131624134.
         */
        public static final int create_new_contact;
        public static final int create_success = 2131624134;
        public static final int create_task = 2131624135;
        /**
         * current_device jumps to 2131624145 from create_task's 2131624135, skipping nine values.
         */
        public static final int current_device = 2131624145;
        public static final int current_edition_is_not_genuine = 2131624146;
        public static final int current_network_status = 2131624147;
        public static final int current_qrcode_info = 2131624148;
        public static final int current_session_background = 2131624149;
        public static final int custom_stickers = 2131624150;
        public static final int data_encrypting = 2131624151;
        public static final int data_wiped = 2131624152;
        public static final int date = 2131624153;
        public static final int day_before_yesterday = 2131624154;
        public static final int decrypting_video = 2131624155;
        public static final int del_common_contact = 2131624156;
        public static final int del_common_group = 2131624157;
        public static final int delete_common_dept = 2131624158;
        public static final int delete_conversation = 2131624159;
        public static final int delete_file_prompt = 2131624160;
        public static final int delete_msg_prompt = 2131624161;
        public static final int delete_success = 2131624162;
        public static final int deleting = 2131624163;
        public static final int departments = 2131624164;
        public static final int deselect_all = 2131624165;
        public static final int destination = 2131624166;
        public static final int detail = 2131624167;
        public static final int detailed_results = 2131624168;
        public static final int detecting = 2131624169;
        public static final int determine = 2131624170;
        public static final int device_history = 2131624171;
        public static final int device_list_empty_please_pull_to_refresh = 2131624172;
        public static final int devices_list = 2131624173;
        public static final int discover_the_new_version = 2131624174;
        public static final int dismiss_group = 2131624175;
        public static final int dismiss_session_prompt = 2131624176;
        public static final int dismissing_group = 2131624177;
        public static final int do_download = 2131624178;
        public static final int docs = 2131624179;
        public static final int done_server_setting = 2131624180;
        public static final int dot = 2131624181;
        public static final int download = 2131624182;
        public static final int download_again = 2131624183;
        public static final int download_and_install_app_through_offical_website_prompt = 2131624184;
        /**
         * download_file (2131624186) follows
         * download_and_install_app_through_offical_website_prompt (2131624184), skipping
         * 2131624185.
         */
        public static final int download_file = 2131624186;
        public static final int download_orig_picture = 2131624187;
        public static final int download_success = 2131624188;
        public static final int downloaded = 2131624189;
        public static final int downloading = 2131624190;
        public static final int downloading_percent = 2131624191;
        /**
         * draft gets 2131624192 in the static block. Unlike its literal neighbours, a class
         * reading draft keeps a field reference rather than the number, so a changed value here
         * reaches that class without recompiling it.
         */
        public static final int draft;
        public static final int drage_silder_to_set_font_size = 2131624193;
        public static final int due_to_company_safety_policy_you_need_to_set_safety_psw = 2131624194;
        public static final int duplicate_file_name = 2131624195;
        public static final int edit = 2131624196;
        public static final int edit_announcement_but_not_admin_tip = 2131624197;
        public static final int edit_group_announcement = 2131624198;
        public static final int edit_sms_content = 2131624199;
        public static final int email = 2131624200;
        public static final int email_addr = 2131624201;
        public static final int email_fill_in_prompt = 2131624202;
        public static final int empty = 2131624203;
        public static final int empty_groups = 2131624204;
        public static final int english = 2131624205;
        public static final int ent_application = 2131624206;
        /**
         * ent_group is a blank final, 2131624207. ent_application just above it, 2131624206, is a
         * literal.
         */
        public static final int ent_group;
        public static final int enter = 2131624208;
        public static final int enterprise_name = 2131624209;
        public static final int enterprise_server_information = 2131624210;
        public static final int exit = 2131624211;
        public static final int exit_edit = 2131624212;
        public static final int exit_group = 2131624213;
        public static final int exit_session_prompt = 2131624214;
        public static final int exiting = 2131624215;
        public static final int external_address = 2131624216;
        public static final int extra_large_font = 2131624217;
        public static final int extrem_large_font = 2131624218;
        public static final int fail_to_announce_group_announcement = 2131624219;
        public static final int fail_to_set_chat_background = 2131624220;
        public static final int fail_to_turn_off_mute_notification = 2131624221;
        public static final int fail_to_turn_on_mute_notificaiton = 2131624222;
        public static final int faile_to_repost_msg_recalled = 2131624223;
        public static final int failed = 2131624224;
        public static final int failed_to_add_common_contact = 2131624225;
        public static final int failed_to_add_common_dept = 2131624226;
        public static final int failed_to_add_common_group = 2131624227;
        public static final int failed_to_add_online_notice = 2131624228;
        public static final int failed_to_be_an_admin = 2131624229;
        public static final int failed_to_cancel_online_notice = 2131624230;
        public static final int failed_to_clear = 2131624231;
        public static final int failed_to_del_common_contact = 2131624232;
        public static final int failed_to_delete = 2131624233;
        public static final int failed_to_delete_common_dept = 2131624234;
        public static final int failed_to_download = 2131624235;
        public static final int failed_to_download_video_not_exist = 2131624236;
        public static final int failed_to_exit_group = 2131624237;
        public static final int failed_to_exit_try_again = 2131624238;
        /**
         * failed_to_get_verfication_code takes 2131624239 from the static block, between
         * failed_to_exit_try_again (2131624238) and failed_to_invite_member (2131624240).
         */
        public static final int failed_to_get_verfication_code;
        public static final int failed_to_invite_member = 2131624240;
        public static final int failed_to_load = 2131624241;
        public static final int failed_to_mark_as_read = 2131624242;
        public static final int failed_to_modify_group_name = 2131624243;
        public static final int failed_to_modify_permission = 2131624244;
        public static final int failed_to_modify_try_again_later = 2131624245;
        public static final int failed_to_open = 2131624246;
        public static final int failed_to_open_conversation = 2131624247;
        public static final int failed_to_open_vote_list = 2131624248;
        public static final int failed_to_play = 2131624249;
        public static final int failed_to_publish_vote = 2131624250;
        public static final int failed_to_redirect = 2131624251;
        public static final int failed_to_remove_common_group = 2131624252;
        public static final int failed_to_remove_conversation = 2131624253;
        public static final int failed_to_repost = 2131624254;
        public static final int failed_to_request_login = 2131624255;
        public static final int failed_to_save_head = 2131624256;
        public static final int failed_to_send = 2131624257;
        public static final int failed_to_send_feedback = 2131624258;
        public static final int failed_to_send_invitation_msg = 2131624259;
        public static final int failed_to_send_verification_code = 2131624260;
        public static final int failed_to_send_verification_code_please_resend = 2131624261;
        public static final int failed_to_set_group_name = 2131624262;
        public static final int failed_to_set_login_notification = 2131624263;
        public static final int failed_to_set_msg_notificaiton = 2131624264;
        public static final int failed_to_setup = 2131624265;
        public static final int failed_to_start_app_session = 2131624266;
        /**
         * failed_to_start_up_conversation (2131624267, static block) and
         * failed_to_start_app_session (2131624266, literal) are two distinct entries with similar
         * names.
         */
        public static final int failed_to_start_up_conversation;
        public static final int failed_to_transfer = 2131624268;
        public static final int failed_to_turn_off_notification = 2131624269;
        public static final int failed_to_turn_off_silent_mode = 2131624270;
        public static final int failed_to_turn_on_notificaiton = 2131624271;
        public static final int failed_to_turn_on_silent_mode = 2131624272;
        public static final int failure = 2131624273;
        /**
         * faq is set to 2131624274 in the static block, and faq_to_login_failed after it is the
         * literal 2131624275.
         */
        public static final int faq;
        public static final int faq_to_login_failed = 2131624275;
        public static final int favorit = 2131624276;
        public static final int feature_intro = 2131624277;
        public static final int feedback = 2131624278;
        public static final int feedback_failed_hint = 2131624279;
        public static final int feedback_not_send_hint = 2131624280;
        public static final int feedback_screenshots = 2131624281;
        public static final int feedback_send_success_hint = 2131624282;
        public static final int feedback_sent_failed_please_send_again = 2131624283;
        public static final int feedback_sent_successfully = 2131624284;
        public static final int female = 2131624285;
        public static final int file = 2131624286;
        public static final int file_already_exist = 2131624287;
        public static final int file_already_exist_in_session = 2131624288;
        /**
         * file_corrupted is assigned 2131624289, between file_already_exist_in_session
         * (2131624288) and file_download_canceled (2131624290).
         */
        public static final int file_corrupted;
        public static final int file_download_canceled = 2131624290;
        public static final int file_download_failed = 2131624291;
        /**
         * file_not_exist (2131624292) and file_not_exists (2131624293) differ by one letter in
         * their names and by one in their values. They are distinct entries, so swapping them
         * selects the other one.
         */
        public static final int file_not_exist = 2131624292;
        public static final int file_not_exists = 2131624293;
        public static final int file_over_size = 2131624294;
        public static final int file_selection = 2131624295;
        public static final int file_sending_banned = 2131624296;
        public static final int file_transfer = 2131624297;
        public static final int file_transfer_app_name = 2131624298;
        /**
         * file_with_bracket gets 2131624299 in the static block; fill_in_account continues with
         * the literal 2131624300.
         */
        public static final int file_with_bracket;
        public static final int fill_in_account = 2131624300;
        public static final int fill_in_code_received = 2131624301;
        public static final int fill_in_correct_phone_num = 2131624302;
        public static final int fill_in_phone_num = 2131624303;
        public static final int fill_in_psw = 2131624304;
        public static final int fill_in_server_info = 2131624305;
        public static final int fill_in_verification_code = 2131624306;
        /**
         * find_a_solution_in_faq is a blank final, 2131624307, between fill_in_verification_code
         * (2131624306) and finish (2131624308).
         */
        public static final int find_a_solution_in_faq;
        public static final int finish = 2131624308;
        public static final int floating_permission_not_yet_permitted = 2131624309;
        public static final int font_size = 2131624310;
        public static final int font_size_setting_prompt = 2131624311;
        public static final int free_server = 2131624312;
        public static final int fs2_amount_content = 2131624313;
        public static final int fs2_amount_msg_from_conversation = 2131624314;
        /**
         * fs2_and is 2131624315 from the static block, between the fs2_amount_ literals ending at
         * 2131624314 and fs2_begin_download_version at 2131624316.
         */
        public static final int fs2_and;
        public static final int fs2_begin_download_version = 2131624316;
        public static final int fs2_current_ocupation_no_clearing_advise = 2131624317;
        public static final int fs2_current_ocupation_requires_a_clearing = 2131624318;
        public static final int fs2_deleting_temple_files = 2131624319;
        public static final int fs2_downloading_continue = 2131624320;
        public static final int fs2_ent_count_member_count = 2131624321;
        public static final int fs2_failed_to_modify_try_again = 2131624322;
        public static final int fs2_identified_colleagues_ticker = 2131624323;
        /**
         * fs2_lates_feature (2131624324) and fs_latest_feature (2131624374) are separate entries
         * 50 apart, despite their near-identical names.
         */
        public static final int fs2_lates_feature = 2131624324;
        public static final int fs2_on_resume_phone_identify_fail_tip = 2131624325;
        public static final int fs2_turn_on_phone_identify_fail_tip = 2131624326;
        public static final int fs3_identified_colleagues_ticker_multi = 2131624327;
        public static final int fs4_permission_denied = 2131624328;
        public static final int fs_add_favorite_at = 2131624329;
        /**
         * The four fs_add_sticker_ fields take 2131624330 to 2131624333 in the static block. No
         * field named add_sticker_success exists, so fs_add_sticker_success has no unprefixed
         * twin, unlike the other three.
         */
        public static final int fs_add_sticker_exist;
        public static final int fs_add_sticker_failed;
        public static final int fs_add_sticker_gif_too_big;
        public static final int fs_add_sticker_success;
        public static final int fs_already_downloading = 2131624334;
        public static final int fs_amount_msgs_to_read = 2131624335;
        /**
         * fs_amout_of_history is 2131624336 from the static block, between fs_amount_msgs_to_read
         * (2131624335) and fs_banned_on_modification (2131624337).
         */
        public static final int fs_amout_of_history;
        public static final int fs_banned_on_modification = 2131624337;
        public static final int fs_can_repost_up_to = 2131624338;
        /**
         * fs_can_select_up_to (2131624339) and fs_can_select_upto (2131624340) are two entries
         * that differ in their names by one underscore.
         */
        public static final int fs_can_select_up_to = 2131624339;
        public static final int fs_can_select_upto = 2131624340;
        /**
         * fs_chat_history is a blank final set to 2131624341; fs_click_to_install after it is the
         * literal 2131624342.
         */
        public static final int fs_chat_history;
        public static final int fs_click_to_install = 2131624342;
        public static final int fs_confirm_delete_files = 2131624343;
        public static final int fs_confirm_to_repost_to = 2131624344;
        public static final int fs_contain = 2131624345;
        public static final int fs_deadline_is = 2131624346;
        public static final int fs_delete = 2131624347;
        public static final int fs_download_again = 2131624348;
        public static final int fs_download_file = 2131624349;
        public static final int fs_download_file_tip_in_3g = 2131624350;
        public static final int fs_download_finish = 2131624351;
        public static final int fs_downloading = 2131624352;
        public static final int fs_email_address = 2131624353;
        public static final int fs_email_from = 2131624354;
        public static final int fs_email_subject = 2131624355;
        public static final int fs_enable_msg_notification_alert_tip = 2131624356;
        public static final int fs_error_code = 2131624357;
        public static final int fs_fail_to_move_to_group_zone = 2131624358;
        public static final int fs_failed_to_modify_psw = 2131624359;
        public static final int fs_file_sending_over_size = 2131624360;
        public static final int fs_file_upload_file_with_error_code = 2131624361;
        public static final int fs_floating_permission_not_allow = 2131624362;
        public static final int fs_from_at = 2131624363;
        public static final int fs_get_system_status_failed = 2131624364;
        public static final int fs_gif_size = 2131624365;
        public static final int fs_goto_edit_page_to_send_invitation = 2131624366;
        public static final int fs_group_count = 2131624367;
        public static final int fs_has_identified_colleagues = 2131624368;
        public static final int fs_invite_to_use_mobile_client = 2131624369;
        /**
         * fs_is_online (2131624370) is a blank final, while fs_is_unread (2131624371) right after
         * it is a literal, so only the latter can be used as a case label.
         */
        public static final int fs_is_online;
        public static final int fs_is_unread = 2131624371;
        /**
         * fs_kicked_out and fs_kickout_prompt take 2131624372 and 2131624373 from the static
         * block.
         */
        public static final int fs_kicked_out;
        public static final int fs_kickout_prompt;
        public static final int fs_latest_feature = 2131624374;
        public static final int fs_location_auth_content = 2131624375;
        public static final int fs_logining_please_wait = 2131624376;
        public static final int fs_meeting_at_video = 2131624377;
        /**
         * fs_member_over_limit_unable_to_start_conversation, fs_mentioned_you and
         * fs_mentioned_you_click_to_see are assigned 2131624378, 2131624379 and 2131624380 in the
         * static block.
         */
        public static final int fs_member_over_limit_unable_to_start_conversation;
        public static final int fs_mentioned_you;
        public static final int fs_mentioned_you_click_to_see;
        public static final int fs_mobile_invalid_cant_add = 2131624381;
        /**
         * fs_new_msg_amount is 2131624382; fs_mobile_invalid_cant_add before it holds 2131624381
         * as a literal.
         */
        public static final int fs_new_msg_amount;
        public static final int fs_new_msg_notification_guide = 2131624383;
        public static final int fs_no_authorization_alert_window_permission = 2131624384;
        /**
         * fs_not_support_due_to_rtx_running gets 2131624385 in the static block.
         */
        public static final int fs_not_support_due_to_rtx_running;
        public static final int fs_original_pic = 2131624386;
        public static final int fs_permission_phone_apply = 2131624387;
        public static final int fs_permission_storage_apply = 2131624388;
        public static final int fs_phone_is = 2131624389;
        public static final int fs_phone_num_is = 2131624390;
        public static final int fs_pieces = 2131624391;
        public static final int fs_please_check_network = 2131624392;
        public static final int fs_point_ent_name = 2131624393;
        public static final int fs_qq_number = 2131624394;
        /**
         * fs_recalled_a_msg (2131624395), fs_replied_you (2131624397) and
         * fs_replied_you_click_to_see (2131624398) are blank finals. fs_receiver_is, a literal at
         * 2131624396, lies between them.
         */
        public static final int fs_recalled_a_msg;
        public static final int fs_receiver_is = 2131624396;
        public static final int fs_replied_you;
        public static final int fs_replied_you_click_to_see;
        public static final int fs_repost_to_session_prompt = 2131624399;
        public static final int fs_resend = 2131624400;
        public static final int fs_save_image_failed_prompt = 2131624401;
        public static final int fs_select_images_prompt = 2131624402;
        public static final int fs_select_picture_amount_hint = 2131624403;
        public static final int fs_selection_limit = 2131624404;
        public static final int fs_send_compressed_video_file_prompt = 2131624405;
        public static final int fs_send_to = 2131624406;
        public static final int fs_sender_is = 2131624407;
        public static final int fs_sms_auth_content = 2131624408;
        public static final int fs_sms_code_sending_to_phone = 2131624409;
        public static final int fs_sms_code_sent_to_phone = 2131624410;
        public static final int fs_sure_to_download_again = 2131624411;
        public static final int fs_sync_failure = 2131624412;
        public static final int fs_transfer_confirm_prompt = 2131624413;
        public static final int fs_trun_off_call_id_alert_tip = 2131624414;
        public static final int fs_trun_on_call_id_alert_tip = 2131624415;
        public static final int fs_turn_on_phone_identify_tip = 2131624416;
        public static final int fs_unable_to_merge_msg_prompt = 2131624417;
        public static final int fs_unknown_error = 2131624418;
        public static final int fs_unknown_error_contact_admin = 2131624419;
        public static final int fs_using_phone_client = 2131624420;
        public static final int fs_verification_code_is = 2131624421;
        public static final int fs_version = 2131624422;
        public static final int fs_video_conference_exceed_the_limit = 2131624423;
        public static final int fs_video_size = 2131624424;
        public static final int fs_voip_app_id_invalid = 2131624425;
        public static final int fs_will_go_out_app = 2131624426;
        public static final int gallery = 2131624427;
        public static final int gaode_map = 2131624428;
        public static final int gender = 2131624429;
        public static final int get_sms_verification_code = 2131624430;
        public static final int getting = 2131624431;
        public static final int getting_message_fail_prompt_toast = 2131624432;
        public static final int goback = 2131624433;
        public static final int goto_alert_window_permission_activity_fail = 2131624434;
        public static final int goto_setting = 2131624435;
        public static final int group_administrator = 2131624436;
        public static final int group_announcement = 2131624437;
        public static final int group_announcement_content_hint = 2131624438;
        public static final int group_announcement_title_hint = 2131624439;
        public static final int group_being_transfered = 2131624440;
        public static final int group_detail = 2131624441;
        public static final int group_management = 2131624442;
        public static final int group_name = 2131624443;
        public static final int group_name_cannot_be_blank = 2131624444;
        /**
         * groups is set to 2131624445 in the static block, between group_name_cannot_be_blank
         * (2131624444) and hand_free (2131624446).
         */
        public static final int groups;
        public static final int hand_free = 2131624446;
        /**
         * hand_up_conversation_end (2131624447, static block) sorts before hang_up (2131624448,
         * literal) because 'd' precedes 'g'. These are two distinct entries.
         */
        public static final int hand_up_conversation_end;
        public static final int hang_up = 2131624448;
        public static final int has_not_permission_to_add_member = 2131624449;
        /**
         * has_not_permission_to_create_group is a blank final, 2131624450, while
         * has_not_permission_to_add_member just above it is a literal, 2131624449.
         */
        public static final int has_not_permission_to_create_group;
        public static final int head = 2131624451;
        public static final int history = 2131624452;
        public static final int history_session_content = 2131624453;
        /**
         * history_with_bracket gets 2131624454. The hms_ run starts right after it, at 2131624455.
         */
        public static final int history_with_bracket;
        /**
         * The 23 hms_ fields hold the consecutive literals 2131624455 to 2131624477, in name order
         * from hms_abort to hms_update_title.
         */
        public static final int hms_abort = 2131624455;
        public static final int hms_abort_message = 2131624456;
        public static final int hms_bindfaildlg_message = 2131624457;
        public static final int hms_bindfaildlg_title = 2131624458;
        public static final int hms_cancel = 2131624459;
        public static final int hms_check_failure = 2131624460;
        public static final int hms_check_no_update = 2131624461;
        public static final int hms_checking = 2131624462;
        public static final int hms_confirm = 2131624463;
        public static final int hms_download_failure = 2131624464;
        public static final int hms_download_no_space = 2131624465;
        public static final int hms_download_retry = 2131624466;
        public static final int hms_downloading = 2131624467;
        public static final int hms_downloading_loading = 2131624468;
        public static final int hms_downloading_new = 2131624469;
        public static final int hms_gamebox_name = 2131624470;
        public static final int hms_install = 2131624471;
        public static final int hms_install_message = 2131624472;
        public static final int hms_retry = 2131624473;
        public static final int hms_update = 2131624474;
        public static final int hms_update_message = 2131624475;
        public static final int hms_update_message_new = 2131624476;
        public static final int hms_update_title = 2131624477;
        public static final int home_page = 2131624478;
        public static final int how_to_add_ent_app = 2131624479;
        public static final int how_to_bind = 2131624480;
        /**
         * i_know jumps to 2131624483 from how_to_bind's 2131624480, skipping 2131624481 and
         * 2131624482.
         */
        public static final int i_know = 2131624483;
        public static final int ignore_saving = 2131624484;
        public static final int image_file_over_size = 2131624485;
        public static final int image_sending_banned = 2131624486;
        public static final int image_text_msg = 2131624487;
        public static final int image_unsupported = 2131624488;
        public static final int img_msg_auto_download = 2131624489;
        public static final int in_department = 2131624490;
        public static final int index_database_download_finish = 2131624491;
        public static final int index_database_might_be_large_a_wifi_environment_is_recommended = 2131624492;
        public static final int info_error = 2131624493;
        public static final int input_feedback_description = 2131624494;
        public static final int install = 2131624495;
        public static final int install_map_app_first = 2131624496;
        public static final int interconnection = 2131624497;
        /**
         * interconnection_ent is 2131624498 from the static block; interconnection just above it
         * is the literal 2131624497.
         */
        public static final int interconnection_ent;
        public static final int internal_address = 2131624499;
        public static final int internal_server = 2131624500;
        public static final int internal_storage = 2131624501;
        /**
         * invalid_server_info holds 2131624503, skipping 2131624502 after internal_storage's
         * 2131624501.
         */
        public static final int invalid_server_info = 2131624503;
        public static final int invitation_content = 2131624504;
        public static final int invitation_content_cannot_be_blank = 2131624505;
        public static final int invite_friends = 2131624506;
        public static final int invite_workmate = 2131624507;
        public static final int invite_you_to_video_call = 2131624508;
        public static final int invite_you_to_voice_call = 2131624509;
        public static final int inviting_member = 2131624510;
        public static final int join = 2131624511;
        public static final int join_video_call_failed = 2131624512;
        public static final int join_voice_call_failed = 2131624513;
        public static final int landline = 2131624514;
        public static final int landline_fill_in_prompt = 2131624515;
        public static final int language = 2131624516;
        public static final int large = 2131624517;
        public static final int large_font = 2131624518;
        public static final int latest_feature_non = 2131624519;
        public static final int launch_qq_browser = 2131624520;
        public static final int leave_contact_to_us = 2131624521;
        public static final int left = 2131624522;
        /**
         * link_msg_with_bracket takes 2131624524 in the static block, two above left's 2131624522,
         * and loading continues at 2131624525.
         */
        public static final int link_msg_with_bracket;
        public static final int loading = 2131624525;
        public static final int loading_file = 2131624526;
        public static final int locate_my_location_fail = 2131624527;
        public static final int location = 2131624528;
        public static final int location_auth = 2131624529;
        public static final int location_msg = 2131624530;
        public static final int location_search_fail_tip = 2131624531;
        public static final int location_search_fail_tip1 = 2131624532;
        public static final int location_setting_guide = 2131624533;
        /**
         * location_with_bracket is a blank final, 2131624534, after location_setting_guide
         * (2131624533).
         */
        public static final int location_with_bracket;
        public static final int log = 2131624535;
        public static final int login = 2131624536;
        public static final int login_account = 2131624537;
        public static final int login_again = 2131624538;
        public static final int login_confirm = 2131624539;
        public static final int login_encounter_problem = 2131624540;
        public static final int login_failed = 2131624541;
        public static final int login_management = 2131624542;
        public static final int login_mode = 2131624543;
        public static final int login_mode_select = 2131624544;
        public static final int login_notification = 2131624545;
        public static final int login_succ = 2131624546;
        public static final int login_to_mac = 2131624547;
        public static final int login_to_message_monitor = 2131624548;
        public static final int login_to_web = 2131624549;
        public static final int login_to_windows = 2131624550;
        public static final int login_with_account = 2131624551;
        public static final int login_with_sms_verification_code = 2131624552;
        /**
         * logined gets 2131624553 in the static block. The literal
         * login_with_sms_verification_code before it holds 2131624552.
         */
        public static final int logined;
        public static final int logining_out = 2131624554;
        public static final int logout = 2131624555;
        public static final int logout_prompt = 2131624556;
        public static final int long_press_to_add_common_dept_in_organization = 2131624557;
        public static final int long_press_to_add_favorite = 2131624558;
        public static final int mac_client = 2131624559;
        public static final int mac_online = 2131624560;
        public static final int male = 2131624561;
        public static final int manage = 2131624562;
        public static final int management = 2131624563;
        public static final int mark_as_read = 2131624564;
        public static final int me = 2131624565;
        public static final int medium_font = 2131624566;
        /**
         * member jumps to 2131624570 from medium_font's 2131624566, skipping three values.
         */
        public static final int member = 2131624570;
        public static final int member_removed = 2131624571;
        public static final int members_of_call = 2131624572;
        public static final int merge_repost = 2131624573;
        public static final int mobile_invalid = 2131624574;
        public static final int mobile_notifications_disabled = 2131624575;
        public static final int mobile_number_is_exist = 2131624576;
        public static final int mobile_phone = 2131624577;
        public static final int modify_group_name = 2131624578;
        public static final int modify_permission = 2131624579;
        public static final int modify_profile = 2131624580;
        public static final int modify_psw = 2131624581;
        public static final int modify_safety_psw = 2131624582;
        public static final int more = 2131624583;
        public static final int move_to_group_fail = 2131624584;
        public static final int move_to_group_succ = 2131624585;
        public static final int move_to_group_zone = 2131624586;
        public static final int msg_cannot_be_blank = 2131624587;
        public static final int msg_management = 2131624588;
        public static final int msg_mute = 2131624589;
        public static final int msg_mute_off = 2131624590;
        public static final int msg_mute_on = 2131624591;
        /**
         * msg_not_support_with_bracket is 2131624592, between msg_mute_on (2131624591) and
         * msg_recalled (2131624593).
         */
        public static final int msg_not_support_with_bracket;
        public static final int msg_recalled = 2131624593;
        public static final int msg_removed_locally = 2131624594;
        public static final int msg_selection_reach_limit = 2131624595;
        public static final int msgs_in_this_session_has_been_moved_locally = 2131624596;
        public static final int msgs_removed_locally = 2131624597;
        public static final int mute = 2131624598;
        public static final int mute_mobile = 2131624599;
        /**
         * name_str holds 2131624601, skipping 2131624600 after mute_mobile's 2131624599.
         */
        public static final int name_str = 2131624601;
        public static final int navigation_for_get_my_location_fail = 2131624602;
        public static final int need_to_set_group_name_first = 2131624603;
        public static final int netdisk_space_limit = 2131624604;
        public static final int netdisk_space_limit_msg = 2131624605;
        public static final int network_not_connected = 2131624606;
        public static final int never_remind = 2131624607;
        public static final int new_added_app = 2131624608;
        public static final int new_msg_notification = 2131624609;
        public static final int new_psw = 2131624610;
        public static final int new_psws_is_different = 2131624611;
        public static final int new_reply = 2131624612;
        public static final int new_version_notes = 2131624613;
        public static final int next = 2131624614;
        public static final int no_access_to_cammer = 2131624615;
        public static final int no_access_to_recorder = 2131624616;
        public static final int no_application_for_this_type = 2131624617;
        public static final int no_application_go_to_download = 2131624618;
        public static final int no_application_in_this_device = 2131624619;
        public static final int no_available_network_prompt_toast = 2131624620;
        /**
         * no_broadcast_msg is assigned 2131624621 in the static block.
         */
        public static final int no_broadcast_msg;
        public static final int no_children_department = 2131624622;
        public static final int no_contact_app = 2131624623;
        public static final int no_content = 2131624624;
        public static final int no_email_app = 2131624625;
        public static final int no_file = 2131624626;
        public static final int no_file_in_this_type = 2131624627;
        public static final int no_log_available = 2131624628;
        public static final int no_member_in_this_department = 2131624629;
        public static final int no_member_in_this_department_unable_to_start_conversation = 2131624630;
        /**
         * no_msgs and no_msgs_in_session take 2131624631 and 2131624632, and
         * no_msgs_to_remove_in_this_sesison continues with the literal 2131624633.
         */
        public static final int no_msgs;
        public static final int no_msgs_in_session;
        public static final int no_msgs_to_remove_in_this_sesison = 2131624633;
        public static final int no_permission_to_modify_psw = 2131624634;
        public static final int no_permission_to_send_sms = 2131624635;
        public static final int no_qrcode_found_in_picture = 2131624636;
        public static final int no_response = 2131624637;
        public static final int no_search_index_click_to_download = 2131624638;
        public static final int no_search_index_download_now = 2131624639;
        /**
         * no_search_result (2131624640) and not_search_result (2131624654) are distinct entries;
         * only the first is a blank final.
         */
        public static final int no_search_result;
        public static final int no_server_info_in_this_qrcode = 2131624641;
        public static final int no_sms_app = 2131624642;
        public static final int no_sms_msg = 2131624643;
        /**
         * no_system_msg gets 2131624644 in the static block.
         */
        public static final int no_system_msg;
        public static final int no_title = 2131624645;
        public static final int non_text_content_not_support = 2131624646;
        /**
         * not_connected (2131624647) is a blank final, while
         * not_connected_please_check_network_setting (2131624648) is a literal.
         */
        public static final int not_connected;
        public static final int not_connected_please_check_network_setting = 2131624648;
        public static final int not_exist = 2131624649;
        public static final int not_file_selected = 2131624650;
        public static final int not_filled = 2131624651;
        public static final int not_found_in_organization = 2131624652;
        public static final int not_result = 2131624653;
        public static final int not_search_result = 2131624654;
        public static final int not_setup = 2131624655;
        public static final int not_yet_upload = 2131624656;
        public static final int off = 2131624657;
        public static final int old_psw = 2131624658;
        public static final int on = 2131624659;
        public static final int online_notice = 2131624660;
        public static final int online_with_bracket = 2131624661;
        public static final int only_ios_10_later_supported = 2131624662;
        public static final int open = 2131624663;
        public static final int open_camera = 2131624664;
        public static final int open_email = 2131624665;
        public static final int open_in_browser = 2131624666;
        public static final int open_source_string = 2131624667;
        public static final int open_with = 2131624668;
        public static final int open_with_browser = 2131624669;
        public static final int open_with_other_app = 2131624670;
        public static final int open_with_safari = 2131624671;
        public static final int openning = 2131624672;
        public static final int optional_attachment_hint = 2131624673;
        /**
         * org is set to 2131624674 in the static block, and org_contact continues with the literal
         * 2131624675.
         */
        public static final int org;
        public static final int org_contact = 2131624675;
        public static final int org_sorting = 2131624676;
        public static final int organization_empty = 2131624677;
        public static final int original_picture = 2131624678;
        public static final int other_equal_departments = 2131624679;
        public static final int others = 2131624680;
        public static final int over_upper_limit = 2131624681;
        /**
         * p2p_file_with_bracket is 2131624682 from the static block.
         */
        public static final int p2p_file_with_bracket;
        public static final int page_not_yet_loaded = 2131624683;
        public static final int participation = 2131624684;
        public static final int permission_apply = 2131624685;
        public static final int permission_audio = 2131624686;
        public static final int permission_audio_apply = 2131624687;
        public static final int permission_camera = 2131624688;
        public static final int permission_camera_apply = 2131624689;
        public static final int permission_location = 2131624690;
        public static final int permission_location_apply = 2131624691;
        public static final int permission_phone = 2131624692;
        public static final int permission_phone_description = 2131624693;
        public static final int permission_phone_identify_apply = 2131624694;
        public static final int permission_settings = 2131624695;
        public static final int permission_sms = 2131624696;
        public static final int permission_sms_apply = 2131624697;
        public static final int permission_storage = 2131624698;
        public static final int phone = 2131624699;
        public static final int phone_identify = 2131624700;
        public static final int phone_identify_function = 2131624701;
        public static final int phone_identify_new_tip = 2131624702;
        public static final int phone_identify_tip = 2131624703;
        public static final int phone_identify_tip1 = 2131624704;
        public static final int phone_identify_tip2 = 2131624705;
        public static final int phone_may_not_be_arount_try_again_later = 2131624706;
        public static final int phone_num = 2131624707;
        public static final int phone_number_fill_in_prompt = 2131624708;
        public static final int phone_number_not_binded = 2131624709;
        public static final int phone_permission = 2131624710;
        public static final int phonenum_or_qq_num = 2131624711;
        public static final int pic_not_exist = 2131624712;
        /**
         * pic_text_link_with_bracket, pic_text_msg_with_bracket and pic_with_bracket take
         * 2131624713 to 2131624715 in the static block.
         */
        public static final int pic_text_link_with_bracket;
        public static final int pic_text_msg_with_bracket;
        public static final int pic_with_bracket;
        public static final int pic_you_might_wanna_send = 2131624716;
        public static final int picture = 2131624717;
        /**
         * pictures_and_videos gets 2131624718, between picture (2131624717) and play (2131624719).
         */
        public static final int pictures_and_videos;
        public static final int play = 2131624719;
        public static final int play_with_earpices = 2131624720;
        public static final int play_with_speaker = 2131624721;
        public static final int please_aim_to_qrcode = 2131624722;
        public static final int please_check_camera_permission_or_camera_available = 2131624723;
        public static final int please_check_if_qrcode_valid = 2131624724;
        public static final int please_check_recorder_device_available = 2131624725;
        public static final int please_complete_information = 2131624726;
        public static final int please_confirm_camera_works = 2131624727;
        public static final int please_descript_your_problem = 2131624728;
        public static final int please_enter_a_5_digit_phone_number_for_better_accuracy = 2131624729;
        public static final int please_enter_ent_name_to_search = 2131624730;
        public static final int please_enter_new_psw = 2131624731;
        public static final int please_enter_old_psw = 2131624732;
        public static final int please_fill_in_buin = 2131624733;
        public static final int please_fill_in_ip_or_host = 2131624734;
        public static final int please_fill_in_keyword = 2131624735;
        public static final int please_fill_in_psw = 2131624736;
        public static final int please_fill_in_server_info = 2131624737;
        public static final int please_input = 2131624738;
        public static final int please_leave_us_your_contact = 2131624739;
        public static final int please_login_again = 2131624740;
        public static final int please_renter_psw = 2131624741;
        public static final int please_scan_this_qrcode_to_set_server_info = 2131624742;
        public static final int please_select_a_account_to_login = 2131624743;
        public static final int please_select_file = 2131624744;
        public static final int please_use_earpiece = 2131624745;
        public static final int please_write_sms_content = 2131624746;
        /**
         * port_str holds 2131624748, skipping 2131624747 after please_write_sms_content's
         * 2131624746.
         */
        public static final int port_str = 2131624748;
        public static final int position = 2131624749;
        /**
         * position (2131624749) and postion (2131624750) are two entries whose names differ by one
         * letter, so choosing one by spelling selects a different number.
         */
        public static final int postion = 2131624750;
        public static final int preparing = 2131624751;
        public static final int press_to_speak = 2131624752;
        public static final int preview = 2131624753;
        public static final int preview_font_size = 2131624754;
        public static final int problem_description = 2131624756;
        public static final int proceed = 2131624757;
        public static final int processing = 2131624758;
        /**
         * product_id is assigned 2131624759 in the static block.
         */
        public static final int product_id;
        public static final int profile = 2131624760;
        public static final int prompt = 2131624761;
        public static final int psw = 2131624762;
        public static final int publish_vote = 2131624763;
        public static final int pull_to_refresh = 2131624764;
        public static final int pull_to_refresh_fail_label = 2131624765;
        public static final int pull_to_refresh_from_bottom_pull_label = 2131624766;
        public static final int pull_to_refresh_from_bottom_refreshing_label = 2131624767;
        public static final int pull_to_refresh_from_bottom_release_label = 2131624768;
        public static final int pull_to_refresh_pull_label = 2131624769;
        public static final int pull_to_refresh_refreshing_label = 2131624770;
        public static final int pull_to_refresh_release_label = 2131624771;
        public static final int pull_to_refresh_success_label = 2131624772;
        public static final int pulling_in = 2131624773;
        public static final int qq_num = 2131624774;
        public static final int qrcode_not_exist = 2131624775;
        public static final int rate = 2131624776;
        public static final int re_edit_msg = 2131624777;
        public static final int read = 2131624778;
        public static final int read_members = 2131624779;
        public static final int recall = 2131624780;
        public static final int recall_failed = 2131624781;
        public static final int recall_failed_2min_limit = 2131624782;
        public static final int recall_file = 2131624783;
        public static final int recall_file_msg = 2131624784;
        public static final int recall_msg = 2131624785;
        public static final int receipt_detail = 2131624786;
        public static final int receipt_msg = 2131624787;
        public static final int receive_new_msg_notification = 2131624788;
        public static final int receiving = 2131624789;
        public static final int receiving_msg = 2131624790;
        public static final int recent_7_days = 2131624791;
        public static final int recent_contact = 2131624792;
        public static final int recent_conversation = 2131624793;
        public static final int record = 2131624794;
        public static final int recorder_permission_setting_guide = 2131624795;
        public static final int refresh = 2131624796;
        public static final int refresh_failed = 2131624797;
        public static final int refresh_succ = 2131624798;
        public static final int refreshing = 2131624799;
        public static final int reject = 2131624800;
        public static final int reject_by_other_device = 2131624801;
        public static final int rejected_call_end = 2131624802;
        public static final int release_and_cancel = 2131624803;
        public static final int release_finger_cancel_send = 2131624804;
        public static final int release_fingure_to_cancel = 2131624805;
        public static final int release_to_end = 2131624806;
        public static final int release_to_finish = 2131624807;
        public static final int release_to_refresh = 2131624808;
        public static final int reload = 2131624809;
        public static final int remove = 2131624810;
        public static final int remove_all = 2131624811;
        public static final int remove_common_dept_success = 2131624812;
        public static final int remove_ent_group = 2131624813;
        public static final int remove_fav = 2131624814;
        public static final int remove_favorites_failed = 2131624815;
        public static final int remove_from_common_department = 2131624816;
        public static final int remove_from_common_list_success = 2131624817;
        public static final int remove_internal_address = 2131624818;
        public static final int remove_member = 2131624819;
        public static final int remove_member_failed = 2131624820;
        public static final int removing = 2131624821;
        public static final int removing_dots = 2131624822;
        public static final int removing_member = 2131624823;
        public static final int reply = 2131624824;
        public static final int reply_to_sender = 2131624825;
        public static final int repost = 2131624826;
        public static final int repost_server_info_qrcode_to_workmate = 2131624827;
        public static final int repost_success = 2131624828;
        public static final int repost_to = 2131624829;
        public static final int repost_to_app = 2131624830;
        public static final int repost_to_rtx_admin = 2131624831;
        public static final int repost_to_workmate = 2131624832;
        public static final int require_camera_permission = 2131624833;
        public static final int require_login_info_failed_please_retry = 2131624834;
        public static final int resend = 2131624835;
        public static final int resend_msg = 2131624836;
        public static final int resend_this_msg = 2131624837;
        public static final int reset = 2131624838;
        public static final int rtx_client = 2131624839;
        public static final int rtx_online = 2131624840;
        public static final int safety_code_verification = 2131624841;
        public static final int safety_psw = 2131624842;
        public static final int safety_psw_setting = 2131624843;
        public static final int same_server_info = 2131624844;
        public static final int save = 2131624845;
        /**
         * save_contact is 2131624846 from the static block, between save (2131624845) and
         * save_failed (2131624847).
         */
        public static final int save_contact;
        public static final int save_failed = 2131624847;
        public static final int save_successful = 2131624848;
        public static final int save_this_edition = 2131624849;
        public static final int save_to_gallery = 2131624850;
        public static final int saving = 2131624851;
        public static final int say_sth = 2131624852;
        public static final int scan_it = 2131624853;
        public static final int scan_qrcode_to_get_server_info = 2131624854;
        public static final int scan_qrcode_to_set = 2131624855;
        public static final int scan_server_info = 2131624856;
        public static final int scan_succ = 2131624857;
        public static final int sd_card = 2131624858;
        public static final int sd_card_not_exists_please_insert = 2131624859;
        public static final int search = 2131624860;
        public static final int search_ent_name = 2131624861;
        public static final int search_index_data_download_failed_please_try_again = 2131624862;
        public static final int search_index_download = 2131624863;
        public static final int search_more_content = 2131624865;
        public static final int search_no_result = 2131624866;
        public static final int search_org_member = 2131624867;
        public static final int search_result = 2131624868;
        public static final int search_server_info = 2131624869;
        public static final int search_session_content = 2131624870;
        public static final int search_with_ent_name = 2131624871;
        public static final int search_with_qrcode = 2131624872;
        public static final int searching = 2131624873;
        public static final int searching_dots = 2131624874;
        public static final int sec = 2131624875;
        public static final int select = 2131624876;
        public static final int select_account = 2131624877;
        public static final int select_all = 2131624878;
        public static final int select_dept = 2131624879;
        public static final int select_existing_sessoin_or_start_new_one = 2131624880;
        public static final int select_from_album = 2131624881;
        public static final int select_image = 2131624882;
        public static final int select_log_to_send = 2131624883;
        public static final int select_member_to_notify = 2131624884;
        public static final int select_members = 2131624885;
        public static final int select_participation = 2131624886;
        public static final int select_wallpaper = 2131624887;
        public static final int selected_file = 2131624888;
        public static final int selected_file_list = 2131624889;
        public static final int self_start_up_guide = 2131624890;
        public static final int send = 2131624891;
        public static final int send_again = 2131624892;
        /**
         * send_email gets 2131624893 in the static block.
         */
        public static final int send_email;
        public static final int send_fail_retry = 2131624894;
        public static final int send_free_msg_invitaion = 2131624895;
        public static final int send_log = 2131624896;
        public static final int send_message = 2131624897;
        public static final int send_msg = 2131624898;
        /**
         * send_msgs (2131624899, static block) and send_msg (2131624898, literal) are separate
         * entries one apart.
         */
        public static final int send_msgs;
        public static final int send_to_workmate = 2131624900;
        public static final int sending = 2131624901;
        public static final int sending_verification_code = 2131624902;
        public static final int sent = 2131624903;
        public static final int server_addr = 2131624905;
        /**
         * server_connection_exception is a blank final, 2131624906, after server_addr
         * (2131624905).
         */
        public static final int server_connection_exception;
        public static final int server_error_please_retry = 2131624907;
        public static final int server_info = 2131624908;
        public static final int server_not_exists = 2131624909;
        public static final int server_qrcode = 2131624910;
        public static final int server_setting = 2131624911;
        public static final int server_setting_en_full = 2131624912;
        /**
         * server_too_old_please_contact_admin_to_upgrade gets 2131624913 in the static block.
         */
        public static final int server_too_old_please_contact_admin_to_upgrade;
        public static final int service_agreement = 2131624914;
        public static final int session_manage_tip = 2131624915;
        public static final int session_not_exists = 2131624916;
        public static final int session_not_exists_sure_to_retry_prompt = 2131624917;
        public static final int session_recreated_want_open = 2131624918;
        public static final int session_space = 2131624919;
        public static final int set_common_contact_tip = 2131624920;
        public static final int set_global_chat_background_tip = 2131624921;
        public static final int set_group_name = 2131624922;
        public static final int set_online_notice_tip = 2131624923;
        public static final int setting = 2131624924;
        public static final int setup_enterprise_server_information = 2131624925;
        public static final int share = 2131624926;
        public static final int shared = 2131624927;
        public static final int short_cut_added = 2131624928;
        public static final int sign_out_prompt = 2131624929;
        public static final int silent_mode = 2131624930;
        public static final int simplified = 2131624931;
        public static final int size_to_release = 2131624932;
        public static final int slide_up_to_cancel = 2131624933;
        public static final int small = 2131624934;
        public static final int small_font = 2131624935;
        /**
         * sms is a blank final, 2131624936, while sms_auth after it is the literal 2131624937.
         */
        public static final int sms;
        public static final int sms_auth = 2131624937;
        public static final int sms_code_being_sent = 2131624938;
        public static final int sms_code_sent = 2131624939;
        public static final int sms_detail = 2131624940;
        public static final int sms_gateway_is_not_available = 2131624941;
        public static final int sms_msg = 2131624942;
        public static final int sms_result = 2131624943;
        public static final int sms_verification = 2131624944;
        /**
         * sms_with_bracket is 2131624945 from the static block.
         */
        public static final int sms_with_bracket;
        public static final int solution = 2131624946;
        public static final int sort_by_name = 2131624947;
        public static final int sort_by_user_state = 2131624948;
        public static final int sound = 2131624949;
        public static final int speech = 2131624950;
        public static final int speech_too_short = 2131624951;
        public static final int standard = 2131624952;
        public static final int start_conversation = 2131624953;
        public static final int start_guide = 2131624954;
        public static final int start_invitation_conversation = 2131624955;
        public static final int start_new_conversation = 2131624956;
        public static final int start_up_all_member_conversation = 2131624957;
        public static final int start_up_direct_members_conversation = 2131624958;
        public static final int start_video_call_failed = 2131624959;
        public static final int start_voice_call_failed = 2131624960;
        public static final int starting_converstion = 2131624961;
        public static final int starting_point = 2131624962;
        /**
         * The ten state_ fields, from state_mac_leave to state_wechat_online, take the consecutive
         * values 2131624963 to 2131624972, all assigned in the static block.
         */
        public static final int state_mac_leave;
        public static final int state_mac_online;
        public static final int state_mobile_online;
        public static final int state_offline;
        public static final int state_pc_leave;
        public static final int state_pc_online_PC;
        public static final int state_rtx_leave;
        public static final int state_rtx_online;
        public static final int state_web_online;
        public static final int state_wechat_online;
        /**
         * sticker_with_bracket is 2131624974, skipping 2131624973 after state_wechat_online.
         */
        public static final int sticker_with_bracket;
        public static final int sticky = 2131624975;
        public static final int sticky_app = 2131624976;
        public static final int sticky_session = 2131624977;
        public static final int storage = 2131624978;
        public static final int storage_space_full_prompt = 2131624979;
        public static final int submit = 2131624981;
        public static final int submit_feedback = 2131624982;
        public static final int submiting_dots = 2131624983;
        public static final int subscriber_busy = 2131624984;
        public static final int success = 2131624985;
        /**
         * suggestions gets 2131624986 in the static block.
         */
        public static final int suggestions;
        public static final int switch_camera = 2131624987;
        public static final int switch_to_voice_call = 2131624988;
        public static final int switch_to_voice_call_failed = 2131624989;
        public static final int swith_login_mode = 2131624990;
        public static final int sync_call_id_data = 2131624991;
        public static final int sync_call_id_data_ing = 2131624992;
        public static final int sync_success = 2131624993;
        public static final int system = 2131624994;
        public static final int system_application = 2131624995;
        /**
         * system_msg (2131624996) is a blank final, while system_msg_detail (2131624997) is a
         * literal.
         */
        public static final int system_msg;
        public static final int system_msg_detail = 2131624997;
        public static final int system_msg_notification = 2131624998;
        public static final int system_msg_setting = 2131624999;
        public static final int system_notification_content_display = 2131625000;
        /**
         * system_with_bracket is assigned 2131625001 in the static block.
         */
        public static final int system_with_bracket;
        public static final int take_again = 2131625002;
        public static final int take_pic = 2131625003;
        public static final int take_picture_of_the_portrait = 2131625004;
        public static final int third_app_dl_cancel_download_prompt_ex = 2131625005;
        public static final int third_app_dl_install_failed = 2131625006;
        public static final int third_app_dl_sure_cancel_download = 2131625007;
        public static final int this_month = 2131625008;
        public static final int this_operation = 2131625009;
        public static final int this_week = 2131625010;
        public static final int tips = 2131625011;
        public static final int title = 2131625012;
        public static final int today = 2131625013;
        public static final int total = 2131625014;
        public static final int traditional = 2131625015;
        public static final int transcode_failed = 2131625016;
        public static final int transfer = 2131625017;
        public static final int transfer_prompt = 2131625018;
        public static final int transfer_this_group = 2131625019;
        public static final int turn_off_msg_mute = 2131625020;
        public static final int turn_off_safety_code_results_in_code_clearing = 2131625021;
        public static final int turn_on_msg_mute = 2131625022;
        public static final int unable_to_access_vote_detail = 2131625023;
        public static final int unable_to_connect_please_check_network_available = 2131625024;
        public static final int unable_to_connect_please_check_server_setting = 2131625025;
        public static final int unable_to_connect_please_check_server_setting_or_check_permission = 2131625026;
        /**
         * unable_to_display_msg (2131625027, static block) is followed by
         * unable_to_display_msg_with_bracket (2131625028, literal).
         */
        public static final int unable_to_display_msg;
        public static final int unable_to_display_msg_with_bracket = 2131625028;
        public static final int unable_to_find_page = 2131625029;
        public static final int unable_to_get_complete_link = 2131625030;
        public static final int unable_to_get_server_addr = 2131625031;
        public static final int unable_to_get_token = 2131625032;
        public static final int unable_to_merge_repost = 2131625033;
        public static final int unable_to_open = 2131625034;
        public static final int unable_to_open_doc = 2131625035;
        public static final int unable_to_open_undownloaded_file = 2131625036;
        public static final int unable_to_record = 2131625037;
        /**
         * unable_to_repost_an_undownloaded_file, _pic and _video take 2131625038 to 2131625040 in
         * the static block. unable_to_repost_undownloaded_file, at 2131625041, is a separate
         * literal entry.
         */
        public static final int unable_to_repost_an_undownloaded_file;
        public static final int unable_to_repost_an_undownloaded_pic;
        public static final int unable_to_repost_an_undownloaded_video;
        public static final int unable_to_repost_undownloaded_file = 2131625041;
        public static final int unable_to_save = 2131625042;
        public static final int unable_to_select_dept_no_member_in_this_department = 2131625043;
        public static final int unable_to_send_video = 2131625044;
        public static final int unable_to_target_msg = 2131625045;
        public static final int unable_to_target_msg_due_to_msg_not_exists = 2131625046;
        public static final int unable_to_turn_off_due_to_safety_policy = 2131625047;
        public static final int unable_to_use_camera = 2131625048;
        public static final int unable_to_view_file_please_try_other_app = 2131625049;
        /**
         * undefined is a blank final set to 2131625050.
         */
        public static final int undefined;
        public static final int undownload = 2131625051;
        public static final int undownload_file = 2131625052;
        public static final int unknow_session = 2131625053;
        public static final int unknown = 2131625054;
        public static final int unknown_device = 2131625055;
        public static final int unknown_device_online = 2131625056;
        public static final int unread = 2131625057;
        public static final int unread_members = 2131625058;
        public static final int unrecognized_qr_code = 2131625059;
        public static final int unsent_msgs = 2131625060;
        /**
         * unspecified_group is 2131625061 from the static block.
         */
        public static final int unspecified_group;
        public static final int unsupport_msgs = 2131625062;
        public static final int unsupport_type_prompt = 2131625063;
        public static final int updated = 2131625064;
        public static final int updating = 2131625065;
        public static final int updating_database = 2131625066;
        public static final int upgrage_imediately = 2131625067;
        public static final int upload = 2131625068;
        public static final int upload_failed = 2131625069;
        public static final int upload_log = 2131625070;
        public static final int upload_log_hint = 2131625071;
        public static final int upload_successfully = 2131625072;
        public static final int uploaded = 2131625073;
        public static final int uploading = 2131625074;
        /**
         * The 16 upsdk_ strings hold the consecutive literals 2131625075 to 2131625090.
         */
        public static final int upsdk_app_dl_installing = 2131625075;
        public static final int upsdk_app_download_info_new = 2131625076;
        public static final int upsdk_app_size = 2131625077;
        public static final int upsdk_app_version = 2131625078;
        public static final int upsdk_cancel = 2131625079;
        public static final int upsdk_checking_update_prompt = 2131625080;
        public static final int upsdk_choice_update = 2131625081;
        public static final int upsdk_detail = 2131625082;
        public static final int upsdk_install = 2131625083;
        public static final int upsdk_ota_app_name = 2131625084;
        public static final int upsdk_ota_cancel = 2131625085;
        public static final int upsdk_ota_force_cancel_new = 2131625086;
        public static final int upsdk_ota_notify_updatebtn = 2131625087;
        public static final int upsdk_ota_title = 2131625088;
        public static final int upsdk_update_check_no_new_version = 2131625089;
        public static final int upsdk_updating = 2131625090;
        public static final int url_msg = 2131625091;
        /**
         * usage_guide gets 2131625092 in the static block.
         */
        public static final int usage_guide;
        public static final int use_earpiece_to_play_voice = 2131625093;
        public static final int use_invitation = 2131625094;
        public static final int vacuuming = 2131625095;
        public static final int verification_code = 2131625096;
        public static final int verification_code_could_not_be_blank = 2131625097;
        public static final int verification_code_error_please_ = 2131625098;
        public static final int verify = 2131625099;
        public static final int vibration = 2131625100;
        public static final int video = 2131625101;
        public static final int video_call = 2131625102;
        public static final int video_call_banned = 2131625103;
        public static final int video_call_minimized = 2131625104;
        public static final int video_call_over_size = 2131625105;
        public static final int video_call_quality_prompt = 2131625106;
        public static final int video_call_rejected = 2131625107;
        public static final int video_calling = 2131625108;
        public static final int video_chating_please_try_again = 2131625109;
        /**
         * video_download_failed (2131625110) and video_with_bracket (2131625112) are blank finals.
         * video_file_size_oversize, a literal at 2131625111, lies between them.
         */
        public static final int video_download_failed;
        public static final int video_file_size_oversize = 2131625111;
        public static final int video_with_bracket;
        public static final int view_full_text = 2131625113;
        public static final int view_guide = 2131625114;
        public static final int view_more = 2131625115;
        public static final int view_selected_file = 2131625116;
        public static final int view_selected_files = 2131625117;
        public static final int view_selected_list = 2131625118;
        /**
         * voice (2131625119) is a blank final, while voice_and_video (2131625120) is a literal.
         */
        public static final int voice;
        public static final int voice_and_video = 2131625120;
        public static final int voice_call = 2131625121;
        public static final int voice_call_banned = 2131625122;
        /**
         * voice_cannot_be_repost (2131625123) and voice_file_not_exist (2131625125) come from the
         * static block, and voice_file_not_download, at 2131625124 between them, is a literal.
         */
        public static final int voice_cannot_be_repost;
        public static final int voice_file_not_download = 2131625124;
        public static final int voice_file_not_exist;
        public static final int voice_file_over_size = 2131625126;
        public static final int voip_disable_tip = 2131625127;
        public static final int voip_unconfigured = 2131625128;
        public static final int vote = 2131625129;
        public static final int vote_info = 2131625130;
        /**
         * vote_with_bracket gets 2131625131 in the static block.
         */
        public static final int vote_with_bracket;
        public static final int vpn_is_connected_failure = 2131625132;
        public static final int vpn_is_connected_success = 2131625133;
        public static final int waiting = 2131625134;
        public static final int waiting_for_call = 2131625135;
        public static final int waiting_his_join = 2131625136;
        public static final int waiting_prompt = 2131625137;
        public static final int waiting_prompt_min = 2131625138;
        public static final int web_client = 2131625139;
        public static final int web_online = 2131625140;
        /**
         * welcome_string is a blank final, 2131625141.
         */
        public static final int welcome_string;
        public static final int when_silent_mode_on_no_sound_or_vibration_notificaiton = 2131625142;
        public static final int windows_client = 2131625143;
        public static final int windows_online = 2131625144;
        public static final int wipe_command_failed = 2131625145;
        public static final int wipe_command_sent = 2131625146;
        public static final int wipe_data = 2131625147;
        public static final int word_limit = 2131625148;
        public static final int work = 2131625149;
        public static final int work_sign = 2131625150;
        public static final int work_sign_input_placeholder = 2131625151;
        public static final int work_sign_input_tip = 2131625152;
        public static final int workbench = 2131625153;
        public static final int write_immediately = 2131625154;
        public static final int wrong_login_info = 2131625155;
        public static final int wrong_phone_num_enter_again = 2131625156;
        public static final int wrong_psw_limit_setup_new_psw_after_login = 2131625157;
        public static final int wrong_psw_please_enter_again_or_contact_admin = 2131625158;
        public static final int wrong_qrcode = 2131625159;
        /**
         * ydcopy is 2131625163, skipping three values after wrong_qrcode's 2131625159; yddelete
         * follows with the literal 2131625164.
         */
        public static final int ydcopy;
        public static final int yddelete = 2131625164;
        /**
         * yesterday (2131625165) and you (2131625166) are both set in the static block.
         */
        public static final int yesterday;
        public static final int you;
        public static final int you_are_mentioned = 2131625167;
        /**
         * you_have_a_new_reply and you_have_create_a_new_group take 2131625168 and 2131625169 from
         * the static block.
         */
        public static final int you_have_a_new_reply;
        public static final int you_have_create_a_new_group;
        public static final int you_have_received_file_in_pc_client = 2131625170;
        /**
         * The received-file fields for pc, rtx and windows hold 2131625170, 2131625171 and
         * 2131625172; only the rtx one is a blank final. you_have_sent_file_in_rtx_client takes
         * 2131625173.
         */
        public static final int you_have_received_file_in_rtx_client;
        public static final int you_have_received_file_in_windows_client = 2131625172;
        public static final int you_have_sent_file_in_rtx_client;
        public static final int your_phone_number_or_qq_number = 2131625174;
        public static final int zoom_in = 2131625175;
        public static final int zxing_app_name = 2131625176;
        public static final int zxing_button_ok = 2131625177;
        public static final int zxing_msg_camera_framework_bug = 2131625178;
        /**
         * 2131625179 is the largest value in StringRes, so every StringRes value lies from
         * 2131623936 to 2131625179.
         */
        public static final int zxing_msg_default_status = 2131625179;

        static {
            // None of these assignments reads another field, so their order has no effect on the
            // values. Every blank final of StringRes must appear here exactly once, or compilation
            // fails.
            add_sticker_exist = 2131623985;
            add_sticker_failure = 2131623986;
            add_sticker_gif_too_big = 2131623987;
            add_to_contact = 2131623991;
            all_members = 2131624003;
            all_pictures = 2131624004;
            all_video = 2131624007;
            app_notice = 2131624024;
            app_session = 2131624027;
            broadcast_msg = 2131624050;
            broadcast_with_bracket = 2131624053;
            cType = 2131624056;
            call = 2131624057;
            cannot_open_admin_not_config_email = 2131624071;
            cannot_open_admin_not_config_secret = 2131624072;
            cannot_open_contact_enterprise_mail = 2131624073;
            cannot_open_email_invalid = 2131624074;
            cannot_open_failed_to_get_url = 2131624075;
            click_usage_guide = 2131624090;
            common_contacts = 2131624096;
            common_department = 2131624097;
            common_groups = 2131624098;
            connected = 2131624111;
            connecting = 2131624112;
            connecting_dots = 2131624113;
            contact_me = 2131624115;
            conversation = 2131624119;
            conversation_end = 2131624121;
            create_new_contact = 2131624133;
            draft = 2131624192;
            ent_group = 2131624207;
            failed_to_get_verfication_code = 2131624239;
            failed_to_start_up_conversation = 2131624267;
            faq = 2131624274;
            file_corrupted = 2131624289;
            file_with_bracket = 2131624299;
            find_a_solution_in_faq = 2131624307;
            fs2_and = 2131624315;
            fs_add_sticker_exist = 2131624330;
            fs_add_sticker_failed = 2131624331;
            fs_add_sticker_gif_too_big = 2131624332;
            fs_add_sticker_success = 2131624333;
            fs_amout_of_history = 2131624336;
            fs_chat_history = 2131624341;
            fs_is_online = 2131624370;
            fs_kicked_out = 2131624372;
            fs_kickout_prompt = 2131624373;
            fs_member_over_limit_unable_to_start_conversation = 2131624378;
            fs_mentioned_you = 2131624379;
            fs_mentioned_you_click_to_see = 2131624380;
            fs_new_msg_amount = 2131624382;
            fs_not_support_due_to_rtx_running = 2131624385;
            fs_recalled_a_msg = 2131624395;
            fs_replied_you = 2131624397;
            fs_replied_you_click_to_see = 2131624398;
            groups = 2131624445;
            hand_up_conversation_end = 2131624447;
            has_not_permission_to_create_group = 2131624450;
            history_with_bracket = 2131624454;
            interconnection_ent = 2131624498;
            link_msg_with_bracket = 2131624524;
            location_with_bracket = 2131624534;
            logined = 2131624553;
            msg_not_support_with_bracket = 2131624592;
            no_broadcast_msg = 2131624621;
            no_msgs = 2131624631;
            no_msgs_in_session = 2131624632;
            no_search_result = 2131624640;
            no_system_msg = 2131624644;
            not_connected = 2131624647;
            org = 2131624674;
            p2p_file_with_bracket = 2131624682;
            pic_text_link_with_bracket = 2131624713;
            pic_text_msg_with_bracket = 2131624714;
            pic_with_bracket = 2131624715;
            pictures_and_videos = 2131624718;
            product_id = 2131624759;
            save_contact = 2131624846;
            send_email = 2131624893;
            send_msgs = 2131624899;
            server_connection_exception = 2131624906;
            server_too_old_please_contact_admin_to_upgrade = 2131624913;
            sms = 2131624936;
            sms_with_bracket = 2131624945;
            state_mac_leave = 2131624963;
            state_mac_online = 2131624964;
            state_mobile_online = 2131624965;
            state_offline = 2131624966;
            state_pc_leave = 2131624967;
            state_pc_online_PC = 2131624968;
            state_rtx_leave = 2131624969;
            state_rtx_online = 2131624970;
            state_web_online = 2131624971;
            state_wechat_online = 2131624972;
            sticker_with_bracket = 2131624974;
            suggestions = 2131624986;
            system_msg = 2131624996;
            system_with_bracket = 2131625001;
            unable_to_display_msg = 2131625027;
            unable_to_repost_an_undownloaded_file = 2131625038;
            unable_to_repost_an_undownloaded_pic = 2131625039;
            unable_to_repost_an_undownloaded_video = 2131625040;
            undefined = 2131625050;
            unspecified_group = 2131625061;
            usage_guide = 2131625092;
            video_download_failed = 2131625110;
            video_with_bracket = 2131625112;
            voice = 2131625119;
            voice_cannot_be_repost = 2131625123;
            voice_file_not_exist = 2131625125;
            vote_with_bracket = 2131625131;
            welcome_string = 2131625141;
            ydcopy = 2131625163;
            yesterday = 2131625165;
            you = 2131625166;
            you_have_a_new_reply = 2131625168;
            you_have_create_a_new_group = 2131625169;
            you_have_received_file_in_rtx_client = 2131625171;
            // This is the last assignment; the block ends with the 2131625173 that
            // you_have_sent_file_in_rtx_client takes.
            you_have_sent_file_in_rtx_client = 2131625173;
        }
    }


    /**
     * Raw entries, three in total. phone_ringclose and phonering are blank finals assigned in the
     * static block, and zxing_beep is a literal.
     */
    public static final class RawRes2 {

        /**
         * phone_ringclose (2131558400) sorts before phonering (2131558401) because '_' (code 95)
         * orders before 'r' (code 114).
         */
        public static final int phone_ringclose;
        public static final int phonering;

        /**
         * zxing_beep is a constant variable, 2131558402, so reading it does not initialize
         * RawRes2, while reading either phone field does.
         */
        public static final int zxing_beep = 2131558402;

        static {
            // These are the two blank finals of RawRes2; they take the two values just below
            // zxing_beep's 2131558402.
            phone_ringclose = 2131558400;
            phonering = 2131558401;
        }
    }

    /**
     * Drawables. Every a1000, a12300, a16000, a400 and expression_ field, and 13 of the 17 head_
     * fields, are blank finals assigned in the static block below. The a18101, a200, default,
     * indicator, input, pull, tab, upsdk and vpi fields, and head_common_tag, head_nn, head_nv and
     * head_vv, are literals.
     */
    public static final class DrawableRes2 {
        /**
         * a1000_014 holds 2131165208, the smallest drawable value here; a1000_015 is the next
         * integer, 2131165209.
         */
        public static final int a1000_014;
        public static final int a1000_015;
        /**
         * The ten a12300 fields are consecutive: a12300_060_01 to _05 take 2131165356 to
         * 2131165360, and a12300_061_01 to _05 take 2131165361 to 2131165365.
         */
        public static final int a12300_060_01;
        public static final int a12300_060_02;
        public static final int a12300_060_03;
        public static final int a12300_060_04;
        public static final int a12300_060_05;
        public static final int a12300_061_01;
        public static final int a12300_061_02;
        public static final int a12300_061_03;
        public static final int a12300_061_04;
        public static final int a12300_061_05;
        /**
         * a16000_030 (2131165419) and a16000_033 (2131165422) differ by 3, the same as their
         * suffixes.
         */
        public static final int a16000_030;
        public static final int a16000_033;
        /**
         * a18101_001 is a literal, 2131165438. Among the surrounding blank finals it is one of the
         * few drawable fields that can be used as a case label.
         */
        public static final int a18101_001 = 2131165438;
        /**
         * a200_030 (2131165458) comes after a18101_001 (2131165438) because names compare by
         * character: the '2' of a200 follows the '1' of a18101, even though 200 is less than
         * 18101.
         */
        public static final int a200_030= 2131165458;
        public static final int a200_031 = 2131165459;
        /**
         * For the a400 fields from 001 through 037, each value equals 2131165473 plus the suffix;
         * for example, a400_019 is 2131165492. That pattern ends at a400_042, so code cannot
         * compute these fields from their suffixes.
         */
        public static final int a400_001;
        public static final int a400_002;
        public static final int a400_003;
        public static final int a400_009;
        public static final int a400_019;
        public static final int a400_020;
        public static final int a400_021;
        public static final int a400_022;
        public static final int a400_023;
        public static final int a400_024;
        public static final int a400_025;
        public static final int a400_026;
        public static final int a400_027;
        public static final int a400_029;
        public static final int a400_030;
        public static final int a400_031;
        public static final int a400_032;
        public static final int a400_033;
        public static final int a400_034;
        public static final int a400_035;
        public static final int a400_037;
        /**
         * a400_042 is assigned 2131165514, four above a400_037's 2131165510, while the suffixes
         * differ by five.
         */
        public static final int a400_042;

        /**
         * The 105 expression_ fields take the consecutive values 2131165641 to 2131165745 in name
         * order, where expression_10 sorts right after expression_1. Adding 1 to expression_1
         * therefore gives expression_10 (2131165642), not expression_2 (2131165658).
         */
        public static final int expression_1;
        public static final int expression_10;
        /**
         * expression_100 to expression_105 hold 2131165643 to 2131165648, between expression_10
         * (2131165642) and expression_11 (2131165649).
         */
        public static final int expression_100;
        public static final int expression_101;
        public static final int expression_102;
        public static final int expression_103;
        public static final int expression_104;
        public static final int expression_105;
        public static final int expression_11;
        public static final int expression_12;
        public static final int expression_13;
        public static final int expression_14;
        public static final int expression_15;
        public static final int expression_16;
        public static final int expression_17;
        public static final int expression_18;
        public static final int expression_19;
        /**
         * expression_2 is 2131165658, directly after expression_19's 2131165657.
         */
        public static final int expression_2;
        public static final int expression_20;
        public static final int expression_21;
        public static final int expression_22;
        public static final int expression_23;
        public static final int expression_24;
        public static final int expression_25;
        public static final int expression_26;
        public static final int expression_27;
        public static final int expression_28;
        public static final int expression_29;
        public static final int expression_3;
        public static final int expression_30;
        public static final int expression_31;
        public static final int expression_32;
        public static final int expression_33;
        public static final int expression_34;
        public static final int expression_35;
        public static final int expression_36;
        public static final int expression_37;
        public static final int expression_38;
        public static final int expression_39;
        public static final int expression_4;
        public static final int expression_40;
        public static final int expression_41;
        public static final int expression_42;
        public static final int expression_43;
        public static final int expression_44;
        public static final int expression_45;
        public static final int expression_46;
        public static final int expression_47;
        public static final int expression_48;
        public static final int expression_49;
        public static final int expression_5;
        public static final int expression_50;
        public static final int expression_51;
        public static final int expression_52;
        public static final int expression_53;
        public static final int expression_54;
        public static final int expression_55;
        public static final int expression_56;
        public static final int expression_57;
        public static final int expression_58;
        public static final int expression_59;
        public static final int expression_6;
        public static final int expression_60;
        public static final int expression_61;
        public static final int expression_62;
        public static final int expression_63;
        public static final int expression_64;
        public static final int expression_65;
        public static final int expression_66;
        public static final int expression_67;
        public static final int expression_68;
        public static final int expression_69;
        public static final int expression_7;
        public static final int expression_70;
        public static final int expression_71;
        public static final int expression_72;
        public static final int expression_73;
        public static final int expression_74;
        public static final int expression_75;
        public static final int expression_76;
        public static final int expression_77;
        public static final int expression_78;
        public static final int expression_79;
        public static final int expression_8;
        public static final int expression_80;
        public static final int expression_81;
        public static final int expression_82;
        public static final int expression_83;
        public static final int expression_84;
        public static final int expression_85;
        public static final int expression_86;
        public static final int expression_87;
        public static final int expression_88;
        public static final int expression_89;
        /**
         * expression_9 is 2131165735, and expression_90 to expression_99 follow it at 2131165736
         * to 2131165745.
         */
        public static final int expression_9;
        public static final int expression_90;
        public static final int expression_91;
        public static final int expression_92;
        public static final int expression_93;
        public static final int expression_94;
        public static final int expression_95;
        public static final int expression_96;
        public static final int expression_97;
        public static final int expression_98;
        /**
         * expression_99, at 2131165745, closes the expression_ run, which has no gaps across its
         * 105 values.
         */
        public static final int expression_99;
        /**
         * default_img_bad_icon (2131165632) is declared after expression_99 but holds a smaller
         * value, because the values follow name order ("default" before "expression") rather than
         * declaration order.
         */
        public static final int default_img_bad_icon = 2131165632;
        public static final int default_img_loading_icon = 2131165633;
        /**
         * default_ptr_flip holds 2131165635, skipping 2131165634 after default_img_loading_icon.
         */
        public static final int default_ptr_flip = 2131165635;
        public static final int default_ptr_rotate= 2131165636;
        /**
         * head_common_tag is the literal 2131165751, one below head_n's 2131165752.
         */
        public static final int head_common_tag = 2131165751;
        /**
         * The head_ fields are declared out of value order. In name order (head_n, head_nn,
         * head_nnn, head_nnnn, head_nnnv, head_nnv, head_nnvv, head_none, head_nv, head_rtx,
         * head_v, head_vv, head_vvn, head_vvv, head_vvvn, head_vvvv) they hold 2131165752 to
         * 2131165767, one each.
         */
        public static final int head_n;
        /**
         * head_nn is a literal, 2131165753; it fills the slot between head_n and head_nnn in the
         * static block's sequence.
         */
        public static final int head_nn = 2131165753;
        public static final int head_nnn;
        public static final int head_vvvv;
        public static final int head_rtx;
        public static final int head_nnnv;
        public static final int head_vvv;
        public static final int head_nnnn;
        public static final int head_nnv;
        public static final int head_v;
        public static final int head_nnvv;
        public static final int head_none;
        /**
         * head_nv is the literal 2131165760, between head_none (2131165759) and head_rtx
         * (2131165761).
         */
        public static final int head_nv = 2131165760;
        /**
         * head_vv is the literal 2131165763, between head_v (2131165762) and head_vvn
         * (2131165764).
         */
        public static final int head_vv = 2131165763;
        public static final int head_vvn;
        public static final int head_vvvn;
        /**
         * The five indicator_ drawables hold 2131165779 to 2131165783, and input_line_click
         * continues the run at 2131165784.
         */
        public static final int indicator_arrow = 2131165779;
        public static final int indicator_bg_bottom = 2131165780;
        public static final int indicator_bg_top = 2131165781;
        public static final int indicator_item_un_read_background = 2131165782;
        public static final int indicator_text = 2131165783;
        public static final int input_line_click = 2131165784;
        /**
         * pull_arrow is 2131165858, well above input_line_click's 2131165784.
         */
        public static final int pull_arrow = 2131165858;
        public static final int tab_text_color = 2131165996;
        /**
         * The five upsdk_ drawables hold the consecutive values 2131166003 to 2131166007.
         */
        public static final int upsdk_btn_emphasis_normal_layer = 2131166003;
        public static final int upsdk_cancel_normal = 2131166004;
        public static final int upsdk_cancel_pressed = 2131166005;
        public static final int upsdk_third_download_bg = 2131166006;
        public static final int upsdk_update_all_button = 2131166007;
        /**
         * The seven vpi__ drawables hold 2131166031 to 2131166037. 2131166037 is the largest
         * drawable value here.
         */
        public static final int vpi__tab_indicator = 2131166031;
        public static final int vpi__tab_selected_focused_holo = 2131166032;
        public static final int vpi__tab_selected_holo = 2131166033;
        public static final int vpi__tab_selected_pressed_holo = 2131166034;
        public static final int vpi__tab_unselected_focused_holo = 2131166035;
        public static final int vpi__tab_unselected_holo = 2131166036;
        public static final int vpi__tab_unselected_pressed_holo = 2131166037;

        static {
            // Only literals are assigned here, so this block cannot throw. The first read of any
            // blank final in DrawableRes2 runs it once, before that value is returned.
            a1000_014 = 2131165208;
            a1000_015 = 2131165209;
            a12300_060_01 = 2131165356;
            a12300_060_02 = 2131165357;
            a12300_060_03 = 2131165358;
            a12300_060_04 = 2131165359;
            a12300_060_05 = 2131165360;
            a12300_061_01 = 2131165361;
            a12300_061_02 = 2131165362;
            a12300_061_03 = 2131165363;
            a12300_061_04 = 2131165364;
            a12300_061_05 = 2131165365;
            a16000_030 = 2131165419;
            a16000_033 = 2131165422;
            a400_001 = 2131165474;
            a400_002 = 2131165475;
            a400_003 = 2131165476;
            a400_009 = 2131165482;
            a400_019 = 2131165492;
            a400_020 = 2131165493;
            a400_021 = 2131165494;
            a400_022 = 2131165495;
            a400_023 = 2131165496;
            a400_024 = 2131165497;
            a400_025 = 2131165498;
            a400_026 = 2131165499;
            a400_027 = 2131165500;
            a400_029 = 2131165502;
            a400_030 = 2131165503;
            a400_031 = 2131165504;
            a400_032 = 2131165505;
            a400_033 = 2131165506;
            a400_034 = 2131165507;
            a400_035 = 2131165508;
            a400_037 = 2131165510;
            a400_042 = 2131165514;
            // The expression_ assignments follow name order, so the value rises by exactly one
            // from each line to the next, from 2131165641 to 2131165745.
            expression_1 = 2131165641;
            expression_10 = 2131165642;
            expression_100 = 2131165643;
            expression_101 = 2131165644;
            expression_102 = 2131165645;
            expression_103 = 2131165646;
            expression_104 = 2131165647;
            expression_105 = 2131165648;
            expression_11 = 2131165649;
            expression_12 = 2131165650;
            expression_13 = 2131165651;
            expression_14 = 2131165652;
            expression_15 = 2131165653;
            expression_16 = 2131165654;
            expression_17 = 2131165655;
            expression_18 = 2131165656;
            expression_19 = 2131165657;
            expression_2 = 2131165658;
            expression_20 = 2131165659;
            expression_21 = 2131165660;
            expression_22 = 2131165661;
            expression_23 = 2131165662;
            expression_24 = 2131165663;
            expression_25 = 2131165664;
            expression_26 = 2131165665;
            expression_27 = 2131165666;
            expression_28 = 2131165667;
            expression_29 = 2131165668;
            expression_3 = 2131165669;
            expression_30 = 2131165670;
            expression_31 = 2131165671;
            expression_32 = 2131165672;
            expression_33 = 2131165673;
            expression_34 = 2131165674;
            expression_35 = 2131165675;
            expression_36 = 2131165676;
            expression_37 = 2131165677;
            expression_38 = 2131165678;
            expression_39 = 2131165679;
            expression_4 = 2131165680;
            expression_40 = 2131165681;
            expression_41 = 2131165682;
            expression_42 = 2131165683;
            expression_43 = 2131165684;
            expression_44 = 2131165685;
            expression_45 = 2131165686;
            expression_46 = 2131165687;
            expression_47 = 2131165688;
            expression_48 = 2131165689;
            expression_49 = 2131165690;
            expression_5 = 2131165691;
            expression_50 = 2131165692;
            expression_51 = 2131165693;
            expression_52 = 2131165694;
            expression_53 = 2131165695;
            expression_54 = 2131165696;
            expression_55 = 2131165697;
            expression_56 = 2131165698;
            expression_57 = 2131165699;
            expression_58 = 2131165700;
            expression_59 = 2131165701;
            expression_6 = 2131165702;
            expression_60 = 2131165703;
            expression_61 = 2131165704;
            expression_62 = 2131165705;
            expression_63 = 2131165706;
            expression_64 = 2131165707;
            expression_65 = 2131165708;
            expression_66 = 2131165709;
            expression_67 = 2131165710;
            expression_68 = 2131165711;
            expression_69 = 2131165712;
            expression_7 = 2131165713;
            expression_70 = 2131165714;
            expression_71 = 2131165715;
            expression_72 = 2131165716;
            expression_73 = 2131165717;
            expression_74 = 2131165718;
            expression_75 = 2131165719;
            expression_76 = 2131165720;
            expression_77 = 2131165721;
            expression_78 = 2131165722;
            expression_79 = 2131165723;
            expression_8 = 2131165724;
            expression_80 = 2131165725;
            expression_81 = 2131165726;
            expression_82 = 2131165727;
            expression_83 = 2131165728;
            expression_84 = 2131165729;
            expression_85 = 2131165730;
            expression_86 = 2131165731;
            expression_87 = 2131165732;
            expression_88 = 2131165733;
            expression_89 = 2131165734;
            expression_9 = 2131165735;
            expression_90 = 2131165736;
            expression_91 = 2131165737;
            expression_92 = 2131165738;
            expression_93 = 2131165739;
            expression_94 = 2131165740;
            expression_95 = 2131165741;
            expression_96 = 2131165742;
            expression_97 = 2131165743;
            expression_98 = 2131165744;
            expression_99 = 2131165745;
            // The head_ assignments run in name order, not in the order the fields are declared;
            // they skip 2131165753, 2131165760 and 2131165763, which the literal head_nn, head_nv
            // and head_vv hold.
            head_n = 2131165752;
            head_nnn = 2131165754;
            head_nnnn = 2131165755;
            head_nnnv = 2131165756;
            head_nnv = 2131165757;
            head_nnvv = 2131165758;
            head_none = 2131165759;
            head_rtx = 2131165761;
            head_v = 2131165762;
            head_vvn = 2131165764;
            head_vvv = 2131165765;
            head_vvvn = 2131165766;
            // head_vvvv gets 2131165767, the largest head_ value.
            head_vvvv = 2131165767;
        }
    }
    /**
     * Dimensions. The six chat_font_ fields are blank finals set in the static block, and the
     * others are literals.
     */
    public static final class DimenRes {
        /**
         * The chat_font_ fields take 2131099728 to 2131099733 in name order: extra_large,
         * extrem_large, large, medium, small, standard. Stepping by one from chat_font_large
         * (2131099730) therefore reaches chat_font_medium, not a larger size.
         */
        public static final int chat_font_extra_large;
        public static final int chat_font_extrem_large;
        public static final int chat_font_large;
        public static final int chat_font_medium;
        public static final int chat_font_small;
        public static final int chat_font_standard;
        /**
         * default_circle_indicator_radius jumps to 2131099749 from the chat_font_ run, which ends
         * at 2131099733.
         */
        public static final int default_circle_indicator_radius = 2131099749;
        public static final int default_circle_indicator_stroke_width = 2131099750;
        /**
         * default_line_indicator_gap_width, line_width and stroke_width hold 2131099751 to
         * 2131099753.
         */
        public static final int default_line_indicator_gap_width= 2131099751;
        public static final int default_line_indicator_line_width = 2131099752;
        public static final int default_line_indicator_stroke_width = 2131099753;
        /**
         * The eight default_title_indicator_ dimensions take the consecutive values 2131099754 to
         * 2131099761, in name order.
         */
        public static final int default_title_indicator_clip_padding = 2131099754;
        public static final int default_title_indicator_footer_indicator_height = 2131099755;
        public static final int default_title_indicator_footer_indicator_underline_padding = 2131099756;
        public static final int default_title_indicator_footer_line_height = 2131099757;
        public static final int default_title_indicator_footer_padding = 2131099758;
        public static final int default_title_indicator_text_size = 2131099759;
        public static final int default_title_indicator_title_padding = 2131099760;
        public static final int default_title_indicator_top_padding= 2131099761;
        /**
         * header_footer_left_right_padding and header_footer_top_bottom_padding are 2131099768 and
         * 2131099769.
         */
        public static final int header_footer_left_right_padding = 2131099768;
        public static final int header_footer_top_bottom_padding = 2131099769;
        /**
         * indicator_corner_radius, indicator_internal_padding and indicator_right_padding hold
         * 2131099777 to 2131099779.
         */
        public static final int indicator_corner_radius= 2131099777;
        public static final int indicator_internal_padding = 2131099778;
        public static final int indicator_right_padding = 2131099779;
        /**
         * The two upsdk_ dimensions, 2131099831 and 2131099832, are the largest dimension values
         * here.
         */
        public static final int upsdk_dialog_content_size = 2131099831;
        public static final int upsdk_dialog_subtitle_size = 2131099832;

        static {
            // This block assigns the six chat_font_ fields, and it runs only when one of them is
            // first read; reading a literal dimension does not trigger it.
            chat_font_extra_large = 2131099728;
            chat_font_extrem_large = 2131099729;
            chat_font_large = 2131099730;
            chat_font_medium = 2131099731;
            chat_font_small = 2131099732;
            chat_font_standard = 2131099733;
        }
    }

    /**
     * Colors. All fields are literals except font_blue, spilt_line and text_dark_blue, which the
     * static block sets. Values run from 2131034139 to 2131034536 and do not overlap the other
     * holders' ranges, so no color value equals a string, drawable or dimension value here.
     */
    public static final class ColorRes2 {
        /**
         * aliceblue is 2131034139, the smallest color value here.
         */
        public static final int aliceblue = 2131034139;
        public static final int antiquewhite = 2131034140;
        /**
         * app_background and app_background_90 are 2131034141 and 2131034142. The suffix is part
         * of the name, and the two values are consecutive.
         */
        public static final int app_background = 2131034141;
        public static final int app_background_90 = 2131034142;
        public static final int app_desc_color = 2131034143;
        /**
         * aqua holds 2131034145, skipping 2131034144 after app_desc_color's 2131034143.
         */
        public static final int aqua = 2131034145;
        public static final int aquamarine = 2131034146;
        public static final int azure = 2131034147;
        /**
         * beige is 2131034152, four values past azure's 2131034147.
         */
        public static final int beige = 2131034152;
        public static final int bg_blue= 2131034153;
        public static final int bg_progress= 2131034154;
        public static final int bisque = 2131034155;
        /**
         * black to black_90 hold 2131034156, 2131034157, 2131034159, 2131034160, 2131034161,
         * 2131034162 and 2131034163, skipping 2131034158 between black_10 and black_30.
         */
        public static final int black = 2131034156;
        public static final int black_10 = 2131034157;
        public static final int black_30 = 2131034159;
        public static final int black_50 = 2131034160;
        public static final int black_70 = 2131034161;
        public static final int black_85 = 2131034162;
        public static final int black_90 = 2131034163;
        public static final int blanchedalmond = 2131034164;
        public static final int blue = 2131034165;
        /**
         * The 18 blue_big_button_ and blue_small_button_ colors take 2131034166 to 2131034183,
         * each group in the order disable, normal, press and, within each state, bg, border, text.
         */
        public static final int blue_big_button_disable_bg= 2131034166;
        public static final int blue_big_button_disable_border= 2131034167;
        public static final int blue_big_button_disable_text= 2131034168;
        public static final int blue_big_button_normal_bg= 2131034169;
        public static final int blue_big_button_normal_border = 2131034170;
        public static final int blue_big_button_normal_text= 2131034171;
        public static final int blue_big_button_press_bg = 2131034172;
        public static final int blue_big_button_press_border = 2131034173;
        public static final int blue_big_button_press_text = 2131034174;
        public static final int blue_small_button_disable_bg= 2131034175;
        public static final int blue_small_button_disable_border = 2131034176;
        public static final int blue_small_button_disable_text = 2131034177;
        public static final int blue_small_button_normal_bg= 2131034178;
        public static final int blue_small_button_normal_border = 2131034179;
        public static final int blue_small_button_normal_text = 2131034180;
        public static final int blue_small_button_press_bg = 2131034181;
        public static final int blue_small_button_press_border = 2131034182;
        public static final int blue_small_button_press_text = 2131034183;
        public static final int blueviolet = 2131034184;
        public static final int border_black_blue= 2131034185;
        public static final int border_card_color= 2131034186;
        /**
         * brown is 2131034193, seven values past border_card_color's 2131034186.
         */
        public static final int brown = 2131034193;
        public static final int burlywood= 2131034194;
        public static final int button_border = 2131034197;
        public static final int button_click = 2131034198;
        public static final int button_disable = 2131034199;
        public static final int button_file_cancel_click= 2131034200;
        public static final int button_file_cancel_display= 2131034201;
        public static final int button_file_cancel_normal= 2131034202;
        public static final int button_file_click = 2131034203;
        public static final int button_file_display= 2131034204;
        public static final int button_file_normal = 2131034205;
        /**
         * button_press is 2131034208, two values past button_file_normal's 2131034205.
         */
        public static final int button_press = 2131034208;
        public static final int button_text_cancel_display= 2131034209;
        public static final int button_text_cancel_normal= 2131034210;
        public static final int button_text_disable_color= 2131034211;
        public static final int cadetblue = 2131034212;
        /**
         * chartreuse holds 2131034218, six above cadetblue's 2131034212.
         */
        public static final int chartreuse = 2131034218;
        public static final int chat_font = 2131034220;
        public static final int chat_hint = 2131034221;
        public static final int chat_input_bg = 2131034222;
        public static final int chat_input_bg_click = 2131034223;
        public static final int chat_new_msg_bg = 2131034224;
        public static final int chat_new_msg_line= 2131034225;
        public static final int chocolate = 2131034226;
        public static final int clear_free = 2131034227;
        public static final int clear_green= 2131034228;
        public static final int clear_text_yellow= 2131034229;
        public static final int clear_use = 2131034230;
        public static final int clear_yellow = 2131034231;
        public static final int coral = 2131034232;
        public static final int cornflowerblue = 2131034233;
        public static final int cornsilk = 2131034234;
        public static final int crimson = 2131034235;
        public static final int cyan = 2131034236;
        /**
         * The 19 dark colors, from darkblue to darkviolet, hold the consecutive values 2131034237
         * to 2131034255.
         */
        public static final int darkblue = 2131034237;
        public static final int darkcyan = 2131034238;
        public static final int darkgoldenrod = 2131034239;
        public static final int darkgray = 2131034240;
        public static final int darkgreen = 2131034241;
        public static final int darkgrey = 2131034242;
        public static final int darkkhaki = 2131034243;
        public static final int darkmagenta = 2131034244;
        public static final int darkolivegreen = 2131034245;
        public static final int darkorange = 2131034246;
        public static final int darkorchid = 2131034247;
        public static final int darkred = 2131034248;
        public static final int darksalmon = 2131034249;
        public static final int darkseagreen = 2131034250;
        public static final int darkslateblue = 2131034251;
        /**
         * darkslategray (2131034252) and darkslategrey (2131034253) are separate entries, like
         * dimgray and dimgrey (2131034274 and 2131034275).
         */
        public static final int darkslategray = 2131034252;
        public static final int darkslategrey = 2131034253;
        public static final int darkturquoise = 2131034254;
        public static final int darkviolet = 2131034255;
        public static final int data_progress = 2131034256;
        public static final int deeppink = 2131034257;
        public static final int deepskyblue = 2131034258;
        public static final int default_bg_color = 2131034259;
        /**
         * The nine default_*_indicator_*_color fields take 2131034260 to 2131034268.
         */
        public static final int default_circle_indicator_fill_color= 2131034260;
        public static final int default_circle_indicator_page_color= 2131034261;
        public static final int default_circle_indicator_stroke_color= 2131034262;
        public static final int default_line_indicator_selected_color= 2131034263;
        public static final int default_line_indicator_unselected_color= 2131034264;
        public static final int default_title_indicator_footer_color= 2131034265;
        public static final int default_title_indicator_selected_color= 2131034266;
        public static final int default_title_indicator_text_color= 2131034267;
        public static final int default_underline_indicator_selected_color= 2131034268;
        public static final int dialog_button_hint= 2131034269;
        public static final int dimgray = 2131034274;
        public static final int dimgrey = 2131034275;
        public static final int disable_gray = 2131034276;
        public static final int dodgerblue = 2131034277;
        public static final int empty_tip = 2131034278;
        public static final int firebrick = 2131034280;
        public static final int floralwhite = 2131034281;
        /**
         * font_blue is a blank final, 2131034282 from the static block, so it cannot be a case
         * label, unlike font_common (2131034284).
         */
        public static final int font_blue;
        public static final int font_common = 2131034284;
        public static final  int font_multiclient_notification = 2131034285 ;
        public static final  int forestgreen = 2131034288;
        public static final  int fuchsia = 2131034289;
        public static final  int gainsboro = 2131034290;
        public static final  int ghostwhite = 2131034291;
        public static final  int gold = 2131034292;
        public static final  int goldenrod = 2131034293;
        /**
         * gray (2131034294) and grey (2131034298) are four apart, because gray_blue_text, green
         * and greenyellow sort between them.
         */
        public static final  int gray = 2131034294;
        public static final  int gray_blue_text = 2131034295;
        public static final  int green = 2131034296;
        public static final  int greenyellow = 2131034297;
        public static final  int grey = 2131034298;
        public static final  int honeydew = 2131034301;
        public static final  int hotpink = 2131034302;
        public static final  int indianred = 2131034303;
        public static final  int indigo = 2131034304;
        public static final  int ivory = 2131034305;
        public static final  int khaki = 2131034306;
        public static final  int lavender = 2131034307;
        public static final  int lavenderblush = 2131034308;
        public static final  int lawngreen = 2131034309;
        public static final  int lemonchiffon = 2131034310;
        public static final  int lightblue = 2131034311;
        public static final  int lightcoral = 2131034312;
        public static final  int lightcyan = 2131034313;
        public static final  int lightgoldenrodyellow = 2131034314;
        /**
         * lightgray (2131034315), lightgreen (2131034316) and lightgrey (2131034317) follow name
         * order, in which "gree" sorts between "gray" and "grey".
         */
        public static final  int lightgray = 2131034315;
        public static final  int lightgreen = 2131034316;
        public static final  int lightgrey = 2131034317;
        public static final  int lightpink = 2131034318;
        public static final  int lightsalmon = 2131034319;
        public static final  int lightseagreen = 2131034320;
        public static final  int lightskyblue = 2131034321;
        /**
         * lightslategray and lightslategrey hold 2131034322 and 2131034323, and slategray and
         * slategrey further down hold 2131034438 and 2131034439.
         */
        public static final  int lightslategray = 2131034322;
        public static final  int lightslategrey = 2131034323;
        public static final  int lightsteelblue = 2131034324;
        public static final  int lightyellow = 2131034325;
        public static final  int lime = 2131034326;
        public static final  int limegreen = 2131034327;
        public static final  int linen = 2131034328;
        public static final int list_background = 2131034329;
        public static final int list_dialog_spilt_line = 2131034330;
        public static final int list_dialog_text_color = 2131034331;
        public static final int login_input_line = 2131034332;
        /**
         * logo_blue (2131034333) and logo_blue_press (2131034335) skip 2131034334.
         */
        public static final int logo_blue = 2131034333;
        public static final int logo_blue_press = 2131034335;
        public static final  int magenta = 2131034336;
        public static final  int maroon = 2131034337;
        /**
         * mediumaquamarine jumps to 2131034350 from maroon's 2131034337.
         */
        public static final int mediumaquamarine = 2131034350;
        public static final int mediumblue = 2131034351;
        public static final int mediumorchid = 2131034352;
        public static final int mediumpurple = 2131034353;
        public static final int mediumseagreen = 2131034354;
        public static final int mediumslateblue = 2131034355;
        public static final int mediumspringgreen = 2131034356;
        public static final int mediumturquoise = 2131034357;
        public static final int mediumvioletred = 2131034358;
        /**
         * menu_background, menu_background_90 and menu_background_click are 2131034359, 2131034360
         * and 2131034361.
         */
        public static final int menu_background= 2131034359;
        public static final int menu_background_90 = 2131034360;
        public static final int menu_background_click = 2131034361;
        public static final int menu_divider = 2131034362;
        public static final int menu_item_pressed = 2131034363;
        public static final int menu_spilt_line = 2131034364;
        public static final int menu_text = 2131034365;
        public static final int midnightblue = 2131034366;
        public static final int mintcream = 2131034367;
        public static final int mistyrose = 2131034368;
        public static final int moccasin = 2131034369;
        public static final int multiclient_border = 2131034371;
        public static final int multiclient_hint = 2131034372;
        public static final int navajowhite = 2131034373;
        public static final int navy = 2131034374;
        /**
         * none is a color name, 2131034375.
         */
        public static final int none= 2131034375;
        public static final int oldlace = 2131034379;
        public static final int olive = 2131034380;
        public static final int olivedrab = 2131034381;
        public static final int orange = 2131034382;
        public static final int orangered = 2131034383;
        public static final int orchid = 2131034384;
        public static final int org_list_item_divider2= 2131034385;
        public static final int palegoldenrod = 2131034386;
        public static final int palegreen = 2131034387;
        public static final int paleturquoise = 2131034388;
        public static final int palevioletred = 2131034389;
        public static final int papayawhip = 2131034390;
        public static final int peachpuff = 2131034391;
        public static final int peru = 2131034392;
        public static final int pink = 2131034393;
        public static final int plum = 2131034394;
        public static final int powderblue = 2131034395;
        /**
         * purple is 2131034404, nine past powderblue's 2131034395.
         */
        public static final  int purple= 2131034404;
        public static final  int red= 2131034405;
        public static final  int refresh_hint_failed_color = 2131034408;
        public static final  int refresh_hint_success_color= 2131034409;
        public static final  int rosybrown= 2131034412;
        public static final  int royalblue = 2131034413;
        public static final  int saddlebrown = 2131034414;
        public static final  int salmon = 2131034415;
        public static final  int sandybrown = 2131034416;
        public static final  int seagreen = 2131034417;
        public static final  int search_high_light = 2131034419;
        public static final  int seashell = 2131034420;
        public static final  int select_session_person_ok_default_background= 2131034425;
        public static final  int select_session_person_ok_pressed_background= 2131034426;
        public static final  int session_gray = 2131034428;
        public static final  int sienna = 2131034432;
        public static final  int silver= 2131034433;
        public static final  int skyblue = 2131034436;
        public static final  int slateblue = 2131034437;
        public static final  int slategray = 2131034438;
        public static final  int slategrey = 2131034439;
        public static final  int snow = 2131034440;
        /**
         * spilt_line is set to 2131034441 in the static block, between snow (2131034440) and
         * spilt_line_blue (2131034442).
         */
        public static final  int spilt_line;
        public static final  int spilt_line_blue= 2131034442;
        public static final  int springgreen = 2131034444;
        public static final  int steelblue = 2131034445;
        public static final  int system_broadcast_text_color= 2131034452;
        public static final  int tab_bar_background= 2131034453;
        public static final  int tab_bar_text_default = 2131034454;
        public static final  int tab_bar_text_selected= 2131034455;
        public static final  int tab_bg = 2131034456;
        public static final  int tab_color = 2131034457;
        public static final  int tab_color_select = 2131034458;
        public static final  int tab_line= 2131034459;
        public static final  int tan = 2131034460;
        public static final  int teal = 2131034461;
        public static final  int text_black= 2131034462;
        public static final  int text_blue = 2131034463;
        /**
         * text_dark_blue gets 2131034464 in the static block, between text_blue (2131034463) and
         * text_dark_gary (2131034465).
         */
        public static final  int text_dark_blue;
        public static final  int text_dark_gary= 2131034465;
        public static final  int text_dialog_content= 2131034466;
        public static final  int text_gary = 2131034467;
        public static final  int text_green = 2131034470;
        public static final  int text_light_gary = 2131034471;
        public static final  int text_red= 2131034472;
        public static final  int text_white= 2131034473;
        public static final  int thistle = 2131034474;
        public static final  int title_text_color = 2131034475;
        public static final  int tomato = 2131034476;
        public static final  int toolbar_color = 2131034477;
        public static final  int transparent= 2131034480;
        public static final  int transparent_black = 2131034481;
        public static final  int turquoise = 2131034482;
        /**
         * The five upsdk_ colors hold 2131034483 to 2131034487. upsdk_blue_text_007dff is a name
         * only, and its value is 2131034484.
         */
        public static final  int upsdk_black = 2131034483;
        public static final  int upsdk_blue_text_007dff = 2131034484;
        public static final  int upsdk_category_button_select_pressed= 2131034485;
        public static final  int upsdk_category_button_select_stroke= 2131034486;
        public static final  int upsdk_white= 2131034487;
        public static final  int violet = 2131034490;
        /**
         * The eight vpi__ colors take 2131034493 to 2131034500.
         */
        public static final  int vpi__background_holo_dark = 2131034493;
        public static final  int vpi__background_holo_light = 2131034494;
        public static final  int vpi__bright_foreground_disabled_holo_dark= 2131034495;
        public static final  int vpi__bright_foreground_disabled_holo_light= 2131034496;
        public static final  int vpi__bright_foreground_holo_dark = 2131034497;
        public static final  int vpi__bright_foreground_holo_light = 2131034498;
        public static final  int vpi__bright_foreground_inverse_holo_dark= 2131034499;
        public static final  int vpi__bright_foreground_inverse_holo_light= 2131034500;
        public static final  int wheat = 2131034501;
        /**
         * white to white_97 hold 2131034502 to 2131034510, skipping 2131034506 between white_30
         * and white_50.
         */
        public static final  int white = 2131034502;
        public static final  int white_10 = 2131034503;
        public static final  int white_20 = 2131034504;
        public static final  int white_30 = 2131034505;
        public static final  int white_50 = 2131034507;
        public static final  int white_70 = 2131034508;
        public static final  int white_90 = 2131034509;
        public static final  int white_97 = 2131034510;
        /**
         * The nine white_big_button_ colors take 2131034511 to 2131034519 with the same suffix
         * order as blue_big_button_. Each white value is 345 above its blue counterpart; for
         * example, white_big_button_disable_bg is 2131034511 and blue_big_button_disable_bg is
         * 2131034166.
         */
        public static final  int white_big_button_disable_bg= 2131034511;
        public static final  int white_big_button_disable_border= 2131034512;
        public static final  int white_big_button_disable_text= 2131034513;
        public static final  int white_big_button_normal_bg= 2131034514;
        public static final  int white_big_button_normal_border= 2131034515;
        public static final  int white_big_button_normal_text= 2131034516;
        public static final  int white_big_button_press_bg= 2131034517;
        public static final  int white_big_button_press_border= 2131034518;
        public static final  int white_big_button_press_text= 2131034519;
        public static final  int white_chat = 2131034520;
        public static final  int white_click= 2131034521;
        public static final  int white_ee= 2131034523;
        public static final  int white_gray= 2131034524;
        /**
         * whitesmoke (2131034525) sorts after white_gray (2131034524) because '_' (95) precedes
         * 's' (115).
         */
        public static final  int whitesmoke = 2131034525;
        public static final  int yellow = 2131034526;
        /**
         * The ten zxing_ colors hold 2131034527 to 2131034536. These are color identifiers, unlike
         * the StyleableRes zxing_finder_ indices 0 to 3, which share the last parts of their
         * names.
         */
        public static final  int zxing_custom_possible_result_points= 2131034527;
        public static final  int zxing_custom_result_view= 2131034528;
        public static final  int zxing_custom_viewfinder_laser= 2131034529;
        public static final  int zxing_custom_viewfinder_mask= 2131034530;
        public static final  int zxing_possible_result_points= 2131034531;
        public static final  int zxing_result_view= 2131034532;
        public static final  int zxing_status_text= 2131034533;
        public static final  int zxing_transparent= 2131034534;
        public static final  int zxing_viewfinder_laser= 2131034535;
        public static final  int zxing_viewfinder_mask= 2131034536;

        static {
            // The three color blank finals are assigned here, and the first read of any of them
            // runs this block.
            font_blue = 2131034282;
            spilt_line = 2131034441;
            text_dark_blue = 2131034464;
        }
    }

    /**
     * Each int[] lists attribute identifiers, and the int constants after it are positions in that
     * same array, named Array_attribute. A constant must equal the index of its attribute's
     * identifier in its own array. In every array the identifiers rise numerically, and the indices
     * follow that order, not name order. The arrays are the generated R.styleable arrays, because
     * aapt numbers the attributes when it builds R; attributes that a library defines (strokeColor,
     * strokeWidth, the zxing ones) take lower identifiers than the app's own, so the indices that
     * depend on them are taken from R too. The arrays are shared by all readers, and each index
     * constant assumes the elements stay as listed.
     */
    public static final class StyleableRes {

        /**
         * Nine elements, indices 0 to 8. The two small android attribute values come first, then
         * strokeColor and strokeWidth, which the design library defines, then the app's own
         * attributes. vpi_radius (8) is the last and largest.
         */
        public static final  int[] CirclePageIndicator = R.styleable.CirclePageIndicator;

        /**
         * Literal 0. Here orientation comes before background although 'b' sorts before 'o', so
         * these two indices cannot be derived from the names.
         */
        public static final  int CirclePageIndicator_android_orientation = 0;
        /**
         * The android background attribute has index 1 here, 0 in LinePageIndicator and
         * UnderlinePageIndicator, and 2 in TitlePageIndicator. Using this constant on a
         * TitlePageIndicator array would read index 1, the position
         * TitlePageIndicator_android_textColor names.
         */
        public static final  int CirclePageIndicator_android_background = 1;
        /**
         * The centered identifier is at another index in LinePageIndicator, so this constant cannot
         * be used against that array.
         */
        public static final  int CirclePageIndicator_centered = R.styleable.CirclePageIndicator_centered;
        /**
         * fillColor, pageColor, snap and strokeColor take whatever index R gives them, so they
         * move with R when the array changes. The literal indices 0, 1 and 8 in this group do not,
         * and they must be edited by hand to match.
         */
        public static final  int CirclePageIndicator_fillColor = R.styleable.CirclePageIndicator_fillColor;
        public static final  int CirclePageIndicator_pageColor = R.styleable.CirclePageIndicator_pageColor;
        public static final  int CirclePageIndicator_snap = R.styleable.CirclePageIndicator_snap;
        public static final  int CirclePageIndicator_strokeColor = R.styleable.CirclePageIndicator_strokeColor;
        /**
         * strokeWidth is also in LinePageIndicator, at another index.
         */
        public static final  int CirclePageIndicator_strokeWidth = R.styleable.CirclePageIndicator_strokeWidth;
        /**
         * vpi_radius is written as 8 rather than read from R. If R's CirclePageIndicator array is
         * rebuilt with a different layout, this stays 8 while the R-derived neighbours change.
         */
        public static final  int CirclePageIndicator_vpi_radius = 8;
        /**
         * Eight elements. There is no android attribute, so index 0 is cornerRadius, the lowest
         * identifier, which the design library defines.
         */
        public static final  int[] CropOverlayView = R.styleable.CropOverlayView;

        /**
         * All eight CropOverlayView indices are the literals 0 to 7, none read from R, and here
         * the index order matches the alphabetical order of the names.
         */
        public static final  int CropOverlayView_cornerRadius = 0;
        public static final  int CropOverlayView_figureView = 1;
        public static final  int CropOverlayView_guideLines = 2;
        public static final  int CropOverlayView_marginSide = 3;
        public static final  int CropOverlayView_marginTop = 4;
        /**
         * maxWidth (5) comes before minWidth (6). Their names differ only in the second letter,
         * and exchanging them reads the other attribute.
         */
        public static final  int CropOverlayView_maxWidth = 5;
        public static final  int CropOverlayView_minWidth = 6;
        /**
         * Index 7 is the last element.
         */
        public static final  int CropOverlayView_overlayColor = 7;
        /**
         * This is the same array object as R.styleable.LinePageIndicator, not a copy, and its
         * final modifier fixes only the reference. A write to one of its elements would therefore
         * change what every reader sees, including R's readers.
         */
        public static final  int[] LinePageIndicator = R.styleable.LinePageIndicator;

        /**
         * Literal 0: android:background is first here, while CirclePageIndicator puts background
         * at 1.
         */
        public static final  int LinePageIndicator_android_background = 0;
        /**
         * centered, gapWidth, lineWidth, selectedColor and strokeWidth come from R, so only the
         * literal indices in this group, 0 and 6, must be kept matching R by hand.
         */
        public static final  int LinePageIndicator_centered = R.styleable.LinePageIndicator_centered;
        public static final  int LinePageIndicator_gapWidth = R.styleable.LinePageIndicator_gapWidth;
        public static final  int LinePageIndicator_lineWidth = R.styleable.LinePageIndicator_lineWidth;
        /**
         * The selectedColor identifier is also index 12 in TitlePageIndicator and index 4 in
         * UnderlinePageIndicator.
         */
        public static final  int LinePageIndicator_selectedColor = R.styleable.LinePageIndicator_selectedColor;
        public static final  int LinePageIndicator_strokeWidth = R.styleable.LinePageIndicator_strokeWidth;
        /**
         * Index 6, unselectedColor, is the last element.
         */
        public static final  int LinePageIndicator_unselectedColor = 6;
        /**
         * Nineteen consecutive identifiers, so index i holds the first identifier + i.
         */
        public static final  int[] PullToRefresh = R.styleable.PullToRefresh;

        /**
         * PullToRefresh indices 0 to 18 are all literals, and the ptr names run alphabetically
         * from ptrAdapterViewBackground at 0.
         */
        public static final  int PullToRefresh_ptrAdapterViewBackground = 0;
        public static final  int PullToRefresh_ptrAnimationStyle = 1;
        public static final  int PullToRefresh_ptrDrawable = 2;
        /**
         * The four ptrDrawable direction variants take 3 (Bottom), 4 (End), 5 (Start) and 6 (Top)
         * in alphabetical order. Plain ptrDrawable comes before them at 2 because its name is a
         * prefix of theirs.
         */
        public static final  int PullToRefresh_ptrDrawableBottom = 3;
        public static final  int PullToRefresh_ptrDrawableEnd = 4;
        public static final  int PullToRefresh_ptrDrawableStart = 5;
        public static final  int PullToRefresh_ptrDrawableTop = 6;
        public static final  int PullToRefresh_ptrHeaderBackground = 7;
        public static final  int PullToRefresh_ptrHeaderSubTextColor = 8;
        public static final  int PullToRefresh_ptrHeaderTextAppearance = 9;
        public static final  int PullToRefresh_ptrHeaderTextColor = 10;
        public static final  int PullToRefresh_ptrListViewExtrasEnabled = 11;
        /**
         * ptrMode is 12, between ptrListViewExtrasEnabled (11) and ptrOverScroll (13); adding an
         * attribute to the array before it would leave this literal naming the wrong element.
         */
        public static final  int PullToRefresh_ptrMode = 12;
        public static final  int PullToRefresh_ptrOverScroll = 13;
        public static final  int PullToRefresh_ptrRefreshableViewBackground = 14;
        public static final  int PullToRefresh_ptrRotateDrawableWhilePulling = 15;
        public static final  int PullToRefresh_ptrScrollingWhileRefreshingEnabled = 16;
        public static final  int PullToRefresh_ptrShowIndicator = 17;
        /**
         * The last index is 18.
         */
        public static final  int PullToRefresh_ptrSubHeaderTextAppearance = 18;
        public static final  int[] RoundedImageView = R.styleable.RoundedImageView;
        /**
         * RoundedImageView has one android attribute, scaleType, at 0. The app attributes
         * border_color to round_background follow at 1 to 5, with is_oval at 4.
         */
        public static final  int RoundedImageView_android_scaleType = 0;
        public static final  int RoundedImageView_border_color = 1;
        public static final  int RoundedImageView_border_width = 2;
        public static final  int RoundedImageView_corner_radius = 3;
        public static final  int RoundedImageView_is_oval = 4;
        /**
         * Index 5 is the last element.
         */
        public static final  int RoundedImageView_round_background = 5;
        /**
         * TitlePageIndicator is read only through literal indices, 0 to 14, so none of them moves
         * with R.
         */
        public static final  int[] TitlePageIndicator = R.styleable.TitlePageIndicator;

        /**
         * The three android attributes take 0, 1 and 2 in the order textSize, textColor,
         * background, which is not alphabetical. LinePageIndicator_android_background (0) used
         * here would read textSize.
         */
        public static final  int TitlePageIndicator_android_textSize = 0;
        public static final  int TitlePageIndicator_android_textColor = 1;
        public static final  int TitlePageIndicator_android_background = 2;
        /**
         * Index 3, clipPadding, is the first non-android attribute in this array.
         */
        public static final  int TitlePageIndicator_clipPadding = 3;
        /**
         * The footer* attributes take indices 4 to 9, holding consecutive identifiers.
         */
        public static final  int TitlePageIndicator_footerColor = 4;
        /**
         * footerIndicatorHeight (5), footerIndicatorStyle (6) and footerIndicatorUnderlinePadding
         * (7) share a prefix, and confusing one for another shifts the read by one or two
         * positions.
         */
        public static final  int TitlePageIndicator_footerIndicatorHeight = 5;
        public static final  int TitlePageIndicator_footerIndicatorStyle = 6;
        public static final  int TitlePageIndicator_footerIndicatorUnderlinePadding = 7;
        public static final  int TitlePageIndicator_footerLineHeight = 8;
        public static final  int TitlePageIndicator_footerPadding = 9;
        /**
         * linePosition is 10, after the footer indices and before selectedBold. Inserting an
         * attribute before it in the array would leave this literal pointing at the wrong element.
         */
        public static final  int TitlePageIndicator_linePosition = 10;
        /**
         * selectedBold (11) and selectedColor (12) hold consecutive identifiers. Swapping these two
         * indices would read the wrong attribute.
         */
        public static final  int TitlePageIndicator_selectedBold = 11;
        public static final  int TitlePageIndicator_selectedColor = 12;
        /**
         * titlePadding (13) and topPadding (14) come after the selected pair, while clipPadding
         * (3) and footerPadding (9), the other padding attributes, sit at other positions.
         */
        public static final  int TitlePageIndicator_titlePadding = 13;
        /**
         * The last index is 14.
         */
        public static final  int TitlePageIndicator_topPadding = 14;
        /**
         * Five elements, indices 0 to 4. It shares android:background and selectedColor with the
         * Line and Title arrays, at different positions in the Title array.
         */
        public static final  int[] UnderlinePageIndicator = R.styleable.UnderlinePageIndicator;

        /**
         * Literal 0; the four UnderlinePageIndicator indices after it are also literals, 1 to 4,
         * none taken from R.
         */
        public static final  int UnderlinePageIndicator_android_background = 0;
        /**
         * fadeDelay, fadeLength and fades take indices 1 to 3, holding consecutive identifiers.
         */
        public static final  int UnderlinePageIndicator_fadeDelay = 1;
        /**
         * fadeLength is 2 and fades is 3, because uppercase 'L' (76) sorts before lowercase 's'
         * (115). fadeDelay comes first at 1, since 'D' (68) precedes 'L'.
         */
        public static final  int UnderlinePageIndicator_fadeLength = 2;
        public static final  int UnderlinePageIndicator_fades = 3;
        /**
         * Index 4 holds the same identifier as TitlePageIndicator_selectedColor, which is 12.
         */
        public static final  int UnderlinePageIndicator_selectedColor = 4;
        /**
         * Six consecutive identifiers. Index i holds the first identifier + i, and the names also
         * run alphabetically.
         */
        public static final  int[] ViewPagerIndicator = R.styleable.ViewPagerIndicator;
        /**
         * vpiIconPageIndicatorStyle holds position 1 even though StyleableRes has no Icon
         * indicator array, so the Line through Underline styles sit at 2 to 5.
         */
        public static final  int ViewPagerIndicator_vpiCirclePageIndicatorStyle = 0;
        public static final  int ViewPagerIndicator_vpiIconPageIndicatorStyle = 1;
        public static final  int ViewPagerIndicator_vpiLinePageIndicatorStyle = 2;
        public static final  int ViewPagerIndicator_vpiTabPageIndicatorStyle = 3;
        public static final  int ViewPagerIndicator_vpiTitlePageIndicatorStyle = 4;
        public static final  int ViewPagerIndicator_vpiUnderlinePageIndicatorStyle = 5;
        /**
         * The zxing library's styleable, with four elements; the two framing_rect ones are named
         * here.
         */
        public static final  int[] zxing_camera_preview = R.styleable.zxing_camera_preview;
        /**
         * The library numbers framing_rect_width first, so width is index 0 and height index 1.
         */
        public static final  int zxing_camera_preview_zxing_framing_rect_height = R.styleable.zxing_camera_preview_zxing_framing_rect_height;
        /**
         * Unlike zxing_finder's literal indices, both framing_rect indices are read from R, so
         * they follow the library's numbering without hand edits.
         */
        public static final  int zxing_camera_preview_zxing_framing_rect_width = R.styleable.zxing_camera_preview_zxing_framing_rect_width;
        /**
         * Four consecutive identifiers, indices 0 to 3. zxing_view holds the next identifier.
         */
        public static final  int[] zxing_finder = R.styleable.zxing_finder;
        /**
         * zxing_finder's four indices are the literals 0 to 3, in alphabetical order of their
         * names: possible_result_points, result_view, viewfinder_laser, viewfinder_mask.
         */
        public static final  int zxing_finder_zxing_possible_result_points = 0;
        public static final  int zxing_finder_zxing_result_view = 1;
        public static final  int zxing_finder_zxing_viewfinder_laser = 2;
        /**
         * Index 3 is the last element.
         */
        public static final  int zxing_finder_zxing_viewfinder_mask = 3;
        /**
         * zxing_view has one index, the literal 0, so a TypedArray obtained from this array is
         * read only at position 0.
         */
        public static final  int[] zxing_view = R.styleable.zxing_view;
        /**
         * Index 0 holds the identifier that follows zxing_finder's.
         */
        public static final  int zxing_view_zxing_scanner_layout = 0;
    }

    /**
     * One emoji field, a blank final assigned in the static block below; reading it initializes
     * EmojiRes.
     */
    public static final class EmojiRes
    {
        /**
         * Its value, 2130837504, is the smallest number in AppResources, below every color,
         * dimension, drawable, raw and string value.
         */
        public static final int emoji_text;

        static {
            // This is the only assignment in EmojiRes, and Java requires it to happen exactly once
            // here.
            emoji_text = 2130837504;
        }
    }

}
