/*
 * Shows promotions from the local database as a sorted list or as map pins, filtered by the
 * selected categories and, optionally, by distance from the device. Slider moves, the nearest-only
 * toggle, location updates in nearest mode, server syncs, refresh taps and resume each run the
 * same pair, refreshPromotionsList then setUpMap, which query the database helper with
 * getSelectedCategories and the current radius. The static list, categories, adapter and database
 * fields are shared with that static refresh, so it works only after onCreate has set them. Filter
 * choices (disabled category ids, the nearest-only flag, slider progress) go to default shared
 * preferences on pause or slider release, and restoreLastState and setUpDistanceSeekBarAndRadius
 * read them back.
 */
package mk.abix.promotioninmotion;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.location.LocationManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Display;
import android.view.Menu;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.location.LocationClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import mk.abix.promotioninmotion.adapter.CategoryAdapter;
import mk.abix.promotioninmotion.adapter.PromotionsAdapter;
import mk.abix.promotioninmotion.asynctask.ServerSyncTask;
import mk.abix.promotioninmotion.database.DataBaseHelperSingleton;
import mk.abix.promotioninmotion.datamodel.Category;
import mk.abix.promotioninmotion.datamodel.Location;
import mk.abix.promotioninmotion.datamodel.Promotion;
import mk.abix.promotioninmotion.datamodel.RequestResponse;
import mk.abix.promotioninmotion.utilities.AnimationUtilities;
import mk.abix.promotioninmotion.utilities.LocaleUtilities;
import mk.abix.promotioninmotion.utilities.LocationUtilities;
import mk.abix.promotioninmotion.utilities.PiMUtilities;
import mk.abix.promotioninmotion.utilities.SharedPreferenceUtilities;
import mk.abix.promotioninmotion.utilities.ViewsUtilities;

import org.joda.time.DateTime;

/**
 * Acts as its own Play services connection and location listener, and also receives
 * category-filter and server-sync callbacks; it runs as a tab child, since getParent is cast to
 * MainActivity.
 */
public class PromotionsActivity extends Activity implements 
		GooglePlayServicesClient.ConnectionCallbacks, 
		GooglePlayServicesClient.OnConnectionFailedListener, 
		LocationListener, 
		CategoryAdapter.OnCategoryFilter,
		ServerSyncTask.OnServerSync
{	
	
	/**
	 * Values of currentScreen; the map screen hides listview and shows layout_map, and the list
	 * screen does the reverse.
	 */
	public static final int SCREEN_LIST = 1;
	public static final int SCREEN_MAP  = 2;
	
	/**
	 * Main promotion list. Because emptyText is its empty view, the framework toggles its
	 * visibility whenever the adapter's data changes, so code that refreshes while the map screen
	 * is showing hides it again afterwards.
	 */
	private static ListView 		 listview;
	
	private TextView emptyText;
	private TextView distanceText;
	private TextView txtNoGps;
	ProgressDialog progressDialog;
	
	/**
	 * Static because the static refreshPromotionsList reads it, so it must be set in onCreate
	 * before any refresh.
	 */
	static DataBaseHelperSingleton db;
	
	private Button button_filter;
	private Button button_categories;
	private Button button_distance;
	private ImageButton button_map;	
	private ImageButton button_list;

	private ToggleButton toggleButtonDistance;
	private SeekBar seekbar_distance;
	
	private LinearLayout layout_distance;
	private LinearLayout layout_map;
	private LinearLayout layout_filter;
	private LinearLayout layout_filter_categories;
	private ListView categories_listview;
	private CategoryAdapter category_adapter;
	
	private ListView promotions_location_listview;	
	private LinearLayout layout_promotions_location;
	
	android.location.Location mCurrentLocation;
	int currentScreen = SCREEN_LIST;
	
	private ImageButton btnRefresh;
	
	/**
	 * When true, queries are limited to NEAR_PROMOTIONS_DISTANCE around the device; it is restored
	 * from the "showOnlyNearest" preference and forced back to false when the toggle is checked
	 * while GPS is off.
	 */
	private static boolean showOnlyNearest = false;
	public static boolean SETTINGS_CHANGE = false;
	/**
	 * When set, the next refreshState reapplies the disabled categories saved under
	 * "disabledCategories" and then clears the flag.
	 */
	public static boolean refreshCategories = false;
	
	LocationRequest   mLocationRequest; 
	private int[] disabledCategoriesIntArray;

	LocationClient 	  mLocationClient; 
	/**
	 * Static and built over the static list in onCreate; refreshPromotionsList notifies it after
	 * replacing the list's contents.
	 */
	public static PromotionsAdapter adapter;
	private GoogleMap googleMap;
	
	/**
	 * Locations drawn as markers by the last setUpMap; the marker click handler indexes into it by
	 * marker title, so it is replaced only together with the markers.
	 */
	private List<Location> locations; 	
    private List<Promotion> promotions_on_location_list;
    /**
     * Lets the toggle listener skip its GPS toast once after setNoGPSEnabledLayout; the listener
     * sets it back to true every time it runs.
     */
    private boolean showGpsToast = true;
    
	private ImageButton button_arrow_up;
	PromotionsAdapter adapter_promotions_location;
	private ImageButton button_close_location_promotions;
	/**
	 * True while the filter panel is open, so the back key closes the panel instead of leaving.
	 */
	boolean layoutFilterOn = false;
	/**
	 * Read by getSelectedCategories; restoreLastState refills it in place so the category adapter
	 * built over it keeps seeing the same list.
	 */
	public static List<Category> categories;
	/**
	 * Backing list of adapter; it is always cleared and refilled rather than reassigned, because
	 * the adapter holds this instance.
	 */
	private static List<Promotion> list;

	
	/**
	 * Switches to the map screen and swaps the nav icons so the map one is highlighted.
	 */
	private class MapButtonClickListener implements View.OnClickListener{
	
		@Override
		public void onClick(View v) {
			currentScreen = SCREEN_MAP;
			listview.setVisibility(View.GONE);
			layout_map.setVisibility(View.VISIBLE);
			
			button_list.setImageDrawable(getResources().getDrawable(R.drawable.icon_navbar_list));
			button_map.setImageDrawable(getResources().getDrawable(R.drawable.icon_navbar_map_selected));			
		}		
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		LocaleUtilities.setDefaultLocale(this);    	
    	setContentView(R.layout.activity_promotions);
		currentScreen = SCREEN_LIST;
		db = DataBaseHelperSingleton.getInstance(this);
		
		// With the old Maps API, getMap returns null when Google Play services are not available,
		// which is why googleMap is checked here and in setUpMap.
		googleMap = ((MapFragment) getFragmentManager().findFragmentById(R.id.map)).getMap();
		
		if (googleMap!=null) 
		{
			// Centers on the device position at zoom 15 before any markers are drawn.
			googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(LocationUtilities.getMyLocation(PromotionsActivity.this), 15));
		}
		
		// Empty lists are made first so the adapters can be constructed; categories is pointed at
		// the database list further down.
		promotions_on_location_list = new ArrayList<Promotion>();
		
		list = new ArrayList<Promotion>();
		
		categories = new ArrayList<Category>();
		// This adapter is replaced by recreateCategoriesAdapter once categories points at the
		// database list.
		category_adapter = new CategoryAdapter(this, R.layout.item_category, R.id.textview_category_name, categories);
		
		toggleButtonDistance = (ToggleButton) findViewById(R.id.toggleButtonDistance);
		// Attached before restoreLastState runs, so the setChecked calls made there go through
		// this listener.
		toggleButtonDistance.setOnCheckedChangeListener(new ToggleButtonDistanceCheckedListener());		
		
		layout_promotions_location = (LinearLayout) findViewById(R.id.layout_promotions_location);
		promotions_location_listview = (ListView) findViewById(R.id.listview_promotions_location);		
		
		seekbar_distance = (SeekBar)findViewById(R.id.seekBar_distance);
		// The maximum is the default radius; setUpDistanceSeekBarAndRadius starts the bar at the saved one.
		seekbar_distance.setMax(SettingsSingleton.MAX_NEAR_PROMOTIONS_DISTANCE);
		distanceText = (TextView)findViewById(R.id.textview_distance_layout);
		// Overwritten by setUpDistanceSeekBarAndRadius with the saved progress plus MIN_RADIUS.
		distanceText.setText(String.valueOf(SettingsSingleton.NEAR_PROMOTIONS_DISTANCE));
		
		btnRefresh = (ImageButton)findViewById(R.id.btnRefresh);
		btnRefresh.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				// Reloads from the local database only; the server sync is started in onCreate and
				// reports back through onServerSync.
				refreshPromotionsList(getApplicationContext());
				setUpMap();
				if(currentScreen == SCREEN_MAP) listview.setVisibility(View.GONE);
				ViewsUtilities.showToast(PromotionsActivity.this, getString(R.string.promotions_reloaded));
			}
		});
		
		// Must run after seekbar_distance and distanceText are bound and before the first query,
		// because it sets NEAR_PROMOTIONS_DISTANCE.
		setUpDistanceSeekBarAndRadius();
	
		button_map = (ImageButton) findViewById(R.id.imagebutton_map);
		button_map.setOnClickListener(new MapButtonClickListener());
		
		button_list = (ImageButton) findViewById(R.id.button_list);
		button_list.setOnClickListener(new ListButtonClickListener());
		
		button_distance  = (Button)findViewById(R.id.button_distance);
		button_distance.setOnClickListener(new DistanceButtonClickListener());		
		
		button_categories = (Button)findViewById(R.id.button_categories);
		button_categories.setOnClickListener(new CategoriesButtonClickListener());
		
		button_filter = (Button)findViewById(R.id.button_filter);
		button_filter.setOnClickListener(new FilterButtonClickListener());
		
		button_arrow_up = (ImageButton)findViewById(R.id.button_arrow_up);
		button_arrow_up.setOnClickListener(new ArrowButtonClickListener());	
		
		button_close_location_promotions = (ImageButton)findViewById(R.id.button_close_location_promotions);
		button_close_location_promotions.setOnClickListener(new CloseLocationPromotionsClickListener());
		
		layout_map = (LinearLayout) findViewById(R.id.layout_map);
		layout_filter = (LinearLayout)findViewById(R.id.layout_filter);
		layout_distance = (LinearLayout)findViewById(R.id.layout_distance);
		layout_filter_categories = (LinearLayout)findViewById(R.id.layout_filter_categories);
		
		listview = (ListView) findViewById(R.id.listview_promotions);
		categories_listview = (ListView) findViewById(R.id.listView_filter_categories);		
		
		txtNoGps = (TextView)findViewById(R.id.txtNoGps);		
		emptyText = (TextView)findViewById(android.R.id.empty);
		listview.setEmptyView(emptyText);
		
		adapter = new PromotionsAdapter(this,
				R.layout.item, R.id.textview_listitem_name, list);
		listview.setAdapter(adapter);
		
		// Second adapter, for the panel listing the promotions at a tapped marker; the marker
		// handler swaps in a new one over each query result.
		adapter_promotions_location = new PromotionsAdapter(this,
				R.layout.item, R.id.textview_listitem_name, promotions_on_location_list);
		promotions_location_listview.setAdapter(adapter_promotions_location);
		
		promotions_location_listview.setOnItemClickListener(new PromotionsOnLocationItemClickListener());
		listview.setOnItemClickListener(new PromotionsListViewItemClickListener());		
		
		layout_filter.setVisibility(View.GONE);
		layout_promotions_location.setVisibility(View.GONE);
		
		SettingsSingleton.getInstance(this);
		
		// Points categories at the database list and rebinds the category list view to a new
		// adapter over it, then runs a first refresh before any saved filter is applied.
		categories = db.getCategories();
		recreateCategoriesAdapter();
		refreshState();
		
		// A server sync is started only when a network is connected; its result arrives in
		// onServerSync.
		if (PiMUtilities.isNetworkConnected(getApplicationContext())==true) {
			ServerSyncTask task = new ServerSyncTask(this, this);
			task.execute();
		}
		
		int promotionid = -1;
		// A "Near_MSG" extra carries a promotion id whose details open at once; -1, also the value
		// when the extra is missing, means none.
		Bundle extras = getIntent().getExtras();
		if (extras != null) {			
			promotionid = extras.getInt("Near_MSG",-1) ;
		}
		
		if(promotionid != -1) {
			Intent intent = new Intent(this, PromotionDetailsActivity.class);
			intent.putExtra("promotionId", promotionid);
			startActivity(intent);			
		}
		
		// Applies the filter saved by saveCurrentState, then refreshes again so the list and map
		// honour it.
		restoreLastState("disabledCategoriesPromotionsActivity");		
		refreshPromotionsList(getApplicationContext());
		setUpMap();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.promotions, menu);
		return true;
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		ListenersSingleton.getInstance().setForegroundSyncListener(this);
		// A new request and client are built on every resume because onPause disconnects and drops
		// the client: high accuracy, an update every 5 s and at most one per second.
		mLocationRequest = LocationRequest.create();
		mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
		mLocationRequest.setInterval(5000);
		mLocationRequest.setFastestInterval(1000);
		mLocationClient = new LocationClient(this, this, this);
		mLocationClient.connect();
		refreshState();
		// In nearest mode without GPS the list stays hidden, as its results depend on position.
		if(!isGPSEnabled() && showOnlyNearest){
			listview.setVisibility(View.GONE);
		}
		// The refresh above can make the list visible again through its empty-view handling, so on
		// the map screen it is hidden after every refresh; the same step follows each refresh
		// elsewhere in the class.
		if(currentScreen == SCREEN_MAP) listview.setVisibility(View.GONE);
	}

	/**
	 * Reapplies the categories saved under "disabledCategories" only when refreshCategories is
	 * set, then re-queries the list and redraws the map.
	 */
	private void refreshState() {
		if(refreshCategories){
			restoreLastState("disabledCategories"); 
			refreshCategories = false; 
		}
		
		refreshPromotionsList(getApplicationContext());
		setUpMap();

	}
	
	/**
	 * Full display height in pixels; the location panel slides in from half of it and slides out
	 * by all of it.
	 */
	private int getScreenHeight(){
		Display display = getWindowManager().getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		int height = size.y;
		return height;
	}
	
	/**
	 * Returns both filter buttons to their plain colour and icon. setCompoundDrawables draws each
	 * drawable at its own bounds, so the 60 by 60 bounds are set first.
	 */
	private void clearFilter(){
		button_distance.setTextColor(Color.WHITE);
		button_categories.setTextColor(Color.WHITE);
		
		Drawable img = getApplicationContext().getResources().getDrawable(R.drawable.icon_categories);
		img.setBounds(0, 0, 60, 60);
		button_categories.setCompoundDrawables(img, null, null, null);
				
		img = getApplicationContext().getResources().getDrawable(R.drawable.icon_distance);
		img.setBounds(0, 0, 60, 60);
		button_distance.setCompoundDrawables(img, null, null, null);
	}
	
	/**
	 * Redraws all markers from scratch: clears the map, queries locations in the selected
	 * categories (within the radius in nearest mode), adds a pin for each non-null location, and
	 * finally adds the device marker titled "Origin", which the click handler skips.
	 */
	private void setUpMap() 
	{
		// Without Play services the fragment gives no map, and there is nothing to draw on.
		if (googleMap == null) return;
		LatLng ll = LocationUtilities.getMyLocation(getApplicationContext());		
		googleMap.clear();
		
		if(!showOnlyNearest) locations = db.getAllLocations(ll, getSelectedCategories());
		else locations = db.getNearByLocations(ll, SettingsSingleton.NEAR_PROMOTIONS_DISTANCE, getSelectedCategories());
		
		// Marker titles hold the location's index in the list
		int index = 0;
		for (Location location : locations) {
			if(location!=null && locations.size()>0 ){
				ll = new LatLng(location.getLatitude(), location.getLongitude());
				googleMap.addMarker(new MarkerOptions()
				.position(ll)
				.title(String.valueOf(index))
				.anchor(0.5f, 0.5f)
				.icon(BitmapDescriptorFactory.fromResource(R.drawable.icon_map_pin)));
						
				googleMap.setOnMarkerClickListener(new PiMMarkerClickListener());
				index++;							
			}
		}
			
		// Added after the clear and the location pins, so the device position shows even when no
		// location matches.
		googleMap.addMarker
		(new MarkerOptions().position(LocationUtilities.getMyLocation(this)).title("Origin").anchor(0.5f, 0.5f)
		.icon(BitmapDescriptorFactory.fromResource(R.drawable.icon_my_location)));
		
	}
	
	/**
	 * Static so it can be called without an activity reference, but it needs db, list, adapter and
	 * categories from onCreate. In nearest mode it queries within NEAR_PROMOTIONS_DISTANCE of
	 * getMyLocation(c); otherwise it takes every promotion in the selected categories. With no
	 * category selected, the id list it passes is empty.
	 */
	public static void refreshPromotionsList(Context c){	
		Log.d("showOnlyNearest", String.valueOf(showOnlyNearest));
		List<Promotion> newPromotions;
		if(!showOnlyNearest){
			newPromotions = db.getPromotionsInCategories(getSelectedCategories());
			Log.d("showOnlyNearest", String.valueOf(newPromotions.size()));
		}else 
		{
			LatLng myLocation = LocationUtilities.getMyLocation(c);
			newPromotions = db.getPromotionsInCategoriesNearMyLocation(SettingsSingleton.NEAR_PROMOTIONS_DISTANCE, myLocation, getSelectedCategories());	
		}
		
		// Sorted by the natural order of Promotion, then copied into list in place so the adapter
		// bound to that list shows the new rows after the notify.
		Collections.sort(newPromotions);
		list.clear();
		list.addAll(newPromotions);
		adapter.notifyDataSetChanged();
		
	}

	@Override
	public void onConnectionFailed(ConnectionResult result) {
	}

	/**
	 * Starts periodic updates with the request built in onResume, which therefore has to run
	 * first; mLocationClient is null between onPause and the next onResume.
	 */
	@Override
	public void onConnected(Bundle bundle) {
    	if (mLocationClient != null) {
    		mLocationClient.requestLocationUpdates(mLocationRequest, this);
    		mCurrentLocation = mLocationClient.getLastLocation();
    	}
	}

	@Override
	public void onDisconnected() {
		mLocationClient.removeLocationUpdates(this);
	}

	/**
	 * Only nearest mode depends on position, so other modes ignore the update apart from keeping
	 * the list hidden on the map screen.
	 */
	@Override
	public void onLocationChanged(android.location.Location location) 
	{
		if (showOnlyNearest) {
			Log.d("showOnlyNearest", "LOCATION CHANGED"); 
			refreshPromotionsList(getApplicationContext());
			setUpMap();		
		}
		if(currentScreen == SCREEN_MAP) listview.setVisibility(View.GONE);		
	} 

	/**
	 * Unregisters from foreground sync, disconnects and drops the location client, then saves the
	 * filter so restoreLastState can read it on the next start.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		ListenersSingleton.getInstance().setForegroundSyncListener(null);
		SETTINGS_CHANGE = false;
		if (mLocationClient.isConnected()) {
			mLocationClient.disconnect();
		}
		mLocationClient = null;
		saveCurrentState();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
		
	/**
	 * Ids of the categories marked selected, in list order; for example categories 1, 2 and 3 with
	 * 2 deselected give [1, 3]. Each database query in this class filters by this list.
	 */
	public static List<Integer> getSelectedCategories(){
		List<Integer> list = new ArrayList<Integer>();
		
		for(Category c : categories){
			if(c.isSelected()){
				list.add(c.getId());
			}
		}
		
		return list;
	}
	
	/**
	 * Reads the raw slider progress saved under "radius" (defaulting to NEAR_PROMOTIONS_DISTANCE)
	 * and adds MIN_RADIUS to get the radius shown and used. With a MIN_RADIUS of 100 and a saved
	 * progress of 400, for example, the bar sits at 400 and the radius becomes 500.
	 */
	private void setUpDistanceSeekBarAndRadius(){
		int radius = PreferenceManager.getDefaultSharedPreferences(this).getInt("radius", SettingsSingleton.NEAR_PROMOTIONS_DISTANCE);
		seekbar_distance.setProgress(radius);
		seekbar_distance.setOnSeekBarChangeListener(new SeekBarDistanceChangeListener());		
		distanceText.setText(String.valueOf(radius + GlobalVariables.MIN_RADIUS));	
		SettingsSingleton.NEAR_PROMOTIONS_DISTANCE = radius + GlobalVariables.MIN_RADIUS;
	}
	
	/**
	 * Every progress step re-queries the database and redraws the map, while the preference is
	 * written only when the finger is lifted.
	 */
	private class SeekBarDistanceChangeListener implements SeekBar.OnSeekBarChangeListener
	{
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				distanceText.setText(String.valueOf(progress + GlobalVariables.MIN_RADIUS));
				// Progress 0 still gives MIN_RADIUS, so the radius never goes below it.
				SettingsSingleton.NEAR_PROMOTIONS_DISTANCE = progress + GlobalVariables.MIN_RADIUS;
				
				refreshPromotionsList(getApplicationContext());
				setUpMap();	
				if(currentScreen == SCREEN_MAP) listview.setVisibility(View.GONE);
		}
		
		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
				
		}
		
		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
				
			// Saves the raw progress, not the radius; setUpDistanceSeekBarAndRadius adds
			// MIN_RADIUS back on load.
			int radius = seekBar.getProgress();				
			SharedPreferenceUtilities.savePreferences(PromotionsActivity.this, "radius", radius);
			
		}
		
	};
		
	/**
	 * Turning the toggle on needs GPS: without it the toggle is put back off and nearest mode
	 * stays off. Turning it off restores the default layout.
	 */
	private class ToggleButtonDistanceCheckedListener implements CompoundButton.OnCheckedChangeListener
	{
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
		{
			boolean doRefresh = true;			
			
			if(isChecked){
				showOnlyNearest = true;				
				seekbar_distance.setEnabled(true);
				
				if(!isGPSEnabled()){
					
					// Skipped once after setNoGPSEnabledLayout, so a state restore without GPS
					// does not show the toast.
					if(showGpsToast) ViewsUtilities.showToast(getApplicationContext(),getString(R.string.gps_must_be_turned_on));					
					
					txtNoGps.setVisibility(View.GONE);
					seekbar_distance.setEnabled(false);
					
					// Uncheck without re-entering this listener
					removeDistanceToggleButtonListener();
					toggleButtonDistance.setChecked(false);
					
					showOnlyNearest = false;
					
					// A new listener is attached so the toggle keeps working after the silent
					// uncheck.
					resetDistanceToggleButtonListener();	
				}
				
				else{
					showOnlyNearest = true;
				}
			}
			else{
				showOnlyNearest = false;		
				seekbar_distance.setEnabled(false);
				// Shows the list again on the list screen and brings back the empty text hidden by
				// the no-GPS layout.
				setDefaultLayout();
			}
			
			if(doRefresh){
				refreshPromotionsList(getApplicationContext());
				setUpMap();
			}
			
			showGpsToast = true;			
			if(currentScreen == SCREEN_MAP) listview.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Positions map straight into list, the adapter's backing list; rows whose promotion has no
	 * location open nothing.
	 */
	private class PromotionsListViewItemClickListener implements AdapterView.OnItemClickListener
	{
		@Override
		public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) 
		{				
			Intent intent = new Intent(PromotionsActivity.this, PromotionDetailsActivity.class);
			if(list.get(position).getLocation() != null) {
				intent.putExtra("promotionId", list.get(position).getId());				
				startActivity(intent);					
			}
		}
	}
	
	private class PromotionsOnLocationItemClickListener implements AdapterView.OnItemClickListener
	{
		@Override
		public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) 
		{				
			Intent intent = new Intent(PromotionsActivity.this, PromotionDetailsActivity.class);
			// The row is read from the panel's adapter: a later marker tap replaces the list without it.
			intent.putExtra("promotionId", ((Promotion) adapterView.getItemAtPosition(position)).getId());
			startActivity(intent);				
		}
	}
	
	/**
	 * A location with several matching promotions gets the slide-up panel listing them, a location
	 * with one opens its details with the location's coordinates, and a location with none only
	 * gets the camera move. Returning true suppresses the map's default marker handling, so the
	 * camera is moved here instead.
	 */
	private class PiMMarkerClickListener implements GoogleMap.OnMarkerClickListener
	{
		@Override
		public boolean onMarkerClick(Marker marker)
		{									
			if(!marker.getTitle().equalsIgnoreCase("origin")) {
				
				// Titles are the indexes written by setUpMap, so "2" picks locations.get(2); the
				// device marker's "Origin" title is excluded before parsing.
				int markerId = Integer.parseInt(marker.getTitle());
			
				int locationId = locations.get(markerId).getId();
				
				// The query replaces the list reference, so a new adapter has to be bound instead
				// of notifying the old one.
				promotions_on_location_list = db.getPromotionsOnLocation(locationId, getSelectedCategories());
				
				if(promotions_on_location_list.size() > 1) {
					adapter_promotions_location = new PromotionsAdapter(PromotionsActivity.this,
							R.layout.item, R.id.textview_listitem_name, promotions_on_location_list);
					promotions_location_listview.setAdapter(adapter_promotions_location);
					adapter_promotions_location.notifyDataSetChanged();
					
					// Slides the panel up from half the screen height to its place over 700 ms;
					// with fill-after off it rests at its laid-out position.
					TranslateAnimation ta = new TranslateAnimation(0,0,(getScreenHeight() / 2),0) ;
					ta.setDuration(700);
					ta.setFillAfter(false);
					
					layout_promotions_location.setAnimation(ta);
					layout_promotions_location.setVisibility(View.VISIBLE);							
				}  
				
				else if(promotions_on_location_list.size() == 1) {
					 																							
					Intent intent = new Intent(PromotionsActivity.this, PromotionDetailsActivity.class);
					intent.putExtra("latitude", locations.get(markerId).getLatitude());
					intent.putExtra("longitude", locations.get(markerId).getLongitude());
					intent.putExtra("promotionId", promotions_on_location_list.get(0).getId());
					startActivity(intent);
				}
			}
			googleMap.animateCamera(CameraUpdateFactory.newLatLng(marker.getPosition()));  
			return true;
		}
	}
	
	/**
	 * Checks only the GPS provider, so network location alone counts as off.
	 */
	private boolean isGPSEnabled(){
		LocationManager mlocManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
		
		return mlocManager.isProviderEnabled(LocationManager.GPS_PROVIDER);		
	}
	
	/**
	 * Layout for nearest mode without GPS: list and empty text hidden, no-GPS text shown, slider
	 * disabled. Clearing showGpsToast keeps the toggle listener quiet on the setChecked that
	 * follows.
	 */
	private void setNoGPSEnabledLayout(){
		showGpsToast = false;
		listview.setVisibility(View.GONE);
		txtNoGps.setVisibility(View.VISIBLE);
		emptyText.setVisibility(View.GONE);		
		seekbar_distance.setEnabled(false);	
	}
	
	/**
	 * Undoes setNoGPSEnabledLayout; the list is shown only on the list screen and the slider is
	 * enabled only in nearest mode.
	 */
	private void setDefaultLayout(){
		txtNoGps.setVisibility(View.GONE);
		emptyText.setVisibility(View.VISIBLE);
		if(currentScreen == SCREEN_LIST) listview.setVisibility(View.VISIBLE);
		if(showOnlyNearest) seekbar_distance.setEnabled(true);	
	}

	/**
	 * Paired with resetDistanceToggleButtonListener around a setChecked that must not run the
	 * listener.
	 */
	private void removeDistanceToggleButtonListener(){
		toggleButtonDistance.setOnCheckedChangeListener(null);
	}
	
	private void resetDistanceToggleButtonListener(){
		toggleButtonDistance.setOnCheckedChangeListener(new ToggleButtonDistanceCheckedListener());	
	}
	
	/**
	 * Mirror of MapButtonClickListener: list shown, map hidden, and the list icon highlighted.
	 */
	private class ListButtonClickListener implements View.OnClickListener{
		
		@Override
		public void onClick(View v) {
			currentScreen = SCREEN_LIST;
			listview.setVisibility(View.VISIBLE);
			layout_map.setVisibility(View.GONE);
			
			button_list.setImageDrawable(getResources().getDrawable(R.drawable.icon_navbar_list_selected));	
			button_map.setImageDrawable(getResources().getDrawable(R.drawable.icon_navbar_map));
			
		}		
	}
	
	/**
	 * Callback from CategoryAdapter; here it only keeps the list hidden while the map screen is
	 * showing.
	 */
	@Override
	public void onCategoryFilter() {
		if(currentScreen == SCREEN_MAP) listview.setVisibility(View.GONE);
	}
	
    /**
     * Runs instead of a restart for the configuration changes the activity declares it handles, so
     * the app locale is set again before super.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        LocaleUtilities.setDefaultLocale(this);        
        super.onConfigurationChanged(newConfig);
    }
    
	/**
	 * Joins the ids of the adapter's disabled categories with commas: ids 4 and 9 give "4,9", and
	 * none gives an empty string, which restoreLastState reads as no category disabled. The
	 * toggle's checked state is saved under "showOnlyNearest".
	 */
	private void saveCurrentState(){								
		
		String prefrence_string = "";
		List<Category> disabledCategories = category_adapter.getDisabledCategories();
		
		for(int i=0; i < disabledCategories.size(); i++){
			if(i==0) prefrence_string += String.valueOf(disabledCategories.get(i).getId());
			else prefrence_string += "," + String.valueOf(disabledCategories.get(i).getId());
		}		
		
		SharedPreferenceUtilities.savePreferences(this, "disabledCategoriesPromotionsActivity", prefrence_string);	   
		SharedPreferenceUtilities.savePreferences(this, "showOnlyNearest", toggleButtonDistance.isChecked());
	}	
	
	/**
	 * Reloads categories from the database into the shared list in place, selects them all, then
	 * deselects each id stored under the given key. Ids no longer in the database are ignored, and
	 * a non-numeric entry throws NumberFormatException. It then rebinds the category adapter and
	 * reapplies nearest mode and its layout from preferences.
	 */
	private void restoreLastState(String sharedPreferencesKey){ 
		
		List<Category> categoriesFromPreferences = db.getCategories();		
		
		categories.clear();
		categories.addAll(categoriesFromPreferences);
			
		selectAllCategories();

		String disabledCategories = PreferenceManager.getDefaultSharedPreferences(this).getString(sharedPreferencesKey, "");		
		if(!disabledCategories.equalsIgnoreCase("")){
			String categoriesArr[] = disabledCategories.split(",");
			for(String s : categoriesArr){
				int categoryId = Integer.parseInt(s);					
				disableCategory(categoryId);
			}		
		}
		
		category_adapter.setOnCategoryFilter(this);
		categories_listview.setAdapter(category_adapter);			
		category_adapter.notifyDataSetChanged();

					
		showOnlyNearest = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("showOnlyNearest", false);
		
		if(showOnlyNearest) {
			if(isGPSEnabled()) {
				setDefaultLayout();
				seekbar_distance.setEnabled(true);
			}
			
			else {
				setNoGPSEnabledLayout();
				seekbar_distance.setEnabled(false);
			}
			
			// setChecked runs the toggle listener only when the state changes; without GPS that
			// listener turns the toggle back off and clears showOnlyNearest.
			toggleButtonDistance.setChecked(true);							
		}		
		
		else {
			toggleButtonDistance.setChecked(false);		
			seekbar_distance.setEnabled(false);
		}		
	}
	
	private void selectAllCategories() {
		for(Category c : categories) 
			c.setSelected(true);
	}
	
	/**
	 * Deselects the first category with this id; an unknown id changes nothing.
	 */
	private void disableCategory(int categoryId) {
		for(Category c : categories) {
			if(c.getId() == categoryId) {
				c.setSelected(false);
				break;
			}
		}
	}
	
	/**
	 * Closes the filter panel: resets the button highlights, clears the flag read by
	 * onBackPressed, slides the panel up and redraws the map with the current category selection.
	 */
	private class ArrowButtonClickListener implements View.OnClickListener{
		
		@Override 
		public void onClick(View v) {			
			clearFilter();			
			layoutFilterOn = false;
			AnimationUtilities.setLayoutAnim_slideup(layout_filter, PromotionsActivity.this);	
			setUpMap();
		}	
	}
	
	
	/**
	 * Shows the category panel in place of the distance panel, highlights this button and resets
	 * the distance button.
	 */
	private class CategoriesButtonClickListener implements View.OnClickListener{
		@Override 
		public void onClick(View v) {
			layout_distance.setVisibility(View.GONE);
			layout_filter_categories.setVisibility(View.VISIBLE);
			
			Button b = (Button)v;
			b.setTextColor(Color.parseColor("#ffb303"));	
			
			Drawable img = getApplicationContext().getResources().getDrawable(R.drawable.icon_categories_selected);
			img.setBounds(0, 0, 60, 60);
			b.setCompoundDrawables(img, null, null, null);
			
			button_distance.setTextColor(Color.WHITE);
			img = getApplicationContext().getResources().getDrawable(R.drawable.icon_distance);
			img.setBounds(0, 0, 60, 60);
			button_distance.setCompoundDrawables(img, null, null, null);
		}	
	}

	/**
	 * Mirror of the categories button: shows the distance panel, highlights this button and resets
	 * the categories button.
	 */
	private class DistanceButtonClickListener implements View.OnClickListener {
		@Override 
		public void onClick(View v) {
			layout_filter_categories.setVisibility(View.GONE);						
			layout_distance.setVisibility(View.VISIBLE);
			
			Button b = (Button)v;
			b.setTextColor(Color.parseColor("#ffb303"));
			
			Drawable img = getApplicationContext().getResources().getDrawable(R.drawable.icon_distance_selected);
			img.setBounds(0, 0, 60, 60);
			b.setCompoundDrawables(img, null, null, null);
			
			button_categories.setTextColor(Color.WHITE);
			img = getApplicationContext().getResources().getDrawable(R.drawable.icon_categories);
			img.setBounds(0, 0, 60, 60);
			button_categories.setCompoundDrawables(img, null, null, null);									
		}	
	}
	
	/**
	 * Opens the filter panel with both sub-panels hidden until one of the two filter buttons picks
	 * one.
	 */
	private class FilterButtonClickListener implements View.OnClickListener {
		
		@Override 
		public void onClick(View v) {
			layout_filter.setVisibility(View.VISIBLE);
			layout_distance.setVisibility(View.GONE);
			layout_filter_categories.setVisibility(View.GONE);
			layoutFilterOn = true;
			AnimationUtilities.setLayoutAnim_slidedown(layout_filter, PromotionsActivity.this);
		}	
	}

	/**
	 * Needed after categories is reassigned, because the old adapter still holds the previous
	 * list.
	 */
	private void recreateCategoriesAdapter(){		
		category_adapter = new CategoryAdapter(this, R.layout.item_category, R.id.textview_category_name, categories);
		categories_listview.setAdapter(category_adapter);			
		category_adapter.notifyDataSetChanged();
	}
		
	/**
	 * Slides the panel down by the full screen height and hides it only when the animation ends,
	 * so it stays drawn while moving.
	 */
	private class CloseLocationPromotionsClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			TranslateAnimation ta = new TranslateAnimation(0,0,0,getScreenHeight()) ;
			ta.setDuration(700);
			ta.setFillAfter(false);
			ta.setAnimationListener(new Animation.AnimationListener() {					
					@Override
					public void onAnimationStart(Animation animation) {	}					
					@Override
					public void onAnimationRepeat(Animation animation) {	}				
					@Override
					public void onAnimationEnd(Animation animation) {						
						layout_promotions_location.setVisibility(View.GONE);
					}
				});
				
				layout_promotions_location.startAnimation(ta);
		}
		
	}
	
	/**
	 * Acts only on a successful, parsed response: the saved category filter is reapplied to the
	 * refreshed categories, the layout follows GPS availability, and the list and map are queried
	 * again.
	 */
	@Override
	public void onServerSync(RequestResponse response) {
			
			if(response.isSuccess() && response.isParsingError() == false) {				
				
				restoreLastState("disabledCategoriesPromotionsActivity");
				
				if(showOnlyNearest && !isGPSEnabled()) {
					refreshState();
					setNoGPSEnabledLayout();
				}
				
				else {
					setDefaultLayout();
					refreshState();
				}
				
				ViewsUtilities.showToast(getApplicationContext(), getString(R.string.promotions_reloaded));
				if(currentScreen == SCREEN_MAP) listview.setVisibility(View.GONE);
			}	
	}
	
	/**
	 * Ok asks the parent MainActivity to finish this child; Cancel and back only close the dialog.
	 */
	public void confirmAppExitDialog() {
	    AlertDialog.Builder alert = new AlertDialog.Builder(this);
	    
	    alert.setTitle("");
	    alert.setMessage("Exit the app ?");

	    alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
	    @Override
	    public void onClick(DialogInterface dialog, int whichButton) {
	    	
	    	MainActivity parentActivity = (MainActivity)getParent();
	    	parentActivity.finishFromChild(PromotionsActivity.this);
	    }
	    });

	    alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
	    @Override
	    public void onClick(DialogInterface dialog, int whichButton) {
	      // Canceled.
	    }
	    });

	    alert.setOnCancelListener(new DialogInterface.OnCancelListener() {
	        @Override
	        public void onCancel(DialogInterface dialog) {				
			}					
		});
	    
	    alert.show();
	}

	
	/**
	 * Back first closes an open filter panel. Otherwise, on the parent's first tab, a second press
	 * inside the window checked by exitOnBack finishes the parent and an earlier press shows a
	 * hint; other tabs use the default behaviour.
	 */
	@Override
	public void onBackPressed() {
		
		if(layoutFilterOn) {
			hideFilterLayoutAnimated();
			layoutFilterOn = false;	
		}
		
		else {
		
			MainActivity parentActivity = (MainActivity)getParent();
			int currentTab = parentActivity.getTabHost().getCurrentTab();
			
			if(currentTab==0) {
				Log.d("PROM ACTIVITY", "confirmAppExitDialog");
				if(exitOnBack()){
					parentActivity.finish();
				}
				else {
					ViewsUtilities.showToast(this, getString(R.string.exit_message));
				}
			}else {
				Log.d("PROM ACTIVITY", "defaul");
				super.onBackPressed();	
			}
		}
	}
	
	/**
	 * Compares now with the last press stored under "back_button_timestamp" and always stores now.
	 * Elapsed time is cut to whole seconds, so presses at 10,000 ms and 13,900 ms give 3 and exit,
	 * while 10,000 ms and 14,000 ms give 4 and only store. The default of -1 makes the first press
	 * ever count as far apart.
	 */
	public boolean exitOnBack(){
		long lastTimestamp = PreferenceManager.getDefaultSharedPreferences (this ).getLong("back_button_timestamp", -1);
		long currentTimestamp = (new DateTime()).getMillis();	
		
		long secondsEllaped = (currentTimestamp - lastTimestamp) / 1000;
		
		//UPDATE
		long updatedTimestamp = (new DateTime()).getMillis();
		
		PreferenceManager.getDefaultSharedPreferences (this).edit().putLong("back_button_timestamp", updatedTimestamp).commit();
		
		return(secondsEllaped <= 3);
	}
	
	void dummyDataCategories() {
		if(categories==null) categories = new ArrayList<Category>();
		else categories.clear(); 
		
		List<Category> categoriesDummy = new ArrayList<Category>();
		categoriesDummy.add(new Category(1, "Avtomobili"));
		categoriesDummy.add(new Category(2, "Kompjuteri"));
		categoriesDummy.add(new Category(3, "Sport"));
		
		categories.addAll(categoriesDummy);
		category_adapter.notifyDataSetChanged();
	}
	
	/**
	 * Hides the panel at once, with no animation; the caller clears layoutFilterOn.
	 */
	void hideFilterLayoutAnimated(){
		layout_filter.setVisibility(View.GONE);
	}

	/**
	 * Creates the dialog on first use and reuses it after that.
	 */
	void showProgressDialog(String message){
		if(progressDialog==null) progressDialog = new ProgressDialog(this);
		progressDialog.setMessage(message);
		progressDialog.show();
	}
	
	/**
	 * Requires an earlier showProgressDialog, since progressDialog stays null until then.
	 */
	void hideProgressDialog(){
		if(progressDialog.isShowing()){
			progressDialog.dismiss();
		}
	}	

}
