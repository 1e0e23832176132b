/*
 * Feeds a dashboard grid with one cell per kid, taken from a list that the caller supplies through
 * setListKids, and builds each cell with the dashboard activity given at construction.
 */
package com.ralmelor.bc.ui;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.ralmelor.bc.core.BCKid;

import java.util.List;

public class KidGridViewAdapter extends BaseAdapter {

	private DashboardActivity contextActivity = null;
	/**
	 * Stays null until setListKids is called, so the list must be set before the grid asks for a
	 * count or a view.
	 */
	private List<BCKid> listKids = null;

	public KidGridViewAdapter(DashboardActivity contexte){
		contextActivity = contexte;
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
	 * Builds a fresh cell from the kid at this position; the cell reads everything it shows from
	 * that kid when it is built.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		BCKid kid = listKids.get(position);		
		return new KidGridViewCell(contextActivity, kid);		
	}

	public List<BCKid> getListKids() {
		return listKids;
	}

	public void setListKids(List<BCKid> listKids) {
		this.listKids = listKids;
	}

}
