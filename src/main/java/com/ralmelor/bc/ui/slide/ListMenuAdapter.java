/*
 * Turns the list of MenuOptionItem objects into rows that each show an icon and a title. For each
 * position, getView inflates a new menu_item row, sets the image from the item's image resource id
 * and sets the text from its title. The count and the rows use the list field that setListMenuItem
 * can replace, not the list held by the superclass.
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
 * Adapter for main options
 * 
 */
public class ListMenuAdapter extends ArrayAdapter<MenuOptionItem> {

	private Context context;
	private List<MenuOptionItem> listMenuItem;

	public ListMenuAdapter(Context pContext, List<MenuOptionItem> pMenuItem) {
		super(pContext, R.layout.menu_item, pMenuItem);
		this.context = pContext;
		this.listMenuItem = pMenuItem;
	}

	@Override
	public int getCount() {
		// Reads the field so the count matches whatever list getView indexes into.
		return listMenuItem.size();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		MenuOptionItem menuItem = listMenuItem.get(position);
		View rowView = inflater.inflate(R.layout.menu_item, parent, false);
		
		TextView textView = (TextView) rowView.findViewById(R.id.menuListItemTitle);
		ImageView imageView = (ImageView) rowView.findViewById(R.id.menuListItemImage);

		// Must be a valid drawable id, because setImageResource loads it.
		int imageResId = menuItem.getImageRessource();
		//change the icon
		imageView.setImageResource(imageResId);
		textView.setText(menuItem.getTitle());
		return rowView;
	}

	public List<MenuOptionItem> getListMenuItem() {
		return listMenuItem;
	}

	public void setListMenuItem(List<MenuOptionItem> listMenuItem) {
		this.listMenuItem = listMenuItem;
	}
}
