/*
 * Turns a list of CategoryItem objects into rows that each show an icon and a title. On every
 * call, getView inflates a new category_item row, sets its image from the item's image resource id
 * and sets its text from the item's title. The count and the rows are read from this class's own
 * list field, which setListCategoryItem can replace while the superclass keeps the list given to
 * the constructor.
 */
package com.ralmelor.bc.ui.slide;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralmelor.bc.R;

import java.util.List;

/**
 * List adapter for category inbox.
 */
public class ListCategoryAdapter extends ArrayAdapter<CategoryItem> {
	private Context context;
	private List<CategoryItem> listCategoryItem;

	public ListCategoryAdapter(Context pContext, List<CategoryItem> pCategoryItem) {
		super(pContext, R.layout.category_item, pCategoryItem);
		this.context = pContext;
		this.listCategoryItem = pCategoryItem;
	}

	@Override
	public int getCount() {
		// Sized from the field rather than from the superclass, so it follows a list set later.
		return listCategoryItem.size();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		CategoryItem categoryItem = listCategoryItem.get(position);
		View rowView = inflater.inflate(R.layout.category_item, parent, false);
		TextView textView = (TextView) rowView.findViewById(R.id.categoryListItemTitle);
		ImageView imageView = (ImageView) rowView.findViewById(R.id.categoryListItemImage);
		// Must be a valid drawable resource id, because setImageResource loads it directly.
		int imageResId = categoryItem.getImageRessource();
		//change the icon
		imageView.setImageResource(imageResId);
		textView.setText(categoryItem.getTitle());
		return rowView;
	}

	public List<CategoryItem> getListCategoryItem() {
		return listCategoryItem;
	}

	public void setListCategoryItem(List<CategoryItem> listCategoryItem) {
		this.listCategoryItem = listCategoryItem;
	}
}
