/*
 * Builds the rows of a share-provider chooser, pairing each provider name with a label and an
 * icon.
 */
package mk.abix.promotioninmotion.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import mk.abix.promotioninmotion.R;

public class CustomShareAdapter extends ArrayAdapter<String> {

	/**
	 * Provider names the adapter recognises; getView compares each list entry against them.
	 */
	public static final String PROVIDER_TWITTER = "Twitter";
	public static final String PROVIDER_FACEBOOK = "Facebook";

	Context context;
	List<String> providers;
	
	public CustomShareAdapter(Context context, int resource, List<String> objects) {
		super(context, resource, objects);
		this.context = context;
		this.providers = objects;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		String provider = providers.get(position);
		
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// A new row view is inflated for every position.
		View rowView = inflater.inflate(R.layout.row_share_item, parent, false);

		final TextView txtProvider = (TextView) rowView.findViewById(R.id.txtName);
		final ImageView imgIcon = (ImageView) rowView.findViewById(R.id.imgIcon);
		// Matching ignores case and the label is set from the constant, so "twitter" shows as
		// "Twitter" with the Twitter icon; any other name leaves the label and icon as the row
		// layout defines them.
		if (provider.equalsIgnoreCase(PROVIDER_TWITTER)) {
			txtProvider.setText(PROVIDER_TWITTER);
			Drawable drawable = context.getResources().getDrawable(R.drawable.ic_twitter);	
			imgIcon.setImageDrawable(drawable);
		} else if (provider.equalsIgnoreCase(PROVIDER_FACEBOOK)) {
			txtProvider.setText(PROVIDER_FACEBOOK);
			Drawable drawable = context.getResources().getDrawable(R.drawable.ic_facebook);	
			imgIcon.setImageDrawable(drawable);
		}

		return rowView;
	}

}
