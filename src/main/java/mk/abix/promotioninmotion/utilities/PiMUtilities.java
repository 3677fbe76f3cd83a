/*
 * Small helpers for default shared preferences, connectivity, text and hashing. The version check
 * and the lock flag are both preference values. shouldRestartDatabase compares the stored version
 * with AppConstants.VERSION, and saveNewAppVersion makes the two equal. lockDatabase and
 * unlockDatabase set a flag that other code reads through isDatabaseLocked. The text helpers split
 * comma lists, hash, validate, trim and unwrap API answers.
 */
package mk.abix.promotioninmotion.utilities;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Base64;
import android.util.Patterns;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import mk.abix.promotioninmotion.AppConstants;

import org.json.JSONException;
import org.json.JSONObject;

public class PiMUtilities {

	private static final String SP_DATABASE_LOCKED = "DATABASE_LOCKED";

	/**
	 * True when the stored app version is not AppConstants.VERSION, on a first start too: the
	 * database must then be copied anew from the bundled one.
	 */
	public static boolean shouldRestartDatabase(Context context) {
		String version = PreferenceManager.getDefaultSharedPreferences(context).getString(AppConstants.SP_DATABASE_APP_VERSION, "");
		// equals is used, so any stored value other than VERSION asks for a rebuild, whether it is
		// older or newer.
		return !AppConstants.VERSION.equals(version);
	}

	/**
	 * Call this only after a rebuild succeeds: from then on shouldRestartDatabase returns false,
	 * so a failed rebuild would not be tried again.
	 */
	public static void saveNewAppVersion(Context context) {
		SharedPreferenceUtilities.savePreferences(context, AppConstants.SP_DATABASE_APP_VERSION, AppConstants.VERSION);
	}

	public static void lockDatabase(Context context) {
		// The flag lives in preferences and so survives the process ending. A lock that is left
		// set stays until unlockDatabase runs.
		SharedPreferenceUtilities.savePreferences(context, SP_DATABASE_LOCKED, true);
	}

	public static void unlockDatabase(Context context) {
		SharedPreferenceUtilities.savePreferences(context, SP_DATABASE_LOCKED, false);
	}

	public static boolean isDatabaseLocked(Context context) {
		// The default is false, so a device that never locked reads as unlocked.
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(SP_DATABASE_LOCKED, false);
	}

	public static boolean isNetworkConnected(Context context) {
		ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
		// getActiveNetworkInfo is null when there is no network. "Connected" means the link is up,
		// not that any server answers.
		return networkInfo != null && networkInfo.isConnected();
	}

	/** "2,5" gives [2, 5] and "" gives []. */
	public static int[] stringToArray(String string) {
		if (string == null || string.trim().equals("")) {
			return new int[0];
		}
		// Parts are trimmed, so "2, 5" also gives [2, 5]. split drops trailing empties, so "2,5,"
		// gives [2, 5]. An inner empty part, as in "2,,5", or a non-number makes parseInt throw
		// NumberFormatException.
		String[] parts = string.split(",");
		int[] array = new int[parts.length];
		for (int i = 0; i < parts.length; i++) {
			array[i] = Integer.parseInt(parts[i].trim());
		}
		return array;
	}

	/**
	 * Boxes each value into a new list in the same order; an empty array gives an empty list.
	 */
	public static List<Integer> asList(int[] array) {
		List<Integer> list = new ArrayList<Integer>();
		for (int value : array) {
			list.add(value);
		}
		return list;
	}

	/** The MD5 of the UTF-8 bytes, as lower-case hex. */
	public static String md5(String string) {
		try {
			// Java platforms are required to provide MD5 and UTF-8, so both checked exceptions are
			// wrapped as IllegalStateException rather than passed on.
			byte[] digest = MessageDigest.getInstance("MD5").digest(string.getBytes("UTF-8"));
			StringBuilder hex = new StringBuilder();
			for (byte b : digest) {
				// "%02x" pads every byte to two digits and prints a negative byte such as -1 as
				// ff, so the 16 digest bytes give 32 characters.
				hex.append(String.format("%02x", b));
			}
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		} catch (java.io.UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	public static boolean isEmailValid(String email) {
		// Null returns false before the pattern is run.
		return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
	}

	public static String removeLastChar(String string) {
		// Null and empty are returned as given, and "abc" gives "ab".
		if (string == null || string.length() == 0) {
			return string;
		}
		return string.substring(0, string.length() - 1);
	}

	/** The "result" object inside the "Data" envelope of an API answer, as JSON text. */
	public static String getResultFromJSON(String body) throws JSONException {
		// Throws JSONException when the body, Data or result is not a JSON object. The result is
		// written out again as text, so its spacing may differ from the body.
		return new JSONObject(body).getJSONObject("Data").getJSONObject("result").toString();
	}

	public static String getDeviceId(Context context) {
		return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	public static Bitmap base64ToBitmap(String base64) {
		// DEFAULT decoding accepts line breaks in the text. decodeByteArray returns null when the
		// bytes are not an image.
		byte[] bytes = Base64.decode(base64, Base64.DEFAULT);
		return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
	}
}
