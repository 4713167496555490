// Stand-in for the editor SDK's missing part: the R class of the SDK module ly.img.android.pesdk.ui.text_design.
// The SDK's resources are not in the tree (no registry serves the SDK); these ids name no real
// resource and only let the SDK code that EditMediaHelper reaches compile (the editor UI never runs).
package ly.img.android.pesdk.ui.text_design;

public final class R {
    public static final class attr {
        public static final int imgly_text_on_image_color = 0x7f510001;
        public static final int imgly_thumb_handle_color = 0x7f510002;
        public static final int imgly_thumb_handle_has_default_value = 0x7f510003;
        public static final int imgly_thumb_handle_limit_reached_color = 0x7f510004;
        public static final int imgly_time_line_range_color = 0x7f510005;
        public static final int imgly_time_line_range_limit_reached_color = 0x7f510006;
        public static final int imgly_time_line_selected_area_color = 0x7f510007;
        public static final int imgly_tooltip_background_color = 0x7f510008;
    }
    public static final class color {
        public static final int imgly_sprite_handle_line_color = 0x7f550001;
        public static final int imgly_sprite_handle_thumb_color = 0x7f550002;
    }
    public static final class drawable {
        public static final int imgly_icon_add = 0x7f520001;
        public static final int imgly_icon_bgremoval = 0x7f520002;
        public static final int imgly_icon_delete = 0x7f520003;
        public static final int imgly_icon_horizontal_flip = 0x7f520004;
        public static final int imgly_icon_mute_unmute = 0x7f520005;
        public static final int imgly_icon_option_bgremoval = 0x7f520006;
        public static final int imgly_icon_play_pause_option = 0x7f520007;
        public static final int imgly_icon_redo = 0x7f520008;
        public static final int imgly_icon_to_front = 0x7f520009;
        public static final int imgly_icon_tool_adjust = 0x7f52000a;
        public static final int imgly_icon_tool_audio = 0x7f52000b;
        public static final int imgly_icon_tool_brush = 0x7f52000c;
        public static final int imgly_icon_tool_filters = 0x7f52000d;
        public static final int imgly_icon_tool_focus = 0x7f52000e;
        public static final int imgly_icon_tool_frame = 0x7f52000f;
        public static final int imgly_icon_tool_overlay = 0x7f520010;
        public static final int imgly_icon_tool_sticker = 0x7f520011;
        public static final int imgly_icon_tool_text = 0x7f520012;
        public static final int imgly_icon_tool_text_design = 0x7f520013;
        public static final int imgly_icon_tool_transform = 0x7f520014;
        public static final int imgly_icon_tool_trim = 0x7f520015;
        public static final int imgly_icon_tool_video_composition = 0x7f520016;
        public static final int imgly_icon_undo = 0x7f520017;
        public static final int imgly_icon_wait = 0x7f520018;
    }
    public static final class id {
        public static final int currentTime = 0x7f560001;
        public static final int custom_stickers_container = 0x7f560002;
        public static final int duration = 0x7f560003;
        public static final int expandView = 0x7f560004;
        public static final int grid = 0x7f560005;
        public static final int optionList = 0x7f560006;
        public static final int optionRedo = 0x7f560007;
        public static final int optionSound = 0x7f560008;
        public static final int optionUndo = 0x7f560009;
        public static final int optionUnmultiply = 0x7f56000a;
        public static final int optionVideoPlayback = 0x7f56000b;
        public static final int playPauseToggle = 0x7f56000c;
        public static final int quickOptionList = 0x7f56000d;
        public static final int seekBar = 0x7f56000e;
        public static final int title = 0x7f56000f;
        public static final int trimSlider = 0x7f560010;
    }
    public static final class layout {
        public static final int imgly_list_item_activatable_option = 0x7f530001;
        public static final int imgly_list_item_option = 0x7f530002;
        public static final int imgly_list_item_quick_option = 0x7f530003;
        public static final int imgly_list_item_space = 0x7f530004;
        public static final int imgly_list_item_sticker_category = 0x7f530005;
        public static final int imgly_panel_tool_audio_composition = 0x7f530006;
        public static final int imgly_panel_tool_sticker = 0x7f530007;
        public static final int imgly_panel_tool_video_composition = 0x7f530008;
        public static final int imgly_panel_tool_video_trim = 0x7f530009;
    }
    public static final class string {
        public static final int imgly_no_gallery_found = 0x7f540001;
        public static final int imgly_unknown_source_from_gallery = 0x7f540002;
        public static final int pesdk_adjustments_title_name = 0x7f540003;
        public static final int pesdk_brush_title_name = 0x7f540004;
        public static final int pesdk_common_remove_bg = 0x7f540005;
        public static final int pesdk_common_title_aquamarinColor = 0x7f540006;
        public static final int pesdk_common_title_blackColor = 0x7f540007;
        public static final int pesdk_common_title_blueColor = 0x7f540008;
        public static final int pesdk_common_title_goldColor = 0x7f540009;
        public static final int pesdk_common_title_grayColor = 0x7f54000a;
        public static final int pesdk_common_title_greenColor = 0x7f54000b;
        public static final int pesdk_common_title_lightBlueColor = 0x7f54000c;
        public static final int pesdk_common_title_oliveColor = 0x7f54000d;
        public static final int pesdk_common_title_orangeColor = 0x7f54000e;
        public static final int pesdk_common_title_orchidColor = 0x7f54000f;
        public static final int pesdk_common_title_pinkColor = 0x7f540010;
        public static final int pesdk_common_title_pipettableColor = 0x7f540011;
        public static final int pesdk_common_title_purpleColor = 0x7f540012;
        public static final int pesdk_common_title_redColor = 0x7f540013;
        public static final int pesdk_common_title_transparentColor = 0x7f540014;
        public static final int pesdk_common_title_whiteColor = 0x7f540015;
        public static final int pesdk_common_title_yellowColor = 0x7f540016;
        public static final int pesdk_editor_title_name = 0x7f540017;
        public static final int pesdk_filter_title_name = 0x7f540018;
        public static final int pesdk_focus_title_name = 0x7f540019;
        public static final int pesdk_frame_title_name = 0x7f54001a;
        public static final int pesdk_overlay_title_name = 0x7f54001b;
        public static final int pesdk_sticker_button_add = 0x7f54001c;
        public static final int pesdk_sticker_button_bringToFront = 0x7f54001d;
        public static final int pesdk_sticker_button_delete = 0x7f54001e;
        public static final int pesdk_sticker_button_flipH = 0x7f54001f;
        public static final int pesdk_sticker_button_remove_bg = 0x7f540020;
        public static final int pesdk_sticker_category_name_custom = 0x7f540021;
        public static final int pesdk_sticker_title_name = 0x7f540022;
        public static final int pesdk_textDesign_title_name = 0x7f540023;
        public static final int pesdk_text_button_bringToFront = 0x7f540024;
        public static final int pesdk_text_title_name = 0x7f540025;
        public static final int pesdk_transform_title_name = 0x7f540026;
        public static final int vesdk_audio_composition_equal_level = 0x7f540027;
        public static final int vesdk_audio_composition_overlay_level = 0x7f540028;
        public static final int vesdk_audio_composition_title = 0x7f540029;
        public static final int vesdk_audio_composition_title_name = 0x7f54002a;
        public static final int vesdk_audio_composition_video_level = 0x7f54002b;
        public static final int vesdk_trim_current_time = 0x7f54002c;
        public static final int vesdk_trim_duration = 0x7f54002d;
        public static final int vesdk_trim_max_reached = 0x7f54002e;
        public static final int vesdk_trim_min_reached = 0x7f54002f;
        public static final int vesdk_trim_slider_duration = 0x7f540030;
        public static final int vesdk_trim_too_short = 0x7f540031;
        public static final int vesdk_video_composition_title_name = 0x7f540032;
        public static final int vesdk_video_trim_title_name = 0x7f540033;
    }
    public static final class styleable {
        public static final int[] TrimSlider = new int[32];
        public static final int TrimSlider_accelerationOffset = 0;
        public static final int TrimSlider_advancedInformationMode = 1;
        public static final int TrimSlider_autoZoomEnabled = 2;
        public static final int TrimSlider_displayFrameInsteadOfFractionOfSecond = 3;
        public static final int TrimSlider_drawInsideSelectedArea = 4;
        public static final int TrimSlider_drawOutsideSelectedArea = 5;
        public static final int TrimSlider_durationTimeBackgroundColor = 6;
        public static final int TrimSlider_durationTimeTextColor = 7;
        public static final int TrimSlider_interpolateIndicatorColor = 8;
        public static final int TrimSlider_limitReachedColorAnimationTime = 9;
        public static final int TrimSlider_pauseWhenSeeking = 10;
        public static final int TrimSlider_rubberBandOffset = 11;
        public static final int TrimSlider_showTimeInMaxLabel = 12;
        public static final int TrimSlider_showTimeInMinLabel = 13;
        public static final int TrimSlider_targetFrameImageAspect = 14;
        public static final int TrimSlider_timeLineOutsideAlpha = 15;
        public static final int TrimSlider_timeLineRangeBorderThickness = 16;
        public static final int TrimSlider_timeLineRangeCornerRadius = 17;
        public static final int TrimSlider_timeLineRangeThumbColor = 18;
        public static final int TrimSlider_timeLineRangeThumbHasDefaultColor = 19;
        public static final int TrimSlider_timeLineRangeThumbLimitReachedColor = 20;
        public static final int TrimSlider_timeLineRangeThumbMarkColor = 21;
        public static final int TrimSlider_timeLineRangeThumbMarkHeight = 22;
        public static final int TrimSlider_timeLineRangeThumbMarkLimitColor = 23;
        public static final int TrimSlider_timeLineRangeThumbMarkThickness = 24;
        public static final int TrimSlider_timeLineRangeThumbMarkWidth = 25;
        public static final int TrimSlider_timeLineRangeThumbTouchOffset = 26;
        public static final int TrimSlider_timeLineRangeThumbWidth = 27;
        public static final int TrimSlider_timeLineSelectedAreaColor = 28;
        public static final int TrimSlider_timeLineThumbColor = 29;
        public static final int TrimSlider_timeLineThumbWidth = 30;
        public static final int TrimSlider_timeLineThumpPadding = 31;
    }
}
