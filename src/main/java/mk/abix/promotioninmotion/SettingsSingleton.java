package mk.abix.promotioninmotion;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

import mk.abix.promotioninmotion.database.DataBaseHelperSingleton;
import mk.abix.promotioninmotion.datamodel.Category;
import mk.abix.promotioninmotion.datamodel.PimSettings;

public class SettingsSingleton {
	private static SettingsSingleton uniqInstance;

	// All global vars
	private Context context;
	
	private static DataBaseHelperSingleton db;
	public List<Category> myCategories;
	
	// Settings
	public static PimSettings settings;
	/**
	 * A null default lets loadSettings tell a first run from saved settings.
	 */
	private static final String SETTINGS_NOT_PRESENT = null;
	/**
	 * Key under which the whole settings object is stored as one JSON string.
	 */
	private static final String SETTINGS_SHARED_PREFERENCES = "promotion_in_motion_user_settings";
	
	private static Gson gson;
	public static final int MAX_NEAR_PROMOTIONS_DISTANCE = 300;
	public static int NEAR_PROMOTIONS_DISTANCE = MAX_NEAR_PROMOTIONS_DISTANCE;  
	public static int MOTION_NOTIFICATION_DISTANCE = 100;
	public boolean settingsChange;
	
	// Current user's location
	private LatLng myLocation;
	
	MainActivity.RedirectTabAfterSettings redirectTabAfterSettingsCallback;
	
	private SettingsSingleton( Context context ) {
		gson = new Gson();
		// Stays empty until saveSettingsPreferences or setMyCategories runs, so
		// getSelectedCategories returns nothing before that.
		myCategories = new ArrayList<Category>();
		
		this.context = context;
		db = DataBaseHelperSingleton.getInstance( context );
		settingsChange = false;
		loadSettings();
	}
	
	/**
	 * The first caller's context is kept for the life of the process; contexts passed later are
	 * ignored.
	 */
	public static synchronized SettingsSingleton getInstance( Context context ) {
		if (uniqInstance == null) {
		    uniqInstance = new SettingsSingleton( context );
		}
		return uniqInstance;
	}
	
	public PimSettings getSettings() {
		return settings;
	}

	public void setSettings(PimSettings settings) {
		SettingsSingleton.settings = settings;
	}
	
	// Convert settings to JSON
	public static String settingsToJSON() {
		Gson gson = new Gson();
		String settings_json = gson.toJson( settings );
		
		return settings_json;
	}
	
	// Convert JSON to settings
	public static void JsonToSettings( String settings_json ) {

		// Uses the Gson built in the constructor, so getInstance must have run first. Replaces the
		// whole settings object.
		settings = gson.fromJson( settings_json, PimSettings.class );
	}
	
	/**
	 * SETTINGS sharedPreferences
	 * */
	
	public void saveSettingsPreferences() {
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        
        SharedPreferences.Editor editor = sharedPreferences.edit();
        
        editor.putString(SETTINGS_SHARED_PREFERENCES, settingsToJSON());
        // commit writes synchronously, so the JSON is stored before the category copy is
        // refreshed.
        editor.commit();
        
        /* Refresh the copy of the user's categories */
        myCategories = getUserCategories();
        
	}
	
	private String getSettingsPreferences() {
		SharedPreferences sharedPreferences = PreferenceManager.
                getDefaultSharedPreferences(context);
		
		String settings = sharedPreferences.getString(SETTINGS_SHARED_PREFERENCES, SETTINGS_NOT_PRESENT);
		
		return settings;
	}

	/*
	 * Load settings from the preferences json
	 */
	private void loadSettings() {
		// Replaced outright when saved JSON exists; the first-run defaults below apply only when
		// nothing is stored.
		settings 		= new PimSettings();

		/*
		 * Here we get the current settings preferences if they are present
		 */
		if( getSettingsPreferences() != null ) {
			JsonToSettings( getSettingsPreferences() );
		} else {
			// On first run, we will allow notifications by default
			settings.setReceiveNotifications(true);
			
			// Add all categories to settings
			settings.setCategories( db.getCategories() );	
		}
	}

	/*
	 * Copy of the categories stored in settings
	 */
	public static List<Category> getUserCategories() {
		List<Category> tempCategoriesCopy = new ArrayList<Category>();
		
		for( Category cat : settings.getCategories() ) {
			
			// Fresh objects, so edits to the copy leave settings untouched until saved.
			Category tempCat = new Category();
			tempCat.setId( cat.getId() );
			tempCat.setName( cat.getName() );
			tempCat.setSelected( cat.isSelected() );
			tempCategoriesCopy.add(tempCat);
		}
		return tempCategoriesCopy;
	}
	
	/*
	 * Categories as last saved by the user
	 */
	public List<Category> getMyCategories() {
		return myCategories;
	}

	public void setMyCategories() {
		this.myCategories = getUserCategories();
	}

	/*
	 * Ids of the categories checked in settings
	 */
	public List<Integer> getSelectedCategories() {
		List<Integer> filteredCategories = new ArrayList<Integer>();
		
		// Reads the last saved copy, not the live settings that getDisabledCategories reads.
		for (Category category : myCategories) {
			if( category.isSelected() )
				filteredCategories.add(category.getId());
		}	
		return filteredCategories;
	}
	
	/*
	 * Ids of the categories disabled in settings
	 */
	public int[] getDisabledCategories() {
		List<Integer> filteredCategories = new ArrayList<Integer>();
		
		// Example: ids 1 selected, 2 and 5 not, gives [2, 5]; no categories gives an empty array.
		for ( Category category : settings.getCategories() ) {
			if( !category.isSelected() ) {
				filteredCategories.add(category.getId());}
		}
		
		int[] catArray = new int[ filteredCategories.size() ];
		int index = 0;
		for( int id : filteredCategories )
			catArray[index++] = id;
		return catArray;
	}

	/*
	 * Users location
	 */
	public LatLng getMyLocation() {
		return myLocation;
	}

	public void setMyLocation(LatLng myLocation) {
		this.myLocation = myLocation;
	}
	
	/*
	 * Determines if user made changes in settings
	 */
	public boolean isSettingsChange() {
		return settingsChange;
	}

	public void setSettingsChange(boolean settingsChange) {
		this.settingsChange = settingsChange;
	}

	public MainActivity.RedirectTabAfterSettings getRedirectTabAfterSettingsCallback() {
		return redirectTabAfterSettingsCallback;
	}

	/*
	 *  Sets the MainActivity callback used to pick the tab after leaving settings
	 *  */
	public void setRedirectTabAfterSettingsCallback(
			MainActivity.RedirectTabAfterSettings redirectTabAfterSettingsCallback) {
		this.redirectTabAfterSettingsCallback = redirectTabAfterSettingsCallback;
	}
	
	
}
