/*
 * Adapts a list of ManageKidItem entries into rows that are either a non-clickable "inactive
 * profile" header or a kid with photo and name. getCount and getView read the adapter's own
 * listKidItem field, which setListKidItem can replace.
 */
package com.ralmelor.bc.ui.login;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralmelor.bc.BCApplication;
import com.ralmelor.bc.R;
import com.ralmelor.bc.utils.BCUtils;
import com.ralmelor.bc.utils.ImageLoader;

import java.util.List;

public class ListManageKidAdapter extends ArrayAdapter<ManageKidItem> {

  private final Context context;
  private List<ManageKidItem> listKidItem;

  public ListManageKidAdapter(Context pContext, List<ManageKidItem> pKidItem) {
    super(pContext,  R.layout.listitem_kids, pKidItem);
    this.context = pContext;
    this.listKidItem = pKidItem;
  }

  @Override
  public int getCount() {
	  return listKidItem.size();
  }

  @Override
  public int getViewTypeCount() {
	  // Declares two row kinds. getView never reuses convertView and inflates a new row each time,
	  // so the recycled view's kind is never relied on.
	  return 2;
  }


  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
	LayoutInflater inflater = (LayoutInflater) context
        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

	ManageKidItem kidItem = listKidItem.get(position);
	View rowView;
	// Separator items show the fixed inactive-profile label and cannot be clicked or focused, so
	// they act only as headers.
	if (kidItem.isSeparator()) {
		rowView = inflater.inflate(R.layout.listitem_kids_header, parent, false);
	    TextView textView = (TextView) rowView.findViewById(R.id.text);
	    textView.setText(BCUtils.getLabel(R.string.inactiveProfile));
	    rowView.setClickable(false);
	    rowView.setFocusable(false);
	}
	else {
	    rowView = inflater.inflate(R.layout.listitem_kids, parent, false);
	    TextView textView = (TextView) rowView.findViewById(R.id.text);
	    ImageView imageView = (ImageView) rowView.findViewById(R.id.image);
		ImageLoader imgLoader=BCApplication.getImageLoader();
		String photoUrl=kidItem.getKid().getPhotoUrl(true);
		// Uses the loader's bitmap when it has one for this URL. Otherwise it passes the URL to
		// DisplayImage with a null second argument, leaving this row's image unset for now. With
		// no URL, nothing is loaded.
		Bitmap bmp=photoUrl==null?null:imgLoader.getBitmap(photoUrl);
		if (bmp != null)
			imageView.setImageBitmap(bmp);
		else if (photoUrl != null)
			imgLoader.DisplayImage(photoUrl, null);

	    textView.setText(kidItem.getKid().name);
	}
	
    return rowView;
  }
  
  public List<ManageKidItem> getListKidItem() {
    return listKidItem;
  }

  public void setListKidItem(List<ManageKidItem> listKidItem) {
    // Replaces the list read by getCount and getView; nothing here notifies the list view of the
    // change.
    this.listKidItem = listKidItem;
  }
  
  
  
}
