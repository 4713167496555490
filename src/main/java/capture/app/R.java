package capture.app;

// This file shows one part of the R class: the resource id constants for anim, animator, array,
// attr, bool, color and dimen. The rest of the class is in other files.
public final class R {

    private R() {}

    public static final class anim {
        public static int fadein_up=0x7f01001c;
        public static int fadein_up_slow=0x7f01001d;
        public static int fadeout_down=0x7f01001e;
        public static int fadeout_down_slow=0x7f01001f;
        public static int item_fall_down=0x7f010021;
        public static int layout_fall_down=0x7f010022;
        public static int lip_down=0x7f010027;
        public static int lip_full_up=0x7f010028;
        public static int lip_half_up=0x7f010029;
        public static int no_fade=0x7f010035;
        public static int pulse=0x7f010036;
        public static int scale_down=0x7f010037;
        public static int scale_up=0x7f010038;
        public static int scale_up_down=0x7f010039;
        public static int slideshow_in_up=0x7f01003a;
        public static int slideshow_out_down=0x7f01003b;

        private anim() {}
    }

    public static final class animator {
        public static int fade_in=0x7f020005;
        public static int fade_in_immediate=0x7f020006;
        public static int fade_out=0x7f020007;
        public static int fade_out_immediate=0x7f020008;

        private animator() {}
    }

    public static final class array {
        public static int cast_mini_controller_control_buttons=0x7f030001;

        private array() {}
    }

    public static final class attr {
        public static int activeIcon=0x7f04012b;
        public static int curveBottomAtHeight=0x7f0402ca;
        public static int description=0x7f0402e6;
        public static int direction=0x7f0402ef;
        public static int drawableBottomCompat=0x7f040303;
        public static int drawableEndCompat=0x7f040304;
        public static int drawableStartCompat=0x7f040308;
        public static int drawableTopCompat=0x7f04030b;
        public static int edgeIntersectionAtHeight=0x7f040317;
        public static int endDrawable=0x7f040324;
        public static int header=0x7f0403c1;
        public static int iconBottom=0x7f0403de;
        public static int iconColor=0x7f0403df;
        public static int iconEnd=0x7f0403e0;
        public static int iconStart=0x7f0403e7;
        public static int iconTop=0x7f0403eb;
        public static int icon_spacing=0x7f0403ec;
        public static int inactiveIcon=0x7f040434;
        public static int initialsColor=0x7f040442;
        public static int label=0x7f040472;
        public static int manage=0x7f0404e2;
        public static int nameColor=0x7f040584;
        public static int primary=0x7f0405db;
        public static int standardSettingsItemStyle=0x7f040670;
        public static int translation=0x7f04078c;
        public static int type=0x7f040791;
        public static int vertical=0x7f04079c;
        public static int withName=0x7f0407bf;

        private attr() {}
    }

    public static final class bool {
        public static int com_braze_firebase_cloud_messaging_registration_enabled=0x7f050002;
        public static int config_materialPreferenceIconSpaceReserved=0x7f050003;

        private bool() {}
    }

    public static final class color {
        public static int BackendCard_HighlightBorder=0x7f060000;
        public static int BadgeColor=0x7f060001;
        public static int Black=0x7f060002;
        public static int CaptureBlue100=0x7f060003;
        public static int CaptureBlue200=0x7f060004;
        public static int CaptureBlue300=0x7f060005;
        public static int CaptureBlue400=0x7f060006;
        public static int CaptureBlue50=0x7f060007;
        public static int CaptureBlue500=0x7f060008;
        public static int CaptureBlue500Translucent=0x7f060009;
        public static int CaptureBlue600=0x7f06000a;
        public static int CaptureBlue650=0x7f06000b;
        public static int CaptureBlue700=0x7f06000c;
        public static int CaptureBlue800=0x7f06000d;
        public static int CaptureBlue900=0x7f06000e;
        public static int CaptureDisableGrey=0x7f06000f;
        public static int CaptureEnableGrey=0x7f060010;
        public static int CaptureGreen100=0x7f060011;
        public static int CaptureGreen200=0x7f060012;
        public static int CaptureGreen300=0x7f060013;
        public static int CaptureGreen400=0x7f060014;
        public static int CaptureGreen50=0x7f060015;
        public static int CaptureGreen500=0x7f060016;
        public static int CaptureGreen600=0x7f060017;
        public static int CaptureGreen700=0x7f060018;
        public static int CaptureGreen800=0x7f060019;
        public static int CaptureGreen900=0x7f06001a;
        public static int CaptureGrey100=0x7f06001b;
        public static int CaptureGrey200=0x7f06001c;
        public static int CaptureGrey300=0x7f06001d;
        public static int CaptureGrey400=0x7f06001e;
        public static int CaptureGrey50=0x7f06001f;
        public static int CaptureGrey500=0x7f060020;
        public static int CaptureGrey50Transparent=0x7f060021;
        public static int CaptureGrey550=0x7f060022;
        public static int CaptureGrey600=0x7f060023;
        public static int CaptureGrey600Transparent20=0x7f060024;
        public static int CaptureGrey700=0x7f060025;
        public static int CaptureGrey800=0x7f060026;
        public static int CaptureGrey810=0x7f060027;
        public static int CaptureGrey850=0x7f060028;
        public static int CaptureGrey900=0x7f060029;
        public static int CaptureGrey900Transparent50=0x7f06002a;
        public static int CaptureGrey900Transparent95=0x7f06002b;
        public static int CaptureMagenta100=0x7f06002c;
        public static int CaptureMagenta200=0x7f06002d;
        public static int CaptureMagenta300=0x7f06002e;
        public static int CaptureMagenta400=0x7f06002f;
        public static int CaptureMagenta50=0x7f060030;
        public static int CaptureMagenta500=0x7f060031;
        public static int CaptureMagenta600=0x7f060032;
        public static int CaptureMagenta700=0x7f060033;
        public static int CaptureMagenta800=0x7f060034;
        public static int CaptureMagenta900=0x7f060035;
        public static int CaptureRed=0x7f060036;
        public static int CaptureYellow=0x7f060037;
        public static int Collection_Tutorial_Subtitle=0x7f060038;
        public static int DefaultStatusBarColor=0x7f060039;
        public static int OnboardingGradientBottom2=0x7f06003a;
        public static int OnboardingGradientBottom3=0x7f06003b;
        public static int OnboardingGradientTop2=0x7f06003c;
        public static int OnboardingGradientTop3=0x7f06003d;
        public static int PostLogin_ButtonInactive=0x7f06003e;
        public static int PostLogin_PopupOverlay=0x7f06003f;
        public static int PostLogin_SubscriptionColumnBackgroundColor=0x7f060040;
        public static int PostLogin_SubscriptionColumnTextColor=0x7f060041;
        public static int PostLogin_SubscriptionOutlineTintColor=0x7f060042;
        public static int SlideshowStatusBarColor=0x7f060043;
        public static int TabBarSplash=0x7f060044;
        public static int TelenorBlue=0x7f060045;
        public static int TelenorIDBlue=0x7f060046;
        public static int TelenorIDLogoColor=0x7f060047;
        public static int TelenorID_Background_PrimaryActive=0x7f060048;
        public static int TelenorID_Background_PrimaryDefault=0x7f060049;
        public static int TelenorID_Background_PrimaryDisabled=0x7f06004a;
        public static int TelenorID_Border_SecondaryActive=0x7f06004b;
        public static int TelenorID_Border_SecondaryDefault=0x7f06004c;
        public static int TelenorID_Border_SecondaryDisabled=0x7f06004d;
        public static int TelenorID_Disabled=0x7f06004e;
        public static int TelenorID_Ripple_Primary=0x7f06004f;
        public static int TelenorID_Ripple_Secondary=0x7f060050;
        public static int TelenorLogoColor=0x7f060051;
        public static int TextBuyMoreStorageHeaderColor=0x7f060052;
        public static int TextFreeTrialHeadingColor=0x7f060053;
        public static int TextHint=0x7f060054;
        public static int TextHintWhite=0x7f060055;
        public static int TextLargeTitle=0x7f060056;
        public static int TextLearnMoreColor=0x7f060057;
        public static int TextPrimary=0x7f060058;
        public static int TextPrimaryWhite=0x7f060059;
        public static int TextSecondary=0x7f06005a;
        public static int TextSecondaryWhite=0x7f06005b;
        public static int TextTrialBackgroundColor=0x7f06005c;
        public static int TooltipBackground=0x7f06005d;
        public static int Transparent=0x7f06005e;
        public static int Transparent06=0x7f06005f;
        public static int Transparent20=0x7f060060;
        public static int Transparent24=0x7f060061;
        public static int Transparent40=0x7f060062;
        public static int Transparent50=0x7f060063;
        public static int Transparent54=0x7f060064;
        public static int Transparent60=0x7f060065;
        public static int Transparent75=0x7f060066;
        public static int Transparent87=0x7f060067;
        public static int White=0x7f060068;
        public static int White20=0x7f060069;
        public static int White40=0x7f06006a;
        public static int WhiteTransparent90=0x7f06006b;
        public static int telenorid_label_primary=0x7f0604ed;
        public static int telenorid_label_secondary=0x7f0604ee;
        public static int telenorid_logo_primary=0x7f0604ef;
        public static int telenorid_logo_secondary=0x7f0604f0;
        public static int text_primary_selector=0x7f0604f1;
        public static int text_secondary_selector=0x7f0604f2;

        private color() {}
    }

    public static final class dimen {
        public static int account_large_name_text_size=0x7f070051;
        public static int account_smaller_text_size=0x7f070052;
        public static int activity_horizontal_margin=0x7f070053;
        public static int activity_vertical_margin=0x7f070054;
        public static int album_create_select_padding=0x7f070055;
        public static int album_grid_overlay_margin=0x7f070056;
        public static int album_list_item_min_width=0x7f070057;
        public static int album_list_spacing=0x7f070058;
        public static int album_list_title_bottom_margin=0x7f070059;
        public static int basic_fast_scroller_width=0x7f07005b;
        public static int bottom_button_height=0x7f07005e;
        public static int bottom_sheet_header_height=0x7f07005f;
        public static int bottom_sheet_item_height=0x7f070060;
        public static int burst_photo_item_height=0x7f070063;
        public static int card_corner_radius=0x7f070064;
        public static int card_default_size=0x7f070065;
        public static int card_elevation=0x7f070066;
        public static int card_illustration_margin=0x7f070067;
        public static int card_illustration_size=0x7f070068;
        public static int card_no_updates_padding=0x7f070069;
        public static int card_outer_margin=0x7f07006a;
        public static int comment_user_icon_diameter=0x7f0700b6;
        public static int drill_content_translation=0x7f0700fe;
        public static int drill_toolbar_translation=0x7f0700ff;
        public static int face_cluster_item_offset=0x7f070123;
        public static int fast_scroller_dot_indicator_radius=0x7f070124;
        public static int fast_scroller_full_width=0x7f070125;
        public static int fast_scroller_header_height=0x7f070126;
        public static int fast_scroller_header_inset=0x7f070127;
        public static int fast_scroller_inset=0x7f070128;
        public static int fast_scroller_location_height=0x7f070129;
        public static int fast_scroller_month_height=0x7f07012a;
        public static int fast_scroller_paddingTop=0x7f07012b;
        public static int filter_grid_height=0x7f07012f;
        public static int filter_grid_margin=0x7f070130;
        public static int filter_grid_margin_top=0x7f070131;
        public static int filter_grid_sorting_height=0x7f070132;
        public static int filter_header=0x7f070133;
        public static int filter_offline_height=0x7f070136;
        public static int filter_processing_height=0x7f070137;
        public static int filter_quick_filters_height=0x7f070138;
        public static int filter_section_face_grouping_consent_height=0x7f070139;
        public static int filter_section_face_height=0x7f07013a;
        public static int filter_section_face_max_width=0x7f07013b;
        public static int filter_section_h_padding=0x7f07013c;
        public static int filter_section_header_height=0x7f07013d;
        public static int filter_section_location_height=0x7f07013e;
        public static int filter_section_location_max_width=0x7f07013f;
        public static int filter_section_v_spacing=0x7f070140;
        public static int floating_action_button_diameter=0x7f070141;
        public static int free_up_space_item_offset=0x7f070146;
        public static int free_up_space_trash_icon_height=0x7f070147;
        public static int free_up_space_trash_icon_offset=0x7f070148;
        public static int free_up_space_trash_icon_width=0x7f070149;
        public static int grid_cell_margins=0x7f07014a;
        public static int header_profile_height=0x7f07014b;
        public static int icon_height=0x7f070153;
        public static int icon_height_text=0x7f070154;
        public static int icon_width=0x7f070155;
        public static int icon_width_text=0x7f070156;
        public static int large_navigation_title_text_size=0x7f07015b;
        public static int learn_more_icon_side=0x7f07015c;
        public static int lip_content_max_height=0x7f07015d;
        public static int list_element_double=0x7f07015e;
        public static int list_element_single=0x7f07015f;
        public static int list_element_triple=0x7f070160;
        public static int list_item_text_margin=0x7f070161;
        public static int me_header_circle_margin=0x7f0703ee;
        public static int me_header_circle_margin_top=0x7f0703ef;
        public static int me_header_curve_bottom=0x7f0703f0;
        public static int me_header_curve_top=0x7f0703f1;
        public static int me_header_edit_margin_top=0x7f0703f2;
        public static int me_header_large_circle_diameter=0x7f0703f3;
        public static int me_header_large_circle_radius=0x7f0703f4;
        public static int me_header_profile_photo_diameter=0x7f0703f5;
        public static int me_header_profile_photo_radius=0x7f0703f6;
        public static int me_header_small_circle_diameter=0x7f0703f7;
        public static int me_header_small_circle_radius=0x7f0703f8;
        public static int overlay_margin=0x7f0704e3;
        public static int post_login_extra_setting_margin_side=0x7f0704e4;
        public static int post_login_margin_between=0x7f0704e5;
        public static int post_login_margin_side=0x7f0704e6;
        public static int post_login_margin_top=0x7f0704e7;
        public static int post_login_message_width=0x7f0704e8;
        public static int post_login_outer_margin=0x7f0704e9;
        public static int post_login_outer_margin_top=0x7f0704ea;
        public static int post_login_subscription_column_header_text_size=0x7f0704eb;
        public static int post_login_subscription_column_padding=0x7f0704ec;
        public static int post_login_subscription_column_text_size=0x7f0704ed;
        public static int post_login_text_size=0x7f0704ee;
        public static int post_login_text_size_large=0x7f0704ef;
        public static int post_login_text_size_small=0x7f0704f0;
        public static int post_login_tutorial_illustration_side=0x7f0704f1;
        public static int post_login_wide_message_width=0x7f0704f2;
        public static int radio_button=0x7f0704fc;
        public static int radio_button_description=0x7f0704fd;
        public static int radio_button_name=0x7f0704fe;
        public static int rounded_rect_ripple_padding=0x7f0704ff;
        public static int search_result_item_offset=0x7f070500;
        public static int share_dialog_add_to_album_button_height=0x7f070501;
        public static int share_dialog_button_margin=0x7f070502;
        public static int share_dialog_inner_margin=0x7f070503;
        public static int share_dialog_item_spacing=0x7f070504;
        public static int share_dialog_list_bottom_elevation=0x7f070505;
        public static int share_dialog_list_top_elevation=0x7f070506;
        public static int share_dialog_outer_margin=0x7f070507;
        public static int share_dialog_thumb_diameter=0x7f070508;
        public static int share_element_double=0x7f070509;
        public static int share_element_single=0x7f07050a;
        public static int splash_tab_bar_height=0x7f07050d;
        public static int standard_overscroll_distance=0x7f07050e;
        public static int status_and_toolbar_height=0x7f07050f;
        public static int statusbar_height=0x7f070510;
        public static int tab_container_height=0x7f070511;
        public static int tab_height=0x7f070512;
        public static int tab_width_active=0x7f070513;
        public static int tab_width_inactive=0x7f070514;
        public static int tap_to_continue_height=0x7f070515;
        public static int telenorid_label_text_size=0x7f070516;
        public static int telenorid_padding=0x7f070517;
        public static int toggle_margin_leading=0x7f07051a;
        public static int toggle_margin_trailing=0x7f07051b;
        public static int toolbar_height=0x7f07051c;
        public static int tutorial_horizontal_margin=0x7f070528;
        public static int tutorial_pager_dot_delta_x=0x7f070529;
        public static int tutorial_pager_dot_diameter=0x7f07052a;
        public static int tutorial_pager_slide_in_distance=0x7f07052b;
        public static int user_icon_diameter=0x7f07052c;
        public static int user_icon_height=0x7f07052d;
        public static int user_icon_initials_font_size=0x7f07052e;
        public static int user_icon_overflow_count_font_size=0x7f07052f;
        public static int user_icon_stroke_width=0x7f070530;
        public static int user_icon_width=0x7f070531;

        private dimen() {}
    }

}
