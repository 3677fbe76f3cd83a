/*
 * Reads an activity's window for tests. texts walks the decor view tree depth first, parent before
 * children, gathering non-empty TextView texts in tree order. picture renders the decor view into
 * a bitmap and writes it as a PNG.
 */
package mk.abix.promotioninmotion.host;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/** What a screen shows: its visible texts, and a picture of it. */
public final class Screens {

	private Screens() {
	}

	public static List<String> texts(Activity activity) {
		List<String> texts = new ArrayList<String>();
		collect(activity.getWindow().getDecorView(), texts);
		return texts;
	}

	private static void collect(View view, List<String> texts) {
		// An invisible or gone view hides its whole subtree, so its children are never visited.
		if (view.getVisibility() != View.VISIBLE) return;
		// Buttons and edit fields are TextViews too, so their texts count.
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			texts.add(((TextView) view).getText().toString());
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				collect(group.getChildAt(i), texts);
			}
		}
	}

	/** Draws the activity's window into a PNG file. */
	public static void picture(Activity activity, File file) throws IOException {
		View decor = activity.getWindow().getDecorView();
		// createBitmap rejects a zero size, as a window not yet laid out has, so each side is at
		// least 1 pixel.
		Bitmap bitmap = Bitmap.createBitmap(Math.max(decor.getWidth(), 1), Math.max(decor.getHeight(), 1), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		// The file must have a parent folder, or getParentFile gives null here.
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
