/*
 * Builds rows for a list of ClassroomItem objects in one of two layouts. Items flagged as child
 * care become header rows that show their title. Every other item becomes a classroom row that
 * shows its classroom's name, with a highlight background when the item is selected. Each getView
 * call inflates a new row, and both rows and count come from the list field that
 * setListClassroomItem can replace.
 */
package com.ralmelor.bc.ui.slide;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.ralmelor.bc.R;

import java.util.List;

/**
 * List adapter for user classroom.
 */
public class ListClassroomAdapter extends ArrayAdapter<ClassroomItem> {
	private Context context;
	private List<ClassroomItem> listClassroomItem;

	public ListClassroomAdapter(Context pContext, List<ClassroomItem> pClassroomItem) {
		super(pContext, R.layout.classroom_item, pClassroomItem);

		this.context = pContext;
		this.listClassroomItem = pClassroomItem;
	}

	/**
	 * Two row layouts exist, matching the header and classroom branches in getView.
	 */
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public int getCount() {
		return listClassroomItem.size();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		ClassroomItem classroomItem = listClassroomItem.get(position);

		View rowView = null;
		TextView textView = null;
		if (classroomItem.isChildCare()) {
			rowView = inflater.inflate(R.layout.list_childcare_item, parent, false);
			textView = (TextView) rowView.findViewById(R.id.childCareListItemTitle);
			textView.setText(classroomItem.getTitle());
		} else {
			// Non-header items must carry a classroom, because its name is read without a null
			// check.
			rowView = inflater.inflate(R.layout.classroom_item, parent, false);
			textView = (TextView) rowView.findViewById(R.id.classroomListItemTitle);
			textView.setText(classroomItem.getClassroom().name);
			// Unselected rows keep the background of the newly inflated layout.
			if (classroomItem.isSelected()) {
				rowView.setBackgroundColor(Color.parseColor("#d9eefe"));
			}
		}

		return rowView;
	}

	public List<ClassroomItem> getListClassroomItem() {
		return listClassroomItem;
	}

	public void setListClassroomItem(List<ClassroomItem> listClassroomItem) {
		this.listClassroomItem = listClassroomItem;
	}
}
