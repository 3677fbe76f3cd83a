/*
 * Exercises the Personalize tab inside MainActivity against the inherited web API server. It
 * covers the notifications toggle, disabled categories, account creation and login, the language
 * choice, the ask-to-save dialog and the info dialog. openTab launches MainActivity, switches to
 * tab 1 and keeps the SettingsActivity in a field; tests call it again to see what a fresh tab
 * shows. Results are read from default shared preferences, from the server's stored visitors found
 * by their EMail field, and from dialogs and views.
 */
package mk.abix.promotioninmotion;

import static mk.abix.promotioninmotion.NetworkJobsTest.titles;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SlidingDrawer;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.test.platform.app.InstrumentationRegistry;

import com.google.gson.JsonObject;

import java.util.List;

import mk.abix.promotioninmotion.host.Host;
import mk.abix.promotioninmotion.host.WithApi;
import mk.abix.promotioninmotion.location.LocationTrackingService;
import mk.abix.promotioninmotion.utilities.PiMUtilities;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** The Personalize tab, as MainActivity hosts it, against the web API stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTabTest extends WithApi {

	/**
	 * Built at construction from the inherited context, so it reads the same default preferences
	 * the app writes.
	 */
	private final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
	private MainActivity main;
	private SettingsActivity settings;

	@Before
	public void setUp() {
		openTab();
	}

	/**
	 * Tab 1 is Personalize. Settling after the switch lets the tab activity be created before it
	 * is looked up by TAG_SETTINGS.
	 */
	private void openTab() {
		main = Host.launch();
		Host.settle();
		main.getTabHost().setCurrentTab(1);
		Host.settle();
		settings = (SettingsActivity) main.getLocalActivityManager().getActivity(MainActivity.TAG_SETTINGS);
	}

	/**
	 * Settles rather than idling a fixed time, so server calls made by a save finish before the
	 * test asserts.
	 */
	private void click(int id) {
		settings.findViewById(id).performClick();
		Host.settle();
	}

	/**
	 * Returns the first child row whose text view reads the given text. Only rows the list has
	 * created are searched, and no match fails with an AssertionError.
	 */
	private View row(int listId, int textId, String text) {
		ViewGroup list = settings.findViewById(listId);
		for (int i = 0; i < list.getChildCount(); i++) {
			if (((TextView) list.getChildAt(i).findViewById(textId)).getText().toString().equals(text)) return list.getChildAt(i);
		}
		throw new AssertionError("no row " + text);
	}

	private void type(int id, String text) {
		((EditText) settings.findViewById(id)).setText(text);
	}

	/**
	 * Returns the server's visitor record whose EMail equals the given string, or null. The empty
	 * string selects the visitor saved with no address typed.
	 */
	private JsonObject visitor(String email) {
		for (com.google.gson.JsonElement element : server.visitors()) {
			if (element.getAsJsonObject().get("EMail").getAsString().equals(email)) return element.getAsJsonObject();
		}
		return null;
	}

	/**
	 * Clicks a button of the latest alert dialog, such as BUTTON_POSITIVE or BUTTON_NEGATIVE, then
	 * settles so the work behind the answer completes.
	 */
	private void answer(int button) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		Host.settle();
	}

	@Test
	public void notificationsToggleStartsAndStopsTrackingAndIsSaved() {
		// Clears the started-services queue so the next started service is the one the toggle
		// starts.
		shadowOf(main.getApplication()).clearStartedServices();
		// The toggle starts on. The first click stops LocationTrackingService, the second starts
		// it again, and the third leaves it off for the save.
		click(R.id.togglebutton_filter_categories_receive_notifications);
		assertEquals(LocationTrackingService.class.getName(), shadowOf(main.getApplication()).getNextStoppedService().getComponent().getClassName());
		click(R.id.togglebutton_filter_categories_receive_notifications);
		assertEquals(LocationTrackingService.class.getName(), shadowOf(main.getApplication()).getNextStartedService().getComponent().getClassName());
		click(R.id.togglebutton_filter_categories_receive_notifications);

		click(R.id.button_save);
		assertFalse(preferences.getBoolean("isGlobalNotificationsEnabled", true));
		// With no address typed, the save writes false both to the preference and to the server's
		// visitor with an empty EMail.
		assertFalse(visitor("").get("GlobalNotificationsEnabled").getAsBoolean());
	}

	@Test
	public void disabledCategoriesAreSavedPostedAndFollowedByThePromotionsTab() {
		click(R.id.layout_settings_category);
		assertTrue(((SlidingDrawer) settings.findViewById(R.id.slidingDrawer_settings_categories)).isOpened());
		assertEquals(3, ((ListView) settings.findViewById(R.id.listView_settings_category)).getChildCount());
		// Computers and Sport are turned off before Done. The save stores their ids as the
		// comma-joined string 2,3, both locally and on the server.
		row(R.id.listView_settings_category, R.id.textview_category_name, "Computers").findViewById(R.id.togglebutton_filter_categories).performClick();
		row(R.id.listView_settings_category, R.id.textview_category_name, "Sport").findViewById(R.id.togglebutton_filter_categories).performClick();
		click(R.id.button_settings_categoriesList_header_done);
		assertFalse(((SlidingDrawer) settings.findViewById(R.id.slidingDrawer_settings_categories)).isOpened());

		click(R.id.button_save);
		assertEquals("2,3", preferences.getString("disabledCategories", null));
		assertEquals("2,3", visitor("").get("DisabledCategories").getAsString());

		// Clicking the first tab widget goes back to Promotions, which must now hide Laptops and
		// Shoes.
		main.getTabWidget().getChildAt(0).performClick();
		Host.settle();
		PromotionsActivity promotions = (PromotionsActivity) main.getLocalActivityManager().getActivity(MainActivity.TAG_PROMOTIONS);
		assertEquals(List.of("Winter sale", "Gift cards"), titles((ListView) promotions.findViewById(R.id.listview_promotions)));
	}

	@Test
	public void invalidAccountInputIsRefused() {
		// An address of the wrong form is refused with one message, and a valid address with the
		// two-letter password ab is refused with another. Neither leaves an address in preferences
		// or a visitor on the server.
		type(R.id.edittext_settings_email, "not-an-email");
		type(R.id.edittext_settings_password, "secret");
		click(R.id.button_save);
		assertEquals("Please insert valid email address", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

		type(R.id.edittext_settings_email, "new@example.com");
		type(R.id.edittext_settings_password, "ab");
		click(R.id.button_save);
		assertEquals("Password is too short. Please insert longer password", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		assertEquals("", preferences.getString("email", ""));
		assertNull(visitor("new@example.com"));
	}

	@Test
	public void aNewEmailCreatesTheVisitor() {
		type(R.id.edittext_settings_email, "new@example.com");
		type(R.id.edittext_settings_password, "pass123");
		click(R.id.button_save);

		// The server stores the MD5 of the password. Preferences keep the address, the MD5, and
		// the plain text under password_plain.
		assertEquals(PiMUtilities.md5("pass123"), visitor("new@example.com").get("Password").getAsString());
		assertEquals("new@example.com", preferences.getString("email", ""));
		assertEquals(PiMUtilities.md5("pass123"), preferences.getString("password", ""));
		assertEquals("pass123", preferences.getString("password_plain", ""));
	}

	@Test
	public void aNewAccountKeepsNotificationsOff() {
		// Notifications are switched off before the first save, and the created visitor must keep
		// them off.
		click(R.id.togglebutton_filter_categories_receive_notifications);
		type(R.id.edittext_settings_email, "new@example.com");
		type(R.id.edittext_settings_password, "pass123");
		click(R.id.button_save);

		assertFalse(visitor("new@example.com").get("GlobalNotificationsEnabled").getAsBoolean());
	}

	@Test
	public void anExistingVisitorGetsTheirSettingsAndAWrongPasswordNothing() {
		// A known address with a wrong password stores nothing. With the right password the
		// address is stored, the field shows the plain password, and the tab loads the visitor's
		// settings: notifications off and Computers unchecked in the categories drawer.
		type(R.id.edittext_settings_email, "ana+promos@example.com");
		type(R.id.edittext_settings_password, "wrong");
		click(R.id.button_save);
		assertEquals("", preferences.getString("email", ""));

		type(R.id.edittext_settings_email, "ana+promos@example.com");
		type(R.id.edittext_settings_password, "secret");
		click(R.id.button_save);
		assertEquals("ana+promos@example.com", preferences.getString("email", ""));
		assertEquals("secret", ((EditText) settings.findViewById(R.id.edittext_settings_password)).getText().toString());
		assertFalse(((ToggleButton) settings.findViewById(R.id.togglebutton_filter_categories_receive_notifications)).isChecked());
		click(R.id.layout_settings_category);
		View computers = row(R.id.listView_settings_category, R.id.textview_category_name, "Computers");
		assertFalse(((ToggleButton) computers.findViewById(R.id.togglebutton_filter_categories)).isChecked());
	}

	@Test
	public void withoutTheApiAnAccountSaveStopsWaiting() {
		// With the server gone, the save must still close its waiting dialog and store no address.
		server.stop();
		server = null;
		type(R.id.edittext_settings_email, "new@example.com");
		type(R.id.edittext_settings_password, "pass123");
		click(R.id.button_save);
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertEquals("", preferences.getString("email", ""));
	}

	@Test
	public void theLanguageChoiceShowsMacedonianAfterARestart() {
		// English starts checked. Clicking the Macedonian row moves the check mark, and Done shows
		// the app_needs_restart message.
		click(R.id.layout_languages);
		View english = row(R.id.listView_settings_languages, R.id.txtLanguage, "English");
		View macedonian = row(R.id.listView_settings_languages, R.id.txtLanguage, "Macedonian");
		assertEquals(View.VISIBLE, english.findViewById(R.id.imgChecked).getVisibility());
		assertEquals(View.GONE, macedonian.findViewById(R.id.imgChecked).getVisibility());
		macedonian.performClick();
		assertEquals(View.VISIBLE, macedonian.findViewById(R.id.imgChecked).getVisibility());
		assertEquals(View.GONE, english.findViewById(R.id.imgChecked).getVisibility());

		click(R.id.button_settings_languages_done);
		assertEquals(settings.getString(R.string.app_needs_restart), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

		// After MainActivity is opened again, the tab label and the save button must come from the
		// Macedonian resources.
		openTab();
		assertEquals("Промоции", ((TextView) main.getTabWidget().getChildAt(0).findViewById(R.id.textview_tab)).getText().toString());
		assertEquals("Зачувај", ((TextView) settings.findViewById(R.id.button_save)).getText().toString());
	}

	@Test
	public void leavingWithChangesAsksToSave() {
		// A pending change makes leaving ask Save the changes?. Yes saves notifications off and
		// lands on tab 0. On the second round, No discards the new change, so the saved value
		// stays false. On the third round nothing has changed, so back asks nothing new (the
		// latest dialog is still the earlier one) and goes to tab 0.
		click(R.id.togglebutton_filter_categories_receive_notifications);
		main.getTabWidget().getChildAt(0).performClick();
		Host.settle();
		assertEquals("Save the changes?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		answer(DialogInterface.BUTTON_POSITIVE);
		assertFalse(preferences.getBoolean("isGlobalNotificationsEnabled", true));
		assertEquals(0, main.getTabHost().getCurrentTab());

		main.getTabHost().setCurrentTab(1);
		Host.settle();
		click(R.id.togglebutton_filter_categories_receive_notifications);
		settings.onBackPressed();
		answer(DialogInterface.BUTTON_NEGATIVE);
		assertFalse(preferences.getBoolean("isGlobalNotificationsEnabled", true));
		assertEquals(0, main.getTabHost().getCurrentTab());

		main.getTabHost().setCurrentTab(1);
		Host.settle();
		AlertDialog asked = ShadowAlertDialog.getLatestAlertDialog();
		settings.onBackPressed();
		assertTrue(asked == ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(0, main.getTabHost().getCurrentTab());
	}

	@Test
	public void backAfterTheCategoriesDrawerAsksToSave() {
		// A touch screen is in touch mode: the drawer's list takes focus and loses it on Done.
		InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
		// Reopened after entering touch mode, so the tab is built in it.
		openTab();
		click(R.id.layout_settings_category);
		row(R.id.listView_settings_category, R.id.textview_category_name, "Computers").findViewById(R.id.togglebutton_filter_categories).performClick();
		click(R.id.button_settings_categoriesList_header_done);

		// Back goes through MainActivity's key dispatch, down then up, rather than a direct
		// onBackPressed call, so the key reaches whichever view holds focus after Done.
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertEquals("Save the changes?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}

	@Test
	public void infoButtonShowsTheInfoDialog() {
		// The info button shows a dialog, and that dialog's OK button dismisses it.
		click(R.id.imageButton_info_settings_account);
		Dialog info = ShadowDialog.getLatestDialog();
		assertTrue(info.isShowing());
		info.findViewById(R.id.dialogButtonOK).performClick();
		assertFalse(info.isShowing());
	}
}
