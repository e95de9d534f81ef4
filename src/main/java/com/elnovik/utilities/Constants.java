/*
 * Central table of shared literal values: string keys for Bundles, intent extras, events, database
 * tables and JSON fields; integer codes for request codes, view types, errors and modes; time
 * spans in milliseconds; and Unicode direction-control characters. Most members are compile-time
 * constants that other classes read directly, so stored or compared data depends on each exact
 * literal, not on the field name. A few static fields are not final and act as shared global
 * state. Nested ViewTypes, Errors and TableNames group related codes, and adViewTypes is built
 * from ViewTypes values when the class initializes.
 */
package com.elnovik.utilities;

import java.util.Arrays;
import java.util.List;

public class Constants {

    public static final String ABOUT_US_URL = "http://www.aboutapp.example";

    public static final String SUPPORT_EMAIL = "support@aboutapp.example";

    /**
     * The mailto: URI form of SUPPORT_EMAIL is written out as a separate literal, so the two
     * values must be edited together.
     */
    public static final String MAIL_TO = "mailto:support@aboutapp.example";

    //Account network name
    public static final String ELNOVIK_NETWORK_NAME = "Elnovik";


    public static final String ITEM_URL = "item_url";
    /**
     * These labels use spaces and capitals, unlike the snake_case keys around them; anything
     * matching them must use the exact text, including spaces.
     */
    public static final String FLURRY_POS = "Position";
    public static final String FLURRY_PLACEMENT = "Placement";
    public static final String FLURRY_PLACEMENT_ID = "placement id";
    public static final String FLURRY_AD_SERVER = "Server";
    public static final String FLURRY_DFP_REQ = "Ad request";
    public static final String FLURRY_FILLED = "Filled";
    public static final String FLURRY_NETWORK_NAME = "Ad network name";
    public static final String FLURRY_AD_IMP = "Ad impression";
    public static final String FLURRY_TYPE = "Type";
    public static final String FLURRY_SOURCE_UNBLOCKED = "Source unblocked";
    public static final String FLURRY_SOURCE_BLOCKED = "Source blocked";
    public static final String FLURRY_WIDGET_APP_LAUNCH = "Launched from widget";
    public static final String FLURRY_WIDGET_ENABLED = "Widget is enabled";

    public static final String FONT_INCREASE = "font_increase";
    /**
     * Bundle and intent keys: a value put under one of these is found only by the same exact
     * string, so changing a literal loses data saved or passed under the old one.
     */
    public static final String BUNDLE_SERVER_KEY = "bundle_server_key";
    public static final String BUNDLE_PREVIEW_TEXT = "bundle_pre_text";
    public static final String BUNDLE_RELATED_ITEM_ID = "bundle_rel_item_id";
    /**
     * U+202C POP DIRECTIONAL FORMATTING, which closes the embedding most recently opened by RLE or
     * LRE; PDF_STRING holds it as a one-character String.
     */
    public static final char PDF = '\u202c';

    /**
     * The stored key is the literal "toipcs_type" as written; readers must go through this field,
     * not retype the text.
     */
    public static final String TOPIC_TYPE = "toipcs_type";
    public static final String LAYOUT_MODE = "layout_mode";
    public static final String SELECTED_TOPIC = "selected_topic";
    public static final String SELECTED_TAB = "selected_tab";
    public static final String RELATED_TOPICS = "related_topics";
    public static final String SESSION_ID = "session_id";

    /**
     * Image and video layout codes 1 to 4; each is compared by equality, and none is 0.
     */
    public static final int NO_IMAGE = 1;
    public static final int SMALL_IMAGE = 2;
    public static final int LARGE_IMAGE = 3;
    public static final int VIDEO = 4;
    public static final String VIDEO_URI = "video_uri";
    public static final String USER_ACTION = "user_action";
    /**
     * These action codes are whole values, not bit flags: BLOCK | READ_LATER is 3, which equals
     * FAVOURITE_AND_READ_LATER, while BLOCK_AND_READ_LATER is 4.
     */
    public static final int BLOCK = 1;
    public static final int READ_LATER = 2;
    public static final int BLOCK_AND_READ_LATER = 4;
    public static final int FAVOURITE = 0;
    public static final int FAVOURITE_AND_READ_LATER = 3;
    /**
     * Topic list codes 1 to 3. DEFAULT shares -1 with ViewTypes.UNKNOWN, RECYCLER_TYPE_UNKNOWN,
     * Errors.ERROR_UNKNOWN and PERSPECTIVE_DISABLED, so code mixing these groups cannot tell them
     * apart by value.
     */
    public static final int TOPICS_POPULAR = 1;
    public static final int TOPICS_FAVORITE = 2;
    public static final int TOPICS_BLOCKED = 3;
    public static final int DEFAULT = -1;
    public static final String BUNDLE_COMMENT_TYPE = "bundle_comment_type";
    public static final String BUNDLE_COMMENT_POSTDATA = "bundle_comment_postdata";
    public static final String BUNDLE_INFEEDS = "bundle_infeeds";
    public static final String TYPE = "type";
    public static final String TRUE = "true";
    public static final String FALSE = "false";
    public static final String ERROR = "error";
    /**
     * Item field names are mostly camelCase, but FIELD_PARENT_ID is "parent_id"; lookups must use
     * these constants, since the casing differs.
     */
    public static final String FIELD_ITEM_URI = "uri";
    public static final String FIELD_ITEM_IDs = "itemIDs";
    public static final String FIELD_ITEM_ID = "itemID";
    public static final String FIELD_ITEM_HAS_READ = "hasRead";
    public static final String FIELD_ITEM_ASSOCIATED_SOURCE = "associatedSource";
    public static final String FIELD_ITEM_PREVIEW_TEXT = "previewText";
    public static final String FIELD_ITEM_POSITION = "position";
    public static final String FIELD_ITEM_TITLE = "title";
    public static final String FIELD_ITEM_PUBLICATION_DATE = "publicationDate";
    public static final String FIELD_ITEM_IMAGE_URL = "imageURL";
    public static final String FIELD_CLUSTER_ID = "clusterID";
    public static final String FIELD_PARENT_ID = "parent_id";
    public static final String FIELD_CLUSTER_PROMINENCE = "prominence";
    public static final String FIELD_CLUSTER_MAX_ITEM = "maxItemsCount";
    public static final String FIELD_FILED_UNDER_NAME = "_1";
    public static final String FIELD_FILED_UNDER_VALUE = "_2";
    /**
     * JSON member names are read and written as given; a mismatch with the server's spelling makes
     * the lookup miss.
     */
    public static final String JSON_KEY_MORE_IMAGES = "moreImageNames";
    public static final String JSON_KEY_RELATED_ITEMS = "relatedItems";
    public static final String JSON_KEY_THUMBNAIL_URL = "thumbnailUrl";
    public static final String JSON_KEY_CLUSTERS = "clusters";
    /**
     * Singular "cluster" here differs from TableNames.CLUSTERS ("clusters"); the two name
     * different tables and are not interchangeable.
     */
    public static final String TABLE_NAME_ITEMS = "items";
    public static final String TABLE_NAME_CLUSTER = "cluster";
    public static final String TABLE_NAME_FILED_UNDER = "filedUnder";
    public static final String BUNDLE_IS_VIDEO = "bundle_key_is_video";
    /**
     * This field is not final, so any class may reassign it and every later reader sees the new
     * value; its starting value -1 matches ViewTypes.UNKNOWN.
     */
    public static int RECYCLER_TYPE_UNKNOWN = -1;
    public static final String BUNDLE_IDS = "bundle_key_id";
    public static final String BUNDLE_IS_FOLLOWING = "bundle_isfollowing";
    public static final String BUNDLE_TIME = "bundle_time";
    public static final String BUNDLE_USERNAME = "bundle_username";
    public static final String BUNDLE_IMG_URL = "bundle_img_url";
    public static final String BUNDLE_COMMENT = "bundle_comment";
    public static final String BUNDLE_COMMENT_ID = "bundle_comment_id";
    public static final String BUNDLE_COMMENT_CLUSTER_ID = "bundle_comment_cluster_id";
    public static final String BUNDLE_CLUSTER_ID = "bundle_cluster_id";
    public static final String BUNDLE_IN_REPLY_TO = "bundle_in_reply_to_id";
    public static final String BUNDLE_USER_PROFILE = "bundle_up";
    public static final String BUNDLE_IMG_TYPE = "bundle_img_type";
    public static final String BUNDLE_SEARCH_RESULT = "bundle_key_search_result";
    public static final String BUNDLE_USER_ENG_TYPE = "bundle_ug_type";
    public static final String BUNDLE_IS_VISIBLE = "bundle_is_visible";
    public static final String BUNDLE_MAX_RESULTS = "bundle_max_results";
    public static final String BUNDLE_SHOWING_CLUSTER = "bundle_showing_cluster";
    public static final String BUNDLE_FIRST_LOAD = "bundle_first_load";
    public static final String BUNDLE_SHOWING_WEBVIEW = "bundle_showing_webview";
    public static final String BUNDLE_SETTINGS_TAB = "bundle_settings_tab";
    public static final String BUNDLE_SOAPBOX_ENTRIES = "bundle_sp_entries";
    public static final String BUNDLE_SOAPBOX_TYPE = "bundle_sp_entry_type";
    public static final String BUNDLE_LAST_SELECTED_TOPIC = "bundle_last_selected_topic";
    public static final String FROM_NOTIFICATION = "from_notification";
    public static final String FROM_WIDGET = "from_widget";
    public static final String WIDGET_DATA_ALL_NEWS = "widget_data_all_news";
    public static final String WIDGET_DATA_MY_TOPICS = "widget_data_my_topics";
    /**
     * U+200E LEFT-TO-RIGHT MARK, a zero-width character that sets neighbouring neutral characters
     * such as digits and punctuation to left-to-right order.
     */
    public static final char LRM = '\u200e';

    /**
     * Built with Character.toString when the class initializes, so this and the other *_STRING
     * fields are not constant expressions and cannot serve as switch case labels.
     */
    public static final String LRM_STRING = Character.toString(LRM);

    /**
     * U+200F RIGHT-TO-LEFT MARK, the right-to-left counterpart of LRM.
     */
    public static final char RLM = '\u200f';

    public static final String RLM_STRING = Character.toString(RLM);

    public static final String PDF_STRING = Character.toString(PDF);

    public static final String BUNDLE_NETWORK_NAME = "bundle_network_name";
    public static final String BUNDLE_DISPLAY_NAME = "bundle_display_name";
    public static final String BUNDLE_TOTAL_FETCHED = "bundle_total_fetched";
    public static final String BUNDLE_TOTAL_FETCHED_FILTERED = "bundle_total_fetched_filtered";
    public static final String BUNDLE_DONE_LOADING = "bundle_done_loading";
    /**
     * Event names are matched by their string value; case differs between groups (lowercase here,
     * upper case for the EVENT_IAB_* and similar), so the literal must be copied exactly.
     */
    public static final String EVENT_NEW_COMMUNITY_ENTRY = "event_new_community_entry";
    public static final String EVENT_COMMENT_COUND_CHANGED = "event_cmt_cnt";
    public static final String EVENT_BLOCK = "event_block";
    public static final String EVENT_BLOCK_SOURCE = "blocked_source";
    public static final String EVENT_BLOCK_TOPIC = "topic_block";
    public static final String EVENT_UNBLOCK_SOURCE = "unblock_source";
    public static final String EVENT_IAB_TRIAL_STARTED = "EVENT_IAB_TRIAL_STARTED";
    public static final String EVENT_IAB_AD_REMOVAL_PURCHASED = "EVENT_AD_REMOVAL_PURCHASED";
    public static final String EVENT_FONT_SIZE_CHANGED = "event_font";
    public static final String EVENT_REMOVE_GROW_ITEM = "event_remove_gi";
    /**
     * The value "EVENT_ITEM_TAGGED" differs from the field name, so listeners matching on the raw
     * string must use the value, not the name.
     */
    public static final String EVENT_READ_ITEM_TAGGED = "EVENT_ITEM_TAGGED";

    public static final String EVENT_READ_ITEM_CHANGED = "EVENT_READ_ITEM_CHANGED";
    public static final String EVENT_USER_PROFILE_DATA = "EVENT_UP_DATA";

    public static final String EVENT_TOPICS_CHANGED = "event_topics_changed";
    public static final String EVENT_LIST_MODE_CHANGED = "event_list_mode";
    public static final String EVENT_LANGUAGE_CHANGED = "event_language_changed";
    public static final String EVENT_PERSPECTIVE_CHANGED = "event_perspective_changed";

    public static final String EVENT_SOURCES_CHANGED = "event_sources_changed";
    public static final String EVENT_ADS_FREE_FETCHED = "EVENT_ADS_FREE_FETCHED";
    public static final String EVENT_ADS_FREE_CHANGED = "EVENT_ADSFREE_CHANGED";
    public static final String EVENT_INTERSTITIAL_LOADER_CHANGE = "EVENT_INTERSTITIAL_LOADER_CHANGE";
    public static final String EXTRA_OPEN_MY_TOPICS = "open_my_topics";
    /**
     * Request codes 100 and 101 stay clear of the single-digit request codes below, so a result
     * handler can tell them apart.
     */
    public static final int SEND_FEEDBACK_INTENT = 100;
    public static final int SUGGEST_SOURCE_INTENT = 101;
    public static final String BUNDLE_COLLAPSE_KEY = "collapse_key";
    public static final String BUNDLE_COMMENT_ITEM_ID = "bundle_comment_item_id";
    public static final String BUNDLE_ENGAGEMENTS = "bundle_engagements";
    public static final String BUNDLE_ITEMMETADATA = "bundle_item_metadata";
    public static final String BUNDLE_SCROLL_TO_ANSWERS = "bundle_scroll_answers";
    public static final String BUNDLE_SCROLL_TO_COMMENTS = "bundle_scroll_comments";
    /**
     * U+202B RIGHT-TO-LEFT EMBEDDING and U+202A LEFT-TO-RIGHT EMBEDDING each open an embedding
     * that PDF closes, for example RLE + text + PDF.
     */
    public static final char RLE = '\u202b';
    public static final char VERTICAL_DIVIDER = '|';
    public static final char LRE = '\u202a';
    /**
     * Three distinct codes compared by equality; BOTH_ACTIVATED is its own value 203.
     */
    public static final int FAV_TOPICS_ACTIVATED = 202;
    public static final int GENERAL_KEY_EVENTS_ACTIVATED = 201;
    public static final int BOTH_ACTIVATED = 203;
    /**
     * MINUTE_MILLIS is 60,000, HOUR_MILLIS 3,600,000 and DAY_MILLIS 86,400,000. All are long, so
     * products built from them, such as a number of days times DAY_MILLIS, do not overflow int
     * arithmetic.
     */
    public static final long MINUTE_MILLIS = 60 * 1000;
    public static final long SECOND_MILLIS = 1000;
    public static final long DAY_MILLIS = 24 * 60 * MINUTE_MILLIS;
    public static final long HOUR_MILLIS = 60 * MINUTE_MILLIS;
    /**
     * A count of days, not milliseconds: compare it with DateTimeUtil.daysSince, or multiply by
     * DAY_MILLIS (30 × 86,400,000 = 2,592,000,000, which is past the int range, so keep it long).
     */
    public static final long READ_LATER_FRESHNESS_THRESHOLD_DAYS = 30;
    /**
     * 180 minutes, which is 10,800,000 ms or three hours.
     */
    public static final long SESSION_TIME = 180 * MINUTE_MILLIS;
    /**
     * Perspective codes: -1 disabled, 0 latest, and 101 to 103 for the named modes;
     * PERSPECTIVE_DAY (24) and PERSPECTIVE_WEEK (168 = 7 × 24) equal the hours in those spans.
     */
    public static final int PERSPECTIVE_DISABLED = -1;
    public static final int PERSPECTIVE_LATEST = 0;
    public static final int PERSPECTIVE_MAJOR = 101;
    public static final int PERSPECTIVE_NEWEST = 102;
    public static final int PERSPECTIVE_DISCUESSED = 103;
    public static final int PERSPECTIVE_WEEK = 168;
    public static final String MAILBOX = "mailbox";
    public static final String SELECT_NAV_ITEM = "select_nav";
    public static final String GROW_ITEM_TYPE = "grow_item_type";
    public static final String OP_AUTHOR_NETWORK_ID = "Elnovik_AnswerBot";
    /**
     * Value 5 also equals MANAGE_TOPICS_REQ_CODE; the two belong to different groups and must not
     * be compared with each other.
     */
    public static final int NOTIFICATIONS = 5;
    public static final String NOTIFICATION_TYPE = "notification_type";
    public static final String SELECTED_PERSPECTIVE = "selected_perspective";
    public static final String BUNDLE_ITEM_INDEX = "bundle_index";
    /**
     * A mutable static flag shared by every reader of Constants; it starts false at class load and
     * holds whatever was last assigned.
     */
    public static boolean IS_APP_IN_FOREGROUND = false;
    /**
     * Activity request codes 1 and 4 to 10 are all distinct, so one result handler can switch on
     * them without clashes.
     */
    public static final int SOAPBOX_REQ_CODE = 8;
    public static final int ITEMVIEW_REQ_CODE = 4;
    public static final int MANAGE_TOPICS_REQ_CODE = 5;
    public static final int COMPOSE_SOAPBOX_REQ_CODE = 6;
    public static final int LOGIN_ACTIVITY_REQ_CODE = 7;
    public static final String BUNDLE_LOGIN_IDENTITY = "bundle_id";
    public static final String BUNDLE_LOGIN_ACTIVITY_ACTION_TYPE = "login_activity_action_type";
    public static final int PERSPECTIVE_DAY = 24;
    public static final int ACTIVITY_REQ_CODE = 1;
    public static final int CREDNTIAL_SAVE_REQ_CODE = 9;
    public static final int CREDNTIAL_READ_REQ_CODE = 10;
    public static final String INSTALLS_LEFT = "installs_left";
    public static final String INSTALLS_OBTAINED = "installs_obtained";
    public static final String GIVEN_DAYS = "given_days";
    public static final String EVENT_CLEAN_AGAIN_BADGE = "EVENT_CLEAN_AGAIN_BADGE";
    public static final String EVENT_WON_BADGE = "EVENT_WON_BADGE";
    public static final String EVENT_DUSTY_BADGE = "EVENT_DUSTY_BADGE";
    public static final String EVENT_MASSIVE_INVITE_ACTIVE = "massive_invite_active";
    public static final String EVENT_INFEED_SEEN = "event_infeed_seen";
    public static final String SHARED_IMAGE_NAME = "shared_image.png";
    /**
     * Used with String.format and one argument: a package name p yields "p.fileprovider".
     */
    public static final String FILE_PROVIDER_NAME_FORMAT = "%s.fileprovider";
    public static final String FILE_PROVIDER_DIR = "images";
    /**
     * Navigation item indexes; NAV_ITEM_MY_TOPICS is 3 and NAV_ITEM_NOTIFICATIONS is 2.
     */
    public static final int NAV_ITEM_MY_TOPICS = 3;
    public static final String EVENT_FROM_DRAWER = "event_from_drawer";
    public static final int NAV_ITEM_NOTIFICATIONS = 2;
    /**
     * Ad type codes run 0 to 4 with no gaps.
     */
    public static final int AD_TYPE_NATIVE = 0;
    public static final int AD_TYPE_INTERSTITIAL = 1;
    public static final int AD_TYPE_COMMENTS = 2;
    public static final int AD_TYPE_ITEMVIEW = 3;
    public static final int AD_TYPE_FULL_CONTENT = 4;
    public static final String BUNDLE_AD_TYPE = "bundle_ad_type";
    public static final int GROUPID_CROSSPROMO = 11;
    /**
     * Expanded is 0 and collapsed is 1, the opposite of the ViewTypes pattern, where the collapsed
     * code is the expanded one plus 1.
     */
    public static final int MODE_COLLAPSED = 1;
    public static final int MODE_EXPANDED = 0;
    /**
     * Fifteen ad view type codes. The ViewTypes fields are compile-time constants inlined here, so
     * initialization order does not matter. Arrays.asList gives a fixed-size list, so add or
     * remove throws UnsupportedOperationException, and contains compares boxed Integers by equals.
     * NATIVE_AD and NATIVE_AD_COLLAPSED are not in it.
     */
    public static List<Integer> adViewTypes = Arrays.asList(ViewTypes.ADMOB,
            ViewTypes.SHARETHROUGH,
            ViewTypes.SHARETHROUGH_COLLAPSED,
            ViewTypes.FLURRY,
            ViewTypes.FLURRY_COLLAPSED, ViewTypes.FACEBOOK_COLLAPSED,
            ViewTypes.FACEBOOK, ViewTypes.MOPUB, ViewTypes.MOPUB_COLLAPSED, ViewTypes.DFP_UNIFIED_AD, ViewTypes.DFP_UNIFIED_AD_COLLAPSED, ViewTypes.HYPER_COLLAPSED, ViewTypes.HYPER, ViewTypes.MOBFOX, ViewTypes.MOBFOX_COLLAPSED);

    /**
     * Interface fields are implicitly public static final, so these names act like the
     * TABLE_NAME_* constants above.
     */
    public interface TableNames {
        String SOURCE = "source";
        String IMAGES = "images";
        String CLUSTERS = "clusters";
        String TOPIC = "topic";
        String RELATEDITEMS = "relateditems";
        String COMMENTMETADATA = "commentmetadata";
        String ITEMMETADATA = "itemmetadata";
        String ENGAGEMENTMETADATA = "engagementmetadata";
        String SOAPBOXMETADATA = "soapboxmetadata";
    }

    /**
     * Result codes: 0 for success, 1 to 11 for specific failures (ERROR_BAD_CREDENTIALS is 11
     * despite being declared last), and -1 for unknown.
     */
    public static class Errors {
        public static final int NO_ERROR = 0;
        public static final int CONNECTION_ERROR = 1;
        public static final int ERROR_NOT_LOGGED_IN = 2;
        public static final int ERROR_DUPLICATE_DISPLAY_NAME = 3;
        public static final int ERROR_TOS_NOT_ACCEPTED = 4;
        public static final int ERROR_USER_BANNED = 5;
        public static final int ERROR_BAD_WORDS = 6;
        public static final int ERROR_CANNOT_VOTE_SELF_POST = 7;
        public static final int ERROR_CANNOT_VOTE_TWICE = 8;
        public static final int ERROR_POLL_STILL_OPEN = 9;
        public static final int ERROR_MIGRATE = 10;
        public static final int ERROR_UNKNOWN = -1;
        public static final int ERROR_BAD_CREDENTIALS = 11;

    }

    /**
     * RecyclerView item view type codes, each value distinct. Most collapsed variants are the
     * expanded code plus 1 (FACEBOOK 102 and 103, MOBFOX 120 and 121); ADMOB (108) has no
     * collapsed partner.
     */
    public static class ViewTypes {

        public static final int IN_FEED_GENERAL = 202;
        public static final int NATIVE_AD = 100;
        public static final int NATIVE_AD_COLLAPSED = 101;
        public static final int RATE_US = 200;
        public static final int RATE_US_COLLAPSED = 201;
        public static final int FACEBOOK = 102;
        public static final int MASSIVE_INVITE_PROMOTER = 204;
        public static final int UNKNOWN = -1;
        public static final int FACEBOOK_COLLAPSED = 103;
        public static final int SHARETHROUGH = 104;
        public static final int SHARETHROUGH_COLLAPSED = 105;
        public static final int MASSIVE_INVITE_PROGRESS = 205;

        public static final int FLURRY = 106;
        public static final int FLURRY_COLLAPSED = 107;
        public static final int ADMOB = 108;
        public static final int MOPUB = 109;
        public static final int MOPUB_COLLAPSED = 110;
        /**
         * Item-view and feed-post codes sit in the 9000 to 9118 range, apart from the ad codes
         * (100 to 121) and in-feed codes (200 to 207).
         */
        public static final int SOAPBOX_ANSWER = 9109;
        public static final int SOAPBOX_QUESTION = 9108;
        public static final int SOAPBOX_OPTIONS = 9107;
        public static final int GPLUS = 206;
        public static final int GPLUS_COLLAPSED = 207;
        public static final int IN_FEED_GENERAL_READING_STREAK = 203;

        public static final int DFP_UNIFIED_AD = 113;
        public static final int DFP_UNIFIED_AD_COLLAPSED = 114;
        public static final int OPEN_GRAPH = 9113;
        public static final int HYPER = 117;
        public static final int HYPER_COLLAPSED = 118;
        public static final int MOBFOX = 120;
        public static final int MOBFOX_COLLAPSED = 121;
        public static final int SOAPBOX_AUTO_ANSWER = 9110;
        public static final int SOAPBOX_POST = 9112;
        public static final int SOAPBOX_HEADER = 9117;
        public static final int SOAPBOX_POLL = 9111;
        public static final int COMMENT = 20;
        public static final int USER_FOLLOW = 9118;
        public static final int SIMPLE_TEXT = 9000;
        public static final int FULL_CONTENT_IMAGE = 9001;
        public static final int FULL_CONTENT_VIDEO = 9002;
        public static final int ITEMVIEW_HEADER = 9100;
        public static final int ITEMVIEW_HEADER_BOTTOM = 9101;
        public static final int ITEMVIEW_SIMPLE_PREVIEW_TEXT = 9102;
        public static final int ITEMVIEW_METADATA = 9103;
        public static final int ITEMVIEW_TAGS = 9104;
        public static final int PHOTO = 9105;
        public static final int SIMPLE_IMAGE = 9106;
        public static final int SIMPLE_VIDEO = 9114;
        public static final int EMPTY_VIEW = 9115;
        public static final int ITEM_COUNT = 9116;

    }
}
