/*
 * Renders each Promotion as a list row with a thumbnail, title and description, inflating a new
 * row view for every position.
 */
package mk.abix.promotioninmotion.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import mk.abix.promotioninmotion.R;
import mk.abix.promotioninmotion.datamodel.Promotion;

public class PromotionsAdapter extends ArrayAdapter<Promotion> {

	/**
	 * List passed to the constructor; getView reads each row's Promotion from it by position.
	 */
	List<Promotion> list;
	Context context;

	public PromotionsAdapter(Context context, int resource, int textViewResourceId, List<Promotion> objects) {
		super(context, resource, textViewResourceId, objects);
		this.context = context;
		this.list = objects;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		View rowView = inflater.inflate(R.layout.item, parent, false);
		Promotion promotion = list.get(position);
		TextView promotion_title = (TextView) rowView.findViewById(R.id.textview_listitem_name);
		TextView promotion_description = (TextView) rowView.findViewById(R.id.textview_listitem_description);
		ImageView thumbnail = (ImageView) rowView.findViewById(R.id.imageview_listitem_icon);
		// Filling the thumbnail is left to the Promotion itself, which receives the Context and
		// the row's ImageView.
		promotion.setImageIcon(context, thumbnail);
		promotion_title.setText(promotion.getTitle());
		promotion_description.setText(promotion.getDescription());

		return rowView;
	}
}
