/*
 * Wraps an ImageView or ImageButton so the loader can deliver a bitmap from its worker thread.
 * setImage stores the bitmap in a field and posts this object to the owning activity's UI thread,
 * where run applies it to the view. The tag holds the path the holder currently expects.
 */
package com.ralmelor.bc.utils;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.ralmelor.bc.BCApplication;
import com.ralmelor.bc.R;

public class ImageLoaderViewHolder implements Runnable{
	public Bitmap bmp;
	View view = null;
	String tag;
	
	static final int stub_id = 0;
	
	public ImageLoaderViewHolder(ImageView v) {
		this.view = v;
	}
	
	public ImageLoaderViewHolder(ImageButton b){
		this.view = b;
	}
	
	public ImageLoaderViewHolder() {
		
	}
	
	public void setTag(String atag){
		tag = atag;
	}
	
	public String getTag(){
		return tag;
	}

	public void setImage(Bitmap b, ImageLoader loader, String fileName) {
	    bmp = b;
	    // walk up the context wrappers to find the activity and update the view on its UI thread
	    Context ctx = view.getContext();
	    // Activity is itself a ContextWrapper, so the loop unwraps base contexts until it reaches
	    // an activity; if the chain ends in a non-wrapper context first, nothing is posted and the
	    // view stays unchanged.
	    while (ctx instanceof ContextWrapper || ctx instanceof Activity) {
	    	if (ctx instanceof Activity) {
	    		Activity act = (Activity) ctx;
	    		act.runOnUiThread(this);
	    		break;
	    	}
	    	ctx = ((ContextWrapper)ctx).getBaseContext();
	    }
      
	}
	
	public void setError(ImageLoader loader, String fileName) {
		setImage(null, loader, fileName);
	}

	@Override
	public void run() {
		// ImageButton extends ImageView, so views from both constructors take this branch; run
		// reads bmp when it executes, so a later setImage made before then replaces the bitmap
		// shown.
		boolean isImageView = ImageView.class.isInstance(view);
		if (isImageView){
			if( bmp != null){
				((ImageView)view).setImageBitmap(bmp);
			}else {
				((ImageView)view).setImageResource(stub_id);
			}	
		} else {
			boolean isBtn = Button.class.isInstance(view);
			if (isBtn){
				if (bmp == null ){
					bmp = BitmapFactory.decodeResource(BCApplication.getContext().getResources(), R.drawable.empty_photo);
					((Button)view).setBackgroundDrawable(new BitmapDrawable(view.getResources(), bmp));
					((Button)view).setText(R.string.Loading);
				}else{
					((Button)view).setBackgroundDrawable(new BitmapDrawable(view.getResources(), bmp));
					((Button)view).setText("");
				}
			}
		}
	}
}
