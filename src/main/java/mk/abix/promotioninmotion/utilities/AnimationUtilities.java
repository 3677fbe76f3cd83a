/*
 * Slides a panel by animating its vertical translation over 500 ms, using its current height as
 * the distance.
 */
package mk.abix.promotioninmotion.utilities;

import android.content.Context;
import android.view.View;

/** Slides the filter panel down into view and up out of it. */
public class AnimationUtilities {

	private static final long DURATION = 500;

	public static void setLayoutAnim_slidedown(final View panel, Context context) {
		panel.setVisibility(View.VISIBLE);
		// Starting a full height above its place lets translation 0 land the panel exactly where
		// the layout put it.
		panel.setTranslationY(-panel.getHeight());
		panel.animate().translationY(0).setDuration(DURATION);
	}

	public static void setLayoutAnim_slideup(final View panel, Context context) {
		panel.animate().translationY(-panel.getHeight()).setDuration(DURATION).withEndAction(new Runnable() {
			@Override
			public void run() {
				panel.setVisibility(View.GONE);
				// Resetting the translation after hiding leaves the panel at its layout place, so
				// the next slide down sets its own start offset.
				panel.setTranslationY(0);
			}
		});
	}
}
