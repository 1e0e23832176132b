/*
 * Adapter over JSON objects that shows each object's "name" in a classroom row and shades light
 * grey the row whose "id" equals the selected id given at construction.
 */
package com.ralmelor.bc.ui;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.ralmelor.bc.R;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ListRoomAdapter extends ArrayAdapter<JSONObject> {
	private Context context;
	/**
	 * getCount and getView read this list, so setListClassroomItem changes what is shown without
	 * notifying the view.
	 */
	private List<JSONObject> listClassroomItem;
	private long classroomSelected;

	public ListRoomAdapter(Context pContext, List<JSONObject> pClassroomItem,
			long classroomSelected) {
		super(pContext, R.layout.classroom_item, pClassroomItem);
		this.context = pContext;
		this.listClassroomItem = pClassroomItem;
		this.classroomSelected = classroomSelected;
	}

	@Override
	public int getViewTypeCount() {
		return 1;
	}

	@Override
	public int getCount() {
		return listClassroomItem.size();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		JSONObject classroomItem = listClassroomItem.get(position);
		// A new row is inflated on every call, and convertView is not reused.
		View rowView = inflater.inflate(R.layout.classroom_item, parent, false);
		TextView textView = (TextView) rowView
				.findViewById(R.id.classroomListItemTitle);

		// If "name" is missing, the text stays unset and the row is not highlighted; if only "id"
		// is missing, the name shows without highlight.
		try {
			textView.setText(classroomItem.getString("name"));
			if (classroomItem.getLong("id") == classroomSelected) {
				rowView.setBackgroundColor(Color.LTGRAY);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return rowView;
	}

	public List<JSONObject> getListClassroomItem() {
		return listClassroomItem;
	}

	public void setListClassroomItem(List<JSONObject> listClassroomItem) {
		this.listClassroomItem = listClassroomItem;
	}

}
