/*
 * Lists categories, each with a name and a toggle that marks it selected for filtering. Toggling
 * writes the flag straight into the Category object held in the list, asks PromotionsActivity to
 * refresh its promotions, then calls the registered OnCategoryFilter. getDisabledCategories and
 * getDisabledCategoriesArray read that same list to report the unselected categories and their
 * IDs.
 */
package mk.abix.promotioninmotion.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.util.ArrayList;
import java.util.List;

import mk.abix.promotioninmotion.PromotionsActivity;
import mk.abix.promotioninmotion.R;
import mk.abix.promotioninmotion.datamodel.Category;

public class CategoryAdapter extends ArrayAdapter<Category> {

	List<Category> list;
	Context context;
	OnCategoryFilter onCategoryFilter;
	OnCategoryToggleChange onCategoryToggleChange;

	public CategoryAdapter(Context context, int resource, int textViewResourceId, List<Category> objects) {
		super(context, resource, textViewResourceId, objects);
		this.context = context;
		this.list = objects;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		View rowView = inflater.inflate(R.layout.item_category, parent, false);
		// Each call inflates a new row, so the toggle and its listener are bound fresh to this
		// position's Category.
		final Category category = list.get(position);
		TextView category_name = (TextView) rowView.findViewById(R.id.textview_category_name);
		ToggleButton toggle = (ToggleButton) rowView.findViewById(R.id.togglebutton_filter_categories);

		// The checked state is set before the listener is attached, so restoring it does not
		// change the category or refresh the list.
		toggle.setChecked(category.isSelected());

		toggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
			
				category.setSelected(isChecked);
				PromotionsActivity.refreshPromotionsList(context);
				
				// The filter callback is optional; with none registered only the category flag and
				// the promotions list are updated.
				if (onCategoryFilter != null) {
					onCategoryFilter.onCategoryFilter();
				}
			}
		});

		category_name.setText(category.getName());

		return rowView;
	}

	public List<Category> getDisabledCategories() 
	{
		// Builds a new list of categories whose toggle is off; it is empty when every category is
		// selected.
		List<Category> disabledCategories = new ArrayList<Category>();
		for(Category category:list)
		{
			if(!category.isSelected())
				disabledCategories.add(category);
		}
		return disabledCategories;
	}

	public int[] getDisabledCategoriesArray(){
		// Example: categories with IDs 3 (selected), 5 and 8 (both off) give the array [5, 8], in
		// list order.
		int [] categoriesArray = new int[getDisabledCategories().size()];
		for( int i=0; i< getDisabledCategories().size();i++){
			categoriesArray[i] = getDisabledCategories().get(i).getId();
			Log.d("DISABLED CATEGORY",String.valueOf(categoriesArray[i]));
		}

		return categoriesArray;
	}

	public interface OnCategoryFilter 
	{
		void onCategoryFilter();
	}

	public interface OnCategoryToggleChange
	{
		void onCategoryToggleChange();			
	}
	public OnCategoryFilter getOnCategoryFilter() {
		return onCategoryFilter;
	}
	public void setOnCategoryFilter(OnCategoryFilter onCategoryFilter) {
		this.onCategoryFilter = onCategoryFilter;
	}
	public OnCategoryToggleChange getOnCategoryToggleChange() {
		return onCategoryToggleChange;
	}
	public void setOnCategoryToggleChange(OnCategoryToggleChange onCategoryToggleChange) {
		this.onCategoryToggleChange = onCategoryToggleChange;
	}



}
