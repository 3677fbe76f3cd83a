/*
 * Carries a promotion parsed by Gson plus two fields that callers set afterwards: the nearest
 * location and a context. setContext must run before getHumanReadableDate, which reads localized
 * strings through the context. Dates are parsed with STORED_DATE and printed with SHOWN_DATE.
 * Cached images are found by file names built from the id under GlobalVariables folders, and
 * compareTo orders promotions by the distance of their locations.
 */
package mk.abix.promotioninmotion.datamodel;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import com.google.gson.annotations.SerializedName;

import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

import mk.abix.promotioninmotion.GlobalVariables;
import mk.abix.promotioninmotion.R;
import mk.abix.promotioninmotion.utilities.FileUtilities;

/**
 * A promotion with its nearest location. Dates are UTC "yyyy-MM-dd HH:mm:ss". The natural order
 * is nearest first, with promotions without a location last.
 */
public class Promotion implements Comparable<Promotion> {

	/**
	 * Stored times are read as UTC. A time late in the UTC day can therefore show as the next day
	 * on a device east of UTC.
	 */
	private static final DateTimeFormatter STORED_DATE = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss").withZoneUTC();
	private static final DateTimeFormatter SHOWN_DATE = DateTimeFormat.forPattern("dd.MM.yyyy");

	@SerializedName("Id")
	int id;

	@SerializedName("Title")
	String title;

	@SerializedName("Description")
	String description;

	@SerializedName("Link")
	String link;

	@SerializedName("StartDate")
	String start_date;

	@SerializedName("EndDate")
	String end_date;

	@SerializedName("Status")
	int status;

	@SerializedName("Icon")
	String icon;

	/**
	 * transient keeps location and context out of Gson, so a freshly parsed promotion has both
	 * null.
	 */
	transient Location location;

	transient Context context;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getLink() {
		return link;
	}

	public void setLink(String link) {
		this.link = link;
	}

	public String getStart_date() {
		return start_date;
	}

	public void setStart_date(String start_date) {
		this.start_date = start_date;
	}

	public String getEnd_date() {
		return end_date;
	}

	public void setEnd_date(String end_date) {
		this.end_date = end_date;
	}

	public int getStatus() {
		return status;
	}

	public String getIcon() {
		return icon;
	}

	public Location getLocation() {
		return location;
	}

	public void setLocation(Location location) {
		this.location = location;
	}

	public void setContext(Context context) {
		this.context = context;
	}

	/** For example "From 01.12.2026 to 31.12.2026", in the device's time zone and language. */
	public String getHumanReadableDate() {
		// Both dates must match the stored pattern, or parseDateTime throws.
		return context.getString(R.string.from) + " " + showDate(start_date) + " "
				+ context.getString(R.string.to) + " " + showDate(end_date);
	}

	private static String showDate(String date) {
		// The device zone is applied on each call, so a zone change takes effect without
		// rebuilding the static formatter.
		return SHOWN_DATE.withZone(DateTimeZone.getDefault()).print(STORED_DATE.parseDateTime(date));
	}

	public String getLargePromoCachePath() {
		// The dot prefix gives a hidden file name, the same form setImageIcon uses for icons.
		return GlobalVariables.DIRECTORY_LARGE + "/." + id + ".png";
	}

	public String getTwitterPostText() {
		if (link == null || link.equals("")) {
			return title;
		}
		return title + " http://" + link;
	}

	/** Shows the cached icon DIRECTORY_ICON/.<id>.png, or the placeholder when none is cached. */
	public void setImageIcon(Context context, ImageView imageView) {
		String path = GlobalVariables.DIRECTORY_ICON + "/." + id + ".png";
		if (FileUtilities.isFileExist(path)) {
			imageView.setImageBitmap(BitmapFactory.decodeFile(path));
		} else {
			imageView.setImageResource(R.drawable.icon_promo_placeholder);
		}
	}

	@Override
	public int compareTo(Promotion another) {
		// When a location is missing: both missing gives 0, only this one missing gives 1 so it
		// sorts after, and only the other missing gives -1.
		if (location == null || another.location == null) {
			return (location == null ? 1 : 0) - (another.location == null ? 1 : 0);
		}
		// Integer.compare avoids the overflow that subtracting two distances could cause.
		return Integer.compare(location.getDistance(), another.location.getDistance());
	}
}
