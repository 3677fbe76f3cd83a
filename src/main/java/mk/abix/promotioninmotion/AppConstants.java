/*
 * Holds the version string and the SharedPreferences key under which an app version is saved.
 */
package mk.abix.promotioninmotion;

public class AppConstants {
	
	// Shared preferences
	
	/**
	 * Key in which we will save the app version in SharedPreferences.
	 */
	public static final String SP_DATABASE_APP_VERSION = "DATABASE_APP_VERSION";
	
	/**
	 * Representing our current application version.
	 */
	public static final String VERSION = "1.8";
}
