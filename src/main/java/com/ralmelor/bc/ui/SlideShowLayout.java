/*
 * Shows one status: the BCStatus passed in the serializable "Status" extra supplies the photo URL
 * given to the application's image loader, the activity title and optional notes. Without that
 * extra the layout is left unfilled.
 */
package com.ralmelor.bc.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralmelor.bc.BCApplication;
import com.ralmelor.bc.R;
import com.ralmelor.bc.core.BCStatus;
import com.ralmelor.bc.utils.ImageLoaderViewHolder;

public class SlideShowLayout extends BCActivity {	
	BCStatus status = null;
	@Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
        setContentView(R.layout.slideshowlayout);
        Bundle extras = getIntent().getExtras();        
        if (extras != null) {
        	status = (BCStatus)extras.getSerializable("Status");
        }
     	if(status != null){
     		String fileName = status.photoGetImageUrl();        
     		ImageView imgview = (ImageView)findViewById(R.id.image);
     		BCApplication.getImageLoader().DisplayImage(fileName, new ImageLoaderViewHolder(imgview));  	     		
    	        	     		
     		setTitle(status.text);
	
	        TextView txtView = (TextView)findViewById(R.id.Text);
	         // The notes view is hidden when notes are null and otherwise shows their text.
	         txtView.setVisibility(status.notes==null?View.GONE:View.VISIBLE);
	         if(status.notes != null) 
	         	txtView.setText(status.notes);
     	}     
    }
}
