/*
 * Shows the activity_my_promotions layout and inflates the my_promotions menu into the options
 * menu; it keeps no state and reads no extras.
 */
package mk.abix.promotioninmotion;

import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;

public class MyPromotionsActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_promotions);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.my_promotions, menu);
		return true;
	}

}
