/*
 * Shows a short alert text with a cancel button and, for near-notification popups, a view-details
 * button. KEY_POPUP_TYPE picks the kind and KEY_POPUP_ITEM_TEXT the text. View details reopens
 * MainActivity with the KEY_POPUP_ITEM_ID value as Near_MSG, which MainActivity passes to its
 * promotions tab; both buttons close the popup.
 */
package mk.abix.promotioninmotion;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class PopUpActivity extends Activity {
	public static String KEY_POPUP_TYPE = "KEY_POPUP_TYPE";
	public static int kPOPUP_TYPE_NEAR_NOTIFICATION = 0;
    public static int kPOPUP_TYPE_PUSH_MESSAGE = 1;

	public static String KEY_POPUP_ITEM_ID = "KEY_POPUP_ITEM_ID";
	public static String KEY_POPUP_ITEM_TEXT = "KEY_POPUP_ITEM_TEXT";

	TextView txtAlertText;
	Button btnViewDetails, btnCancel;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pop_up);

		// Views must be bound first because the handlers and fillData use these fields.
		bindReferences();
        bindEventHandlers();
        fillData();
	}

	private void bindReferences() {
		txtAlertText = (TextView) findViewById(R.id.txtAlertText);
		btnCancel = (Button) findViewById(R.id.btnCancel);
		btnViewDetails = (Button) findViewById(R.id.btnViewDetails);
	}
	
	private void bindEventHandlers() {
		btnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				handleCancel();
			}
		});
		btnViewDetails.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				handleViewDetails();
			}
		});
	}

	private void fillData() {
		Bundle extras = getIntent().getExtras();
		if(extras != null){
			// A missing type reads as 0, the near-notification type, so the view-details button
			// stays visible.
			int messageType = extras.getInt(KEY_POPUP_TYPE);
			String notificationTitle = extras.getString(KEY_POPUP_ITEM_TEXT, "");
			txtAlertText.setText(notificationTitle);
			
			if(messageType == kPOPUP_TYPE_NEAR_NOTIFICATION){
			    
                btnViewDetails.setVisibility(View.VISIBLE);
            }else if(messageType == kPOPUP_TYPE_PUSH_MESSAGE){
                btnViewDetails.setVisibility(View.GONE);
            }
        }
	}

	private void handleCancel() {
		finish();
	}

	private void handleViewDetails() {
		Bundle extras = getIntent().getExtras();
		if(extras != null){
			// A missing id reads as 0, which differs from MainActivity's -1 marker and is
			// forwarded as an id.
			int promotionId = extras.getInt(KEY_POPUP_ITEM_ID);
			Intent i = new Intent(this, MainActivity.class).putExtra("Near_MSG", promotionId);
			startActivity(i);
		}
		finish();
	}
	
	private String truncateTitle(String title){
        return title.length() > 140 ? title.substring(0, 140) + "..." : title;
    }
}
