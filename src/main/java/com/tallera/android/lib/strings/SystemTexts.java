package com.tallera.android.lib.strings;

/**
 * Has only static constants and a private constructor, so it works as a namespace and is never
 * instantiated.
 */
public class SystemTexts {

    /**
     * AR VIEW.
     */
    public static final String AR_GETTING_LOCATION = "ar_getting_location";
    /**
     * The value says "pois" where the name says "points", so search the text tables for
     * "ar_no_pois_found" when editing this entry.
     */
    public static final String AR_NO_POINTS_FOUND = "ar_no_pois_found";
    /**
     * If the text behind a key contains [[0]], [[1]] and similar markers, getString fills them
     * with its arguments in order. A single Map argument fills [[KEY]] markers by key instead.
     */
    public static final String AR_NEAR_POINTS = "ar_near_points";
    public static final String AR_CANNOT_FIND_LOCATION = "ar_cannot_find_location";
    /**
     * The name ends in MSG but the value ends in "message". Match entries by value, as everywhere
     * in this class.
     */
    public static final String AR_GPS_DISABLED_MSG = "ar_gps_disabled_message";
    public static final String AR_CLICK_TO_SHOW = "ar_click_to_show_details";
    public static final String AR_GPS_LATLNG = "ar_location_lat_lng";
    public static final String AR_GPS_ACCURACY = "ar_location_accuracy";

    /**
     * Barcode errors.
     */
    public static final String BARCODE_NOT_PROCESSED_MSG = "barcode_error_msg";
    /**
     * BARCODE_NOT_PROCESSED_MSG above maps to "barcode_error_msg", which does not echo its name.
     * The other barcode keys mirror their names in lower case.
     */
    public static final String BARCODE_APPID_NOT_FOUND_MSG = "barcode_appid_not_found_msg";
    public static final String BARCODE_EFFDOMAIN_NOT_FOUND_MSG = "barcode_effdomain_not_found_msg";
    public static final String BARCODE_NODEID_NOT_FOUND_MSG = "barcode_nodeid_not_found_msg";

    /**
     * AUDIO.
     */
    public static final String AUDIO_LOADING_TITLE = "caudio_loading_title";
    /**
     * Every audio-loading value begins with "caudio_", a letter the constant names lack, so text
     * entries must carry that prefix.
     */
    public static final String AUDIO_LOADING_MSG = "caudio_loading_msg";
    public static final String AUDIO_MISSING_FILE_TITLE = "caudio_missing_file_title";
    public static final String AUDIO_MISSING_FILE_MSG = "caudio_missing_file_message";

    /**
     * OPENINGS.
     */
    public static final String OPENINGS_CHANGE_DATE = "openings_change_date";
    /**
     * OPENINGS_NA and OPENINGS_NOT_AVAILABLE are two separate keys, and each needs its own text in
     * every language.
     */
    public static final String OPENINGS_CLOSED = "openings_closed";
    public static final String OPENINGS_MONDAY = "openings_monday";
    public static final String OPENINGS_TUESDAY = "openings_tuesday";
    public static final String OPENINGS_WEDNESDAY = "openings_wednesday";
    public static final String OPENINGS_THURSDAY = "openings_thursday";
    public static final String OPENINGS_FRIDAY = "openings_friday";
    public static final String OPENINGS_SATURDAY = "openings_saturday";
    public static final String OPENINGS_SUNDAY = "openings_sunday";
    public static final String OPENINGS_NA = "openings_na";
    public static final String OPENINGS_NOT_AVAILABLE = "openings_not_available";
    public static final String OPENINGS_TITLE = "openings_title";
    /**
     * If this text holds a {{timezone}} tag, getString replaces it with the configured offset as a
     * sign, two-digit hours and two-digit minutes. For example, -330 minutes gives absolute 330,
     * then 330/60 = 5 and 330%60 = 30, so the result is "-05:30".
     */
    public static final String OPENINGS_TIMEZONE_INFO = "openings_timezone_info";

    /**
     * Error handling Dialog
     */
    public static final String NO_INTENT_FOUND_MESSAGE = "no_intent_found_message";
    public static final String NO_APP_FOUND_MESSAGE = "no_app_found_message";
    /**
     * The value of DIALOG_ERROR_RETRY_MESSAGE is "dialog_error_retry", without the "_message"
     * ending its name suggests.
     */
    public static final String DIALOG_ERROR = "dialog_error";
    public static final String DIALOG_ERROR_RETRY_MESSAGE = "dialog_error_retry";

    /**
     * Maps unavailable.
     */
    public static final String MAPS_UNAVAILABLE_MSG = "maps_unavailable_msg";
    /**
     * NAVIGATE_ERROR_MSG maps to a value beginning "navigation_", not "navigate_".
     */
    public static final String NAVIGATE_ERROR_MSG = "navigation_error_msg";

    /**
     * Distance unavailable.
     */
    public static final String DISTANCE_UNAVAILABLE = "distance_unavailable";

    /**
     * Application locked.
     */
    public static final String APPLICATION_LOCKED_TITLE = "application_locked_title";
    public static final String APPLICATION_LOCKED_MESSAGE = "application_locked_message";

    /**
     * List Filters
     */
    public static final String FILTER_ALL = "filter_all";
    /**
     * FILTER_ALL has no "list_" prefix, unlike the title key next to it.
     */
    public static final String LIST_FILTER_TITLE = "list_filter_title";

    /**
     * List Sort
     */
    public static final String LIST_SORT_DEFAULT = "list_sort_default";
    /**
     * The *_ALL sort keys are entries apart from the plain AZ, ZA and DISTANCE keys, so each pair
     * needs its own text.
     */
    public static final String LIST_SORT_AZ = "list_sort_az";
    public static final String LIST_SORT_ZA = "list_sort_za";
    public static final String LIST_SORT_DATE = "list_sort_date";
    public static final String LIST_SORT_DISTANCE = "list_sort_distance";
    public static final String LIST_SORT_TITLE = "list_sort_title";
    public static final String LIST_SORT_AZ_ALL = "list_sort_az_all";
    public static final String LIST_SORT_ZA_ALL = "list_sort_za_all";
    public static final String LIST_SORT_DISTANCE_ALL = "list_sort_distance_all";

    /**
     * This key sits outside any header group and is not one of the button keys below.
     */
    public static final String DIALOG_DOWNLOAD = "dialog_download";

    /**
     * Buttons
     */
    public static final String DIALOG_OK = "dialog_ok";
    /**
     * Button labels share the "dialog_" prefix with many message keys in this class, so the prefix
     * alone does not mark a button.
     */
    public static final String DIALOG_CANCEL = "dialog_cancel";
    public static final String DIALOG_CONTINUE = "dialog_continue";
    public static final String DIALOG_YES = "dialog_yes";
    public static final String DIALOG_NO = "dialog_no";
    public static final String DIALOG_SELECT_ACTION = "dialog_select_action";
    public static final String DIALOG_NAVIGATE = "dialog_navigate";
    public static final String DIALOG_COPY = "dialog_copy";
    public static final String DIALOG_CALL = "dialog_call";
    public static final String DIALOG_EMAIL = "dialog_email";
    public static final String DIALOG_SMS = "dialog_sms";
    public static final String DIALOG_WEB = "dialog_web";
    public static final String DIALOG_OPEN_WITH = "dialog_open_with";
    public static final String DIALOG_WALKING = "dialog_walking";
    public static final String DIALOG_DRIVING = "dialog_driving";
    public static final String DIALOG_SAVE = "dialog_save";


    /**
     * Exit application
     */
    public static final String APP_EXIT_TITLE = "exit_application_title";


    /** AUDIO */
    public static final String DIALOG_PAUSE = "dialog_pause";
    /**
     * Playback controls use "dialog_" values, unlike the "caudio_" loading keys in the earlier
     * audio group.
     */
    public static final String DIALOG_STOP = "dialog_stop";
    public static final String DIALOG_PLAYING_AUDIO_TITLE = "dialog_playing_audio";


    /**
     * Connection
     */
    public static final String DIALOG_CONNECTION_UNAVAILABLE_TITLE = "dialog_connection_unavailable_title";
    public static final String DIALOG_CONNECTION_UNAVAILABLE_MESSAGE = "dialog_connection_unavailable_message";
    public static final String DIALOG_CALL_ERROR = "dialog_call_error";

    /**
     * Update content.
     */
    public static final String UPDATE_CONTENT_TITLE = "update_content_title";
    /**
     * The two button-label keys end in "_btntext". The necessary-update key ends in "_msg".
     */
    public static final String UPDATE_CONTENT_MESSAGE = "update_content_message";
    public static final String UPDATE_CONTENT_QUIT_BTNTEXT = "update_content_quit_btntext";
    public static final String UPDATE_CONTENT_UPDATE_BTNTEXT = "update_content_update_btntext";
    public static final String UPDATE_CONTENT_NECESSARY = "update_content_necessary_msg";
    public static final String UPDATE_CONTENT_MESSAGE_DOWNLOADING = "update_content_message_downloading";

    /**
     * Update App
     */
    public static final String UPDATE_APP_TITLE = "update_app_title";
    /**
     * UPDATE_APP_MSG maps to "update_app_message".
     */
    public static final String UPDATE_APP_MSG = "update_app_message";

    /**
     * FORM SENT
     */
    public static final String FORM_NOT_SENT_MSG = "dialog_form_not_sent";
    /**
     * FORM_NOT_SENT_MSG above maps to "dialog_form_not_sent", while the submit progress keys start
     * with "form_submit_".
     */
    public static final String FORM_SUBMIT_SUBMITTING = "form_submit_submitting";
    public static final String FORM_SUBMIT_UPLOADING = "form_submit_uploading";

    /**
     * Map Types list.
     */
    public static final String MAP_TYPE_HYBRID = "map_type_hybrid";
    public static final String MAP_TYPE_NORMAL = "map_type_normal";
    public static final String MAP_TYPE_SATELLITE = "map_type_satellite";
    public static final String MAP_TYPE_TERRAIN = "map_type_terrain";

    /**
     * DATE TYPES
     **/
    public static final String DATE_YMD_SLASH = "date_ymd_slash";
    /**
     * Each date key names a field order (YMD, DMY or MDY) and a separator. Only the slash variant
     * exists for MDY.
     */
    public static final String DATE_YMD_DASH = "date_ymd_dash";
    public static final String DATE_YMD_DOT = "date_ymd_dot";
    public static final String DATE_DMY_SLASH = "date_dmy_slash";
    public static final String DATE_DMY_DASH = "date_dmy_dash";
    public static final String DATE_DMY_DOT = "date_dmy_dot";
    public static final String DATE_MDY_SLASH = "date_mdy_slash";


    /**
     * Time types
     */
    public static final String TIME_12H = "time_12hour";
    public static final String TIME_24H = "time_24hour";

    /**
     * Auth.
     */
    public static final String DIALOG_PASSWORD = "dialog_password";
    public static final String DIALOG_USERNAME = "dialog_username";
    public static final String DIALOG_AUTH_TITLE = "dialog_auth_required_title";

    /**
     * Delete form.
     */
    public static final String DELETE_FORM_TITLE = "delete_form_title";

    /**
     * Units
     */
    public static final String UNITS_METRIC = "units_metric";
    public static final String UNITS_IMPERIAL = "units_imperial";

    /**
     * Settings
     */
    public static final String SETTINGS_CURRENCY = "settings_currency";

    /**
     * Shopping cart.
     */
    public static final String CART_CONFIRM_EMPTY_MSG = "dialog_cart_empty";
    /**
     * Most cart confirmations map to "dialog_cart_" values. CART_ITEM_STATE_MSG,
     * CART_DUPLICATE_ORDER and CART_LOAD_ORDER do not, using "cart_item_state", "dialog_duplicate"
     * and "dialog_load".
     */
    public static final String CART_CONFIRM_SAVE_MSG = "dialog_cart_save";
    public static final String CART_CONFIRM_SEND_MSG = "dialog_cart_send";
    public static final String CART_CONFIRM_SEND_MSG_NO_PRICE = "dialog_cart_send_no_price";
    public static final String CART_UNAVAILABLE_ITEMS_MSG = "dialog_cart_unavailable";
    public static final String CART_REMOVE_UNAVAILABLE_ITEM_MSG = "dialog_cart_item_id_unavailable";
    public static final String CART_ITEM_STATE_MSG = "cart_item_state";
    public static final String CART_DUPLICATE_ORDER = "dialog_duplicate";
    public static final String CART_LOAD_ORDER = "dialog_load";

    /**
     * Client details
     */
    public static final String CLIENT_DETAILS_REQUIRED_MSG = "client_required_empty";
    /**
     * CLIENT_DETAILS_REQUIRED_MSG maps to "client_required_empty", and CLIENT_DELETE_MSG below
     * maps to "dialog_customer_delete", not a "client_" key.
     */
    public static final String CLIENT_COMPANY_ID = "client_company_id";
    public static final String CLIENT_NAME = "client_name";
    public static final String CLIENT_VAT_ID = "client_vat_id";
    public static final String CLIENT_STREET = "client_street";
    public static final String CLIENT_ZIP = "client_zip";
    public static final String CLIENT_CITY = "client_city";
    public static final String CLIENT_STATE = "client_state";
    public static final String CLIENT_COUNTRY = "client_country";
    public static final String CLIENT_PHONE = "client_phone";
    public static final String CLIENT_EMAIL = "client_email";
    public static final String CLIENT_DELETE_MSG = "dialog_customer_delete";
    public static final String CART_CLIENT_NONAME = "cart_client_noname";

    /**
     * Generic others.
     */
    public static final String TEXT_COPIED_MSG = "text_copied_msg";

    /** Searches **/
    public static final String SEARCH_NO_RESULTS = "search_no_results";
    public static final String SEARCH_RESULT_PAGE_TITLE = "search_result_page_title";
    public static final String LIST_SEARCH_TITLE = "list_search_title";

    /**
     * These week-parity keys share the "openings_" prefix but are declared apart from the openings
     * group above.
     */
    public static final String OPENINGS_WEEKS_ALL = "openings_weeks_all";
    public static final String OPENINGS_WEEKS_ALL_EMPTY = "openings_weeks_all_empty";
    public static final String OPENINGS_WEEKS_EVEN = "openings_weeks_even";
    public static final String OPENINGS_WEEKS_ODD = "openings_weeks_odd";

    /**
     * Private so the class cannot be instantiated. Callers use the constants statically.
     */
    private SystemTexts() {
    }
}
