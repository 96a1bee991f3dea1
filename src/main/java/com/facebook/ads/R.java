package com.facebook.ads;

public final class R {

	public static final class styleable {
		
		public static final int[] RecyclerView = new int[] { 
			android.R.attr.orientation, 
			android.R.attr.descendantFocusability,
			com.facebook.ads.R.attr.layoutManager,
			com.facebook.ads.R.attr.spanCount,
			com.facebook.ads.R.attr.reverseLayout,
			com.facebook.ads.R.attr.stackFromEnd,
			0x7f0100d8,
			0x7f0100d9,
			0x7f0100da,
			0x7f0100db,
			0x7f0100dc
		};
		public static final int RecyclerView_android_descendantFocusability = 1;
		public static final int RecyclerView_android_orientation = 0;
		public static final int RecyclerView_layoutManager = 2;
		public static final int RecyclerView_reverseLayout = 4;
		public static final int RecyclerView_spanCount = 3;
		public static final int RecyclerView_stackFromEnd = 5;
		
		public static final int[] LoadingImageView = {
			R.attr.imageAspectRatioAdjust, R.attr.imageAspectRatio,
			R.attr.circleCrop };
		public static final int LoadingImageView_imageAspectRatioAdjust = 0;
		public static final int LoadingImageView_imageAspectRatio = 1;
		public static final int LoadingImageView_circleCrop = 2;
		
		public static final int[] AdsAttrs = {
			R.attr.adSize,
			R.attr.adSizes,
			R.attr.adUnitId
		};
		public static final int AdsAttrs_adSize = 0;
		public static final int AdsAttrs_adSizes = 1;
		public static final int AdsAttrs_adUnitId = 2;
		
		public static final int[] SignInButton = {
			R.attr.buttonSize,
			R.attr.colorScheme,
			R.attr.scopeUris
		};		
		
		public static final int SignInButton_buttonSize = 0;
		public static final int SignInButton_colorScheme = 1;
		public static final int SignInButton_scopeUris = 2;
	}
	
	public static final class attr {
	
		public static final int adSize = 0x7f010028;
		public static final int adSizes = 0x7f010029;
		public static final int adUnitId = 0x7f01002a;
		public static final int buttonSize					= 0x7f0100ea;
		public static final int circleCrop 					= 0x7f0100cb;
		public static final int imageAspectRatio 			= 0x7f0100ca;
		public static final int imageAspectRatioAdjust 		= 0x7f0100c9;
		public static final int colorScheme  				= 0x7f0100eb;
		public static final int layoutManager 				= 0x7f0100d4;
		public static final int reverseLayout 				= 0x7f0100d6;
		public static final int scopeUris 					= 0x7f0100ec;
		public static final int spanCount 					= 0x7f0100d5;
		public static final int stackFromEnd 				= 0x7f0100d7;
		
	}

	public static final class color {
		public static final int common_google_signin_btn_text_dark_default = 0x7f0c0001;
		public static final int common_google_signin_btn_text_dark_disabled = 0x7f0c0002;
		public static final int common_google_signin_btn_text_dark_focused = 0x7f0c0003;
		public static final int common_google_signin_btn_text_dark_pressed = 0x7f0c0004;
		public static final int common_google_signin_btn_text_light_default = 0x7f0c0005;
		public static final int common_google_signin_btn_text_light_disabled = 0x7f0c0006;
		public static final int common_google_signin_btn_text_light_focused = 0x7f0c0007;
		public static final int common_google_signin_btn_text_light_pressed = 0x7f0c0008;
		public static final int common_google_signin_btn_text_dark = 0x7f0c0065;
		public static final int common_google_signin_btn_text_light = 0x7f0c0066;
	}	
	
	public static final class dimen {
		public static final int item_touch_helper_max_drag_scroll_per_frame = 0x7f090071;
		public static final int item_touch_helper_swipe_escape_max_velocity = 0x7f090072;
		public static final int item_touch_helper_swipe_escape_velocity = 0x7f090073;
	}	
	
	public static final class drawable {
		
		public static final int common_full_open_on_phone = 0x7f020053;
		
		public static final int common_google_signin_btn_icon_dark = 0x7f020054;
		public static final int common_google_signin_btn_icon_dark_focused = 0x7f020055;
		public static final int common_google_signin_btn_icon_dark_normal = 0x7f020056;
		
		public static final int common_google_signin_btn_icon_light = 0x7f020059;
		public static final int common_google_signin_btn_icon_light_focused = 0x7f02005a;
		public static final int common_google_signin_btn_icon_light_normal = 0x7f02005b;
		
		public static final int common_google_signin_btn_text_dark = 0x7f02005d;
		public static final int common_google_signin_btn_text_dark_focused = 0x7f02005e;
		public static final int common_google_signin_btn_text_dark_normal = 0x7f02005f;
		
		public static final int common_google_signin_btn_text_light = 0x7f020062;
		public static final int common_google_signin_btn_text_light_focused = 0x7f020063;
		public static final int common_google_signin_btn_text_light_normal = 0x7f020064;
	}
	
	public static final class id {
		
		public static final int adjust_height = 0x7f0d0041;
		public static final int adjust_width = 0x7f0d0042;
		
		public static final int auto = 0x7f0d004b;
		public static final int dark = 0x7f0d004c;
		public static final int light = 0x7f0d004d;
		
		public static final int icon_only = 0x7f0d0048;
		public static final int standard = 0x7f0d0049;
		public static final int wide = 0x7f0d004a;
		
		public static final int none = 0x7f0d0027;
		public static final int normal = 0x7f0d002b;
		
		public static final int text = 0x7f0d001f;
		public static final int text2 = 0x7f0d0020;
		
		public static final int radio = 0x7f0d0069;
		
		public static final int wrap_content			 		= 0x7f0d0039;
		public static final int item_touch_helper_previous_elevation 	= 0x7f0d0014;
	}
	
	public static final class integer {
		public static final int google_play_services_version = 0x7f0e0003;
	}
	
	public static final class string {
		
		public static final int common_signin_button_text = 0x7f080023;
		public static final int common_signin_button_text_long = 0x7f080024;
		public static final int common_google_play_services_enable_button = 0x7f080013;
		public static final int common_google_play_services_enable_text = 0x7f080014;
		public static final int common_google_play_services_enable_title = 0x7f080015;
		public static final int common_google_play_services_install_button = 0x7f080016;
		public static final int common_google_play_services_install_text = 0x7f080017;
		public static final int common_google_play_services_install_title = 0x7f080018;
		public static final int common_google_play_services_notification_ticker = 0x7f08001a;
		public static final int common_google_play_services_unknown_issue = 0x7f08001b;
		public static final int common_google_play_services_unsupported_text = 0x7f08001c;
		public static final int common_google_play_services_update_button = 0x7f08001d;
		public static final int common_google_play_services_update_text = 0x7f08001e;
		public static final int common_google_play_services_update_title = 0x7f08001f;
		public static final int common_google_play_services_updating_text = 0x7f080020;
		public static final int common_google_play_services_wear_update_text = 0x7f080021;
		public static final int common_open_on_phone = 0x7f080022;
	}
	
	public static final class style {
		public static final int Theme_IAPTheme = 0x7f0a0124;
	}
}
