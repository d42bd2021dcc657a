/*
 * Holds drawable resource ids as named int constants, one per image or background, so other code
 * can refer to a drawable by name instead of by raw number. The class only carries values: it has
 * no state to share, no methods and no call order to keep. Each field is a static final int set
 * from a literal, which makes it a compile-time constant. Java copies such values into every class
 * that reads them, so changing a number here only takes effect in callers once they are rebuilt
 * too. Being constants, the fields can also serve as case labels in a switch.
 */
package com.oplus.securitypermission;

/**
 * Drawable resource ids.
 */
public final class R$drawable {

    /**
     * The private constructor keeps anyone from creating an instance, so the constants can only be
     * reached through the class name.
     */
    private R$drawable() {}

    /**
     * The values rise in the same order as the names, but not by one each time, so code must look
     * up each id by name and never work one out from another. Here agenda is 2131231265 and
     * agenda_protected is 2131231266, one apart.
     */
    public static final int agenda = 2131231265;
    public static final int agenda_protected = 2131231266;
    public static final int app_control_center_home_icon = 2131231267;
    public static final int article_risk1 = 2131231268;
    public static final int article_risk2 = 2131231269;
    public static final int article_safe1 = 2131231270;
    public static final int article_safe2 = 2131231271;
    public static final int article_safe3 = 2131231272;
    /**
     * This shows a gap: article_safe3 is 2131231272, yet bg_dash_line is 2131231275, not
     * 2131231273.
     */
    public static final int bg_dash_line = 2131231275;
    public static final int clipboard_management_ic_inner = 2131231284;
    public static final int common_ic_launcher_permission = 2131231285;
    public static final int control_center_ad_tracking_icon = 2131231286;
    public static final int control_center_ic_empty_allowed_app = 2131231287;
    public static final int control_center_no_controlled_info_icon = 2131231288;
    /**
     * The largest jump in the class falls here: control_center_no_controlled_info_icon is
     * 2131231288 and expandable_item_empty is 2131231598, which is 310 higher.
     */
    public static final int expandable_item_empty = 2131231598;
    public static final int fast_scroll_icon = 2131231599;
    /**
     * fastscroll_popup_bg is written without the underscore that fast_scroll_icon has. Any code
     * that builds a name as a string and looks it up must use each spelling exactly as it stands.
     */
    public static final int fastscroll_popup_bg = 2131231600;
    public static final int general = 2131231601;
    public static final int general_protected = 2131231602;
    public static final int ic_apps_empty = 2131231603;
    public static final int ic_dialog_alert_material = 2131231616;
    public static final int ic_empty_block_record = 2131231620;
    public static final int ic_more = 2131231628;
    public static final int ic_perm_device_info = 2131231633;
    public static final int ic_sort = 2131231638;
    /**
     * ic_sort, ic_sort_disabled and ic_sort_normal are three separate ids. Nothing in this class
     * links the plain name to its state variants, so the link exists only in how callers choose
     * among them.
     */
    public static final int ic_sort_disabled = 2131231639;
    public static final int ic_sort_normal = 2131231640;
    public static final int icon_app_control_center = 2131231641;
    public static final int icon_background_white = 2131231642;
    public static final int idle_permission_recycle = 2131231643;
    public static final int introduce_ai_icon = 2131231644;
    public static final int introduce_block_icon = 2131231645;
    public static final int introduce_protect_icon = 2131231646;
    /**
     * The large button backgrounds come as one disabled drawable and a main drawable with normal
     * and pressed variants. Each has its own id: 2131231647 through 2131231650.
     */
    public static final int large_button_bg_disabled = 2131231647;
    public static final int large_main_button_bg = 2131231648;
    public static final int large_main_button_bg_normal = 2131231649;
    public static final int large_main_button_bg_pressed = 2131231650;
    public static final int line = 2131231651;
    public static final int main_circle_bg_green_pic = 2131231660;
    /**
     * The _backup variants are distinct ids, one above their partners: 2131231661 against
     * 2131231660 for green, and 2131231663 against 2131231662 for red.
     */
    public static final int main_circle_bg_green_pic_backup = 2131231661;
    public static final int main_circle_bg_red_pic = 2131231662;
    public static final int main_circle_bg_red_pic_backup = 2131231663;
    public static final int main_circle_wave_green = 2131231664;
    public static final int main_circle_wave_red = 2131231665;
    public static final int main_table_background = 2131231666;
    public static final int main_table_raw_background = 2131231667;
    public static final int menu_ic_add = 2131231678;
    public static final int menu_ic_add_disabled = 2131231679;
    public static final int menu_ic_add_normal = 2131231680;
    public static final int menu_ic_delete = 2131231681;
    /**
     * This constant ends in _disable, while the other menu icons use _disabled. A name built by
     * adding "_disabled" to menu_ic_delete matches no field in this class.
     */
    public static final int menu_ic_delete_disable = 2131231682;
    public static final int menu_ic_delete_normal = 2131231683;
    public static final int menu_ic_information = 2131231684;
    public static final int menu_ic_information_disabled = 2131231685;
    public static final int menu_ic_information_normal = 2131231686;
    public static final int menu_ic_search = 2131231687;
    public static final int menu_ic_search_disabled = 2131231688;
    public static final int menu_ic_search_normal = 2131231689;
    public static final int message = 2131231690;
    public static final int message_protected = 2131231691;
    public static final int oplus_divider = 2131231717;
    public static final int oplus_divider_preference_ex_icon = 2131231718;
    public static final int oplus_divider_preference_normal = 2131231719;
    public static final int oplus_divider_with_padding = 2131231720;
    public static final int oplus_expand_rotate_icon = 2131231721;
    public static final int oplus_group_list_selector_item = 2131231722;
    /**
     * These oplus_menu_ic_search names have their own ids, 2131231723 to 2131231725, apart from
     * menu_ic_search_disabled and menu_ic_search_normal at 2131231688 and 2131231689. Swapping one
     * set for the other changes which drawable is used.
     */
    public static final int oplus_menu_ic_search_disabled = 2131231723;
    public static final int oplus_menu_ic_search_normal = 2131231724;
    public static final int oplus_menu_ic_search_privacy = 2131231725;
    public static final int oplus_snackbar_shape = 2131231726;
    public static final int over_auth_risk = 2131231727;
    public static final int permission_clipboard_icon_control_center = 2131231728;
    public static final int permission_left_top_bottom_item_selector = 2131231729;
    public static final int permission_left_top_item_selector = 2131231730;
    /**
     * The permission_list_ic entries mostly come in _default and _large pairs. Some also carry a
     * control-center form, but the suffix varies between _for_control_center and _control_center,
     * so it cannot be derived from the group name.
     */
    public static final int permission_list_ic_acceleration_default = 2131231731;
    public static final int permission_list_ic_acceleration_large = 2131231732;
    public static final int permission_list_ic_appicon_default = 2131231733;
    public static final int permission_list_ic_bookgroup_default = 2131231734;
    public static final int permission_list_ic_bookgroup_large = 2131231735;
    public static final int permission_list_ic_calendargroup_default = 2131231736;
    /**
     * For calendar, the ids run default 2131231736, for_control_center 2131231737 and large
     * 2131231738. The control-center form sits between the other two.
     */
    public static final int permission_list_ic_calendargroup_for_control_center = 2131231737;
    public static final int permission_list_ic_calendargroup_large = 2131231738;
    public static final int permission_list_ic_callloggroup_default = 2131231739;
    public static final int permission_list_ic_callloggroup_for_control_center = 2131231740;
    public static final int permission_list_ic_callloggroup_large = 2131231741;
    public static final int permission_list_ic_cameragroup_control_center = 2131231742;
    public static final int permission_list_ic_cameragroup_default = 2131231743;
    public static final int permission_list_ic_cameragroup_large = 2131231744;
    public static final int permission_list_ic_contactsgroup_default = 2131231745;
    public static final int permission_list_ic_contactsgroup_for_control_center = 2131231746;
    public static final int permission_list_ic_contactsgroup_large = 2131231747;
    public static final int permission_list_ic_floatwindowgroup_default = 2131231748;
    public static final int permission_list_ic_floatwindowgroup_large = 2131231749;
    /**
     * The location entry puts control_center straight after "location", with no "group", while its
     * partners use locationgroup_default and locationgroup_large.
     */
    public static final int permission_list_ic_location_control_center = 2131231750;
    public static final int permission_list_ic_locationgroup_default = 2131231751;
    public static final int permission_list_ic_locationgroup_large = 2131231752;
    public static final int permission_list_ic_lockscreengroup_default = 2131231753;
    public static final int permission_list_ic_lockscreengroup_large = 2131231754;
    public static final int permission_list_ic_microphonegroup_control_center = 2131231755;
    public static final int permission_list_ic_microphonegroup_default = 2131231756;
    public static final int permission_list_ic_microphonegroup_large = 2131231757;
    public static final int permission_list_ic_nearbydevices_default = 2131231758;
    public static final int permission_list_ic_nearbydevices_large = 2131231759;
    public static final int permission_list_ic_notifications_default = 2131231760;
    public static final int permission_list_ic_notifications_large = 2131231761;
    public static final int permission_list_ic_phonegroup_default = 2131231762;
    public static final int permission_list_ic_phonegroup_large = 2131231763;
    public static final int permission_list_ic_read_clipboard_default = 2131231764;
    public static final int permission_list_ic_read_clipboard_large = 2131231765;
    public static final int permission_list_ic_readappsgroup_control_center = 2131231766;
    public static final int permission_list_ic_readappsgroup_default = 2131231767;
    public static final int permission_list_ic_readappsgroup_large = 2131231768;
    public static final int permission_list_ic_readmediaaural_default = 2131231769;
    public static final int permission_list_ic_readmediaaural_large = 2131231770;
    public static final int permission_list_ic_readmediavisual_default = 2131231771;
    public static final int permission_list_ic_readmediavisual_large = 2131231772;
    public static final int permission_list_ic_sensorsgroup_default = 2131231773;
    public static final int permission_list_ic_sensorsgroup_large = 2131231774;
    /**
     * permission_list_ic_setgroup_default has no _large partner in this class. Code that picks the
     * large form by suffix finds no field for this group.
     */
    public static final int permission_list_ic_setgroup_default = 2131231775;
    public static final int permission_list_ic_shortcut_default = 2131231776;
    public static final int permission_list_ic_shortcut_large = 2131231777;
    public static final int permission_list_ic_smsgroup_default = 2131231778;
    public static final int permission_list_ic_smsgroup_for_control_center = 2131231779;
    public static final int permission_list_ic_smsgroup_large = 2131231780;
    public static final int permission_list_ic_sportgroup_default = 2131231781;
    public static final int permission_list_ic_sportgroup_large = 2131231782;
    public static final int permission_list_ic_storagegroup_default = 2131231783;
    public static final int permission_list_ic_storagegroup_large = 2131231784;
    public static final int permission_list_ic_vpngroup_default = 2131231785;
    public static final int permission_list_ic_vpngroup_large = 2131231786;
    public static final int permission_manager = 2131231787;
    public static final int permission_menu_ic_record_default = 2131231788;
    public static final int phone = 2131231789;
    public static final int privacy_leak_risk = 2131231791;
    /**
     * Each privacy_protect category has a _default and a _protected id, and the _protected id is
     * always one higher: for example, calendar is 2131231792 and 2131231793. privacy_protect_logo
     * at 2131231798 sits between the contacts pair and the sms pair, so the pairs do not follow
     * one fixed stride.
     */
    public static final int privacy_protect_calendar_default = 2131231792;
    public static final int privacy_protect_calendar_protected = 2131231793;
    public static final int privacy_protect_call_default = 2131231794;
    public static final int privacy_protect_call_protected = 2131231795;
    public static final int privacy_protect_contacts_default = 2131231796;
    public static final int privacy_protect_contacts_protected = 2131231797;
    public static final int privacy_protect_logo = 2131231798;
    public static final int privacy_protect_sms_default = 2131231799;
    public static final int privacy_protect_sms_protected = 2131231800;
    public static final int recommend_warning_icon = 2131231801;
    public static final int risk_image = 2131231804;
    public static final int risk_marker = 2131231805;
    public static final int safe_image = 2131231806;
    public static final int safety_marker = 2131231807;
    public static final int scan_finished_marker = 2131231808;
    /**
     * The screen share protection drawables come as numbered pairs with suffixes 1 and 2. The ids
     * follow one another from 2131231809 to 2131231812.
     */
    public static final int screen_share_protect_ic_hide_notification_messages1 = 2131231809;
    public static final int screen_share_protect_ic_hide_notification_messages2 = 2131231810;
    public static final int screen_share_protect_ic_shield_sensitive_applications1 = 2131231811;
    public static final int screen_share_protect_ic_shield_sensitive_applications2 = 2131231812;
    /**
     * Only the left-top background has both a normal and a press shape. The left-top-bottom
     * background has only a press shape here.
     */
    public static final int shape_left_top_bottom_press_background = 2131231814;
    public static final int shape_left_top_normal_background = 2131231815;
    public static final int shape_left_top_press_background = 2131231816;
    public static final int shape_top_tips = 2131231817;
    public static final int special_optimize_empty = 2131231818;
    public static final int special_permission_opt = 2131231819;
    public static final int spinner_background_selector = 2131231820;
    public static final int spinner_item_background_selector = 2131231821;
    /**
     * tool_bar at 2131231835 follows spinner_item_background_selector at 2131231821, a gap of 14.
     */
    public static final int tool_bar = 2131231835;
    /**
     * user_education is the last constant and has the highest value, 2131231838. It is 573 above
     * the first one, agenda, so the constants do not fill every number in that range.
     */
    public static final int user_education = 2131231838;
}
