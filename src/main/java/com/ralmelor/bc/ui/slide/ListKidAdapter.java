/*
 * Builds rows for a list of KidItem objects in three layouts: a child-care header with a title, a
 * classroom row with the room name, and a kid row with photo, name and selection highlight.
 * getView picks the layout from the item's flags, testing childCare before classroom. Kid photos
 * are looked up through the application's shared ImageLoader. Each call inflates a new row, and
 * rows and count come from the list field that setListKidItem can replace.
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
import com.ralmelor.bc.utils.ImageLoader;

import java.util.List;

/**
 * List adapter for user kids.
 */
public class ListKidAdapter extends ArrayAdapter<KidItem> {
	private Context context;
	private List<KidItem> listKidItem;

	public ListKidAdapter(Context pContext, List<KidItem> pKidItem) {
		super(pContext, R.layout.kid_item, pKidItem);
		this.context = pContext;
		this.listKidItem = pKidItem;
	}

	@Override
	public int getCount() {
		return listKidItem.size();
	}

	public int getViewTypeCount() {
		// Three layouts, one for each branch in getView.
		return 3;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		KidItem kidItem = listKidItem.get(position);

		View rowView = null;
		TextView textView = null;
		if (kidItem.isChildCare()) {
			rowView = inflater.inflate(R.layout.list_childcare_item, parent, false);
			textView = (TextView) rowView.findViewById(R.id.childCareListItemTitle);
			textView.setText(kidItem.getTitle());
		} else if (kidItem.isClassroom()) {
			rowView = inflater.inflate(R.layout.list_classroom_item, parent, false);
			textView = (TextView) rowView.findViewById(R.id.classroomListItemTitle);
			// Classroom items must hold a non-null RoomItem.
			textView.setText(kidItem.getRoom().getName());
		} else {
			rowView = inflater.inflate(R.layout.kid_item, parent, false);
			textView = (TextView) rowView.findViewById(R.id.kidListItemTitle);
			ImageView imageView = (ImageView) rowView.findViewById(R.id.kidListItemImage);
			ImageLoader imgLoader = BCApplication.getImageLoader();
			// The kid row needs getKid() to be non-null. A null url skips both the cache lookup
			// and the loader.
			String url = kidItem.getKid().getPhotoUrl(true);
			Bitmap bmp = (url == null) ? null : imgLoader.getBitmap(url);
			// A cached bitmap is shown at once.
			if (bmp != null) {
				imageView.setImageBitmap(bmp);
			} else if (url != null) {
				// On a cache miss, the url goes to the loader with a null view, and this call
				// leaves the image view as inflated.
				imgLoader.DisplayImage(url, null);
			}

			textView.setText(kidItem.getKid().name);
			if (kidItem.isSelected()) {
				rowView.setBackgroundColor(Color.parseColor("#d9eefe"));
			}
		}

		return rowView;
	}

	public List<KidItem> getListKidItem() {
		return listKidItem;
	}

	public void setListKidItem(List<KidItem> listKidItem) {
		this.listKidItem = listKidItem;
	}
}
