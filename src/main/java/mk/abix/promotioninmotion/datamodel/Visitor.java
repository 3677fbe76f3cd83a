/*
 * Holds the visitor account fields that Gson reads from the API and exposes them through getters
 * only.
 */
package mk.abix.promotioninmotion.datamodel;

import com.google.gson.annotations.SerializedName;

/**
 * A visitor's account as the API returns it. DisabledCategories holds the ids joined by commas,
 * for example "2,5".
 */
public class Visitor {

	@SerializedName("EMail")
	String EMail;

	/**
	 * Password is left out of toString, so logging a Visitor does not print it.
	 */
	@SerializedName("Password")
	String Password;

	@SerializedName("DisabledCategories")
	String DisabledCategories;

	@SerializedName("GlobalNotificationsEnabled")
	boolean GlobalNotificationsEnabled;

	public String getEmail() {
		return EMail;
	}

	public String getPassword() {
		return Password;
	}

	/**
	 * PiMUtilities.stringToArray turns this text into ids; a null or blank value gives an empty
	 * array.
	 */
	public String getDisabledCategories() {
		return DisabledCategories;
	}

	public boolean isGlobalNotificationsEnabled() {
		return GlobalNotificationsEnabled;
	}

	@Override
	public String toString() {
		return "Visitor [EMail=" + EMail + ", DisabledCategories=" + DisabledCategories
				+ ", GlobalNotificationsEnabled=" + GlobalNotificationsEnabled + "]";
	}
}
