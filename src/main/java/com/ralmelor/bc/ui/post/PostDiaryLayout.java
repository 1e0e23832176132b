/*
 * Screen for posting or editing a diary entry (category 2600) that can carry one photo. A photo
 * picked through BCImagePicker comes back in onActivityResult and is kept in imageToSend. When
 * saving, it is written as a JPEG named after a freshly generated local id, and that same id is
 * given to the entry queued for one or several kids. When editing an entry with a photo,
 * imageLoader displays the stored image. getImageToShare prefers a newly picked bitmap over the
 * loaded one for tweeting and emailing.
 */
package com.ralmelor.bc.ui.post;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;

import com.ralmelor.bc.BCApplication;
import com.ralmelor.bc.R;
import com.ralmelor.bc.app.BCSynchronizer;
import com.ralmelor.bc.core.BCKid;
import com.ralmelor.bc.core.BCKidLocalInfo;
import com.ralmelor.bc.core.BCStatus;
import com.ralmelor.bc.core.BCUser;
import com.ralmelor.bc.ui.SlideShowLayout;
import com.ralmelor.bc.ui.TwitterActivity;
import com.ralmelor.bc.utils.BCImagePicker;
import com.ralmelor.bc.utils.BCUtils;
import com.ralmelor.bc.utils.ImageLoaderViewHolder;

import java.io.FileOutputStream;
import java.util.logging.Level;

public class PostDiaryLayout extends PostGenericLayout {
	Bitmap imageToSend;
	ImageLoaderViewHolder imageLoader = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		category = 2600; // diary
		canSaveInFuture = true;
		
		super.onCreate(savedInstanceState);
		
		if (isLandscapeOrientation) {
			notes.setVisibility(View.VISIBLE); //always show the notes in landscape
		}

		addOnClickListener();

	}
	
	@Override
	public int getLayoutId() {
		return R.layout.postdiarylayout;
	}
	

	@Override
	public void initControls() {
		super.initControls();
	}

	@Override
	public void initValues() {
		super.initValues();
		// A photoId above zero means the edited entry already has a photo, so the photo button
		// replaces the placeholder.
		if (statusToEdit != null && statusToEdit.photoId > 0) {
			ImageButton imageButton = (ImageButton) findViewById(R.id.photo);

			imageButton.setVisibility(View.VISIBLE);
			findViewById(R.id.nophoto).setVisibility(View.GONE);
			// Held in a field so getImageToShare can reuse the bitmap it loads.
			imageLoader = new ImageLoaderViewHolder(imageButton);
			BCApplication.getImageLoader().DisplayImage(statusToEdit.photoGetImageUrl(), imageLoader);
		}


	}

	/**
	 * Reflects only a newly picked image; a photo loaded from the edited entry does not set the
	 * flag.
	 */
	@Override
	public String getStatusParam() {
		//"1" when a picture is attached, null otherwise
		return imageToSend == null ? null : "1";
	}

	public void uploadPhoto() {

		try {
			// A VerifyError here means the picker cannot run on this device; it is logged and an
			// alert is shown instead of crashing.
			BCImagePicker.getImage(this, false, false);
		} catch (VerifyError e) {
			BCUtils.log(Level.SEVERE, "java.lang.VerifyError", e);

			BCUtils.showAlert(this, BCUtils.getLabel(R.string.imagePickerNotSupported), BCUtils.getLabel(R.string.ErrorTitle), null);
		}

	}

	public boolean saveStatusWithImage() {
		boolean status = true;
		// An empty status text makes the save fail; doAction then shows an error and re-enables
		// the button.
		if (text.getText().length() == 0) {
			status = false;
		} else {
			// One id serves as both the image file name and every entry's localId, e.g. id 1234
			// gives "img1234.jpg" and localId 1234.
			long diaryTimestamp = BCStatus.generateNewLocalId();

			//time to write the image to a file
			if (imageToSend != null) {
				String imgFileName = "img" + diaryTimestamp + ".jpg";
				FileOutputStream oos = null;
				try {
					oos = BCUtils.openFileOutput(null, imgFileName);
					// A failed compress is only logged; the entry is still queued.
					boolean result = imageToSend.compress(Bitmap.CompressFormat.JPEG, 100, oos);
					if (!result)
						BCUtils.log(Level.SEVERE, "Cannot write to the file " + imgFileName);
				} catch (Exception e) {
					BCUtils.log(Level.SEVERE, "Cannot write to the file " + imgFileName, e);
				} finally {
					// Errors while closing are ignored, so they cannot abort the save.
					if (oos != null)
						try {
							oos.close();
						} catch (Exception e) {
						}
				}

			}

			// Each selected kid gets its own entry with the shared localId. The synchronizer then
			// gets the last entry once with all kid ids, and onPostAddEntryToSend runs once after
			// the loop.
			if (isMultipleKidSelected()) {
				BCStatus entry = null;
				for (Long kidId : selectedKidIds) {
					BCUser user = BCUser.getActiveUser();
					BCKid kid = user.getKid(kidId);
					entry = getStatusForSave(kid);
					entry.localId = diaryTimestamp;

					kid.getLocalInfo().preAddEntryToSend(entry, oldStatusEndDate, oldStatusStartDate);
				}
				// entry stays null only if no kid id was iterated.
				if (entry != null)
					BCSynchronizer.getSynchronizer().addEntryForMultipleKids(entry, selectedKidIds);
				
				BCKidLocalInfo.onPostAddEntryToSend();

			} else {
				BCKid kid = getKid();
				BCStatus entry = getStatusForSave(kid);
				entry.localId = diaryTimestamp;
				kid.getLocalInfo().addEntryToSend(entry, oldStatusEndDate, oldStatusStartDate);
			}


			status = true;


		}

		return status;

	}

	public void onActionClick(View view) {
		// False means doAction did not handle the id, so the base class gets it; opening the
		// slideshow also returns false, so the base handler runs after it.
		if (!doAction(view.getId()))
			super.onButtonClick(view);

	}

	@Override
	public void addOnClickListener() {
		super.addOnClickListener();
		findViewById(R.id.ButtonSave).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// The save button calls doAction directly, without the base-class
						// fallback.
						doAction(view.getId());
					}
				});

		findViewById(R.id.photo).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						onActionClick(view);
					}
				});
		findViewById(R.id.nophoto).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						onActionClick(view);
					}
				});
	}

	public boolean doAction(int viewId) {
		switch (viewId) {
			case R.id.ButtonSave:
				// isSaving and the disabled button block a second save while one is in progress.
				// Both are reset on failure, and the button is re-enabled if onStatusSaved returns
				// false.
				if (!isSaving) {
					(findViewById(viewId)).setEnabled(false);
					isSaving = true;

					boolean status = saveStatusWithImage();
					if (!status) {
						BCUtils.showAlert(this, BCUtils.getLabel(R.string.error_title));
						(findViewById(viewId)).setEnabled(true);
						isSaving = false;
						break;
					}
					if (onStatusSaved())
						finish();
					else
						(findViewById(viewId)).setEnabled(true);
				}

				break;
			case R.id.nophoto:
			case R.id.photo:
				// The placeholder, or any tap on a new entry, opens the picker; tapping an edited
				// entry's photo opens the slideshow for that status.
				if (viewId == R.id.nophoto || statusToEdit == null) {
					uploadPhoto();
				} else {
					Intent intent = new Intent(this, SlideShowLayout.class);
					intent.putExtra("Status", statusToEdit);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
					return false;
				}
				break;

			default:
				return false;
		}


		return true;
	}


	@Override
	protected void onActivityResult(final int requestCode, int resultCode,
									final Intent imageReturnedIntent) {
		super.onActivityResult(requestCode, resultCode, imageReturnedIntent);
		switch (requestCode) {
			case BCImagePicker.SELECT_IMAGE:
			case BCImagePicker.CAPTURE_PICTURE:
				// Only a successful pick or capture replaces imageToSend; a cancelled one keeps
				// the previous image.
				if (resultCode == RESULT_OK) {
					imageToSend = BCImagePicker.handleActivityResult(this, 1600, requestCode, resultCode, imageReturnedIntent, false);
					if (imageToSend != null) {
						ImageButton imageButton = (ImageButton) findViewById(R.id.photo);


						imageButton.setVisibility(View.VISIBLE);
						imageButton.setImageBitmap(imageToSend);
						findViewById(R.id.nophoto).setVisibility(View.GONE);
					}
				}
		}
	}

	@Override
	public Bitmap getImageToShare() {
		// Falls back to the bitmap loaded for an edited entry, or null if neither exists.
		return imageToSend != null ? imageToSend : imageLoader != null ? imageLoader.bmp : null;
	}

	@Override
	public void doTweet() {
		TwitterActivity.Tweet(this, notes.getText().toString(), getImageToShare());
	}

	@Override
	public void doEmail() {
		Intent emailIntent = new Intent();

		// The MIME type depends only on a newly picked image.
		emailIntent.setType(imageToSend == null ? "text/plain" : "image/jpg");

		BCKid kid = getKid();
		if (kid != null)
			emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, kid.getEmailListOfCaregiversExceptMe(BCUser.getActiveUser()));

		// The status text is the subject and the notes are the body.
		emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, text.getText().toString());
		emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, notes.getText().toString());
		emailIntent.setAction(android.content.Intent.ACTION_SEND);
		if (getImageToShare() != null)
			BCUtils.addImageToEmail(this, "photo.jpg", getImageToShare(), emailIntent, 100);

		this.startActivity(Intent.createChooser(emailIntent, BCUtils.getLabel(R.string.pleaseWait)));

	}
}
