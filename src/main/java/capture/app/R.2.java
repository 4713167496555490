package capture.app;

public final class R {

  public static final class id {

    private id() {}

    public static int thumb_video_info_container = 2131363185;

    public static int timestamp = 2131363187;

    public static int title = 2131363188;

    public static int titleFirstPage = 2131363190;

    public static int title_text = 2131363193;

    public static int toggle = 2131363195;

    public static int toolbar = 2131363197;

    public static int toolbar_button_abort = 2131363198;

    public static int toolbar_button_add = 2131363199;

    public static int toolbar_button_delete = 2131363200;

    public static int toolbar_button_done = 2131363201;

    public static int toolbar_button_end = 2131363202;

    public static int toolbar_button_end_1 = 2131363203;

    public static int toolbar_button_end_2 = 2131363204;

    public static int toolbar_button_file_objects = 2131363205;

    public static int toolbar_button_filter = 2131363206;

    public static int toolbar_button_highlighted_search = 2131363207;

    public static int toolbar_button_move = 2131363208;

    public static int toolbar_button_overflow = 2131363209;

    public static int toolbar_button_recent_filter = 2131363210;

    public static int toolbar_button_search = 2131363211;

    public static int toolbar_button_select_close = 2131363212;

    public static int toolbar_button_select_delete = 2131363213;

    public static int toolbar_button_select_overflow = 2131363214;

    public static int toolbar_button_select_share = 2131363215;

    public static int toolbar_button_start = 2131363216;

    public static int toolbar_button_up = 2131363217;

    public static int toolbar_foreground = 2131363218;

    public static int toolbar_icon_add = 2131363219;

    public static int toolbar_icon_close = 2131363220;

    public static int toolbar_icon_delete = 2131363221;

    public static int toolbar_icon_end = 2131363222;

    public static int toolbar_icon_end_1 = 2131363223;

    public static int toolbar_icon_end_2 = 2131363224;

    public static int toolbar_icon_file_objects = 2131363225;

    public static int toolbar_icon_filter = 2131363226;

    public static int toolbar_icon_highlighted_search = 2131363227;

    public static int toolbar_icon_overflow = 2131363228;

    public static int toolbar_icon_search = 2131363229;

    public static int toolbar_icon_select_overflow = 2131363230;

    public static int toolbar_icon_share = 2131363231;

    public static int toolbar_icon_start = 2131363232;

    public static int toolbar_icon_up = 2131363233;

    public static int toolbar_select_button_add = 2131363234;

    public static int toolbar_select_button_close = 2131363235;

    public static int toolbar_select_button_delete = 2131363236;

    public static int toolbar_select_count = 2131363237;

    public static int toolbar_text_end = 2131363238;

    public static int toolbar_title = 2131363239;

    public static int toolbar_transition_ripple = 2131363240;

    public static int top_cover = 2131363246;

    public static int top_elevated_view = 2131363247;

    public static int touch_image_view = 2131363248;

    public static int touch_interceptor = 2131363249;

    public static int transparent = 2131363261;

    public static int trial = 2131363262;

    public static int type = 2131363265;

    public static int unlimited_storage_heading = 2131363269;

    public static int up = 2131363270;

    public static int updates_toolbar = 2131363271;

    public static int upload_recycler = 2131363272;

    public static int upload_status_button = 2131363273;

    public static int uploads = 2131363274;

    public static int use_mobile_data = 2131363276;

    public static int use_wifi = 2131363277;

    public static int user_count = 2131363278;

    public static int user_icon = 2131363279;

    public static int user_icon_image = 2131363280;

    public static int user_icon_initials = 2131363281;

    public static int user_icon_name = 2131363282;

    public static int userlist_recyclerview = 2131363283;

    public static int username_label = 2131363284;

    public static int video_control_current_time = 2131363288;

    public static int video_control_length = 2131363289;

    public static int video_control_play = 2131363290;

    public static int video_control_seekbar = 2131363291;

    public static int video_label = 2131363293;

    public static int video_thumbnail = 2131363294;

    public static int video_view = 2131363295;

    public static int view_all_comments = 2131363296;

    public static int view_pager = 2131363298;

    public static int view_toggle_description = 2131363299;

    public static int view_toggle_header = 2131363300;

    public static int view_toggle_root = 2131363301;

    public static int view_toggle_switch = 2131363302;

    public static int webview = 2131363311;

    public static int welcome_toolbar = 2131363312;

    public static int white_cover = 2131363315;

    public static int year = 2131363325;

    public static int yearly_plans = 2131363326;

  }

  public static final class layout {

    private layout() {}

    public static int activity_content_with_overlay = 2131558428;

    public static int activity_downloads = 2131558429;

    public static int activity_logout = 2131558430;

    public static int activity_secret_upload_status = 2131558431;

    public static int activity_tabs = 2131558432;

    public static int activity_toolbar_content = 2131558433;

    public static int activity_uploads = 2131558434;

    public static int bottom_navigaton_button = 2131558435;

    public static int dialog_album_change_name = 2131558479;

    public static int dialog_album_list_filter = 2131558480;

    public static int dialog_album_list_overflow = 2131558481;

    public static int dialog_comments_overflow = 2131558482;

    public static int dialog_set_name = 2131558483;

    public static int fragment_add_owner_and_album_names_overlay = 2131558495;

    public static int fragment_album = 2131558496;

    public static int fragment_album_select_media = 2131558497;

    public static int fragment_collection_grid_view = 2131558498;

    public static int fragment_collection_highlights = 2131558499;

    public static int fragment_collection_tutorial = 2131558500;

    public static int fragment_crop_photo = 2131558501;

    public static int fragment_error = 2131558502;

    public static int fragment_error_detailed = 2131558503;

    public static int fragment_error_detailed_list = 2131558504;

    public static int fragment_error_list = 2131558505;

    public static int fragment_face_clusters = 2131558506;

    public static int fragment_feedback = 2131558507;

    public static int fragment_generic_fullscreen_message_1 = 2131558508;

    public static int fragment_help_me_choose_subscription = 2131558509;

    public static int fragment_in_app_purchase = 2131558510;

    public static int fragment_info = 2131558511;

    public static int fragment_instants_tutorial = 2131558512;

    public static int fragment_licenses = 2131558513;

    public static int fragment_login = 2131558514;

    public static int fragment_mini_cast_controller_tooltip = 2131558515;

    public static int fragment_multi_filter = 2131558516;

    public static int fragment_no_subscription = 2131558517;

    public static int fragment_onboarding = 2131558518;

    public static int fragment_permanent_permission = 2131558519;

    public static int fragment_photos = 2131558520;

    public static int fragment_photos_permissions_info = 2131558521;

    public static int fragment_post_login_allow_access = 2131558522;

    public static int fragment_post_login_choose_subscription = 2131558523;

    public static int fragment_post_login_facial_grouping = 2131558524;

    public static int fragment_post_login_mobile_data = 2131558525;

    public static int fragment_post_login_notification_permission = 2131558526;

    public static int fragment_post_login_subscribe_to_capture = 2131558527;

    public static int fragment_post_login_tutorial = 2131558528;

    public static int fragment_search_debug_details = 2131558529;

    public static int fragment_selectable_share_media = 2131558530;

    public static int fragment_settings_page = 2131558531;

    public static int fragment_share_album = 2131558532;

    public static int fragment_share_dialog_add_to_album = 2131558533;

    public static int fragment_share_dialog_bottomsheet = 2131558534;

    public static int fragment_share_dialog_fullscreen = 2131558535;

    public static int fragment_share_media = 2131558536;

    public static int fragment_sharingoptions = 2131558537;

    public static int fragment_slideshow_album = 2131558538;

    public static int fragment_slideshow_collections = 2131558539;

    public static int fragment_slideshow_photos = 2131558540;

    public static int fragment_splash = 2131558541;

    public static int fragment_storage_breakdown = 2131558542;

    public static int fragment_tab_bar = 2131558543;

    public static int fragment_updates = 2131558544;

    public static int fragment_uploads = 2131558545;

    public static int fragment_user_sunset_fullscreen_message = 2131558546;

    public static int fragment_userlist = 2131558547;

    public static int fragment_welcome = 2131558548;

    public static int holder_album_header = 2131558549;

    public static int holder_backend_card_background_image = 2131558550;

    public static int holder_background_image = 2131558551;

    public static int holder_card_action_with_icon = 2131558552;

    public static int holder_card_action_without_icon = 2131558553;

    public static int holder_card_end_image = 2131558554;

    public static int holder_card_end_image_progress = 2131558555;

    public static int holder_card_illustration = 2131558556;

    public static int holder_card_item = 2131558557;

    public static int holder_card_large_images = 2131558558;

    public static int holder_card_progress_cancel = 2131558559;

    public static int holder_card_section = 2131558560;

    public static int holder_card_service_message_0 = 2131558561;

    public static int holder_card_upload_action = 2131558562;

    public static int holder_card_upload_icon = 2131558563;

    public static int holder_device_folder = 2131558564;

    public static int holder_filter_face = 2131558565;

    public static int holder_filter_location = 2131558566;

    public static int holder_filter_people = 2131558567;

    public static int holder_header_profile = 2131558568;

    public static int holder_no_updates = 2131558569;

    public static int holder_quick_filters = 2131558570;

    public static int holder_secret_upload_item = 2131558571;

    public static int holder_section_header = 2131558572;

    public static int holder_selectable_share_item = 2131558573;

    public static int holder_share_dialog_target = 2131558574;

    public static int holder_sharedialog_create = 2131558575;

    public static int holder_show_and_dismiss = 2131558576;

    public static int holder_slideshow_burst_photo = 2131558577;

    public static int holder_slideshow_live_photo = 2131558578;

    public static int holder_slideshow_video = 2131558579;

    public static int holder_storage_breakdown = 2131558580;

    public static int holder_userlist_dialog = 2131558581;

    public static int include_album_entry_holder_delete = 2131558658;

    public static int include_burst_photo_controls = 2131558659;

    public static int include_button_close = 2131558660;

    public static int include_live_photo_controls = 2131558661;

    public static int include_share_prompt_close = 2131558662;

    public static int include_video_controls = 2131558663;

    public static int instants = 2131558664;

    public static int message_template = 2131558686;

    public static int message_template_feedback = 2131558687;

    public static int message_template_important = 2131558688;

    public static int message_template_rating = 2131558689;

    public static int search_lip = 2131558768;

    public static int search_offline = 2131558769;

    public static int send_button = 2131558773;

    public static int share_dialog_button = 2131558774;

    public static int toolbar_centered = 2131558776;

    public static int toolbar_centered_white = 2131558777;

    public static int toolbar_start_aligned = 2131558778;

    public static int view_about = 2131558779;

    public static int view_album_entry = 2131558780;

    public static int view_album_large_title = 2131558781;

    public static int view_album_list = 2131558782;

    public static int view_album_list_item = 2131558783;

    public static int view_album_search_bar = 2131558784;

    public static int view_album_square = 2131558785;

    public static int view_album_square_video = 2131558786;

    public static int view_beta = 2131558787;

    public static int view_burst_photo_item = 2131558788;

    public static int view_card_failure_item = 2131558789;

    public static int view_choose_subscription = 2131558790;

    public static int view_circular_button = 2131558791;

    public static int view_coffer_move = 2131558792;

    public static int view_coffer_move_photo = 2131558793;

    public static int view_coffer_move_video = 2131558794;

    public static int view_comment = 2131558795;

    public static int view_comment_list = 2131558796;

    public static int view_device_folders = 2131558797;

    public static int view_download_error_item = 2131558798;

    public static int view_empty = 2131558799;

    public static int view_empty_album_list = 2131558800;

    public static int view_empty_timeline = 2131558801;

    public static int view_externalweb = 2131558802;

    public static int view_face_cluster = 2131558803;

    public static int view_fast_scroller_location = 2131558804;

    public static int view_fast_scroller_month = 2131558805;

    public static int view_fast_scroller_year = 2131558806;

    public static int view_filter_section = 2131558807;

    public static int view_free_up_space_categories = 2131558808;

    public static int view_free_up_space_category_item = 2131558809;

    public static int view_free_up_space_selection = 2131558810;

    public static int view_free_up_space_selection_photo = 2131558811;

    public static int view_free_up_space_selection_video = 2131558812;

    public static int view_fullscreen_preview = 2131558813;

    public static int view_gallery_square = 2131558814;

    public static int view_gallery_square_burst = 2131558815;

    public static int view_gallery_square_live = 2131558816;

    public static int view_gallery_square_video = 2131558817;

    public static int view_got_it_rectangle_button = 2131558818;

    public static int view_header_anchor = 2131558819;

    public static int view_help_and_support = 2131558820;

    public static int view_holder_share_app = 2131558821;

    public static int view_holder_userlist_count = 2131558822;

    public static int view_holder_userlist_icon = 2131558823;

    public static int view_holder_userlist_normal = 2131558824;

    public static int view_image_square = 2131558825;

    public static int view_license = 2131558826;

    public static int view_me = 2131558827;

    public static int view_onboarding_page = 2131558828;

    public static int view_photos_header = 2131558829;

    public static int view_photos_large_title = 2131558830;

    public static int view_post_login_subscription_item = 2131558831;

    public static int view_purchase_storage_item = 2131558832;

    public static int view_read_only_album_list = 2131558833;

    public static int view_read_only_user_timeline = 2131558834;

    public static int view_search_result_photo = 2131558835;

    public static int view_select_media = 2131558836;

    public static int view_settings = 2131558837;

    public static int view_standard_settings_item = 2131558838;

    public static int view_status_text = 2131558839;

    public static int view_toggle_text = 2131558840;

    public static int view_tutorial_page = 2131558841;

    public static int view_user_icon = 2131558842;

  }

  public static final class integer {

    private integer() {}

    public static int drill_duration = 2131427337;

    public static int overlay_anim_duration = 2131427407;

    public static int tab_switch_duration = 2131427412;

  }

  public static final class mipmap {

    private mipmap() {}

    public static int ic_launcher = 2131689472;

    public static int ic_launcher_round = 2131689473;

  }

  public static final class raw {

    private raw() {}

    public static int imagesigns = 2131820548;

  }

  public static final class string {

    public static int Account_CoverPhotoChanged = 2131886080;

    public static int Account_ProfilePhotoChanged = 2131886081;

    public static int Account_Profile_SetName = 2131886082;

    public static int Account_SelectCoverPhoto = 2131886083;

    public static int Account_SelectProfilePhoto = 2131886084;

    public static int Activity_Albums_UserAddedToAlbum = 2131886085;

    public static int Activity_Albums_UserAddedToAlbum_MultipleUsers = 2131886086;

    public static int Activity_Albums_UserAddedToAlbum_Single = 2131886087;

    public static int Activity_Albums_UserAddedToUnnamedAlbum = 2131886088;

    public static int Activity_Albums_UserAddedToUnnamedAlbum_MultipleUsers = 2131886089;

    public static int Activity_Albums_UserAddedToUnnamedAlbum_Single = 2131886090;

    public static int Activity_Albums_UserJoinedAlbum = 2131886091;

    public static int Activity_Albums_UserJoinedAlbum_MultipleUsers = 2131886092;

    public static int Activity_Albums_UserJoinedUnnamedAlbum = 2131886093;

    public static int Activity_Albums_UserJoinedUnnamedAlbum_MultipleUsers = 2131886094;

    public static int Activity_Albums_UserJustAddedToAlbum = 2131886095;

    public static int Activity_Albums_UserJustAddedToAlbum_MultipleUsers = 2131886096;

    public static int Activity_Albums_UserJustAddedToAlbum_Single = 2131886097;

    public static int Activity_Albums_UserJustAddedToUnnamedAlbum = 2131886098;

    public static int Activity_Albums_UserJustAddedToUnnamedAlbum_MultipleUsers = 2131886099;

    public static int Activity_Albums_UserJustAddedToUnnamedAlbum_Single = 2131886100;

    public static int Activity_Albums_UserJustJoinedAlbum = 2131886101;

    public static int Activity_Albums_UserJustJoinedAlbum_MultipleUsers = 2131886102;

    public static int Activity_Albums_UserJustJoinedUnnamedAlbum = 2131886103;

    public static int Activity_Albums_UserJustJoinedUnnamedAlbum_MultipleUsers = 2131886104;

    public static int Activity_Albums_UserJustLovedPhoto = 2131886105;

    public static int Activity_Albums_UserLovedPhoto = 2131886106;

    public static int Activity_BackgroundUploading_Header = 2131886107;

    public static int Activity_BackgroundUploading_TurnOn = 2131886108;

    public static int Activity_CopyOld_CopyNow = 2131886109;

    public static int Activity_CopyOld_DescriptionIPad = 2131886110;

    public static int Activity_CopyOld_DescriptionPhone = 2131886111;

    public static int Activity_CopyOld_DescriptionTablet = 2131886112;

    public static int Activity_Failure_Download_Header = 2131886113;

    public static int Activity_Failure_Download_HeaderSingle = 2131886114;

    public static int Activity_Failure_Header = 2131886115;

    public static int Activity_Failure_HeaderSingle = 2131886116;

    public static int Activity_LearnMore = 2131886117;

    public static int Activity_Upload_AutoUploadOff = 2131886118;

    public static int Activity_Upload_ChargeIPad = 2131886119;

    public static int Activity_Upload_ChargePhone = 2131886120;

    public static int Activity_Upload_ChargeTablet = 2131886121;

    public static int Activity_Upload_Checking_1_Item = 2131886122;

    public static int Activity_Upload_Checking_New_Photos = 2131886123;

    public static int Activity_Upload_Checking_X_Items = 2131886124;

    public static int Activity_Upload_Fix = 2131886125;

    public static int Activity_Upload_GetStarted = 2131886126;

    public static int Activity_Upload_ItemsWaiting = 2131886127;

    public static int Activity_Upload_ItemsWaiting_Single = 2131886128;

    public static int Activity_Upload_LatestUpload = 2131886129;

    public static int Activity_Upload_LowBattery = 2131886130;

    public static int Activity_Upload_ManageStorage = 2131886131;

    public static int Activity_Upload_NoConnection = 2131886132;

    public static int Activity_Upload_NoSpace = 2131886133;

    public static int Activity_Upload_NoWifi = 2131886134;

    public static int Activity_Upload_Options = 2131886135;

    public static int Activity_Upload_Photos_Access_Denied = 2131886136;

    public static int Activity_Upload_Preparing = 2131886137;

    public static int Activity_Upload_SpaceUsed = 2131886138;

    public static int Activity_Upload_TurnOn = 2131886139;

    public static int Activity_Upload_UpToDate = 2131886140;

    public static int Activity_Upload_Uploading = 2131886141;

    public static int Activity_Upload_X_Left = 2131886142;

    public static int Activity_Upload_X_Left_Single = 2131886143;

    public static int AddFromCamera_NeedPermission_Header = 2131886144;

    public static int AddFromCamera_NeedPermission_Message = 2131886145;

    public static int AddOwnerAndAlbumNames_AlbumName = 2131886146;

    public static int AddOwnerAndAlbumNames_Description = 2131886147;

    public static int AddOwnerAndAlbumNames_Empty = 2131886148;

    public static int AddOwnerAndAlbumNames_Error = 2131886149;

    public static int AddOwnerAndAlbumNames_FillInYourName = 2131886150;

    public static int AddOwnerAndAlbumNames_GiveYourAlbumName = 2131886151;

    public static int AddOwnerAndAlbumNames_YourName = 2131886152;

    public static int AlbumList_Filter_Label = 2131886153;

    public static int AlbumList_RecentlyDeletedAlbums_Label = 2131886154;

    public static int AlbumList_Sort_Label = 2131886155;

    public static int AlbumList_Sorting_Alphabetically = 2131886156;

    public static int AlbumList_Sorting_Created = 2131886157;

    public static int AlbumList_Sorting_Header = 2131886158;

    public static int AlbumList_Sorting_RecentActivity = 2131886159;

    public static int Album_AddToPhotos = 2131886160;

    public static int Album_AddToPhotosExplained = 2131886161;

    public static int Album_AddToPhotosExplainedPlural = 2131886162;

    public static int Album_AddToPhotosFailed = 2131886163;

    public static int Album_AlreadyAdded = 2131886164;

    public static int Album_ByMe = 2131886165;

    public static int Album_ByOther = 2131886166;

    public static int Album_ChangeName = 2131886167;

    public static int Album_CommentAction = 2131886168;

    public static int Album_CommentCountPlural = 2131886169;

    public static int Album_CommentCountSingular = 2131886170;

  }

}
