/*
 * List adapter for the category filter picker; the base class draws every row, including the first
 * label row, with its image.
 */
package com.ralmelor.bc.ui;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

/**
 * Rows of the list filter picker: the "all" row, then each category with its icon.
 */
public class AdapterCategoriesList extends AdapterCategoriesBase
{
	public AdapterCategoriesList(Activity owner, int labelFirstRow, Integer[] objects)
	{
		super(owner, labelFirstRow, objects);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		return getViewWithImage(position, convertView, parent);
	}
}
