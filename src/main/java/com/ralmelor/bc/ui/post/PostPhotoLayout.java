/*
 * Photo post screen that gets a bitmap from the image picker, optionally passes it through the
 * child-tagging screen, and saves it as a JPEG along with the status. onResume opens the picker
 * for a new post until an image or an error exists; onActivityResult fills imageToSend, which
 * onSaveInstanceState and onCreate carry across recreation through a private PNG file. When
 * editing, the existing photo is loaded from its URL instead and kept in imageLoader for sharing.
 * Saving writes the file and queues the status for one or several kids.
 */
package com.ralmelor.bc.ui.post;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.ralmelor.bc.BCApplication;
import com.ralmelor.bc.R;
import com.ralmelor.bc.app.BCPreferences;
import com.ralmelor.bc.app.BCSynchronizer;
import com.ralmelor.bc.core.BCKid;
import com.ralmelor.bc.core.BCKidLocalInfo;
import com.ralmelor.bc.core.BCStatus;
import com.ralmelor.bc.core.BCUser;
import com.ralmelor.bc.ui.PhotoTagChildrenLayout;
import com.ralmelor.bc.ui.TwitterActivity;
import com.ralmelor.bc.utils.BCImagePicker;
import com.ralmelor.bc.utils.BCUtils;
import com.ralmelor.bc.utils.ImageLoaderViewHolder;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.HashSet;
import java.util.logging.Level;

public class PostPhotoLayout extends PostGenericLayout
{
	/**
	 * Size limit passed to the picker result handler.
	 */
	public static final int MAXIMAGE_SIZE = 1600 ;
	
	Bitmap imageToSend = null;
	ImageLoaderViewHolder imageLoader = null;
	/**
	 * Set when picking yields no bitmap, so onResume doesn't reopen the picker.
	 */
	boolean hasError = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		category = 1000;
		// Restores a bitmap written by onSaveInstanceState; with it set, onResume shows it instead
		// of opening the picker again.
		if (savedInstanceState != null)
		{
			String savedImage = savedInstanceState.getString("image");
			if (savedImage != null)
			{
				try {
					FileInputStream fis = openFileInput(savedImage);
					imageToSend = BitmapFactory.decodeStream(fis);
					fis.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		super.onCreate(savedInstanceState);
		addOnClickListener();
		
	}

	public void initControls()
	{
		super.initControls();
		View v = (View) findViewById(R.id.ButtonList);
		v.setVisibility(View.GONE);
	}
	
	public int getLayoutId()
	{
		return R.layout.postphotolayout;
	}

	public void onResume()
	{
		super.onResume();
		
		try {
			synchronized(this) {
				if (statusToEdit == null && imageToSend == null && !hasError){
					BCImagePicker.getImage(this, true, true );
				}
				else{
					initValues();
				}
			}

		} catch (VerifyError ex) {
			// A VerifyError from the picker is logged, and the screen closes once the alert is
			// dismissed.
			BCUtils.log(Level.SEVERE, "java.lang.VerifyError", ex);
			BCUtils.showAlert(this, BCUtils.getLabel(R.string.imagePickerNotSupported), BCUtils.getLabel(R.string.ErrorTitle), new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which) 
				{
					finish();
				}
			});			
		}
	}
	

	
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		if (imageToSend != null)
		{
			try {
				// The bitmap is written to a private PNG file, and only its name goes into the
				// bundle.
				FileOutputStream fos = openFileOutput("savedimage.png", MODE_PRIVATE);
				imageToSend.compress(Bitmap.CompressFormat.PNG, 100, fos);
				fos.close();
				savedInstanceState.putString("image", "savedimage.png");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		super.onSaveInstanceState(savedInstanceState);
	}
	
	
	public void initValues()
	{
		super.initValues();
		ImageView imgview;
		
		
		// Editing loads the stored photo through the shared loader; the holder is kept so
		// getImageToShare can reach its bitmap.
		if (statusToEdit != null)
		{
			String fileName= statusToEdit.photoGetImageUrl(); 
			imgview= (ImageView) findViewById(R.id.image);
			imageLoader= new ImageLoaderViewHolder(imgview);
			BCApplication.getImageLoader().DisplayImage(fileName, imageLoader);
		}else{
			if (imageToSend!=null){
					imgview= (ImageView) findViewById(R.id.image);
					imgview.setImageBitmap(imageToSend);
			}
		}
	}
		
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) 
	{
		super.onActivityResult(requestCode, resultCode, imageReturnedIntent); 

		// Any non-OK result, from the picker or the tag screen, closes the screen.
		if (resultCode != RESULT_OK)
			finish();
		else
			switch(requestCode) 
			{
			// image picker results
			case BCImagePicker.SELECT_IMAGE:
			case BCImagePicker.CAPTURE_PICTURE:
				// When tagging is enabled, the bitmap goes to the tag screen through a temporary
				// PNG file and is shown only after that screen returns.
				imageToSend =  BCImagePicker.handleActivityResult(this, MAXIMAGE_SIZE,  requestCode,  resultCode,  imageReturnedIntent, true);
				if (imageToSend!=null){
					if (isTagChildrenEnable()){
						Intent intent= null;
						String filename;
						FileOutputStream fos;
						try {
							filename = "tmpimage.png";
							fos = openFileOutput(filename, MODE_PRIVATE);
							imageToSend.compress(Bitmap.CompressFormat.PNG, 100, fos);
							fos.close();
							intent = new Intent(this, PhotoTagChildrenLayout.class);
							intent.putExtra("image", filename);
							startActivityForResult(intent, PhotoTagChildrenLayout.REQUEST_CODE);
						} catch (Exception e){
							e.printStackTrace();
						}
					}else{
						ImageView imgview= (ImageView) findViewById(R.id.image);
						imgview.setImageBitmap(imageToSend);						
					}
				}else{
					this.hasError=true;
				}
				break;

			// tag children result
			case PhotoTagChildrenLayout.REQUEST_CODE:
				// The tag screen returns the selected kid ids and the image file name, which is
				// decoded again; a failed decode sets hasError.
				Object o = imageReturnedIntent.getSerializableExtra("listKids");
				if (o != null)
					selectedKidIds = (HashSet<Long>) o;
				String internalImageFilename = imageReturnedIntent.getStringExtra("image");
				FileInputStream fis;
				try {
					fis = openFileInput(internalImageFilename);
					imageToSend = BitmapFactory.decodeStream(fis);
					fis.close();
				} catch(Exception e) {
					e.printStackTrace();
				}
				ImageView imgview= (ImageView) findViewById(R.id.image);
				imgview.setImageBitmap(imageToSend);
				hasError = (imageToSend==null);
				break;
			}
	}

	private boolean isTagChildrenEnable(){
		boolean result = true;
		BCUser me = BCUser.getActiveUser();
		// Tagging is off when the feature is unavailable or userType is 1, but only if getSub is
		// empty; for an admin child-care user whose userType isn't 10, a stored nonzero classroom
		// id alone decides, overriding the first rule.
		if ((!BCPreferences.isPhotoTagFeatureAvailable() || me.userType == 1) && "".equals(me.getSub())) {
			result = false;
		}
		if (me.userType != 10 && me.isAdminChildCare()) {
			if (BCPreferences.getLongSettings("PrefsLastClassroomSelectedId", 0) == 0) {
				result = false;
			} else {
				result = true;
			}
		}
		return result;
	}
	
	 public BCStatus getStatusForSave(BCKid kid)
	 {
		 BCStatus status = super.getStatusForSave(kid);
		 // An empty caption defaults to the Photo label.
		 if (status.text == null || status.text.length() == 0)
			 status.text = BCUtils.getLabel(R.string.Photo);
		 return status;
	 }

	
	public void saveStatusWithImage()
	{
		// One local id names the image file, img<localId>.jpg, and is set on every status built
		// here, linking them.
		long localId = BCStatus.generateNewLocalId();

		// Save bitmap to disk
		if (imageToSend != null)
		{
			String imgFileName = "img" + localId + ".jpg";
			FileOutputStream oos = null;
			try {
				oos = BCUtils.openFileOutput(null, imgFileName);
				boolean result = imageToSend.compress(Bitmap.CompressFormat.JPEG, 100, oos);
				if (!result)
					BCUtils.log(Level.SEVERE, "Cannot write to the file " + imgFileName);
			}
			catch(Exception ex) {
				BCUtils.log(Level.SEVERE, "Cannot write to the file " + imgFileName, ex);
			}
			finally {
				if (oos != null) {
					try {
						oos.close();
					} catch(Exception ex2) {}
				}
			}	
		}
			
		// child care id to set when the child care requires photo approval
		long photoApprovalChildCareId = 0;
		BCUser user = BCUser.getActiveUser();
		// For userType 10 with a child care that requires photo approval, each status gets that
		// child care's id in na.
		if (user.userType == 10 &&
				user.getChildCare() != null && user.getChildCare().isPhotoApproval()) {
			photoApprovalChildCareId = user.getChildCare().ccId;
		}
		
		// With several kids, each kid's local info is prepared per status, then one synchronizer
		// entry is added for all selected ids using the last status built, followed by a single
		// post-add step.
		if (isMultipleKidSelected())
		{
			BCStatus status = null;
			for (Long akidId: selectedKidIds)
			{
				BCKid kid = user.getKid(akidId);
				status = getStatusForSave(kid);		
				status.localId = localId;
				
				// When the child care needs photo approval, set the na property
				if (photoApprovalChildCareId > 0) {
					status.na = photoApprovalChildCareId;
				}
				
				kid.getLocalInfo().preAddEntryToSend(status, oldStatusEndDate, oldStatusStartDate);
			}
			if (status != null)
				BCSynchronizer.getSynchronizer().addEntryForMultipleKids(status, selectedKidIds);
			BCKidLocalInfo.onPostAddEntryToSend();
		}
		else
		{
			BCKid kid = getKid();
			BCStatus status = getStatusForSave(kid);
			status.localId = localId;
			// When the child care needs photo approval, set the na property
			if (photoApprovalChildCareId > 0) {
				status.na = photoApprovalChildCareId;
			}
			
			kid.getLocalInfo().addEntryToSend(status, oldStatusEndDate, oldStatusStartDate);
		}
	}
	
	public void addOnClickListener()
	{
        View.OnClickListener listener = new View.OnClickListener()
        {
			public void onClick(View view)
			{
				onButtonClick(view);
			}
		};

		findViewById(R.id.ButtonSave).setOnClickListener(listener);
		super.addOnClickListener();
	}

	
	public void onButtonClick(View view) 
	{
		switch(view.getId()) 
		{
		case R.id.ButtonSave:
			// isSaving blocks repeated taps; the button is re-enabled only if onStatusSaved
			// returns false, otherwise the screen finishes.
			if (!isSaving){
				view.setEnabled(false);
				isSaving=true;
				saveStatusWithImage();
				if (onStatusSaved())
					finish();
				else
					view.setEnabled(true);
			}

			break;

		default:
			super.onButtonClick(view);
			break;
		}
	}
	
	public Bitmap getImageToShare()
    {
            if (imageToSend != null)
                    return imageToSend;
            // Prefers the freshly picked bitmap, then the loaded one when editing; null if neither
            // exists.
            return (imageLoader !=null) ? imageLoader.bmp : null;
    }

	public void doTweet()
	{
        TwitterActivity.Tweet(this, text.getText().toString(), getImageToShare());
	}

	public void doEmail()
	{
		// Sends the text as the subject to the kid's other caregivers, attaching the image as
		// photo.jpg when one exists.
		Intent emailIntent = new Intent();
		emailIntent.setType("image/jpg");
		emailIntent.putExtra(Intent.EXTRA_EMAIL, getKid().getEmailListOfCaregiversExceptMe(BCUser.getActiveUser()));
		emailIntent.putExtra(Intent.EXTRA_SUBJECT, text.getText().toString());
		emailIntent.setAction(Intent.ACTION_SEND);
		if (getImageToShare() != null)
		{
			BCUtils.addImageToEmail(this, "photo.jpg", getImageToShare(), emailIntent, 100);
		}

		startActivity(Intent.createChooser(emailIntent, BCUtils.getLabel(R.string.pleaseWait)));

	}
}
