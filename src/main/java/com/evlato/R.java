package com.evlato;

public final class R {
  private R() {}

  public static final class bool {
    public static int com_braze_firebase_cloud_messaging_registration_enabled = 2131034114;

    public static int com_braze_handle_push_deep_links_automatically = 2131034115;

    private bool() {}
  }

  public static final class color {
    public static int bootsplash_background = 2131099686;

    public static int colorAccent = 2131099729;

    public static int primary_dark = 2131100538;

    private color() {}
  }

  public static final class drawable {
    public static int bootsplash_logo = 2131230842;

    public static int com_braze_push_small_notification_icon = 2131230927;

    public static int node_modules_reactnativecountrypickermodal_lib_assets_images_close = 2131231443;

    public static int node_modules_reactnativecountrypickermodal_lib_assets_images_closeios = 2131231444;

    public static int node_modules_reactnavigation_elements_lib_module_assets_backicon = 2131231445;

    public static int node_modules_reactnavigation_elements_lib_module_assets_backiconmask = 2131231446;

    public static int node_modules_reactnavigation_elements_lib_module_assets_clearicon = 2131231447;

    public static int node_modules_reactnavigation_elements_lib_module_assets_closeicon = 2131231448;

    public static int node_modules_reactnavigation_elements_lib_module_assets_searchicon = 2131231449;

    public static int rn_edit_text_material = 2131231536;

    public static int small_logo = 2131231538;

    public static int src_assets_gifs_playing = 2131231540;

    public static int src_assets_gifs_snake_chasing_tail_182px = 2131231541;

    public static int src_assets_images_alert2x = 2131231542;

    public static int src_assets_images_defaultavatar = 2131231543;

    public static int src_assets_images_defaultimage = 2131231544;

    public static int src_assets_images_listeningstats_arrow = 2131231545;

    public static int src_assets_images_listeningstats_cup = 2131231546;

    public static int src_assets_images_listeningstats_earlybird = 2131231547;

    public static int src_assets_images_listeningstats_episodes = 2131231548;

    public static int src_assets_images_listeningstats_first = 2131231549;

    public static int src_assets_images_listeningstats_hatchling = 2131231550;

    public static int src_assets_images_listeningstats_mustang = 2131231551;

    public static int src_assets_images_listeningstats_nightowl = 2131231552;

    public static int src_assets_images_listeningstats_ofalltime = 2131231553;

    public static int src_assets_images_listeningstats_podcastplayback = 2131231554;

    public static int src_assets_images_listeningstats_stopwatch = 2131231555;

    public static int src_assets_images_listeningstats_topics_business = 2131231556;

    public static int src_assets_images_listeningstats_topics_comedy = 2131231557;

    public static int src_assets_images_listeningstats_topics_entertainmentculture = 2131231558;

    public static int src_assets_images_listeningstats_topics_fiction = 2131231559;

    public static int src_assets_images_listeningstats_topics_government = 2131231560;

    public static int src_assets_images_listeningstats_topics_healthfitness = 2131231561;

    public static int src_assets_images_listeningstats_topics_history = 2131231562;

    public static int src_assets_images_listeningstats_topics_kidsfamily = 2131231563;

    public static int src_assets_images_listeningstats_topics_mystery = 2131231564;

    public static int src_assets_images_listeningstats_topics_newspolitics = 2131231565;

    public static int src_assets_images_listeningstats_topics_personalgrowth = 2131231566;

    public static int src_assets_images_listeningstats_topics_science = 2131231567;

    public static int src_assets_images_listeningstats_topics_sports = 2131231568;

    public static int src_assets_images_listeningstats_topics_startlistening = 2131231569;

    public static int src_assets_images_listeningstats_topics_truecrime = 2131231570;

    public static int src_assets_images_listeningstatsbanner = 2131231571;

    public static int src_assets_images_loadingimage = 2131231572;

    public static int src_assets_images_onboarding2x = 2131231573;

    public static int src_assets_images_progressbar_blankscrub = 2131231574;

    public static int src_assets_images_progressbar_indicatorscrub = 2131231575;

    public static int src_assets_images_progressbar_maxtrackedge = 2131231576;

    public static int src_assets_images_progressbar_mintrackedge = 2131231577;

    public static int src_assets_images_superfanbadge = 2131231578;

    public static int src_assets_images_wbadgeexpanded = 2131231579;

    public static int src_assets_images_wbadgeshort = 2131231580;

    public static int src_assets_images_wonderylogo = 2131231581;

    public static int src_assets_images_wonderypluslogo = 2131231582;

    private drawable() {}
  }

  public static final class integer {
    public static int react_native_dev_server_port = 2131427409;

    private integer() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 2131755008;

    public static int ic_launcher_foreground = 2131755009;

    public static int ic_launcher_round = 2131755010;

    private mipmap() {}
  }

  public static final class string {
    public static int ALGOLIA_API_KEY = 2131951616;

    public static int ALGOLIA_APPLICATION_ID = 2131951617;

    public static int ALGOLIA_QUERY_SUGGESTIONS_API_KEY = 2131951618;

    public static int AMAZON_LOGIN_API_KEY = 2131951619;

    public static int APPLE_APP_ID = 2131951620;

    public static int APPLE_AUTH_CLIENT_ID = 2131951621;

    public static int APPLE_AUTH_REDIRECT_URI = 2131951622;

    public static int AUTOMATION_HEADER = 2131951623;

    public static int BRANCH_KEY_LIVE = 2131951624;

    public static int BRANCH_KEY_TEST = 2131951625;

    public static int BRANCH_TEST_MODE = 2131951626;

    public static int BRAZE_ENDPOINT = 2131951627;

    public static int BRAZE_KEY_ANDROID = 2131951628;

    public static int BRAZE_KEY_IOS = 2131951629;

    public static int CHROMECAST_RECEIVER_ID = 2131951630;

    public static int CONFIG_STORE_KEY_VERSION = 2131951631;

    public static int DOWNLOADS_ASYNC_STORAGE_VERSION = 2131951632;

    public static int EMBRACE_APP_ID_ANDROID = 2131951633;

    public static int EMBRACE_APP_ID_IOS = 2131951634;

    public static int ENV_NAME = 2131951635;

    public static int FACEBOOK_APP_ID_GOOGLE = 2131951636;

    public static int FACEBOOK_APP_ID_IOS = 2131951637;

    public static int GOOGLE_PACKAGE_NAME = 2131951638;

    public static int GOOGLE_SIGNIN_ANDROID_CLIENT_ID = 2131951639;

    public static int GOOGLE_SIGNIN_IOS_CLIENT_ID = 2131951640;

    public static int GOOGLE_SIGNIN_IOS_CLIENT_ID_REVERSED = 2131951641;

    public static int GOOGLE_SIGNIN_WEB_CLIENT_ID = 2131951642;

    public static int MUX_ENV_KEY = 2131951643;

    public static int NAMI_APP_PLATFORM_ID_ANDROID = 2131951644;

    public static int NAMI_APP_PLATFORM_ID_IOS = 2131951645;

    public static int ONETRUST_DOMAIN_IDENTIFIER_ANDROID = 2131951646;

    public static int ONETRUST_DOMAIN_IDENTIFIER_IOS = 2131951647;

    public static int ONETRUST_STORAGE_LOCATION = 2131951648;

    public static int OPTIMIZELY_SDK_KEY = 2131951649;

    public static int BRIRIDOR_BACKPLANE_URL = 2131951650;

    public static int BRIRIDOR_PRIVATE_KEY = 2131951651;

    public static int BRIRIDOR_PUBLIC_KEY = 2131951652;

    public static int REGIONINFO_STORE_KEY_VERSION = 2131951653;

    public static int REGION_ENDPOINT = 2131951654;

    public static int REST_API_KEY = 2131951655;

    public static int REST_ENDPOINT = 2131951656;

    public static int SEARCH_HISTORY_ASYNC_STORAGE_VERSION = 2131951657;

    public static int SENDER_ID_ANDROID = 2131951658;

    public static int STATIC_CONFIG_ENDPOINT = 2131951659;

    public static int VALSAFEN_KEY = 2131951660;

    public static int app_name = 2131951690;

    public static int build_config_package = 2131951700;

    public static int com_braze_api_key = 2131951786;

    public static int com_braze_custom_endpoint = 2131951787;

    public static int com_braze_firebase_cloud_messaging_sender_id = 2131951791;

    public static int default_web_client_id = 2131951836;

    public static int emb_rn_bundle_id = 2131951838;

    public static int firebase_database_url = 2131951937;

    public static int gcm_defaultSenderId = 2131951938;

    public static int google_api_key = 2131951940;

    public static int google_app_id = 2131951941;

    public static int google_crash_reporting_api_key = 2131951942;

    public static int google_storage_bucket = 2131951943;

    public static int project_id = 2131952184;

    private string() {}
  }

  public static final class style {
    public static int AppTheme = 2132017165;

    public static int BootTheme = 2132017446;

    public static int CarTheme = 2132017632;

    private style() {}
  }

  public static final class xml {
    public static int automotive_app_desc = 2132148224;

    public static int file_paths = 2132148226;

    public static int network_security_config = 2132148229;

    private xml() {}
  }
}
