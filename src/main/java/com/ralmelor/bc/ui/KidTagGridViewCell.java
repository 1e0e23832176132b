/*
 * Shows one kid in a tag-selection grid: the wrapped kid's name and photo, plus a highlighted
 * background and a check mark when the item is selected.
 */
package com.ralmelor.bc.ui;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralmelor.bc.BCApplication;
import com.ralmelor.bc.R;
import com.ralmelor.bc.ui.slide.KidItem;
import com.ralmelor.bc.utils.ImageLoaderViewHolder;

public class KidTagGridViewCell extends LinearLayout{
	private KidItem kid = null;


	public KidTagGridViewCell(Context context, KidItem kid) {
		super(context);
		this.kid = kid;
		init();
	}

	public void init() {
		inflate(getContext(), R.layout.kid_tag_item_cell_layout, this);
				
		TextView childName = (TextView)findViewById(R.id.kid_cell_kid_name);
		childName.setText(kid.getKid().name);

		ImageView kidPhoto = (ImageView)findViewById(R.id.kid_cell_kid_photo);

		String url = kid.getKid().getPhotoUrl(true);
		// A null photo URL skips loading and leaves the layout's default image.
		if(url != null){
			BCApplication.getImageLoader().DisplayImage(url, new ImageLoaderViewHolder(kidPhoto));
		}
		
		// Only the selected state changes the look; an unselected cell keeps the layout's default
		// background and a hidden check mark.
		if(kid.isSelected()){
			this.setBackgroundResource(R.drawable.gridview_tag_layout_bg);
			findViewById(R.id.check).setVisibility(View.VISIBLE);
		}
	}
	
}
