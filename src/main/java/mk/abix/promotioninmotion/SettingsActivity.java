/*
 * Shows and edits the user's settings inside a tab of MainActivity: notifications on or off,
 * category filter, language, and an optional account email and password, all kept in the default
 * SharedPreferences. onCreate wires views and adapters, and onResume resets the pending-navigation
 * flags and reloads everything from preferences through refreshState. Edits raise the static
 * hasChange, so leaving the screen by back, pause or a tab redirect opens confirmSettingsDialog,
 * which either saves or discards. Saving either posts right away, or first GETs settings for new
 * credentials and then, in onGetSettings, adopts the server state or posts under the new account.
 * onPostSettings stores or clears the credentials and then finishes any pending back or tab
 * navigation.
 */
package mk.abix.promotioninmotion;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SlidingDrawer;
import android.widget.ToggleButton;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

import mk.abix.promotioninmotion.adapter.CategoryAdapter;
import mk.abix.promotioninmotion.adapter.LanguageAdapter;
import mk.abix.promotioninmotion.database.DataBaseHelperSingleton;
import mk.abix.promotioninmotion.datamodel.Category;
import mk.abix.promotioninmotion.datamodel.PimSettings;
import mk.abix.promotioninmotion.datamodel.RequestResponse;
import mk.abix.promotioninmotion.datamodel.Visitor;
import mk.abix.promotioninmotion.datamodel.api.SettingsGet;
import mk.abix.promotioninmotion.datamodel.api.SettingsPost;
import mk.abix.promotioninmotion.location.LocationTrackingService;
import mk.abix.promotioninmotion.utilities.LocaleUtilities;
import mk.abix.promotioninmotion.utilities.PiMUtilities;
import mk.abix.promotioninmotion.utilities.SharedPreferenceUtilities;

import org.json.JSONException;

/**
 * Implements the GET and POST settings callbacks, the category adapter's filter callback and
 * MainActivity's tab-redirect callback, so all of those results come back to this instance.
 */
public class SettingsActivity extends Activity implements
        SettingsGet.OnGetSettings, SettingsPost.OnPostSettings, CategoryAdapter.OnCategoryFilter,
        MainActivity.RedirectTabAfterSettings {

    public static final String TAG = "SettingsActivity";
    /**
     * Static flag that decides whether leaving prompts to save. The toggle, category filter and
     * account text edits set it; onCreate, onResume, a finished post and a cancel clear it.
     */
    public static boolean hasChange = false;
    DataBaseHelperSingleton db;
    MainActivity tabActivity;
    PimSettings pimSettings;
    LanguageAdapter languagesAdapter;
    RelativeLayout layout_languages;
    CategoryAdapter category_adapter;
    /**
     * Ids of categories switched off, parsed from the comma-separated disabledCategories
     * preference; rebuilt by refreshState and getDisabledCategories.
     */
    int[] disabledCategoriesIntArray;
    //region Private members
    private List<Category> categories;
    private ToggleButton toggle_button_receive_notifications;
    private ListView listview_languages;
    private EditText editText_email;
    private EditText editText_password;
    private Button save_button;
    private ListView listview_categories;
    private RelativeLayout layout_settings_category;
    private LinearLayout layout_black;
    private SlidingDrawer slidingDrawer_categories;
    private SlidingDrawer slidingDrawer_languages;
    private Button button_categoriesList_done;
    private Button button_languages_done;
    private ProgressDialog progressDialog;
    private ImageButton button_info;
    //endregion

    String emailInput = "";
    String passwordInput = "";
    boolean slidingDrawerLanguagesOn = false;
    boolean slidingDrawerCategoriesOn = false;
    boolean updatingEditText = true;
    boolean toggle_button_receive;
    /**
     * True while a tab switch requested through onRedirectTabAfterSettings waits on the confirm
     * dialog; onPostSettings or cancelSettingsChange consumes it.
     */
    private boolean redirectTabFlag = false;

    /**
     * Only checked for null before the switch; the switch itself always selects tab 0.
     */
    public String redirectTab = null;

    /**
     * Set when back is pressed with unsaved changes, so that once the save or cancel path
     * finishes, onBackPressed runs again and navigates. It also stops onPause from prompting a
     * second time.
     */
    boolean isBackButtonPressed = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Expects to be hosted inside MainActivity, or the cast fails; tabActivity is used later
        // to switch tabs.
        tabActivity = (MainActivity) getParent();
        // Applied before setContentView so the inflated layout uses the chosen language.
        LocaleUtilities.setDefaultLocale(this);
        setContentView(R.layout.activity_settings);
        // Registers this instance as the RedirectTabAfterSettings callback held by
        // SettingsSingleton; calls arrive in onRedirectTabAfterSettings.
        SettingsSingleton.getInstance(this).setRedirectTabAfterSettingsCallback(this);

        // Order matters: initialize loads pimSettings, which is read below, and setGUIReferences
        // must run before setEventHandlers and setValues touch the views.
        initialize();
        setGUIReferences();
        setEventHandlers();
        setValues();

        // LanguageAdapter gets these labels in this fixed order.
        List<String> languagesList = new ArrayList<String>();
        languagesList.add("English");
        languagesList.add("Macedonian");

        languagesAdapter = new LanguageAdapter(
                this,
                R.layout.item_language,
                R.id.txtLanguage,
                languagesList);

        listview_languages.setAdapter(languagesAdapter);
        db = DataBaseHelperSingleton.getInstance(this);

        // Replaces the empty list from initialize; this list becomes the adapter's backing list.
        categories = db.getCategories();

        // Initial state only; onResume's refreshState then overwrites it from the
        // isGlobalNotificationsEnabled preference, which defaults to true.
        toggle_button_receive = pimSettings.isReceiveNotifications();
        toggle_button_receive_notifications.setChecked(toggle_button_receive);

        category_adapter = new CategoryAdapter(
                this,
                R.layout.item_category,
                R.id.textview_category_name,
                categories);

        // Lets a category change in the list raise hasChange through onCategoryFilter.
        category_adapter.setOnCategoryFilter(this);

        listview_categories.setAdapter(category_adapter);
    }

    void initialize() {
        // Cleared so a flag left by an earlier instance cannot trigger a save prompt.
        hasChange = false;
        categories = new ArrayList<Category>();
        pimSettings = SettingsSingleton.getInstance(this).getSettings();
    }

    void setGUIReferences() {
        this.toggle_button_receive_notifications = (ToggleButton) findViewById(R.id.togglebutton_filter_categories_receive_notifications);
        this.listview_languages = (ListView) findViewById(R.id.listView_settings_languages);
        this.editText_email = (EditText) findViewById(R.id.edittext_settings_email);
        this.editText_password = (EditText) findViewById(R.id.edittext_settings_password);
        this.layout_languages = (RelativeLayout) findViewById(R.id.layout_languages);
        this.save_button = (Button) findViewById(R.id.button_save);
        this.listview_categories = (ListView) findViewById(R.id.listView_settings_category);
        this.layout_settings_category = (RelativeLayout) findViewById(R.id.layout_settings_category);
        this.layout_black = (LinearLayout) findViewById(R.id.layout_black);
        this.slidingDrawer_categories = (SlidingDrawer) findViewById(R.id.slidingDrawer_settings_categories);
        this.slidingDrawer_languages = (SlidingDrawer) findViewById(R.id.slidingDrawer_settings_languages);
        this.button_categoriesList_done = (Button) findViewById(R.id.button_settings_categoriesList_header_done);
        this.button_languages_done = (Button) findViewById(R.id.button_settings_languages_done);
        this.button_info = (ImageButton) findViewById(R.id.imageButton_info_settings_account);
    }

    void setEventHandlers() {

        save_button.setOnClickListener(new SaveClickListener());
        button_categoriesList_done.setOnClickListener(new CategoriesButtonDone());
        button_languages_done.setOnClickListener(new LanguagesButtonDone());

        // Dims the screen with layout_black and opens the drawer; the flag lets onBackPressed
        // close the drawer before doing anything else.
        this.layout_languages.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                layout_black.setVisibility(View.VISIBLE);
                slidingDrawer_languages.animateOpen();
                slidingDrawerLanguagesOn = true;
            }
        });

        this.toggle_button_receive_notifications.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // The service starts or stops on the click itself, before any save; only the
                // server sync waits for the confirm dialog.
                Intent intent = new Intent(getApplicationContext(), LocationTrackingService.class);

                if (toggle_button_receive_notifications.isChecked()) {
                    startService(intent);
                } else {
                    stopService(intent);
                }

                // Writes into the PimSettings object held by SettingsSingleton, the same one
                // initialize read.
                SettingsSingleton.getInstance(SettingsActivity.this).getSettings().setReceiveNotifications(toggle_button_receive_notifications.isChecked());
                hasChange = true;
            }
        });

        button_info.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {

                // Stand-alone info popup with its own theme and layout; its OK button only
                // dismisses it.
                final Dialog dialog = new Dialog(SettingsActivity.this, R.style.CustomDialogTheme);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.info_layout);
                dialog.setTitle("Title...");

                Button dialogButton = (Button) dialog.findViewById(R.id.dialogButtonOK);
                // if button is clicked, close the custom dialog
                dialogButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });

                dialog.show();
            }
        });

        this.layout_settings_category.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                layout_black.setVisibility(View.VISIBLE);
                slidingDrawer_categories.animateOpen();
                slidingDrawerCategoriesOn = true;
            }
        });

        this.setTextChangeListeners();
    }

    void setValues() {
        // The field shows password_plain because the password preference holds the MD5 hash
        // written in onPostSettings.
        String email = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("email", "");
        String password = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("password", "");

        String passwordPlain = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("password_plain", "");

        // Calling setText still fires SettingsTextWatcher, which runs hasAccountChange against the
        // stored values.
        updatingEditText = false;

        this.editText_email.setText(email);
        this.editText_password.setText(passwordPlain);

        updatingEditText = true;

        Log.d(TAG, "DEBUG");
    }

    /**
     * Reloads the toggle, categories and account fields from preferences and the database, which
     * drops any unsaved edits. For example, a preference of "3,7" becomes {3,7}, and categories 3
     * and 7 are marked unselected; the others keep the state the database returned.
     */
    private void refreshState() {
        toggle_button_receive = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("isGlobalNotificationsEnabled", true);
        toggle_button_receive_notifications.setChecked(toggle_button_receive);

        String disabledCategories = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("disabledCategories", "");
        disabledCategoriesIntArray = PiMUtilities.stringToArray(disabledCategories);

        categories.clear();
        categories.addAll(db.getCategories());

        Log.d("DISABLED CATEGORIES REFRESH STATE", disabledCategories);
        if (disabledCategories.equals("")) {
            Log.d("DISABLED CATEGORIES REFRESH STATE", "NULL");
        }

        // Each category is checked against every disabled id and stops at the first match.
        for (Category cat : categories) {
            for (int i : disabledCategoriesIntArray) {
                if (i == cat.getId()) {
                    cat.setSelected(false);
                    break;
                }
            }
        }

        // Needed because the list was changed in place rather than replaced.
        category_adapter.notifyDataSetChanged();

        setValues();
    }

    /**
     * Both fields share the watcher class, so every keystroke in either one runs hasAccountChange.
     */
    private void setTextChangeListeners() {
        this.editText_email.addTextChangedListener(new SettingsTextWatcher());
        this.editText_password.addTextChangedListener(new SettingsTextWatcher());
    }

    private void removeTextChangeListeners() {
        this.editText_email.addTextChangedListener(null);
        this.editText_password.addTextChangedListener(null);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.settings, menu);
        return true;
    }

    /**
     * Three paths. With both fields empty, settings are posted without an account. With valid
     * input matching the stored credentials, they are posted as well. Otherwise a GET for the
     * entered credentials runs first and continues in onGetSettings. Invalid input stops at an
     * alert from isValid. When offline, nothing is sent and no dialog appears.
     */
    private void save() {

        emailInput = this.editText_email.getText().toString();
        passwordInput = this.editText_password.getText().toString();

        if (emailInput.equals("") && passwordInput.equals("")) {
            postSettings();
        } else if (isValid()) {

            if (compareCredentials()) {
                postSettings();
            } else {
                SettingsGet settingsGet = new SettingsGet();
                settingsGet.setOnGetSettings(this);
                settingsGet.setEMail(emailInput);
                // Sent as an MD5 hash, the same form that is stored under the password preference.
                settingsGet.setPassword(PiMUtilities.md5(passwordInput));

                if (PiMUtilities.isNetworkConnected(this.getApplicationContext())) {
                    this.showProgressDialog();
                    settingsGet.get(this.getApplicationContext());
                }
            }
        }
    }

    /**
     * Both fields empty counts as valid, meaning no account. The email must pass
     * PiMUtilities.isEmailValid and the password needs at least 3 characters: "ab" fails, "abc"
     * passes. A failure shows an alert and returns false.
     */
    private boolean isValid() {

        if (emailInput.equals("") && passwordInput.equals(""))
            return true;

        if (!PiMUtilities.isEmailValid(emailInput)) {
            showAlertDialog("Please insert valid email address");
            return false;
        }

        if (passwordInput.length() < 3) {
            showAlertDialog("Password is too short. Please insert longer password");
            return false;
        }

        return true;
    }

    /**
     * Starts from SettingsPost.getVisitorSettings and overrides the notification flag and disabled
     * categories; the response arrives in onPostSettings.
     */
    private void postSettings() {
        SettingsPost settingsPost = SettingsPost.getVisitorSettings(this);
        settingsPost.setGlobalNotificationsEnabled(this.toggle_button_receive_notifications.isChecked());
        // getDisabledCategories also writes both preferences locally, before the request
        // completes.
        settingsPost.setDisabledCategories(getDisabledCategories());
        settingsPost.setOnPostSettings(this);

        // Shown before the post; onPostSettings hides it whether the request succeeds or fails.
        showProgressDialog();

        if (emailInput.equals("")) {
            settingsPost.setPassword("");
        }

        settingsPost.post(this);
    }

    private void showAlertDialog(String message) {

        // show alert
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder
                .setTitle("")
                .setMessage(message)
                .setNegativeButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        //Overridden for alert dialog builder
                    }
                })
                .setIcon(R.drawable.ic_launcher)
                .show();
    }

    /**
     * Joins the ids of unselected categories with commas, drops the trailing comma, stores the
     * string and parses it back. For example, unselected ids 2 and 5 give "2,5," then "2,5" then
     * {2,5}.
     */
    private int[] getDisabledCategories() {

        String disabledCategories = "";

        for (Category category : categories) {
            if (!category.isSelected()) {
                disabledCategories += category.getId() + ",";
            }
        }

        disabledCategories = PiMUtilities.removeLastChar(disabledCategories).trim();
        disabledCategoriesIntArray = PiMUtilities.stringToArray(disabledCategories);
        SharedPreferenceUtilities.savePreferences(this.getApplicationContext(), "disabledCategories", disabledCategories);

        // Side effect: the toggle state is persisted here too, so every caller stores both
        // preferences.
        SharedPreferenceUtilities.savePreferences(this.getApplicationContext(),"isGlobalNotificationsEnabled", this.toggle_button_receive_notifications.isChecked());


        return disabledCategoriesIntArray;
    }

    /**
     * Unlike setValues, this puts the stored password preference, which holds the hash, into the
     * password field.
     */
    private void getUserCredentials() {
        String email = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext()).getString("email", "");
        String password = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext()).getString("password", "");

        this.updatingEditText = false;

        this.editText_email.setText(email);
        this.editText_password.setText(password);

        this.updatingEditText = true;
    }

    /**
     * A new dialog is created only when none is showing, so a repeat call while one is visible
     * reuses it.
     */
    private void showProgressDialog() {
        if (progressDialog == null || !progressDialog.isShowing()) {
            progressDialog = new ProgressDialog(SettingsActivity.this);
            progressDialog.setCancelable(false);
            progressDialog.setMessage("Saving ...");
            progressDialog.show();
        }
    }

    private void hideProgressDialog() {
        if (progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();
    }

    /**
     * True only when both an email and a password are stored.
     */
    private boolean isUserAccountPresent() {
        String email = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext()).getString("email", "");
        String password = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext()).getString("password", "");

        return !email.equals("") && !password.equals("");
    }

    /**
     * Status 1 means an account exists: the server's visitor settings replace the local
     * preferences, the plain password is kept, the UI reloads and no post is sent. Status 0 means
     * there is no such account, so the current settings are posted under the entered email and
     * hashed password, and the progress dialog stays up until onPostSettings. A null or other
     * status only hides the dialog.
     */
    @Override
    public void onGetSettings(SettingsGet.SettingsGetResponse settingsGetResponse) {
        if (settingsGetResponse != null && settingsGetResponse.Status == 1) {
            Log.d("CALLBACK RESPONSE", "STATUS 1");
            Visitor visitor = settingsGetResponse.getVisitor();
            saveVisitorSettings(visitor);
            SharedPreferenceUtilities.savePreferences(this, "password_plain", passwordInput);
            refreshState();
            Log.d("CALLBACK RESPONSE", visitor.toString());
            this.hideProgressDialog();
        } else if (settingsGetResponse != null && settingsGetResponse.Status == 0) {
            Log.d("CALLBACK RESPONSE", "STATUS 0");
            SettingsPost settingsPost = SettingsPost.getVisitorSettings(this);
            settingsPost.setOnPostSettings(this);
            settingsPost.setEMail(emailInput);
            if (emailInput.equals("")) {
                settingsPost.setPassword("");
            } else {
                settingsPost.setPassword(PiMUtilities.md5(passwordInput));
            }
            settingsPost.setGlobalNotificationsEnabled(this.toggle_button_receive_notifications.isChecked());
            settingsPost.setDisabledCategories(getDisabledCategories());
            settingsPost.post(this);
        } else {
            Log.d("CALLBACK RESPONSE", "STATUS BAD REQUEST");
            this.hideProgressDialog();
        }
    }

    /**
     * A successful response has its result extracted by PiMUtilities.getResultFromJSON and mapped
     * by Gson. Status 1 stores the entered email, MD5 hash and plain password; any other status
     * clears all three. A JSONException is only printed. In every case the dialog is hidden,
     * hasChange is cleared, PromotionsActivity.refreshCategories is raised and pending navigation
     * resumes.
     */
    @Override
    public void onPostSettings(RequestResponse requestResponse) {
        if (requestResponse.isSuccess()) {
            Log.d("POST SETTINGS BODY", requestResponse.getBody());
            try {
                String result = PiMUtilities.getResultFromJSON(requestResponse.getBody());
                Gson gson = new Gson();
                SettingsPost.SettingsPostResponse settingsPostResponse = gson.fromJson(result, SettingsPost.SettingsPostResponse.class);
                Log.d("SETTINGS POST RESPONSE BODY TO STRING", String.valueOf(settingsPostResponse.getStatus()));
                Log.d("SETTINGS POST RESPONSE BODY TO STRING", String.valueOf(settingsPostResponse.getErrorMessage()));
                Log.d("SETTINGS POST RESPONSE BODY TO STRING", settingsPostResponse.toString());

                if (settingsPostResponse.getStatus() == 1) {
                    if (emailInput != null && passwordInput != null) {

                        SharedPreferenceUtilities.savePreferences(this, "email", emailInput);
                        SharedPreferenceUtilities.savePreferences(this, "password", PiMUtilities.md5(passwordInput));
                        SharedPreferenceUtilities.savePreferences(this, "password_plain", passwordInput);
                    }

                } else {
                    if (emailInput != null && passwordInput != null) {

                        SharedPreferenceUtilities.savePreferences(this, "email", "");
                        SharedPreferenceUtilities.savePreferences(this, "password", "");
                        SharedPreferenceUtilities.savePreferences(this, "password_plain", "");
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

        } else {
            Log.d("POST SETTINGS BODY", "ERROR");
        }

        this.hideProgressDialog();
        hasChange = false;
        PromotionsActivity.refreshCategories = true;

        // The flag is cleared before the call; with hasChange now false, onBackPressed switches to
        // tab 0 instead of prompting again, unless a drawer is open.
        if (isBackButtonPressed) {
            isBackButtonPressed = false;
            onBackPressed();
        } else if (redirectTabFlag && redirectTab != null) {
            Log.d(TAG, "redirectTabFlag && redirectTab != null");
            redirectTabFlag = false;
            redirectTab = null;

            // Guarded because the tab host may be null.
            if (tabActivity.getTabHost() != null)
                tabActivity.getTabHost().setCurrentTab(0);
        }
    }

    /**
     * Copies the server's visitor fields into preferences; the password is stored as the server
     * returned it.
     */
    private void saveVisitorSettings(Visitor visitor) {

        SharedPreferenceUtilities.savePreferences(this, "disabledCategories", visitor.getDisabledCategories());
        SharedPreferenceUtilities.savePreferences(this, "isGlobalNotificationsEnabled", visitor.isGlobalNotificationsEnabled());
        SharedPreferenceUtilities.savePreferences(this, "email", visitor.getEmail());
        SharedPreferenceUtilities.savePreferences(this, "password", visitor.getPassword());
    }

    private boolean compareCredentials() {
        String email = PreferenceManager.getDefaultSharedPreferences(this).getString("email", "");
        String pass = PreferenceManager.getDefaultSharedPreferences(this).getString("password", "");

        this.emailInput = this.editText_email.getText().toString();
        this.passwordInput = this.editText_password.getText().toString();

        return !(email.equals("") || pass.equals(""))
                && email.equalsIgnoreCase(emailInput)
                && pass.equals(PiMUtilities.md5(passwordInput));
    }

    /**
     * Falls back to LanguageAdapter.LANGUAGE_ENGLISH when no language has been saved.
     */
    private int getDefaultLanguage() {
        return PreferenceManager.getDefaultSharedPreferences(this).getInt("language", LanguageAdapter.LANGUAGE_ENGLISH);
    }

    private void setDefaultLanguage(int languageConstant) {
        SharedPreferenceUtilities.savePreferences(this, "language", languageConstant);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Reapplies the saved locale on every configuration change, before the superclass handles
        // it.
        LocaleUtilities.setDefaultLocale(this);
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Not cancelable, so only OK closes it.
     */
    private void showLanguageAlert() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

        // set title
        alertDialogBuilder.setTitle("");

        // set dialog message
        alertDialogBuilder.setMessage(getString(R.string.app_needs_restart)).setCancelable(false).setNegativeButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });

        AlertDialog alertDialog = alertDialogBuilder.create();

        alertDialog.show();

    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.d(TAG, "onPause");

        // Leaving by any route other than back while changes are pending triggers the prompt;
        // after back the prompt has already been shown.
        if (!isBackButtonPressed && hasChange)
            confirmSettingsDialog();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Clears every pending flag and then reloads from preferences, so edits left unsaved on an
        // earlier visit are dropped.
        hasChange = false;
        isBackButtonPressed = false;
        redirectTabFlag = false;
        redirectTab = null;
        Log.d(TAG, "onResume");

        refreshState();
    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.d(TAG, "onStart");
    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.d(TAG, "onStop");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy");
    }

    /**
     * Ok runs save, whose async result handles navigation in onPostSettings; Cancel or dismissing
     * the dialog runs cancelSettingsChange.
     */
    public void confirmSettingsDialog() {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);

        alert.setTitle("");
        alert.setMessage(getString(R.string.save_changes));

        alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                save();
            }
        });

        alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                cancelSettingsChange();
            }
        });

        // Dismissing with back or a touch outside counts the same as Cancel.
        alert.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                cancelSettingsChange();
            }
        });


        alert.show();
    }

    /**
     * Checked in priority order: an open categories drawer closes first, then the languages
     * drawer, then pending changes prompt, and only then does it switch to tab 0.
     */
    @Override
    public void onBackPressed() {

        if (slidingDrawerCategoriesOn) {
            slidingDrawer_categories.animateClose();
            slidingDrawerCategoriesOn = false;
            layout_black.setVisibility(View.GONE);
        } else if (slidingDrawerLanguagesOn) {
            slidingDrawer_languages.animateClose();
            slidingDrawerLanguagesOn = false;
            layout_black.setVisibility(View.GONE);
        } else if (hasChange) {
            isBackButtonPressed = true;
            confirmSettingsDialog();
        } else {
            tabActivity.getTabHost().setCurrentTab(0);
        }
    }

    /**
     * Discards the changes by clearing hasChange and then continues the pending navigation; the
     * edited values stay on screen until the next refreshState.
     */
    void cancelSettingsChange() {
        hasChange = false;

        if (isBackButtonPressed) {
            isBackButtonPressed = false;
            // With hasChange now false, this call goes straight to tab 0 unless a drawer is open.
            onBackPressed();
        } else if (redirectTabFlag) {
            redirectTabFlag = false;
            redirectTab = null;

            if (tabActivity.getTabHost() != null)
                tabActivity.getTabHost().setCurrentTab(0);
        }


    }

    @Override
    public void onCategoryFilter() {
        // Called by CategoryAdapter when a category is toggled, so leaving will prompt.
        hasChange = true;
    }

    @Override
    public void onRedirectTabAfterSettings(String TAB_TAG) {

        Log.d(TAG, "onRedirectTabAfterSettings");
        // The confirm dialog is always shown here, whether or not hasChange is set.
        redirectTabFlag = true;
        redirectTab = TAB_TAG;
        confirmSettingsDialog();
    }

    public MainActivity.RedirectTabAfterSettings getRedirectTabAfterSettingsListener() {
        return this;
    }

    /**
     * The local hasChange is separate from the static field; the caller sets the static one.
     * Returns true only when both fields are non-empty and either the email differs ignoring case
     * or the password's MD5 differs from the stored hash. Clearing a field therefore never counts
     * as a change.
     */
    public boolean hasAccountChange() {
        boolean hasChange = false;

        String oldEmail = PreferenceManager.getDefaultSharedPreferences(
                getApplicationContext()).getString("email", "");
        String oldPassword = PreferenceManager.getDefaultSharedPreferences(
                getApplicationContext()).getString("password", "");

        String newEmail = this.editText_email.getText().toString();
        String newPassword = this.editText_password.getText().toString();

        if (!(newPassword.isEmpty() || newEmail.isEmpty())) {

            boolean equalEmails = newEmail.equalsIgnoreCase(oldEmail);
            boolean equalPasswords = PiMUtilities.md5(newPassword).equalsIgnoreCase(oldPassword);

            if (equalEmails)
                Log.d(TAG, "EQUAL EMAILS");

            if (equalPasswords)
                Log.d(TAG, "EQUAL PASSWORDS");

            if (equalEmails && equalPasswords) {
                Log.d(TAG, "ACCOUNT NOT CHANGED");
            } else {
                Log.d(TAG, "ACCOUNT CHANGED");
                hasChange = true;
            }
        }

        return hasChange;
    }

    /*** Click event on Save SettingsActivity button */
    private class SaveClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            save();
        }
    }

    private class LanguagesButtonDone implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            slidingDrawer_languages.animateClose();
            layout_black.setVisibility(View.GONE);
            slidingDrawerLanguagesOn = false;

            // The language is saved locally only; it does not raise hasChange and is not part of
            // the server sync.
            int selectedLanguage = languagesAdapter.getSelectedLanguage();
            setDefaultLanguage(selectedLanguage);
            LocaleUtilities.setDefaultLocale(SettingsActivity.this);

            showLanguageAlert();
        }
    }

    private class CategoriesButtonDone implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // Only closes the drawer; category changes were already flagged through
            // onCategoryFilter.
            slidingDrawer_categories.animateClose();
            layout_black.setVisibility(View.GONE);
            slidingDrawerCategoriesOn = false;
        }
    }

    //region SettingsTextWatcher

    private class SettingsTextWatcher implements TextWatcher {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {

            // Only ever sets the flag; typing the old values back does not clear it.
            if (hasAccountChange()) {
                hasChange = true;
            }
        }
    }

    //endregion


}
