/*
 * Holds the string and int constants shared across the app: formatting pieces, status codes and
 * request codes, then nested classes for API paths, preference names and keys, and intent extra
 * keys, with API field names at the end. Each one is a compile-time constant, so its value is
 * inlined where it is used, and changing one means rebuilding the code that uses it.
 */
package com.solriro.simcasts.utils;

public class C {

	public static final String DASH = "-";
	public static final String COMMA = ",";
	public static final String HTTP_WWW = "http://www.";
	/**
	 * A complete base URL, unlike HTTP_WWW above, which still needs a host appended.
	 */
	public static final String HTTP_WWW_WEBXLOO_COM = "http://www.vendor.example";
	public static final String WWW = "www.";
	public static final String COLON = ":";
	/**
	 * AM and PM begin with a space so they can follow a time string directly.
	 */
	public static final String AM = " AM";
	public static final String PM = " PM";
	public static final String RESTORE_STREAM = "restore stream after phone call";
	public static final String NEW_TOKEN = "new firebase token";
	public static final String NO_COMMAND = "no_command";
	/**
	 * Stream status codes; BROKEN is -1, the same number as WRONG_STREAM_ID and the numeric form
	 * of FAIL.
	 */
	public static final int STREAM_STATUS_ACTIVE = 2;
	public static final int STREAM_STATUS_BROKEN = -1;
	public static final int STREAM_STATUS_FINISHED = 0;
	public static final int STREAM_STATUS_PAUSED = 1;
	/**
	 * Auction status codes run from 1 to 6 with no 0, so an int left at its default of 0 matches
	 * none of them.
	 */
	public static final int AUCTION_STATUS_ACTIVE = 1;
	public static final int AUCTION_STATUS_WAIT = 2;
	public static final int AUCTION_STATUS_CLOSED = 3;
	public static final int AUCTION_STATUS_SOLD = 4;
	public static final int AUCTION_STATUS_CANCELED = 5;
	public static final int AUCTION_STATUS_NO_SALE = 6;
	/**
	 * Ten minutes times 60 seconds gives 600.
	 */
	public static final int TEN_MINUTES_BY_SECONDS = 600;
	public static final String UNDERSCORE = "_";
	public static final String STREAM_ID = "stream id";
	public static final String SELECTED_VEHICLE_ID = "selected vehicle id";
	public static final String ZERO = "0";
	public static final int CROSS_FADE_DURATION_MILLIS = 1000;
	/**
	 * String.format pattern with a grouping separator: 1234567 becomes "1,234,567" in a locale
	 * that groups with commas.
	 */
	public static final String PATTERN_D = "%,d";
	public static final String NO_BIDS = "No Bids";
	public static final String NO_PRICE = "--/--";
	public static final String NO_DATA = "(No Data)";
	public static final String SPACE = " ";
	/**
	 * If joined around a name, IMAGE + "abc" + W300_JPG gives "/image/abc_w300.jpg".
	 */
	public static final String IMAGE = "/image/";
	public static final String W300_JPG = "_w300.jpg";
	public static final String TYPE = "type";
	public static final String F_ALL = "All";
	/**
	 * Permission request codes; they differ so that a permission result can be matched to the
	 * request that made it.
	 */
	public static final int CAMERA_PERMISSION_REQUEST = 111;
	public static final int ALL_PERMISSIONS_REQUEST = 1000;
	public static final String L_BRACKET = "(";
	public static final String R_BRACKET = ")";
	/**
	 * Same text as API_KEY_MESSAGE_STAMP, "stamp".
	 */
	public static final String KEY_STAMP = "stamp";
	public static final String MARK = "%";
	public static final String TAG_COMMENT = "comment";
	/**
	 * Hex colour string in the "#rrggbb" form that Color.parseColor accepts.
	 */
	public static final String GREEN_COLOR = "#05b07c";
	public static final String DOLLAR = "$";
	public static final String TAG_UPDATE_FROM_API = "update_from_api";
	public static final String TAG_UPDATE_FROM_PUSH = "update_from_push";
	public static final String TAG_CHECK_API = "check_api";
	/**
	 * The four-letter text "null", for comparing against strings, not the Java null reference.
	 */
	public static final String NULL = "null";
	public static final String UPDATE = "update";
	/**
	 * Both are -1; comparing against these constants rather than the literal keeps the checks tied
	 * to one value.
	 */
	public static final int WRONG_SELECTED_VEHICLE_ID = -1;
	public static final int WRONG_STREAM_ID = -1;
	public static final int RED_VALUE = 210;
	/**
	 * Five minutes times 60 seconds gives 300, half of TEN_MINUTES_BY_SECONDS.
	 */
	public static final int FIVE_MINUTES_IN_SECONDS = 300;
	public static final String FOREGROUND = "make service foreground";

	/**
	 * API path pieces; most end in "/" so they can be appended in turn, e.g. API_SIMCASTS +
	 * READ_ETAG gives "/api/simcasts/readetag/", while SIMCASTS has no slashes and HTTP_WWW
	 * repeats the outer constant.
	 */
	public static final class Api {
		public static final String HTTP_WWW = "http://www.";
		public static final String API_SIMCASTS = "/api/simcasts/";
		public static final String API_USER_SIGN_IN = "/api/user/signin/";
		public static final String SIMCASTS = "simcasts";
		public static final String READ_ETAG ="readetag/";
		public static final String GET_FREE_CHANNELS = "getfreechannels/";
		public static final String SET_FIREBASE_TOKEN = "setfirebasetoken/";
		public static final String SET_STATUS = "setstatus/";
		public static final String READ_BATCH = "readbatch/";
		public static final String SET_SUBSCRIPTION_STATUS = "setsubscriptionstatus/";
		public static final String SYNC_AUCTION_DATA = "syncauctiondata/";
		public static final String GET_PARAMS = "getparams/";
		public static final String SET_PARAMS = "setparams/";
		/**
		 * The path this name stands for is "getexpiringauctionlist/".
		 */
		public static final String GET_AUCTION_LIST = "getexpiringauctionlist/";
		public static final String SET_MESSAGE_STATUS = "setmessagestatus/";
	}

	/**
	 * Preference file names and keys; if these strings are used as SharedPreferences names and
	 * keys, editing the text of one leaves values saved under the old text unfound.
	 */
	public static final class Prefs {
		public static final String NAME_PREFS_STREAM = "com.solriro.simcasts.PREFERENCES.STREAM";
		public static final String KEY_REMEMBER_ME = "remember the user or not";
		public static final String KEY_DO_AUTO_LOGIN = "automatic login enabled";
		public static final String KEY_MIC_STATE = "either microphone is ON or OFF";
		public static final String KEY_FLASH_STATE = "either flash is ON or OFF";
		public static final String KEY_LOGIN_ACTIVITY_IS_NEW = "LoginActivity now is destroyed";
		public static final String KEY_DOMAIN = "current user domain";
		public static final String KEY_LOGIN = "current user login";
		public static final String KEY_PASSWORD = "current user password";
		public static final String KEY_DOMAIN_SET = "StringSet for etDomain";
		/**
		 * Same literal as the extra key that NotificationUtils.prepareData puts the stamp under.
		 */
		public static final String KEY_STAMP_INTENT = "key_stamp_intent";
		/**
		 * Differs from the outer C.KEY_STAMP, which is "stamp".
		 */
		public static final String KEY_STAMP = "key_stamp";
		public static final String KEY_FINGER = "current user finger";
		public static final String KEY_API_TOKEN = "api name";
		public static final String KEY_USER_ID = "user id";
		public static final String KEY_UUID = "unique(?) user id";
		public static final String KEY_SALES_NAME = "sales name";
		public static final String KEY_VIDEO_SETTINGS = "supported video settings as a JSON";
		public static final String KEY_LOGIN_ACTIVITY_SHUTDOWN = "kill the LoginActivity's instance";
		public static final String NAME_PREFS_LOGIN = "com.solriro.simcasts.PREFERENCES.LOGIN";
	}

	/**
	 * Keys for intent extras plus an action string; sender and receiver have to use the same
	 * constant for a value to be found.
	 */
	public static final class Intent {
		public static final String KEY_COMMAND_FROM_PUSH = "command from push";
		public static final String KEY_STAMP_FROM_PUSH = "stamp from push";
		public static final String KEY_SESSION_DATA = "SessionData";
		public static final String KEY_CLEAR_PASSWORD = "clear password";
		public static final String KEY_CLEAR_ALL_USER_DATA = "kill all user data !!!111";
		public static final String ACTION_FINISH_LOGIN_ACTIVITY = "finish LoginActivity action";
		public static final String KEY_VEHICLE_ID = "selected vehicleId";
	}

	/**
	 * Failure marker as a string, "-1".
	 */
	public static final String FAIL = "-1";

	public static final String API_KEY_IS_ON_PAUSE = "is_on_pause";
	public static final String API_KEY_LOGIN = "login";

	/**
	 * The API_ names from here to the end hold lowercase snake_case field names, and several of
	 * them share a value, as noted below.
	 */
	public static final String API_ERROR_CODE = "error_code";
	public static final String API_NAME_STATUS = "status";
	public static final String API_KEY_VEHICLE_URL = "vehicle_url";
	public static final String API_KEY_E_TAG_VEHICLE = "e_tag_vehicle";
	public static final String API_KEY_STREAM_STATUS = "stream_status";
	public static final String API_KEY_TOKEN = "token";

	public static final String API_KEY_LIST_MESSAGE_TITLE = "list_message_title";
	public static final String API_KEY_LIST_MESSAGE_BODY = "list_message_body";
	public static final String API_KEY_LIST_SUMMARY_TEXT = "list_summary_text";

	public static final String API_KEY_SUBSCRIPTION_STATUS = "subscription_status";
	public static final String API_KEY_APPLICATION = "application";
	public static final String API_KEY_DOMAIN = "domain";

	/**
	 * Same value as the outer KEY_STAMP, "stamp".
	 */
	public static final String API_KEY_MESSAGE_STAMP = "stamp";
	public static final String API_KEY_BIG_MESSAGE_TITLE = "big_message_title";
	public static final String API_KEY_MESSAGE_BODY = "message_body";
	public static final String API_KEY_BIG_SUMMARY_TEXT = "big_summary_text";
	public static final String API_KEY_MESSAGE_TITLE = "message_title";

	public static final String API_KEY_AUCTION_FINISH_TIME = "auction_finish_time";
	public static final String API_KEY_AUCTION_STATUS = "auction_status";
	/**
	 * API_KEY_MAKE/MODEL and API_KEY_DEVICE_MAKE/MODEL below hold identical strings, so within any
	 * one payload they name the same field.
	 */
	public static final String API_KEY_MAKE = "make";
	public static final String API_KEY_MODEL = "model";
	public static final String API_KEY_TRIM = "trim";
	public static final String API_KEY_PRICE_FORMAT = "price_format";
	public static final String API_KEY_VIDEO_SETTINGS = "available_settings";
	public static final String API_KEY_STREAM_ID = "stream_id";
	public static final String API_KEY_SERVER_TIME = "server_time";
	public static final String API_KEY_AUCTION_ID = "auction_id";
	public static final String API_KEY_DEVICE_MAKE = "make";
	public static final String API_KEY_DEVICE_MODEL = "model";
	public static final String API_KEY_DEVICE_OS = "os";
	public static final String API_KEY_VERSION = "version";
	public static final String API_KEY_FIREBASE_TOKEN = "firebase_token";
	public static final String API_KEY_USER_ID = "user_id";
	public static final String API_KEY_PASSWORD = "password";
	public static final String API_KEY_CURRENT_BID = "current_bid";
	public static final String API_KEY_STARTING_BID = "starting_bid";
	public static final String API_KEY_WATCHERS_COUNT = "watchers_count";
	public static final String API_KEY_RESERVE_PRICE = "reserve_price";
	public static final String API_KEY_MILEAGE = "mileage";
	public static final String API_KEY_STOCK = "stock";
	public static final String API_KEY_VIN = "vin";
	public static final String API_KEY_VEHICLE_IDS = "vehicle_ids";
	public static final String API_KEY_RESULT = "result";
	public static final String API_KEY_UUID = "uuid";
	/**
	 * The field name here is "presenter".
	 */
	public static final String API_KEY_SALES_NAME = "presenter";
	public static final String API_KEY_SALES_PERSON = "salesperson";
	public static final String API_KEY_YEAR = "year";
	public static final String API_KEY_VEHICLE_ID = "vehicle_id";
}
