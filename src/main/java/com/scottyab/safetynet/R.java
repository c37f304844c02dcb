package com.scottyab.safetynet;

public final class R
{

    public static final class attr
    {

        public static final int buttonSize = 2130837561;
        public static final int circleCrop = 2130837569;
        public static final int colorScheme = 2130837583;
        public static final int imageAspectRatio = 2130837633;
        public static final int imageAspectRatioAdjust = 2130837634;
        public static final int scopeUris = 2130837703;
    }

    public static final class color
    {

        public static final int common_google_signin_btn_text_dark = 2130968614;
        public static final int common_google_signin_btn_text_dark_default = 2130968615;
        public static final int common_google_signin_btn_text_dark_disabled = 2130968616;
        public static final int common_google_signin_btn_text_dark_focused = 2130968617;
        public static final int common_google_signin_btn_text_dark_pressed = 2130968618;
        public static final int common_google_signin_btn_text_light = 2130968619;
        public static final int common_google_signin_btn_text_light_default = 2130968620;
        public static final int common_google_signin_btn_text_light_disabled = 2130968621;
        public static final int common_google_signin_btn_text_light_focused = 2130968622;
        public static final int common_google_signin_btn_text_light_pressed = 2130968623;
        public static final int common_google_signin_btn_tint = 2130968624;
    }

    public static final class drawable
    {

        public static final int common_full_open_on_phone = 2131099733;
        public static final int common_google_signin_btn_icon_dark = 2131099734;
        public static final int common_google_signin_btn_icon_dark_focused = 2131099735;
        public static final int common_google_signin_btn_icon_dark_normal = 2131099736;
        public static final int common_google_signin_btn_icon_dark_normal_background = 2131099737;
        public static final int common_google_signin_btn_icon_disabled = 2131099738;
        public static final int common_google_signin_btn_icon_light = 2131099739;
        public static final int common_google_signin_btn_icon_light_focused = 2131099740;
        public static final int common_google_signin_btn_icon_light_normal = 2131099741;
        public static final int common_google_signin_btn_icon_light_normal_background = 2131099742;
        public static final int common_google_signin_btn_text_dark = 2131099743;
        public static final int common_google_signin_btn_text_dark_focused = 2131099744;
        public static final int common_google_signin_btn_text_dark_normal = 2131099745;
        public static final int common_google_signin_btn_text_dark_normal_background = 2131099746;
        public static final int common_google_signin_btn_text_disabled = 2131099747;
        public static final int common_google_signin_btn_text_light = 2131099748;
        public static final int common_google_signin_btn_text_light_focused = 2131099749;
        public static final int common_google_signin_btn_text_light_normal = 2131099750;
        public static final int common_google_signin_btn_text_light_normal_background = 2131099751;
        public static final int googleg_disabled_color_18 = 2131099756;
        public static final int googleg_standard_color_18 = 2131099757;
    }

    public static final class id
    {

        public static final int adjust_height = 2131165204;
        public static final int adjust_width = 2131165205;
        public static final int auto = 2131165209;
        public static final int dark = 2131165246;
        public static final int icon_only = 2131165270;
        public static final int light = 2131165293;
        public static final int none = 2131165316;
        public static final int normal = 2131165317;
        public static final int radio = 2131165329;
        public static final int standard = 2131165369;
        public static final int text = 2131165375;
        public static final int text2 = 2131165376;
        public static final int wide = 2131165393;
        public static final int wrap_content = 2131165395;
    }

    public static final class integer
    {

        public static final int google_play_services_version = 2131230723;
    }

    public static final class string
    {

        public static final int app_name = 2131558465;
        public static final int common_google_play_services_enable_button = 2131558484;
        public static final int common_google_play_services_enable_text = 2131558485;
        public static final int common_google_play_services_enable_title = 2131558486;
        public static final int common_google_play_services_install_button = 2131558487;
        public static final int common_google_play_services_install_text = 2131558488;
        public static final int common_google_play_services_install_title = 2131558489;
        public static final int common_google_play_services_notification_ticker = 2131558490;
        public static final int common_google_play_services_unknown_issue = 2131558491;
        public static final int common_google_play_services_unsupported_text = 2131558492;
        public static final int common_google_play_services_update_button = 2131558493;
        public static final int common_google_play_services_update_text = 2131558494;
        public static final int common_google_play_services_update_title = 2131558495;
        public static final int common_google_play_services_updating_text = 2131558496;
        public static final int common_google_play_services_wear_update_text = 2131558497;
        public static final int common_open_on_phone = 2131558498;
        public static final int common_signin_button_text = 2131558499;
        public static final int common_signin_button_text_long = 2131558500;
    }

    public static final class styleable
    {

        public static final int LoadingImageView[] = {
            0x7f020041, 0x7f020081, 0x7f020082
        };
        public static final int LoadingImageView_circleCrop = 0;
        public static final int LoadingImageView_imageAspectRatio = 1;
        public static final int LoadingImageView_imageAspectRatioAdjust = 2;
        public static final int SignInButton[] = {
            0x7f020039, 0x7f02004f, 0x7f0200c7
        };
        public static final int SignInButton_buttonSize = 0;
        public static final int SignInButton_colorScheme = 1;
        public static final int SignInButton_scopeUris = 2;
    }

}
