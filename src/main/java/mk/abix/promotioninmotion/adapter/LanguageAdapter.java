/*
 * Shows a list of languages in which one row carries a check mark, and saves the chosen row in the
 * default shared preferences under "language". The flags array records which position is checked,
 * and the views map keeps the last row built for each position. A row click clears the marks of
 * every stored row before marking itself and saving the choice.
 */
package mk.abix.promotioninmotion.adapter;

import android.content.Context;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;

import mk.abix.promotioninmotion.R;
import mk.abix.promotioninmotion.utilities.SharedPreferenceUtilities;

public class LanguageAdapter extends ArrayAdapter<String>  {

	/**
	 * The saved value is the row position, so the list order must match these constants: English
	 * at 0, Macedonian at 1.
	 */
	public final static String SP_LANGUAGE = "language";
	public static final int LANGUAGE_ENGLISH = 0; 
	public static final int LANGUAGE_MACEDONIAN = 1; 
	
	List<String> list;
	Context context;
	int selectedLanguage;
	HashMap<Integer,View> views;
	boolean[] flags;
	public LanguageAdapter(Context context, int resource, int textViewResourceId, List<String> objects) {
		super(context, resource, textViewResourceId, objects);
		this.context = context;
		this.list = objects;
		this.selectedLanguage = getDefaultLanguage();
		views = new HashMap<Integer, View>();
		// Only the position equal to the stored language is flagged; if the stored value lies
		// outside the list, no row starts checked.
		flags = new boolean[list.size()];
		
		for(int i=0;i<flags.length;i++)
		{
			if(i==selectedLanguage)
				flags[i] = true;
			else
				flags[i] = false;
		}
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		View rowView = inflater.inflate(R.layout.item_language, parent, false);
		final String language = list.get(position);
		TextView language_name = (TextView) rowView.findViewById(R.id.txtLanguage);
		language_name.setText(language);		
		
		final ImageView imgChecked = (ImageView) rowView.findViewById(R.id.imgChecked);
		if(flags[position])
			imgChecked.setVisibility(View.VISIBLE);
		else
			imgChecked.setVisibility(View.GONE);
		
		// Kept so hideAllCheckMarkers can reach rows already built; a later call for the same
		// position replaces the entry.
		views.put(position, rowView);
		
		rowView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Marks are hidden and flags cleared first so that only this row stays checked.
				hideAllCheckMarkers();
				resetFlags();
				imgChecked.setVisibility(View.VISIBLE);
				flags[position] = true;
				selectedLanguage = position;
				setDefaultLanguage(position);
			}
		});
		
		return rowView;
	}
	
	private void resetFlags() {
		for(int i=0;i<flags.length;i++)
		{
			flags[i] = false;
		}
	}



	private void hideAllCheckMarkers() {
		for (Integer key:views.keySet())
		{
			View view = views.get(key);
			ImageView imgChecked = (ImageView) view.findViewById(R.id.imgChecked);
			imgChecked.setVisibility(View.GONE);
		}
	}

	
	public int getSelectedLanguage() {
		return selectedLanguage;
	}

	/**
	 * Changes only the field; the flags, check marks and saved preference stay as they were.
	 */
	public void setSelectedLanguage(int selectedLanguage) {
		this.selectedLanguage = selectedLanguage;
	}

	private int getDefaultLanguage() {
		return PreferenceManager.getDefaultSharedPreferences(context).getInt(
				SP_LANGUAGE, LANGUAGE_ENGLISH);
	}

	private void setDefaultLanguage(int languageConstant) {
		SharedPreferenceUtilities.savePreferences(context, SP_LANGUAGE,
				languageConstant);
		
	}

}
