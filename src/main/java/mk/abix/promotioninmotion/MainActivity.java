/*
 * Hosts two tabs, each backed by its own activity: promotions and the personalize settings screen.
 * onCreate shows any Push_MSG text in a dialog and forwards a Near_MSG promotion id to the
 * promotions tab, then builds the tabs and keeps their colours and icons in step with the
 * selection. Each resume first rebuilds the database when PiMUtilities says it is needed, holding
 * the PiMUtilities lock meanwhile, and only then considers starting LocationTrackingService.
 */
package mk.abix.promotioninmotion;

import android.app.AlertDialog;
import android.app.TabActivity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import java.io.IOException;

import mk.abix.promotioninmotion.database.DataBaseHelperSingleton;
import mk.abix.promotioninmotion.location.LocationTrackingService;
import mk.abix.promotioninmotion.utilities.LocaleUtilities;
import mk.abix.promotioninmotion.utilities.PiMUtilities;

public class MainActivity extends TabActivity implements TabHost.TabContentFactory {
	/**
	 * Assigned from localized strings in onCreate and used as tab tags, so they are null until the
	 * first MainActivity has been created.
	 */
	public static String TAG_PROMOTIONS;
	public static String TAG_SETTINGS;
	SettingsSingleton settings;
	private TabHost tabHost;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TAG_PROMOTIONS = getString(R.string.promotions);
		TAG_SETTINGS = getString(R.string.personalize);
		settings = SettingsSingleton.getInstance(this);
		
		LocaleUtilities.setDefaultLocale(this);
		setContentView(R.layout.main_activity);
		tabHost = getTabHost();
		
		int promotion_id = -1;
		
		// Push_MSG comes from the notification GcmIntentService posts; Near_MSG comes from
		// PopUpActivity's view-details button.
		Bundle extras = getIntent().getExtras();
		if(extras != null){
			String stringText = extras.getString("Push_MSG", "");
			// The empty default means an intent without Push_MSG opens no dialog.
			if(stringText.length() > 0){
				new AlertDialog.Builder(this)
				.setMessage(stringText)
				.setNeutralButton("Ok", null)
				.show();
			}
			promotion_id = extras.getInt("Near_MSG", -1);
		}

        tabHost.getTabWidget().setStripEnabled(false);


        // Tab for promotions
		Intent intent = new Intent().setClass(this, PromotionsActivity.class);
		View tabview = LayoutInflater.from(this).inflate(R.layout.tab_view_promotions, null);
		// -1 is the default for a missing Near_MSG, so only a real id is passed on to
		// PromotionsActivity.
		if(promotion_id != -1){
			intent.putExtra("Near_MSG", promotion_id);
		}
		TextView tv_promotions = (TextView) tabview.findViewById(R.id.textview_tab);
		tv_promotions.setText(getString(R.string.promotions));
		ImageView iv_promotions = (ImageView) tabview.findViewById(R.id.imageview_tab_icon);
		iv_promotions.setImageDrawable(getResources().getDrawable(R.drawable.ic_action_tab_promotions));
		TabHost.TabSpec tabSpec = tabHost.newTabSpec(TAG_PROMOTIONS).setIndicator(tabview).setContent(intent);
		tabHost.addTab(tabSpec);
		
        // Tab for settings
        tabHost.getTabWidget().setStripEnabled(false);
        intent = new Intent().setClass(this, SettingsActivity.class);
		tabview = LayoutInflater.from(this).inflate(R.layout.tab_view_promotions, null);
		TextView tv_personalize = (TextView) tabview.findViewById(R.id.textview_tab);
		tv_personalize.setText(getString(R.string.personalize));
		ImageView iv_personalize = (ImageView) tabview.findViewById(R.id.imageview_tab_icon);
		iv_personalize.setImageDrawable(getResources().getDrawable(R.drawable.ic_action_tab_my_promotions));
		tabSpec = tabHost.newTabSpec(TAG_SETTINGS).setIndicator(tabview).setContent(intent);
		tabHost.addTab(tabSpec);
		
		// Setting click listener on tabs handlers
		tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
			@Override
			public void onTabChanged(String tabId) {
				setTabColor();
			}
		});
		// The change listener fires only on later switches, so the initial tab is styled here.
		setTabColor();
		
		// Replacing the first indicator's click listener routes every tap on the promotions tab
		// through this code. A tap while on settings with SettingsActivity.hasChange set is handed
		// to the registered RedirectTabAfterSettings callback with TAG_PROMOTIONS; if none is
		// registered, the tap does nothing.
		getTabWidget().getChildAt(0).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				boolean hasChange = SettingsActivity.hasChange;
				boolean currentTabIsSettings = tabHost.getCurrentTabTag().equals(TAG_SETTINGS);
				
				if(currentTabIsSettings && hasChange){
					if(settings.getRedirectTabAfterSettingsCallback() != null){
						settings.getRedirectTabAfterSettingsCallback().onRedirectTabAfterSettings(TAG_PROMOTIONS);
					}
				}else{
					tabHost.setCurrentTabByTag(TAG_PROMOTIONS);
				}
			}
		});
	}

	/**
	 * Restyles every indicator from the current selection: the selected one gets #ffb303 text and
	 * a _selected icon, the rest white text and the plain icon. Index 0 uses the promotion icons
	 * and every other index the my-promotions icons; with tab 1 current, tab 0 shows
	 * ic_action_tab_promotions in white and tab 1 shows ic_action_tab_my_promotions_selected.
	 */
	public void setTabColor() {
		for (int i = 0; i < tabHost.getTabWidget().getChildCount(); i++) {
			if(i != tabHost.getCurrentTab()){ //Not selected tab
				View view = tabHost.getTabWidget().getChildAt(i);
				TextView tv = (TextView) view.findViewById(R.id.textview_tab);
				tv.setTextColor(Color.WHITE); //default color
                
				// Default icons for not selected tabs
                ImageView iv = (ImageView) view.findViewById(R.id.imageview_tab_icon);
                if(i==0){
                	iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_action_tab_promotions));
                }else{
                	iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_action_tab_my_promotions));
                }
                
			}else{	//Selected tab
				View view = tabHost.getTabWidget().getChildAt(i);
				TextView tv = (TextView) view.findViewById(R.id.textview_tab); //selected color
                tv.setTextColor(Color.parseColor("#ffb303"));
                    

                // Icons for selected tabs
                
                ImageView iv = (ImageView) view.findViewById(R.id.imageview_tab_icon);
                if(i==0){
                	iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_action_tab_promotions_selected));
                }else{
                	iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_action_tab_my_promotions_selected));
                }
                
			}
		}
	}
	
	/**
	 * Obtained from SettingsSingleton; receives the tag of the tab the user asked for while
	 * SettingsActivity.hasChange was set.
	 */
	public interface RedirectTabAfterSettings{
		void onRedirectTabAfterSettings(String tabId);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	@Override
	public View createTabContent(String tag) {
		return null;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	
	@Override
	protected void onPause() {
	
		super.onPause();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// The rebuild runs before the service check, which reads the same shouldRestartDatabase
		// condition.
		reinitializeDatabaseIfNeeded();
		initializeLocationTrackingService();
	}

	private void reinitializeDatabaseIfNeeded() {
		DataBaseHelperSingleton db = DataBaseHelperSingleton.getInstance(this);
			if (PiMUtilities.shouldRestartDatabase(this)) {
				
				// The lock is held across delete and create; an IOException from either is printed
				// and the later steps still run, so creation is tried even when deletion failed,
				// and the unlock is reached.
				PiMUtilities.lockDatabase(getApplicationContext());
				try {
					db.deleteDataBase(this);
				} catch (IOException e) {
					e.printStackTrace();
				}
				try {
					DataBaseHelperSingleton.getInstance(this).createDataBase(this);
					// Only a finished copy stores the version; after a failed one the next resume tries again.
					PiMUtilities.saveNewAppVersion(getApplicationContext());
				} catch (IOException e) {
					e.printStackTrace();
				}
				PiMUtilities.unlockDatabase(getApplicationContext());
			}
	}

	private void initializeLocationTrackingService() {
		boolean isNotificationsEnabled = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean(GlobalVariables.SP_IS_GLOBAL_NOTIFICATIONS_ENABLED, true);
		if(isNotificationsEnabled){
			// While the database still needs rebuilding, for instance after a failed copy, the
			// service is not started.
			if (!PiMUtilities.shouldRestartDatabase(this)) {
				Intent intent = new Intent(this, LocationTrackingService.class);
				startService(intent);
			}
		}
	}
}
