/*
 * Feeds a tag-selection grid with one cell per KidItem from a list supplied through setListKids,
 * and builds each cell with the given context.
 */
package com.ralmelor.bc.ui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.ralmelor.bc.ui.slide.KidItem;

import java.util.List;

public class KidTagGridViewAdapter extends BaseAdapter {

	private Context context = null;
	/**
	 * Stays null until setListKids is called, and getCount and getView need it set first.
	 */
	private List<KidItem> listKids = null;

	public KidTagGridViewAdapter(Context contexte){
		context = contexte;
	}

	@Override
	public int getCount() {
		return listKids.size();
	}

	@Override
	public Object getItem(int position) {	
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	/**
	 * Builds a fresh cell for the item at this position, so its selected state is read again each
	 * time a view is requested.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		KidItem kid = listKids.get(position);		
		return new KidTagGridViewCell(context, kid);		
	}

	public List<KidItem> getListKids() {
		return listKids;
	}

	public void setListKids(List<KidItem> listKids) {
		this.listKids = listKids;
	}

}
