package mk.abix.promotioninmotion.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.PointF;

import com.google.android.gms.maps.model.LatLng;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import mk.abix.promotioninmotion.GlobalVariables;
import mk.abix.promotioninmotion.datamodel.Category;
import mk.abix.promotioninmotion.datamodel.Location;
import mk.abix.promotioninmotion.datamodel.Promotion;
import mk.abix.promotioninmotion.datamodel.PromotionCategory;
import mk.abix.promotioninmotion.datamodel.PromotionLocation;
import mk.abix.promotioninmotion.utilities.LocationUtilities;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public class DataBaseHelperSingleton extends SQLiteOpenHelper {

	private static DataBaseHelperSingleton uniqInstance;
	// The Android's default system path of your application database.
	public static String DB_PATH = "/data/data/mk.abix.promotioninmotion/databases/";

	public static String DB_NAME = "pimDB";

	/**
	 * The handle is static and shared by every caller of the singleton.
	 */
	private static SQLiteDatabase myDataBase;

	private final Context myContext;

	public static String TABLE_LOCATION = "Location";

	public static String KEY_LOCATION_ID = "id";
	public static String KEY_LOCATION_NAME = "name";
	public static String KEY_LOCATION_ADDRESS = "address";
	public static String KEY_LOCATION_PHONE = "phone";
	public static String KEY_LOCATION_DESCRIPTION = "description";
	public static String KEY_LOCATION_LATITUDE = "latitude";
	public static String KEY_LOCATION_LONGITUDE = "longitude";

	public static String TABLE_CATEGORY = "Category";

	public static String KEY_CATEGORY_ID = "id";
	public static String KEY_CATEGORY_NAME = "name";

	public static String TABLE_PROMOTION = "Promotion";

	public static String KEY_PROMOTION_ID = "id";
	public static String KEY_PROMOTION_TITLE = "title";
	public static String KEY_PROMOTION_DESCRIPTION = "description";
	public static String KEY_PROMOTION_LINK = "link";
	public static String KEY_PROMOTION_START_DATE = "start_date";
	public static String KEY_PROMOTION_END_DATE = "end_date";
	public static String KEY_PROMOTION_NOTIFIED_TIMESTAMP = "notifiedTimestamp";
	public static String KEY_PROMOTION_STATUS = "status";

	public static String TABLE_PROMOTION_LOCATION = "PromotionLocation";

	public static String KEY_PROMOTION_LOCATION_ID = "id";
	public static String KEY_PROMOTION_LOCATION_PROMOTION_ID = "promotion_id";
	public static String KEY_PROMOTION_LOCATION_LOCATION_ID = "location_id";

	public static String TABLE_PROMOTION_CATEGORY = "PromotionCategory";

	public static String KEY_PROMOTION_CATEGORY_ID = "id";
	public static String KEY_PROMOTION_CATEGORY_PROMOTION_ID = "promotion_id";
	public static String KEY_PROMOTION_CATEGORY_CATEGORY_ID = "category_id";

	/**
	 * Only the first context passed is kept. Later calls return the same instance whatever context
	 * they pass.
	 */
	public static synchronized DataBaseHelperSingleton getInstance(Context context) {
		if (uniqInstance == null) {
			uniqInstance = new DataBaseHelperSingleton(context);
		}

		return uniqInstance;
	}

	/**
	 * Constructor Takes and keeps a reference of the passed context in order to
	 * access to the application assets and resources.
	 * 
	 * @param context
	 */
	private DataBaseHelperSingleton(Context context) {

		// Version 1 with empty onCreate and onUpgrade: the schema and data come from the bundled
		// asset copied in createDataBase, not from SQL run by the helper.
		super(context, DB_NAME, null, 1);
		this.myContext = context;

		try {
			// The copy must finish before openDataBase, which opens the file directly. Copy errors
			// are only printed, so construction continues and opens whatever file exists.
			createDataBase(context);
		} catch (IOException e) {

			e.printStackTrace();

		}
		// If opening fails, the exception is only printed and myDataBase keeps its previous value,
		// which is null on first use.
		openDataBase();
	}

	public void openDataBase() throws SQLException {
		try {
			// DB_PATH + DB_NAME must point to the file that SQLiteOpenHelper creates for DB_NAME.
			// Otherwise the asset copy and this open would use a different file than
			// getWritableDatabase.
			myDataBase = SQLiteDatabase.openDatabase(DB_PATH + DB_NAME, null, SQLiteDatabase.OPEN_READWRITE);
		} catch (SQLException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void killDatabaseConnection() {
		// This closes the shared handle. Every query method uses myDataBase directly, so
		// openDataBase must run again before further use.
		myDataBase.close();
	}

	public void destroy() {

	}

	@Override
	public void onCreate(SQLiteDatabase db) {

	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

	}

	/**
	 * Copies the bundled database from the assets over the database file in
	 * the system database path.
	 * */
	public static void copyDataBase(Context context) throws IOException {

		// Make sure the databases directory exists
		File file = new File(DB_PATH);
		// mkdir creates only the last directory of DB_PATH; its parent must already exist.
		if (!file.exists()) {
			file.mkdir();
		}

		// Open your local db as the input stream
		InputStream myInput = context.getAssets().open(DB_NAME + ".sql");

		// Path to the just created empty db
		String outFileName = DB_PATH + DB_NAME;

		// Open the empty db as the output stream
		OutputStream myOutput = new FileOutputStream(outFileName);

		// transfer bytes from the inputfile to the outputfile
		byte[] buffer = new byte[1024];
		int length;
		// The asset's bytes are copied unchanged and later opened as an SQLite database. Despite
		// the .sql name, the asset must therefore be a database file, not SQL text. read returns
		// -1 at end of stream, which ends the loop.
		while ((length = myInput.read(buffer)) > 0) {
			myOutput.write(buffer, 0, length);
		}

		// Close the streams
		myOutput.flush();
		myOutput.close();
		myInput.close();

	}

	/**
	 * Check if the database already exist to avoid re-copying the file each
	 * time you open the application.
	 * 
	 * @return true if it exists, false if it doesn't
	 */
	public boolean checkDataBase() {

		SQLiteDatabase checkDB = null;

		try {
			String myPath = DB_PATH + DB_NAME;

			boolean ifFileExist = isFileExist(myPath);

			if (ifFileExist) {
				// Existence alone is not enough. The file must also open read-write. If it exists
				// but cannot be opened, the method returns false, and createDataBase copies the
				// asset over it.
				checkDB = SQLiteDatabase.openDatabase(myPath, null, SQLiteDatabase.OPEN_READWRITE);
			}

		} catch (Exception ex) {
			ex.printStackTrace();
		}

		if (checkDB != null) {

			checkDB.close();

			return true;
		}

		return false;
	}

	public void createDataBase(Context context) throws IOException {

		try {
			boolean dbExist = checkDataBase();

			// getWritableDatabase is called first so the helper creates the databases directory
			// and an empty file at the path that is then overwritten.
			if (dbExist == false) {

				// By calling this method and empty database will be created
				// into the default system path of your application
				// so we are gonna be able to overwrite that database with our
				// database.
				this.getWritableDatabase();

				try {
					// The helper's handle is closed before the file is overwritten by the copy.
					this.close();
					copyDataBase(context);
					// A handle opened before a rebuild still reads the deleted file: open the new copy.
					if (myDataBase != null) openDataBase();
				} catch (IOException e) {

					e.printStackTrace();
					// A failed copy reaches the caller, which then keeps the old app version.
					throw e;
				}
			}

		} catch (RuntimeException ex) {
			ex.printStackTrace();
		}

	}

	public void deleteDataBase(Context context) throws IOException {

		try {
			String myPath = DB_PATH + DB_NAME;

			context.deleteDatabase(myPath);

		} catch (Exception ex) {

			ex.printStackTrace();

		}

	}

	public Boolean isFileExist(String filename) {

		File file = new File(filename);
		return file.exists();

	}

	// Builds an SQL "IN" list such as (1,2,3) from the given ids
	public String generateSqliteInString(List<Integer> list) {
		// An empty list yields "()". SQLite accepts this: IN () matches nothing and NOT IN ()
		// matches everything.
		String inString = "(";
		for (Integer category_id : list) {
			inString += String.valueOf(category_id);
			if (category_id != list.get(list.size() - 1)) {
				inString += ",";
			}

		}
		inString += ")";
		return inString;
	}

	// ///// Operation for CATEGORY table //////////////////

	/**
	 * Method for inserting new category
	 * 
	 * @param category
	 */
	public void insertCategory(Category category) {
		// Insert acts as an upsert keyed on id. The existence check and the write are separate
		// statements, not one transaction.
		if (recordExists(TABLE_CATEGORY, category.getId())) {
			updateCategory(category);
		} else {
			ContentValues values = new ContentValues();
			values.put(KEY_CATEGORY_ID, category.getId());
			values.put(KEY_CATEGORY_NAME, category.getName());
			myDataBase.insert(TABLE_CATEGORY, null, values);
		}
	}

	/**
	 * Method for retriving one category according its id
	 * 
	 * @param category_id
	 * @return Category object
	 */
	public Category getCategory(int category_id) {
		// The id must exist. moveToFirst's result is ignored, so with no matching row the getters
		// throw a CursorIndexOutOfBoundsException.
		String selectQuery = "SELECT  * FROM " + TABLE_CATEGORY + " WHERE "
				+ KEY_CATEGORY_ID + " = " + category_id;
		Cursor cursor = myDataBase.rawQuery(selectQuery, null);
		if (cursor != null) {
			cursor.moveToFirst();
		}
		Category category = new Category();
		category.setId(cursor.getInt(cursor.getColumnIndex(KEY_CATEGORY_ID)));
		category.setName(cursor.getString(cursor
				.getColumnIndex(KEY_CATEGORY_NAME)));
		cursor.close();
		return category;
	}

	/**
	 * Method for retriving all categories
	 * 
	 * @return List of category objects
	 */
	public List<Category> getCategories() {
		List<Category> categoryList = new ArrayList<Category>();
		String selectQuery = "SELECT  * FROM " + TABLE_CATEGORY;

		Cursor cursor = myDataBase.rawQuery(selectQuery, null);
		if (cursor.moveToFirst()) {
			do {
				Category category = new Category();
				category.setId(cursor.getInt(cursor
						.getColumnIndex(KEY_CATEGORY_ID)));
				category.setName(cursor.getString(cursor
						.getColumnIndex(KEY_CATEGORY_NAME)));

				categoryList.add(category);
			} while (cursor.moveToNext());
		}

		cursor.close();
		return categoryList;
	}

	/**
	 * Method for updating PromotionCategory record
	 * 
	 * @param promotionCategory
	 *            - PromotionCategory object
	 * @return number of rows affected
	 */
	public int updatePromotionCategory(PromotionCategory promotionCategory) {
		ContentValues values = new ContentValues();
		values.put(KEY_PROMOTION_CATEGORY_CATEGORY_ID,
				promotionCategory.getCategory_id());
		values.put(KEY_PROMOTION_CATEGORY_PROMOTION_ID,
				promotionCategory.getPromotion_id());

		return myDataBase.update(TABLE_PROMOTION_CATEGORY, values,
				KEY_PROMOTION_CATEGORY_ID + " = ?",
				new String[] { String.valueOf(promotionCategory.getId()) });
	}

	/**
	 * Method for updating PromotionLocation record
	 * 
	 * @param promotionLocation
	 *            - PromotionLocation object
	 * @return number of rows affected
	 */
	public int updatePromotionLocation(PromotionLocation promotionLocation) {
		ContentValues values = new ContentValues();
		values.put(KEY_PROMOTION_LOCATION_PROMOTION_ID,
				promotionLocation.getPromotion_id());
		values.put(KEY_PROMOTION_LOCATION_LOCATION_ID,
				promotionLocation.getLocation_id());
		return myDataBase.update(TABLE_PROMOTION_LOCATION, values,
				KEY_PROMOTION_LOCATION_ID + " = ?",
				new String[] { String.valueOf(promotionLocation.getId()) });
	}

	/**
	 * Method for updating one category according its id
	 * 
	 * @return number of rows affected
	 */
	public int updateCategory(Category category) {
		ContentValues values = new ContentValues();
		// Only the name changes. The id is the match key and is never rewritten.
		values.put(KEY_CATEGORY_NAME, category.getName());
		// updating row
		return myDataBase.update(TABLE_CATEGORY, values, KEY_CATEGORY_ID
				+ " = ?", new String[] { String.valueOf(category.getId()) });
	}

	/**
	 * Method for deleting one category according its id
	 * 
	 * @param category_id
	 */
	public void deleteCategory(int category_id) {
		myDataBase.delete(TABLE_CATEGORY, KEY_CATEGORY_ID + " = ?",
				new String[] { String.valueOf(category_id) });
		// TODO: delete related rowsin promotion_category
	}

	// ///// Operation for LOCATION table //////////////////

	/**
	 * Method for inserting new location
	 * 
	 * @param location
	 *            - Location object
	 */
	public void insertLocation(Location location) {
		if (recordExists(TABLE_LOCATION, location.getId())) {
			updateLocation(location);
		} else {
			ContentValues values = new ContentValues();
			values.put(KEY_LOCATION_ID, location.getId());
			values.put(KEY_LOCATION_NAME, location.getName());
			values.put(KEY_LOCATION_ADDRESS, location.getAddress());
			values.put(KEY_LOCATION_DESCRIPTION, location.getDescription());
			values.put(KEY_LOCATION_PHONE, location.getPhone());
			values.put(KEY_LOCATION_LATITUDE, location.getLatitude());
			values.put(KEY_LOCATION_LONGITUDE, location.getLongitude());

			myDataBase.insert(TABLE_LOCATION, null, values);
		}
	}

	/**
	 * Method for retriving one location according its id
	 * 
	 * @param location_id
	 * @return Location object
	 */
	public Location getLocation(int location_id) {
		String selectQuery = "SELECT  * FROM " + TABLE_LOCATION + " WHERE "
				+ KEY_LOCATION_ID + " = " + location_id;
		Cursor cursor = myDataBase.rawQuery(selectQuery, null);
		if (cursor != null) {
			cursor.moveToFirst();
		}
		Location location = new Location();
		location.setId(cursor.getInt(cursor.getColumnIndex(KEY_LOCATION_ID)));
		location.setName(cursor.getString(cursor
				.getColumnIndex(KEY_LOCATION_NAME)));
		location.setAddress(cursor.getString(cursor
				.getColumnIndex(KEY_LOCATION_ADDRESS)));
		location.setDescription(cursor.getString(cursor
				.getColumnIndex(KEY_LOCATION_DESCRIPTION)));
		location.setPhone(cursor.getString(cursor
				.getColumnIndex(KEY_LOCATION_PHONE)));
		location.setLatitude(cursor.getDouble(cursor
				.getColumnIndex(KEY_LOCATION_LATITUDE)));
		location.setLongitude(cursor.getDouble(cursor
				.getColumnIndex(KEY_LOCATION_LONGITUDE)));
		cursor.close();
		return location;
	}

	/**
	 * Method for retriving closest location of promotion according its
	 * promotion_id
	 * 
	 * @param promotion_id
	 * @return Location object
	 */
	public Location getPromotionLocation(int promotion_id) {
		String selectQuery = "SELECT  * FROM " + TABLE_PROMOTION_LOCATION
				+ " pl, " + TABLE_LOCATION + " l   WHERE pl."
				+ KEY_PROMOTION_LOCATION_LOCATION_ID + " = l." + KEY_LOCATION_ID
				+ " AND pl." + KEY_PROMOTION_LOCATION_PROMOTION_ID + " = "
				+ promotion_id;
		Cursor cursor = myDataBase.rawQuery(selectQuery, null);

		Location closest = null;
		if (cursor != null) {
			if (cursor.getCount() > 0) {
				cursor.moveToFirst();
				do {
					Location location = new Location();
					// The join has two "id" columns, one from PromotionLocation and one from
					// Location. The location id is therefore read from location_id, which only
					// PromotionLocation has.
					location.setId(cursor.getInt(cursor
							.getColumnIndex(KEY_PROMOTION_LOCATION_LOCATION_ID)));
					location.setName(cursor.getString(cursor
							.getColumnIndex(KEY_LOCATION_NAME)));
					location.setAddress(cursor.getString(cursor
							.getColumnIndex(KEY_LOCATION_ADDRESS)));
					location.setDescription(cursor
							.getString(cursor
									.getColumnIndex(KEY_LOCATION_DESCRIPTION)));
					location.setPhone(cursor.getString(cursor
							.getColumnIndex(KEY_LOCATION_PHONE)));
					location.setLatitude(cursor.getDouble(cursor
							.getColumnIndex(KEY_LOCATION_LATITUDE)));
					location.setLongitude(cursor.getDouble(cursor
							.getColumnIndex(KEY_LOCATION_LONGITUDE)));
					// Distances are measured from the device position returned by
					// LocationUtilities, fetched again for every row, not from any location a
					// caller passed in.
					LatLng myLocation = LocationUtilities
							.getMyLocation(myContext);

					float[] distance = new float[3];
					android.location.Location.distanceBetween(
							myLocation.latitude, myLocation.longitude,
							location.getLatitude(), location.getLongitude(),
							distance);

					// distanceBetween writes the distance in metres to index 0, and the cast
					// truncates it. For example, 152.9 m is stored as 152.
					int dist = (int) distance[0];
					location.setDistance(dist);
					// The first row seeds the minimum. A later row replaces it only when strictly
					// closer, so on equal distances the earliest row wins. With no linked
					// locations the method returns null.
					if (closest == null) {
						closest = location;
					}
					if (location.getDistance() < closest.getDistance()) {
						closest = location;
					}
				} while (cursor.moveToNext());
			}
			cursor.close();
		}
		return closest;
	}

	/**
	 * Method for retriving all Locations
	 * 
	 * @return List<Location> object
	 */
	public List<Location> getLocations() {
		List<Location> locationList = new ArrayList<Location>();
		String selectQuery = "SELECT  * FROM " + TABLE_LOCATION;

		Cursor cursor = myDataBase.rawQuery(selectQuery, null);
		if (cursor.moveToFirst()) {
			do {
				Location location = new Location();
				location.setId(cursor.getInt(cursor
						.getColumnIndex(KEY_LOCATION_ID)));
				location.setName(cursor.getString(cursor
						.getColumnIndex(KEY_LOCATION_NAME)));
				location.setAddress(cursor.getString(cursor
						.getColumnIndex(KEY_LOCATION_ADDRESS)));
				location.setDescription(cursor.getString(cursor
						.getColumnIndex(KEY_LOCATION_DESCRIPTION)));
				location.setPhone(cursor.getString(cursor
						.getColumnIndex(KEY_LOCATION_PHONE)));
				location.setLatitude(cursor.getDouble(cursor
						.getColumnIndex(KEY_LOCATION_LATITUDE)));
				location.setLongitude(cursor.getDouble(cursor
						.getColumnIndex(KEY_LOCATION_LONGITUDE)));

				locationList.add(location);
			} while (cursor.moveToNext());
		}

		cursor.close();
		return locationList;
	}

	/**
	 * Method for updating one location according its id
	 * 
	 * @param location
	 *            - Location object
	 * @return number of rows affected
	 */
	public int updateLocation(Location location) {
		ContentValues values = new ContentValues();
		values.put(KEY_LOCATION_NAME, location.getName());
		values.put(KEY_LOCATION_ADDRESS, location.getAddress());
		values.put(KEY_LOCATION_DESCRIPTION, location.getDescription());
		values.put(KEY_LOCATION_PHONE, location.getPhone());
		values.put(KEY_LOCATION_LATITUDE, location.getLatitude());
		values.put(KEY_LOCATION_LONGITUDE, location.getLongitude());

		// updating row
		return myDataBase.update(TABLE_LOCATION, values, KEY_LOCATION_ID
				+ " = ?", new String[] { String.valueOf(location.getId()) });
	}

	/**
	 * Method for deleting one location according its id
	 * 
	 * @param location_id
	 */
	public void deleteLocation(int location_id) {
		myDataBase.delete(TABLE_LOCATION, KEY_LOCATION_ID + " = ?",
				new String[] { String.valueOf(location_id) });
	}

	// ///// Operation for PROMOTION table //////////////////

	/**
	 * Method for inserting new Promotion
	 * 
	 * @param promotion
	 *            - Promotion object
	 */
	public void insertPromotion(Promotion promotion) {
		if (recordExists(TABLE_PROMOTION, promotion.getId())) {
			// updatePromotion does not write notifiedTimestamp, so re-inserting an existing
			// promotion keeps its notification state. A newly inserted row has no
			// notifiedTimestamp and so counts as never notified.
			updatePromotion(promotion);
		} else {
			ContentValues values = new ContentValues();
			values.put(KEY_PROMOTION_ID, promotion.getId());
			values.put(KEY_PROMOTION_TITLE, promotion.getTitle());
			values.put(KEY_PROMOTION_DESCRIPTION, promotion.getDescription());
			values.put(KEY_PROMOTION_LINK, promotion.getLink());
			values.put(KEY_PROMOTION_START_DATE, promotion.getStart_date());
			values.put(KEY_PROMOTION_END_DATE, promotion.getEnd_date());
			values.put(KEY_PROMOTION_STATUS, promotion.getStatus());

			myDataBase.insert(TABLE_PROMOTION, null, values);
		}
	}

	/**
	 * Method for retriving one promotion according its id
	 * 
	 * @param promotion_id
	 * @return Promotion object
	 */
	public Promotion getPromotion(int promotion_id) {
		String selectQuery = "SELECT  * FROM " + TABLE_PROMOTION + " WHERE "
				+ KEY_PROMOTION_ID + " = " + promotion_id;
		Cursor cursor = myDataBase.rawQuery(selectQuery, null);
		if (cursor != null) {
			cursor.moveToFirst();
		}
		Promotion promotion = new Promotion();
		promotion
				.setId(cursor.getInt(cursor.getColumnIndex(KEY_PROMOTION_ID)));
		promotion.setTitle(cursor.getString(cursor
				.getColumnIndex(KEY_PROMOTION_TITLE)));
		promotion.setDescription(cursor.getString(cursor
				.getColumnIndex(KEY_PROMOTION_DESCRIPTION)));
		promotion.setLink(cursor.getString(cursor
				.getColumnIndex(KEY_PROMOTION_LINK)));
		promotion.setStart_date(cursor.getString(cursor
				.getColumnIndex(KEY_PROMOTION_START_DATE)));
		promotion.setEnd_date(cursor.getString(cursor
				.getColumnIndex(KEY_PROMOTION_END_DATE)));
		// The attached location is the linked location nearest the device, or null when the
		// promotion has none.
		Location new_location = getPromotionLocation(promotion_id);
		promotion.setLocation(new_location);
		cursor.close();
		return promotion;
	}

	/**
	 * Method for retriving all Promotions
	 * 
	 * @return List of Promotion objects
	 */
	public List<Promotion> getPromotions() {
		List<Promotion> promotionList = new ArrayList<Promotion>();
		// Only status 1 rows are returned, with no date window and no category or location filter.
		String selectQuery = "SELECT * FROM " + TABLE_PROMOTION
				+ " WHERE status = 1 ";

		Cursor cursor = myDataBase.rawQuery(selectQuery, null);
		if (cursor.moveToFirst()) {
			do {
				Promotion promotion = new Promotion();
				promotion.setId(cursor.getInt(cursor
						.getColumnIndex(KEY_PROMOTION_ID)));
				promotion.setTitle(cursor.getString(cursor
						.getColumnIndex(KEY_PROMOTION_TITLE)));
				promotion
						.setDescription(cursor.getString(cursor
								.getColumnIndex(KEY_PROMOTION_DESCRIPTION)));
				promotion.setLink(cursor.getString(cursor
						.getColumnIndex(KEY_PROMOTION_LINK)));
				promotion.setStart_date(cursor.getString(cursor
						.getColumnIndex(KEY_PROMOTION_START_DATE)));
				promotion.setEnd_date(cursor.getString(cursor
						.getColumnIndex(KEY_PROMOTION_END_DATE)));
				Location new_location = getPromotionLocation(promotion.getId());
				promotion.setLocation(new_location);

				promotionList.add(promotion);
			} while (cursor.moveToNext());
		}

		cursor.close();
		return promotionList;
	}

	/**
	 * Method for retriving active, currently valid promotions in the given
	 * categories
	 * 
	 * @param category_ids
	 *            (list of integer numbers)
	 * @return List of Promotion objects
	 */
	public List<Promotion> getPromotionsInCategories(List<Integer> category_ids) {
		List<Promotion> promotionList = new ArrayList<Promotion>();

		String categories = generateSqliteInString(category_ids);

		// Getting current date in UTC format:
		String currentUTCDateTime = (new DateTime(DateTimeZone.UTC))
				.toString().substring(0, 19).replace("T", " ");
		// The window is inclusive at both ends and compared in UTC, so stored start_date and
		// end_date must be UTC strings that SQLite's datetime() can parse. The first 19 characters
		// of the Joda ISO string are yyyy-MM-ddTHH:mm:ss. Replacing T with a space gives the form
		// datetime() reads and drops the milliseconds and zone suffix. A value datetime() cannot
		// parse yields NULL, and that row is excluded.
		String queryRulesForDates = " datetime(p.start_date) <= datetime('"
				+ currentUTCDateTime + "')" + " AND datetime(p.end_date) >= datetime('"
				+ currentUTCDateTime + "')";

		// Categories are matched through a subquery rather than a join, so a promotion in several
		// of the listed categories is still returned once.
		String selectQuery = "" + "SELECT * FROM " + "Promotion"
				+ " p WHERE p.status = 1 AND " + "p.id IN ("
				+ "SELECT pc.promotion_id FROM " + "PromotionCategory"
				+ " pc WHERE " + "pc.category_id IN " + categories + ")" + " AND "
				+ queryRulesForDates + "";

		Cursor cursor = myDataBase.rawQuery(selectQuery, null);

		// looping through all rows and adding to list
		if (cursor.moveToFirst()) {
			do {
				Promotion promotion = new Promotion();
				promotion.setId(cursor.getInt(cursor
						.getColumnIndex(KEY_PROMOTION_ID)));
				promotion.setTitle(cursor.getString(cursor
						.getColumnIndex(KEY_PROMOTION_TITLE)));
				promotion
						.setDescription(cursor.getString(cursor
								.getColumnIndex(KEY_PROMOTION_DESCRIPTION)));
				promotion.setLink(cursor.getString(cursor
						.getColumnIndex(KEY_PROMOTION_LINK)));
				promotion.setStart_date(cursor.getString(cursor
						.getColumnIndex(KEY_PROMOTION_START_DATE)));
				promotion.setEnd_date(cursor.getString(cursor
						.getColumnIndex(KEY_PROMOTION_END_DATE)));
				Location new_location = getPromotionLocation(promotion.getId());
				promotion.setLocation(new_location);

				promotionList.add(promotion);
			} while (cursor.moveToNext());
		}
		cursor.close();
		return promotionList;
	}

	/**
	 * Method for retriving active, currently valid promotions in the given
	 * categories on locations within the radius around myLocation
	 * 
	 * @param radius
	 * @param myLocation
	 *            - LatLng object
	 * @param categories
	 *            (list of integer numbers)
	 * @return List of Promotion objects
	 */
	public List<Promotion> getPromotionsInCategoriesNearMyLocation(int radius,
			LatLng myLocation, List<Integer> categories) {
		List<Promotion> promotionList = new ArrayList<Promotion>();

		String categoriesInString = generateSqliteInString(categories);

		// If no location falls inside the box, the IN list is "()", and the query returns no
		// promotions.
		List<Integer> locations = getNearByLocations(myLocation.latitude,
				myLocation.longitude, radius);

		String locationsInString = generateSqliteInString(locations);

		// The join with PromotionLocation gives one row per linked location. DISTINCT reduces
		// these to one row per promotion.
		String KEY_fields = " DISTINCT p.id, " + "p.title, "
				+ "p.description, " + "p.link, " + "p.start_date, "
				+ "p.end_date ";

		// Getting current date in UTC format:
		String currentUTCDateTime = (new DateTime(DateTimeZone.UTC))
				.toString().substring(0, 19).replace("T", " ");

		String queryRulesForDates = " datetime(p.start_date) <= datetime('"
				+ currentUTCDateTime + "')" + " AND datetime(p.end_date) >= datetime('"
				+ currentUTCDateTime + "')";
		// ///////// / We must open promotions set to be ACTIVE ///////////

		String selectQuery = "" + "SELECT " + KEY_fields + " " + " FROM "
				+ TABLE_PROMOTION + " p, " + TABLE_PROMOTION_LOCATION + " pl"
				+ " WHERE p.status = 1 " + "AND p.id = pl.promotion_id "
				// All promotions has valid date (today is inside start- and
				// end-date)
				+ "AND " + queryRulesForDates
				+ " " + "AND "
				+

				"p.id " + "IN (" + "SELECT pc.promotion_id " + "FROM "
				+ TABLE_PROMOTION_CATEGORY + " pc " + "WHERE "
				+

				"pc.category_id " + "IN " + categoriesInString + " " + "AND "
				+ "pl.location_id " + "IN " + locationsInString + ") "
				+ "";

		// The subquery refers to the outer pl alias. The nearby-location filter therefore applies
		// to the same PromotionLocation row that is joined to p.
		Cursor cursor = myDataBase.rawQuery(selectQuery, null);

		// looping through all rows and adding to list
		if (cursor.moveToFirst()) {
			do {
				Promotion promotion = new Promotion();
				promotion.setId(cursor.getInt(cursor
						.getColumnIndex(KEY_PROMOTION_ID)));
				promotion.setTitle(cursor.getString(cursor
						.getColumnIndex(KEY_PROMOTION_TITLE)));
				promotion
						.setDescription(cursor.getString(cursor
								.getColumnIndex(KEY_PROMOTION_DESCRIPTION)));
				promotion.setLink(cursor.getString(cursor
						.getColumnIndex(KEY_PROMOTION_LINK)));
				promotion.setStart_date(cursor.getString(cursor
						.getColumnIndex(KEY_PROMOTION_START_DATE)));
				promotion.setEnd_date(cursor.getString(cursor
						.getColumnIndex(KEY_PROMOTION_END_DATE)));
				// The location attached here is the promotion's linked location closest to the
				// device's current position. It is not necessarily one inside the radius around
				// myLocation.
				Location new_location = getPromotionLocation(promotion.getId());
				promotion.setLocation(new_location);

				promotion.setTitle(cursor.getString(cursor
						.getColumnIndex(KEY_PROMOTION_TITLE)));

				promotionList.add(promotion);
			} while (cursor.moveToNext());
		}

		cursor.close();
		return promotionList;
	}

	/**
	 * Updates field notifiedTimestamp for given promotionID. We use value of
	 * notifiedTimestamp to determine which promotions are already seen by the
	 * user.
	 * 
	 * @param notifiedTimestamp
	 * @param promotionID
	 */
	public void setNotifiedTimestampForPromotion(long notifiedTimestamp,
			int promotionID) {
		ContentValues values = new ContentValues();
		// Only notifiedTimestamp is written. Zero matching rows is not reported.
		values.put(KEY_PROMOTION_NOTIFIED_TIMESTAMP, notifiedTimestamp);

		// updating row
		myDataBase.update(TABLE_PROMOTION, values, KEY_PROMOTION_ID + " = ?",
				new String[] { String.valueOf(promotionID) });
	}

	/**
	 * Method for retriving promotions near to us in categories we are not
	 * interested (those user not pointed at User interface)
	 * 
	 * 
	 * 
	 * @param radius
	 * @param myLocation
	 *            - LatLng object
	 * @param categories
	 *            (list of integer numbers)
	 * @return List of Promotion objects
	 */
	public List<Promotion> getPromotionsInCategoriesNearMyLocationExceptAlreadyNotified(
			int radius, LatLng myLocation, List<Integer> categories) {
		List<Promotion> promotionList = new ArrayList<Promotion>();

		// Here the list names categories to leave out. The subquery keeps a promotion if at least
		// one of its categories lies outside the list and it also meets the notification and
		// location rules.
		String categoriesInString = generateSqliteInString(categories);

		List<Integer> locations = getNearByLocations(myLocation.latitude,
				myLocation.longitude, radius);

		String locationsInString = generateSqliteInString(locations);

		// ///// Minimal time distance inbetween two alerts: 12 hours ///////////
		long twelveHoursInMillisecond = GlobalVariables.PROMOTION_NOTIFIED_TIMEOUT_MINUTES * 60 * 1000L;

		String KEY_fields = " DISTINCT p.id, " + "p.title, "
				+ "p.description, " + "p.link, " + "p.start_date, "
				+ "p.end_date ";

		// A promotion qualifies if it was never notified (null) or if its notifiedTimestamp plus
		// 43,200,000 ms (12 h × 3,600,000 ms) is earlier than now. The value is compared with
		// System.currentTimeMillis(), so setNotifiedTimestampForPromotion must be given epoch
		// milliseconds. Example: a row notified at 1,000,000,000,000 qualifies again only once now
		// exceeds 1,000,043,200,000.
		String queryRulesForNotifications = "((" + KEY_PROMOTION_NOTIFIED_TIMESTAMP + " is null) OR ( ("
				+ KEY_PROMOTION_NOTIFIED_TIMESTAMP + "+"
				+ twelveHoursInMillisecond + ")<" + System.currentTimeMillis()
				+ " ))";

		// Getting current date in UTC format:
		String currentUTCDateTime = (new DateTime(DateTimeZone.UTC))
				.toString().substring(0, 19).replace("T", " ");

		String queryRulesForDates = " datetime(p.start_date) <= datetime('"
				+ currentUTCDateTime + "')" + " AND datetime(p.end_date) >= datetime('"
				+ currentUTCDateTime + "')";

		// ///////// / We must open promotions set to be ACTIVE ///////////

		String selectQuery = "" + "SELECT " + KEY_fields + " " + " FROM "
				+ TABLE_PROMOTION + " p, " + TABLE_PROMOTION_LOCATION + " pl"
				+ " WHERE p.status = 1 " + "AND p.id = pl.promotion_id "
				+ "AND "
				+

				"p.id "
				+ "IN ("
				+ "SELECT pc.promotion_id "
				+ "FROM "
				+ TABLE_PROMOTION_CATEGORY
				+ " pc "
				+ "WHERE "
				+

				// ////////////// Treba da gi otfrlime onie koi ne vleguvaat vo
				// oficijalnite kategorii
				"pc.category_id "
				+ "NOT IN "
				+ categoriesInString
				+ " "
				+ "AND "
				+

				// ////////////// Treba da gi otfrlime onie koj ne ispolnnuvaat
				// kriterium za vreme od posledno pukanje
				queryRulesForNotifications
				+ " "
				+ "AND "
				+

				// ////////////// Da potsetime deka mora da bidat ograniceni na
				// lokacija
				"pl.location_id "
				+ "IN " + locationsInString + ") " + "AND "
				+

				// All promotions has valid date (today is inside start- and
				// end-date)
				queryRulesForDates + "";

		Cursor cursor = myDataBase.rawQuery(selectQuery, null);

		// looping through all rows and adding to list
		if (cursor.moveToFirst()) {
			do {
				Promotion promotion = new Promotion();
				promotion.setId(cursor.getInt(cursor
						.getColumnIndex(KEY_PROMOTION_ID)));
				promotion.setTitle(cursor.getString(cursor
						.getColumnIndex(KEY_PROMOTION_TITLE)));
				promotion
						.setDescription(cursor.getString(cursor
								.getColumnIndex(KEY_PROMOTION_DESCRIPTION)));
				promotion.setLink(cursor.getString(cursor
						.getColumnIndex(KEY_PROMOTION_LINK)));
				promotion.setStart_date(cursor.getString(cursor
						.getColumnIndex(KEY_PROMOTION_START_DATE)));
				promotion.setEnd_date(cursor.getString(cursor
						.getColumnIndex(KEY_PROMOTION_END_DATE)));
				Location new_location = getPromotionLocation(promotion.getId());
				promotion.setLocation(new_location);

				promotion.setTitle(cursor.getString(cursor
						.getColumnIndex(KEY_PROMOTION_TITLE)));

				promotionList.add(promotion);
			} while (cursor.moveToNext());
		}

		cursor.close();
		return promotionList;
	}

	/**
	 * Method for updating one promotion according its id
	 * 
	 * @param promotion
	 *            - Promotion object
	 * @return number of rows affected
	 */
	public int updatePromotion(Promotion promotion) {
		ContentValues values = new ContentValues();
		values.put(KEY_PROMOTION_TITLE, promotion.getTitle());
		values.put(KEY_PROMOTION_DESCRIPTION, promotion.getDescription());
		values.put(KEY_PROMOTION_LINK, promotion.getLink());
		values.put(KEY_PROMOTION_START_DATE, promotion.getStart_date());
		values.put(KEY_PROMOTION_END_DATE, promotion.getEnd_date());
		values.put(KEY_PROMOTION_STATUS, promotion.getStatus());

		return myDataBase.update(TABLE_PROMOTION, values, KEY_PROMOTION_ID
				+ " = ?", new String[] { String.valueOf(promotion.getId()) });
	}

	/**
	 * Method for deleting one promotion according its id
	 * 
	 * @param promotion_id
	 */
	public void deletePromotion(int promotion_id) {
		myDataBase.delete(TABLE_PROMOTION, KEY_PROMOTION_ID + " = ?",
				new String[] { String.valueOf(promotion_id) });
		// TODO: delete all related rows in PromotionCategory and
		// PromotionLocation
	}

	// ///// Operation for PROMOTIONLOCATION table //////////////////

	/**
	 * Method for inserting new PromotionLocation record
	 * 
	 * @param promotionLocation
	 *            - PromotionLocation object
	 */
	public void insertPromotionLocation(PromotionLocation promotionLocation) {
		if (recordExists(TABLE_PROMOTION_LOCATION, promotionLocation.getId())) {
			updatePromotionLocation(promotionLocation);
		} else {
			long id = promotionLocation.getId();
			long promotion_id = promotionLocation.getPromotion_id();
			long location_id = promotionLocation.getLocation_id();

			ContentValues values = new ContentValues();
			values.put(KEY_PROMOTION_LOCATION_ID, id);
			values.put(KEY_PROMOTION_LOCATION_PROMOTION_ID, promotion_id);
			values.put(KEY_PROMOTION_LOCATION_LOCATION_ID, location_id);

			myDataBase.insert(TABLE_PROMOTION_LOCATION, null, values);
		}
	}

	/**
	 * Method for retriving all promotions according its location_id
	 * 
	 * @param location_id
	 * @return List of Promotion objects
	 */
	public List<Promotion> getPromotionsOnLocation(int location_id,
			List<Integer> categories) {
		List<Promotion> promotionList = new ArrayList<Promotion>();
		String categoriesInString = generateSqliteInString(categories);

		// Getting current date in UTC format:
		String currentUTCDateTime = (new DateTime(DateTimeZone.UTC))
				.toString().substring(0, 19).replace("T", " ");

		String queryRulesForDates = " datetime(p.start_date) <= datetime('"
				+ currentUTCDateTime + "')" + " AND datetime(p.end_date) >= datetime('"
				+ currentUTCDateTime + "')";

		String KEY_fields = " DISTINCT " + KEY_PROMOTION_LOCATION_PROMOTION_ID
				+ ", " + KEY_PROMOTION_TITLE + ", " + KEY_PROMOTION_DESCRIPTION
				+ ", " + KEY_PROMOTION_LINK + ", " + KEY_PROMOTION_START_DATE
				+ ", " + KEY_PROMOTION_END_DATE + " ";

		// DISTINCT collapses the extra rows produced when a promotion matches more than one of the
		// given categories at this location.
		String KEY_fields_FixedSQL = " DISTINCT p.id, " + "p.title, "
				+ "p.description, " + "p.link, " + "p.start_date, "
				+ "p.end_date ";

		String selectQuery = "SELECT  " + KEY_fields_FixedSQL + " FROM "
				+ TABLE_PROMOTION_CATEGORY + " pc, " + TABLE_PROMOTION_LOCATION
				+ " pl, " + TABLE_PROMOTION + " p, " + TABLE_LOCATION
				+ " l WHERE p.status = 1 AND p." + KEY_PROMOTION_ID + " = pl."
				+ KEY_PROMOTION_LOCATION_PROMOTION_ID + " AND pc."
				+ KEY_PROMOTION_CATEGORY_PROMOTION_ID + "=p."
				+ KEY_PROMOTION_ID + "  AND l." + KEY_LOCATION_ID + " = pl."
				+ KEY_PROMOTION_LOCATION_LOCATION_ID + " AND l."
				+ KEY_LOCATION_ID + " = " + location_id + " AND pc."
				+ KEY_PROMOTION_CATEGORY_CATEGORY_ID + " IN "
				+ categoriesInString + " AND " + queryRulesForDates;

		Cursor cursor = myDataBase.rawQuery(selectQuery, null);

		// looping through all rows and adding to list
		if (cursor.moveToFirst()) {
			do {
				Promotion promotion = new Promotion();
				// Values are read by position and must follow the column order of
				// KEY_fields_FixedSQL: id, title, description, link, start_date, end_date.
				promotion.setId(cursor.getInt(0));
				promotion.setTitle(cursor.getString(1));
				promotion.setDescription(cursor.getString(2));
				promotion.setLink(cursor.getString(3));
				promotion.setStart_date(cursor.getString(4));
				promotion.setEnd_date(cursor.getString(5));

				promotionList.add(promotion);
			} while (cursor.moveToNext());
		}
		cursor.close();
		return promotionList;
	}

	/**
	 * Method for retriving all locations according its promotion_id
	 * 
	 * @param promotion_id
	 * @return List<Location> objects
	 */
	public List<Location> getPromotionLocations(int promotion_id) {
		List<Location> locationList = new ArrayList<Location>();

		String selectQuery = "SELECT  * FROM " + TABLE_PROMOTION_LOCATION
				+ " pl, " + TABLE_PROMOTION + " p, " + TABLE_LOCATION
				+ " l WHERE p." + KEY_PROMOTION_ID + " = pl."
				+ KEY_PROMOTION_LOCATION_PROMOTION_ID + "  AND l."
				+ KEY_LOCATION_ID + " = pl." + KEY_PROMOTION_LOCATION_LOCATION_ID
				+ " AND p." + KEY_PROMOTION_ID + " = " + promotion_id;
		Cursor cursor = myDataBase.rawQuery(selectQuery, null);

		// looping through all rows and adding to list
		if (cursor.moveToFirst()) {
			do {
				Location location = new Location();
				location.setId(cursor.getInt(cursor
						.getColumnIndex(KEY_LOCATION_ID)));
				location.setName(cursor.getString(cursor
						.getColumnIndex(KEY_LOCATION_NAME)));
				location.setAddress(cursor.getString(cursor
						.getColumnIndex(KEY_LOCATION_ADDRESS)));
				location.setDescription(cursor.getString(cursor
						.getColumnIndex(KEY_LOCATION_DESCRIPTION)));
				location.setPhone(cursor.getString(cursor
						.getColumnIndex(KEY_LOCATION_PHONE)));
				location.setLatitude(cursor.getDouble(cursor
						.getColumnIndex(KEY_LOCATION_LATITUDE)));
				location.setLongitude(cursor.getDouble(cursor
						.getColumnIndex(KEY_LOCATION_LONGITUDE)));

				// Adding location to list
				locationList.add(location);
			} while (cursor.moveToNext());
		}

		cursor.close();
		return locationList;
	}

	/**
	 * Method for inserting new PromotionCategory record
	 * 
	 * @param promotionCategory
	 *            - PromotionCategory object
	 */
	public void insertPromotionCategory(PromotionCategory promotionCategory) {
		if (recordExists(TABLE_PROMOTION_CATEGORY, promotionCategory.getId())) {
			updatePromotionCategory(promotionCategory);
		} else {

			long id = promotionCategory.getId();
			long promotion_id = promotionCategory.getPromotion_id();
			long category_id = promotionCategory.getCategory_id();

			ContentValues values = new ContentValues();
			values.put(KEY_PROMOTION_CATEGORY_ID, id);
			values.put(KEY_PROMOTION_CATEGORY_PROMOTION_ID, promotion_id);
			values.put(KEY_PROMOTION_CATEGORY_CATEGORY_ID, category_id);

			myDataBase.insert(TABLE_PROMOTION_CATEGORY, null, values);
		}
	}

	/**
	 * Method for retriving promotions from one category
	 * 
	 * @param category_id
	 * @return List<Promotion> objects
	 */
	public List<Promotion> getPromotionsInCategory(int category_id) {
		List<Promotion> promotionList = new ArrayList<Promotion>();

		// Unlike the other promotion queries, this one applies no status or date filter and
		// attaches no location.
		String selectQuery = "SELECT  * FROM " + TABLE_PROMOTION_CATEGORY
				+ " pc, " + TABLE_PROMOTION + " p, " + TABLE_CATEGORY
				+ " c WHERE p." + KEY_PROMOTION_ID + " = pc."
				+ KEY_PROMOTION_CATEGORY_PROMOTION_ID + "  AND c."
				+ KEY_CATEGORY_ID + " = pc." + KEY_PROMOTION_CATEGORY_CATEGORY_ID
				+ " AND c." + KEY_CATEGORY_ID + " = " + category_id;
		Cursor cursor = myDataBase.rawQuery(selectQuery, null);

		// looping through all rows and adding to list
		if (cursor.moveToFirst()) {
			do {
				Promotion promotion = new Promotion();
				// All three tables have an id column, and the name finds the last, the category's: the
				// promotion's id is read from pc.promotion_id, which the join makes equal to p.id.
				promotion.setId(cursor.getInt(cursor
						.getColumnIndex(KEY_PROMOTION_CATEGORY_PROMOTION_ID)));
				promotion.setTitle(cursor.getString(cursor
						.getColumnIndex(KEY_PROMOTION_TITLE)));
				promotion
						.setDescription(cursor.getString(cursor
								.getColumnIndex(KEY_PROMOTION_DESCRIPTION)));
				promotion.setLink(cursor.getString(cursor
						.getColumnIndex(KEY_PROMOTION_LINK)));
				promotion.setStart_date(cursor.getString(cursor
						.getColumnIndex(KEY_PROMOTION_START_DATE)));
				promotion.setEnd_date(cursor.getString(cursor
						.getColumnIndex(KEY_PROMOTION_END_DATE)));

				// Adding promotion to list
				promotionList.add(promotion);
			} while (cursor.moveToNext());
		}

		cursor.close();
		return promotionList;
	}

	/**
	 * Method for retriving ids of all locations inside the square of the given
	 * radius around the given point
	 * 
	 * @param latitude
	 * @param longitude
	 * @param radius
	 * @return List of location ids
	 */
	public List<Integer> getNearByLocations(double latitude, double longitude,
			int radius) {
		List<Integer> nearLocations = new ArrayList<Integer>();

		// PointF holds latitude in x and longitude in y, and both are narrowed to float. All the
		// derived bounds below rely on that mapping.
		PointF center = new PointF((float) latitude, (float) longitude);

		PointF point1 = LocationUtilities.calculateDerivedPosition(center, 1.0 * radius,
				0.0);

		PointF point2 = LocationUtilities.calculateDerivedPosition(center, 1.0 * radius,
				90.0);

		PointF point3 = LocationUtilities.calculateDerivedPosition(center, 1.0 * radius,
				180.0);

		PointF point4 = LocationUtilities.calculateDerivedPosition(center, 1.0 * radius,
				270.0);

		// This is a square around the centre, not a circle. Bearing 0 gives the northern latitude
		// bound (point1.x) and 180 the southern one (point3.x). Bearing 90 gives the eastern
		// longitude bound (point2.y) and 270 the western one (point4.y). Corners up to radius × √2
		// away are included, and strict comparisons exclude rows lying exactly on an edge.
		String strWhere = " WHERE " + KEY_LOCATION_LATITUDE + " > "
				+ String.valueOf(point3.x) + " AND " + KEY_LOCATION_LATITUDE + " < "
				+ String.valueOf(point1.x) + " AND " + KEY_LOCATION_LONGITUDE + " < "
				+ String.valueOf(point2.y) + " AND " + KEY_LOCATION_LONGITUDE + " > "
				+ String.valueOf(point4.y);

		String selectQuery = "SELECT * FROM " + TABLE_LOCATION + strWhere;
		Cursor cursor = myDataBase.rawQuery(selectQuery, null);

		// looping through all rows and adding to list
		if (cursor.moveToFirst()) {
			do {
				int location_id = cursor.getInt(cursor
						.getColumnIndex(KEY_LOCATION_ID));

				// Adding location to list
				nearLocations.add(location_id);
			} while (cursor.moveToNext());
		}

		cursor.close();
		return nearLocations;
	}

	// Locations with currently valid promotions in the given categories
	// inside the radius, with their distance from latlng
	public List<Location> getNearByLocations(LatLng latlng, int radius,
			List<Integer> categories) {

		PointF center = new PointF((float) latlng.latitude,
				(float) latlng.longitude);

		PointF point1 = LocationUtilities.calculateDerivedPosition(center, 1.0 * radius,
				0.0);

		PointF point2 = LocationUtilities.calculateDerivedPosition(center, 1.0 * radius,
				90.0);

		PointF point3 = LocationUtilities.calculateDerivedPosition(center, 1.0 * radius,
				180.0);

		PointF point4 = LocationUtilities.calculateDerivedPosition(center, 1.0 * radius,
				270.0);

		String strWhere = "  " + KEY_LOCATION_LATITUDE + " > "
				+ String.valueOf(point3.x) + " AND " + KEY_LOCATION_LATITUDE + " < "
				+ String.valueOf(point1.x) + " AND " + KEY_LOCATION_LONGITUDE + " < "
				+ String.valueOf(point2.y) + " AND " + KEY_LOCATION_LONGITUDE + " > "
				+ String.valueOf(point4.y);

		String categoriesInString = generateSqliteInString(categories);
		// location_id is left unqualified because only PromotionLocation has that column. Every
		// selected column depends only on the location, so DISTINCT yields one row per location
		// even if it carries several promotions.
		String KEY_fields = " DISTINCT " + KEY_PROMOTION_LOCATION_LOCATION_ID
				+ ", l." + KEY_LOCATION_NAME + ", l." + KEY_LOCATION_ADDRESS + ", l."
				+ KEY_LOCATION_DESCRIPTION + ", l." + KEY_LOCATION_PHONE + ", l."
				+ KEY_LOCATION_LATITUDE + ", l." + KEY_LOCATION_LONGITUDE + " ";
		// Getting current date in UTC format:
		String currentUTCDateTime = (new DateTime(DateTimeZone.UTC))
				.toString().substring(0, 19).replace("T", " ");

		String queryRulesForDates = " datetime(p.start_date) <= datetime('"
				+ currentUTCDateTime + "')" + " AND datetime(p.end_date) >= datetime('"
				+ currentUTCDateTime + "')";
		// Rows are restricted by category, date window and the bounding box. There is no condition
		// on p.status.
		String selectQuery = "SELECT " + KEY_fields + " FROM "
				+ TABLE_PROMOTION_LOCATION + " pl, " + TABLE_PROMOTION_CATEGORY
				+ " pc,  " + TABLE_LOCATION + " l, " + TABLE_PROMOTION + " p "
				+ " WHERE pl.location_id = l.id "
				+ "AND pl.promotion_id = p.id " + "AND pc."
				+ KEY_PROMOTION_CATEGORY_PROMOTION_ID + "=pl."
				+ KEY_PROMOTION_LOCATION_PROMOTION_ID + " " + "AND pc."
				+ KEY_PROMOTION_CATEGORY_CATEGORY_ID + " IN "
				+ categoriesInString + " " + "AND " + strWhere + " " + "AND "
				+ queryRulesForDates;
		Cursor cursor = myDataBase.rawQuery(selectQuery, null);

		List<Location> nearLocations = new ArrayList<Location>();

		// looping through all rows and adding to list
		if (cursor.moveToFirst()) {
			do {
				Location location = new Location();
				location.setId(cursor.getInt(cursor
						.getColumnIndex(KEY_PROMOTION_LOCATION_LOCATION_ID)));

				location.setName(cursor.getString(cursor
						.getColumnIndex(KEY_LOCATION_NAME)));
				location.setAddress(cursor.getString(cursor
						.getColumnIndex(KEY_LOCATION_ADDRESS)));
				location.setDescription(cursor.getString(cursor
						.getColumnIndex(KEY_LOCATION_DESCRIPTION)));
				location.setPhone(cursor.getString(cursor
						.getColumnIndex(KEY_LOCATION_PHONE)));
				location.setLatitude(cursor.getDouble(cursor
						.getColumnIndex(KEY_LOCATION_LATITUDE)));
				location.setLongitude(cursor.getDouble(cursor
						.getColumnIndex(KEY_LOCATION_LONGITUDE)));

				float[] result = new float[3];

				android.location.Location.distanceBetween(latlng.latitude,
						latlng.longitude, location.getLatitude(),
						location.getLongitude(), result);
				int dist = (int) result[0];

				location.setDistance(dist);

				// Adding location to list
				nearLocations.add(location);
			} while (cursor.moveToNext());
		}

		cursor.close();

		return nearLocations;
	}

	// All locations with currently valid promotions in the given categories,
	// with their distance from latlng
	public List<Location> getAllLocations(LatLng latlng,
			List<Integer> categories) {

		String categoriesInString = generateSqliteInString(categories);
		String KEY_fields = " DISTINCT " + KEY_PROMOTION_LOCATION_LOCATION_ID
				+ ", l." + KEY_LOCATION_NAME + ", l." + KEY_LOCATION_ADDRESS + ", l."
				+ KEY_LOCATION_DESCRIPTION + ", l." + KEY_LOCATION_PHONE + ", l."
				+ KEY_LOCATION_LATITUDE + ", l." + KEY_LOCATION_LONGITUDE + " ";

		// Getting current date in UTC format:
		String currentUTCDateTime = (new DateTime(DateTimeZone.UTC))
				.toString().substring(0, 19).replace("T", " ");

		String queryRulesForDates = " datetime(p.start_date) <= datetime('"
				+ currentUTCDateTime + "')" + " AND datetime(p.end_date) >= datetime('"
				+ currentUTCDateTime + "')";
		String selectQuery = "SELECT " + KEY_fields + " FROM "
				+ TABLE_PROMOTION_LOCATION + " pl, " + TABLE_PROMOTION_CATEGORY
				+ " pc,  " + TABLE_LOCATION + " l, " + TABLE_PROMOTION + " p "
				+ " WHERE pl.location_id = l.id "
				+ "AND pl.promotion_id = p.id " + "AND pc."
				+ KEY_PROMOTION_CATEGORY_PROMOTION_ID + "=pl."
				+ KEY_PROMOTION_LOCATION_PROMOTION_ID + " " + "AND pc."
				+ KEY_PROMOTION_CATEGORY_CATEGORY_ID + " IN "
				+ categoriesInString + " " + "AND " + queryRulesForDates;
		// Unlike the method above, this query applies no radius or box. Every location with a
		// currently valid promotion in the given categories is returned, with no condition on
		// p.status.
		Cursor cursor = myDataBase.rawQuery(selectQuery, null);

		List<Location> nearLocations = new ArrayList<Location>();

		// looping through all rows and adding to list
		if (cursor.moveToFirst()) {
			do {
				Location location = new Location();
				location.setId(cursor.getInt(cursor
						.getColumnIndex(KEY_PROMOTION_LOCATION_LOCATION_ID)));

				location.setName(cursor.getString(cursor
						.getColumnIndex(KEY_LOCATION_NAME)));
				location.setAddress(cursor.getString(cursor
						.getColumnIndex(KEY_LOCATION_ADDRESS)));
				location.setDescription(cursor.getString(cursor
						.getColumnIndex(KEY_LOCATION_DESCRIPTION)));
				location.setPhone(cursor.getString(cursor
						.getColumnIndex(KEY_LOCATION_PHONE)));
				location.setLatitude(cursor.getDouble(cursor
						.getColumnIndex(KEY_LOCATION_LATITUDE)));
				location.setLongitude(cursor.getDouble(cursor
						.getColumnIndex(KEY_LOCATION_LONGITUDE)));

				float[] result = new float[3];

				android.location.Location.distanceBetween(latlng.latitude,
						latlng.longitude, location.getLatitude(),
						location.getLongitude(), result);
				int dist = (int) result[0];

				location.setDistance(dist);

				// Adding location to list
				nearLocations.add(location);
			} while (cursor.moveToNext());
		}

		cursor.close();

		return nearLocations;
	}

	/**
	 * Method will delete all promotion location records
	 * 
	 */
	public void deleteAllPromotionLocations() {
		// "1=1" matches every row, so the whole table is emptied and the row links remain in
		// Location and Promotion.
		myDataBase.delete(TABLE_PROMOTION_LOCATION, "1=1", new String[0]);
	}

	/**
	 * Method will delete all promotion category records
	 * 
	 */
	public void deleteAllPromotionCategories() {
		myDataBase.delete(TABLE_PROMOTION_CATEGORY, "1=1", new String[0]);
	}

	/**
	 * Method will check if a record with the given id exists in the given
	 * table
	 * 
	 * @param table_name
	 * @param itemID
	 * @return boolean true-exists, false-not exists
	 */
	public boolean recordExists(String table_name, int itemID) {
		boolean exists = false;

		// Every table uses a key column named id. table_name is concatenated into the SQL, so only
		// the TABLE_ constants belong here.
		String selectQuery = "SELECT * FROM " + table_name + " WHERE id = "
				+ itemID;
		Cursor cursor = myDataBase.rawQuery(selectQuery, null);

		if (cursor.getCount() > 0) {
			exists = true;
		}
		cursor.close();
		return exists;
	}
}
