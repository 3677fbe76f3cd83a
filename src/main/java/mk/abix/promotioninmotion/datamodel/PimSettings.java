/*
 * Holds the notification switch and the category list that together make up the user's settings.
 */
package mk.abix.promotioninmotion.datamodel;

import java.util.ArrayList;
import java.util.List;

/** The user's settings, kept as one JSON string by SettingsSingleton. */
public class PimSettings {

	boolean receiveNotifications;

	/**
	 * This starts as an empty list, not null, so a new settings object can be iterated at once.
	 * setCategories can still store null here.
	 */
	List<Category> categories = new ArrayList<Category>();

	public boolean isReceiveNotifications() {
		return receiveNotifications;
	}

	public void setReceiveNotifications(boolean receiveNotifications) {
		this.receiveNotifications = receiveNotifications;
	}

	public List<Category> getCategories() {
		return categories;
	}

	public void setCategories(List<Category> categories) {
		this.categories = categories;
	}
}
