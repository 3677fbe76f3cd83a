/*
 * Shows a long, centred toast with the app's blue background, white 18sp text and extra padding.
 */
package mk.abix.promotioninmotion.utilities;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import mk.abix.promotioninmotion.R;

public class ViewsUtilities {

	public static void deselectButton(Button button) {
	}

	public static void showToast(Context context, String text) {
		int duration = Toast.LENGTH_LONG;

		Toast toast = Toast.makeText(context, text, duration);

		View view = toast.getView();
		view.setPadding(10, 10, 10, 10);
		view.setBackgroundResource(R.color.pimBlue);

		// The default toast layout keeps its text in the view with id android.R.id.message, which
		// is restyled here.
		TextView tv = (TextView) view.findViewById(android.R.id.message);
		tv.setTextColor(Color.WHITE);
		tv.setTextSize(18);
		tv.setPadding(10, 5, 10, 5);

		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();

	}

}
