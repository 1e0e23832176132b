/*
 * Grid adapter that turns a list of category numbers into NewEntriesGridViewCell views, building a
 * new cell on every getView call. Because getItem returns null and getItemId returns 0, click
 * handlers must work from the position.
 */
package com.ralmelor.bc.ui;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

public class NewEntriesGridViewAdapter extends BaseAdapter {

	private List<Integer> listButtons;
	private HomeActivity contextActivity;

	public NewEntriesGridViewAdapter(HomeActivity contexte) {
		super();
		this.contextActivity = contexte;
		this.listButtons = new ArrayList<Integer>();
	}

	@Override
	public int getCount() {
		return listButtons.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		Integer category = listButtons.get(position);

		// The position is passed on because the cell uses it to choose its background colour in
		// multicolour mode.
		NewEntriesGridViewCell gridViewCell = new NewEntriesGridViewCell(
				this.contextActivity, category, position);

		return gridViewCell;
	}

	public List<Integer> getListButtons() {
		return listButtons;
	}

	public void setListButtons(List<Integer> listButtons) {
		this.listButtons = listButtons;
		// Notifies the grid so that it redraws with the new categories at once.
		notifyDataSetChanged();
	}

}
