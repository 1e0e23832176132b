/*
 * Builds one row per StaffItem, showing the staff member's photo and name and, for some statuses,
 * a room name. When there is no last status, or its category is not one of the two shown, the name
 * turns grey. Otherwise getRoomName finds the room for the status's roomIn value in the staff
 * member's own room list. Photos are looked up through the shared ImageLoader, and each call
 * inflates a new row.
 */
package com.ralmelor.bc.ui.slide;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralmelor.bc.BCApplication;
import com.ralmelor.bc.R;
import com.ralmelor.bc.core.BCChildCareRoomInfo;
import com.ralmelor.bc.core.BCChildCareStaff;
import com.ralmelor.bc.utils.ImageLoader;

import java.util.List;

/**
 * Adapter for staff inbox.
 */
public class ListStaffAdapter extends ArrayAdapter<StaffItem> {
	private Context context;
	private List<StaffItem> listStaffItem;

	public ListStaffAdapter(Context pContext, List<StaffItem> pStaffItem) {
		super(pContext, R.layout.list_staff_item, pStaffItem);

		this.context = pContext;
		this.listStaffItem = pStaffItem;
	}

	@Override
	public int getCount() {
		return listStaffItem.size();
	}

	public int getViewTypeCount() {
		// Every row uses the single list_staff_item layout.
		return 1;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		StaffItem staffItem = listStaffItem.get(position);

		View rowView = null;
		TextView textView = null;
		ImageView imageView = null;
		TextView roomName = null;
		rowView = inflater.inflate(R.layout.list_staff_item, parent, false);
		textView = (TextView) rowView.findViewById(R.id.staffListItemName);
		imageView = (ImageView) rowView.findViewById(R.id.staffListItemImage);
		roomName = (TextView) rowView.findViewById(R.id.staffListItemRoom);
		ImageLoader imgLoader = BCApplication.getImageLoader();
		String url = staffItem.getStaff().getPhotoUrl(true);
		// A null url skips both the cache lookup and the loader.
		Bitmap bmp = (url == null) ? null : imgLoader.getBitmap(url);
		if (bmp != null) {
			imageView.setImageBitmap(bmp);
		} else if (url != null) {
			// On a cache miss, the url goes to the loader with a null view, and this call does not
			// set the image view.
			imgLoader.DisplayImage(url, null);
		}

		textView.setText(staffItem.getStaff().name);

		if (staffItem.isSelected()) {
			rowView.setBackgroundColor(Color.parseColor("#d9eefe"));
		}

		// With no status, the name is greyed and the room label keeps its inflated text.
		if (null == staffItem.getStaff().getLastStatus()) {
			textView.setTextColor(Color.GRAY);
		} else {
			long cat = staffItem.getStaff().getLastStatus().category;
			// categories 101 and 106 show the room, others are greyed out
			if (cat == 101L || cat == 106L) {
				roomName.setText(getRoomName(staffItem.getStaff(), staffItem.getStaff().getLastStatus().roomIn));
			} else {
				textView.setTextColor(Color.GRAY);
			}
		}

		return rowView;
	}

	public List<StaffItem> getListStaffItem() {
		return listStaffItem;
	}

	public void setListStaffItem(List<StaffItem> listStaffItem) {
		this.listStaffItem = listStaffItem;
	}

	/**
	 * Scans staff.getRooms() in order, and the first room whose userId equals roomId gives the
	 * name. When the list is null or nothing matches, for example roomId 7 against rooms with ids
	 * 3 and 5, the empty string is returned.
	 */
	public String getRoomName(BCChildCareStaff staff, long roomId) {
		if (staff.getRooms() != null) {
			for (BCChildCareRoomInfo room : staff.getRooms()) {
				if (room.userId == roomId) {
					return room.name;
				}
			}
		}
		return "";

	}
}
