package com.google.vr.widgets.common;

public final class R {
  public static final class color {
    public static final int alignment_marker_color = 0x7f05001b;
    public static final int white_transparent = 0x7f050080;
  }
  public static final class drawable {
    public static final int quantum_ic_cardboard_white_24 = 0x7f070155;
    public static final int quantum_ic_close_white_24 = 0x7f070159;
    public static final int quantum_ic_fullscreen_white_24 = 0x7f070160;
    public static final int quantum_ic_info_white_24 = 0x7f070161;
    public static final int quantum_ic_settings_white_24 = 0x7f070173;
    public static final int rippleable = 0x7f070181;
    public static final int transition = 0x7f070182;
  }
  public static final class dimen {
    public static final int alignment_marker_height = 0x7f06004a;
    public static final int alignment_marker_thickness = 0x7f06004b;
    public static final int button_padding = 0x7f06004c;
    public static final int transition_bottom_bar_height = 0x7f060092;
  }
  public static final class id {
    public static final int back_button = 0x7f080023;
    public static final int control_layout = 0x7f08004e;
    public static final int divider = 0x7f08005a;
    public static final int fullscreen_back_button = 0x7f080065;
    public static final int fullscreen_button = 0x7f080066;
    public static final int info_button = 0x7f08007a;
    public static final int transition_bottom_frame = 0x7f080100;
    public static final int transition_frame = 0x7f080101;
    public static final int transition_icon = 0x7f080102;
    public static final int transition_question_text = 0x7f080103;
    public static final int transition_switch_action = 0x7f080104;
    public static final int transition_text = 0x7f080105;
    public static final int transition_top_frame = 0x7f080106;
    public static final int ui_alignment_marker = 0x7f080107;
    public static final int ui_back_button = 0x7f080108;
    public static final int ui_back_button_holder = 0x7f080109;
    public static final int ui_settings_button = 0x7f08010a;
    public static final int ui_settings_button_holder = 0x7f08010b;
    public static final int vr_mode_button = 0x7f080110;
    public static final int vrwidget_inner_view = 0x7f080111;
  }
  public static final class layout {
    public static final int back_button = 0x7f0b001d;
    public static final int settings_button = 0x7f0b0040;
    public static final int transition_view = 0x7f0b0042;
    public static final int ui_layer = 0x7f0b0043;
    public static final int ui_layer_with_portrait_support = 0x7f0b0044;
    public static final int ui_view_embed = 0x7f0b0045;
  }
  public static final class string {
    public static final int back_button_content_description = 0x7f0e0020;
    public static final int cancel_button = 0x7f0e0021;
    public static final int dialog_button_got_it = 0x7f0e005c;
    public static final int dialog_button_open_help_center = 0x7f0e005d;
    public static final int dialog_message_incompatible_phone = 0x7f0e005e;
    public static final int dialog_message_no_cardboard = 0x7f0e005f;
    public static final int dialog_title = 0x7f0e0060;
    public static final int dialog_title_incompatible_phone = 0x7f0e0061;
    public static final int dialog_title_vr_core_not_enabled = 0x7f0e0062;
    public static final int dialog_title_vr_core_not_installed = 0x7f0e0063;
    public static final int dialog_title_warning = 0x7f0e0064;
    public static final int dialog_vr_core_not_enabled = 0x7f0e0065;
    public static final int dialog_vr_core_not_installed = 0x7f0e0066;
    public static final int go_to_playstore_button = 0x7f0e006b;
    public static final int go_to_vr_listeners_settings_button = 0x7f0e006c;
    public static final int gvr_vr_mode_component = 0x7f0e0071;
    public static final int no_browser_text = 0x7f0e0086;
    public static final int place_your_phone_into_cardboard = 0x7f0e0089;
    public static final int place_your_viewer_into_viewer_format = 0x7f0e008a;
    public static final int settings_button_content_description = 0x7f0e0093;
    public static final int setup_button = 0x7f0e0094;
    public static final int switch_viewer_action = 0x7f0e0096;
    public static final int switch_viewer_prompt = 0x7f0e0097;
  }
  public static final class style {
    public static final int ControlButton = 0x7f0f00a0;
    public static final int GvrDialogTheme = 0x7f0f00a2;
    public static final int NoSystemUI = 0x7f0f00a3;
    public static final int UiButton = 0x7f0f012d;
    public static final int VrActivityTheme = 0x7f0f012e;
  }
}
