package com.lanvalio.security.libressl;

public final class R
{
	public static final class string
	{
		public static final int abc_action_bar_home_description = 2131624340;
		public static final int abc_action_bar_up_description = 2131624341;
		public static final int abc_action_menu_overflow_description = 2131624342;
		public static final int abc_action_mode_done = 2131624343;
		public static final int abc_activity_chooser_view_see_all = 2131624344;
		public static final int abc_activitychooserview_choose_application = 2131624345;
		public static final int abc_capital_off = 2131624346;
		public static final int abc_capital_on = 2131624347;
		public static final int abc_font_family_body_1_material = 2131624348;
		public static final int abc_font_family_body_2_material = 2131624349;
		public static final int abc_font_family_button_material = 2131624350;
		public static final int abc_font_family_caption_material = 2131624351;
		public static final int abc_font_family_display_1_material = 2131624352;
		public static final int abc_font_family_display_2_material = 2131624353;
		public static final int abc_font_family_display_3_material = 2131624354;
		public static final int abc_font_family_display_4_material = 2131624355;
		public static final int abc_font_family_headline_material = 2131624356;
		public static final int abc_font_family_menu_material = 2131624357;
		public static final int abc_font_family_subhead_material = 2131624358;
		public static final int abc_font_family_title_material = 2131624359;
		public static final int abc_search_hint = 2131624360;
		public static final int abc_searchview_description_clear = 2131624361;
		public static final int abc_searchview_description_query = 2131624362;
		public static final int abc_searchview_description_search = 2131624363;
		public static final int abc_searchview_description_submit = 2131624364;
		public static final int abc_searchview_description_voice = 2131624365;
		public static final int abc_shareactionprovider_share_with = 2131624366;
		public static final int abc_shareactionprovider_share_with_application = 2131624367;
		public static final int abc_toolbar_collapse_description = 2131624368;
		public static final int app_name = 2131624410;
		public static final int libressl_version = 2131624627;
		public static final int search_menu_title = 2131624869;
		public static final int status_bar_notification_info_overflow = 2131624943;
	}
}
