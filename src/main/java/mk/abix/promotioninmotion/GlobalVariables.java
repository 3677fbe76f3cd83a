/*
 * Collects the server endpoints, external-storage folders, messaging settings, location timing
 * values and SharedPreferences keys shared across the app. All values are fixed when the class
 * loads.
 */
package mk.abix.promotioninmotion;

import android.os.Environment;

public class GlobalVariables {
	public static final String GET_VISITOR = "http://api.service.example/api/Visitor";
	public static final String POST_VISITOR = "http://api.service.example/api/Visitor";
	public static final String SERVER = "http://api.service.example/";

	/**
	 * The large-image endpoint is built from SERVER, giving SERVER + "api/Promotion"; the two
	 * PARAM constants name its promotionId and deviceId request parameters.
	 */
	public static final String GET_PROMOTION_LARGE_IMAGE = SERVER + "api/Promotion";
	public static final String GET_PROMOTION_LARGE_IMAGE_PARAM_PROMOTION_ID = "promotionId";
	public static final String GET_PROMOTION_LARGE_IMAGE_PARAM_DEVICE_ID = "deviceId";
	
	public static final String POST_SYNC = SERVER + "api/Sync";
	
	/**
	 * Read once when the class is first loaded, so every directory below stays fixed from that
	 * point on.
	 */
	public static final String SDCARD = Environment.getExternalStorageDirectory().getPath();
    public static final String APP_DIRECTORY = "promotioninmotion";
    public static final String DIRECTORY_ICON = SDCARD + "/" + APP_DIRECTORY + "/" + ".Icon";
    public static final String DIRECTORY_LARGE = SDCARD + "/" + APP_DIRECTORY + "/" + ".Large";
    public static final String DIRECTORY_DOCUMENTS = SDCARD + "/" + APP_DIRECTORY + "/" + "Documents";
	
	//Google cloud messaging
	public static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
	public static final String SENDER_ID = "YOUR_GCM_SENDER_ID";
	public static final String PROPERTY_REG_ID = "registration_id";
	public static final String PROPERTY_APP_VERSION = "appVersion11";
	
	//Position service constants
	public static final long LOCATION_SERVICE_UPDATE_INTERVAL = 30;
	/**
	 * Derived as five less than the update interval: 30 - 5 = 25.
	 */
	public static final long LOCATION_SERVICE_FASTEST_INTERVAL = LOCATION_SERVICE_UPDATE_INTERVAL - 5;
	/**
	 * 60 * 12 = 720 minutes, that is twelve hours.
	 */
	public static final int PROMOTION_NOTIFIED_TIMEOUT_MINUTES = 60*12;
	
	
	// Constants related to user's selected promotions and personalized settings
	public static final String PREFERENCES_SETTINGS = "Settings";
	
	public static final String SP_RADIUS = "radius";
	public static final String SP_PASSWORD = "password";
	public static final String SP_PASSWORD_PLAIN = "password_plain";
	public static final String SP_EMAIL = "email";
	public static final String SP_BACK_BUTTON_TIMESTAMP = "back_button_timestamp";
	
	/**
	 * MainActivity reads this key from the default SharedPreferences and treats a missing value as
	 * true.
	 */
	public static final String SP_IS_GLOBAL_NOTIFICATIONS_ENABLED = "isGlobalNotificationsEnabled";
	public static final String SP_SHOW_ONLY_NEAREST = "showOnlyNearest";
	public static final String SP_DISABLED_CATEGORIES = "disabledCategories";
	public static final String SP_DISABLED_CATEGORIES_PROMOTIONS_ACTIVITY = "disabledCategoriesPromotionsActivity";
	public static final int MIN_RADIUS = 0;
}
