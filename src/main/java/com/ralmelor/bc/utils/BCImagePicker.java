/*
 * Lets an activity get a bitmap from the camera or from the gallery, then turns the activity
 * result back into a reduced, rotated bitmap. getImage either shows a chooser dialog or goes
 * straight to the gallery picker. The camera path runs through doUploadPhoto, which makes a
 * temporary JPEG with getTempFile and keeps its path both in the intent extra and in the static
 * tempFileName. The owner must pass its onActivityResult arguments to handleActivityResult, using
 * the same request codes. That method reads the image back, shows alerts on failure and returns
 * null whenever no bitmap could be produced.
 */
package com.ralmelor.bc.utils;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.LinearLayout;

import com.ralmelor.bc.BCApplication;
import com.ralmelor.bc.R;
import com.ralmelor.bc.ui.ListActivity;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.logging.Level;

public class BCImagePicker {
	// Activity request codes
	public static final int SELECT_IMAGE = 10;
	public static final int CAPTURE_PICTURE = 11;
    /**
     * Path of the last camera output file, written by doUploadPhoto and read by
     * handleActivityResult when the result intent lacks the "tempFileName" extra; being static, a
     * second capture started before the first result arrives replaces it.
     */
    static String tempFileName = null;
	
	/**
	 * finishOnCancel closes the owner after Cancel or Browse; canBrowse decides whether the Browse
	 * button is shown at all. Every dialog button dismisses the dialog before acting.
	 */
	public static void getImage(final Activity owner, final boolean finishOnCancel, boolean canBrowse) {

		// image capture is not offered on the devices listed in hasImageCaptureBug
		if (owner.getPackageManager().hasSystemFeature(
				PackageManager.FEATURE_CAMERA) && !hasImageCaptureBug()) {

			LinearLayout dialogView = (LinearLayout) BCApplication.inflateDialog(R.layout.dialog_photopicker);

			final Dialog dialog = new Dialog(owner);
			dialog.setContentView(dialogView);

			dialogView.findViewById(R.id.ButtonBrowse).setVisibility(canBrowse? View.VISIBLE:View.GONE);
			if(canBrowse)
			{
				dialogView.findViewById(R.id.ButtonBrowse).setOnClickListener(
					new View.OnClickListener() {
						public void onClick(View v) {
							dialog.dismiss();	
							// Browse uses plain startActivity, so this choice never produces a
							// result for handleActivityResult.
							Intent intent = new Intent(owner, ListActivity.class);
							intent.putExtra("filter", 1000);
							owner.startActivity(intent);
							if(finishOnCancel)
								owner.finish();
						}
					}
				);
			}

			dialogView.findViewById(R.id.ButtonTake).setOnClickListener(
					new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							dialog.dismiss();
                            // When external storage is writable, the camera is launched only once
                            // the write permission is already granted; if it is missing, this
                            // click only requests it and no capture starts.
                            if(BCUtils.hasWritableSDCard())
                            {
                                // get write permission
                                if (ContextCompat.checkSelfPermission(owner,
                                        Manifest.permission.WRITE_EXTERNAL_STORAGE)
                                        != PackageManager.PERMISSION_GRANTED) {
                                    ActivityCompat.requestPermissions(owner,
                                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                            2);
                                }
                                else
                                    doUploadPhoto(owner);
                            }
                            else
    							doUploadPhoto(owner);
						}
					});

			dialogView.findViewById(R.id.ButtonChoose).setOnClickListener(
					new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							dialog.dismiss();
							
							// The picked image comes back to the owner with request code
							// SELECT_IMAGE.
							Intent intent = new Intent(Intent.ACTION_PICK,
									android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
							owner.startActivityForResult(intent, SELECT_IMAGE);
								
						}
					});

			dialogView.findViewById(R.id.CancelButton).setOnClickListener(
					new View.OnClickListener() {

						public void onClick(View v) {
							dialog.dismiss();
							if(finishOnCancel)
								owner.finish();
						}
					});

			dialog.setTitle(R.string.photoUploadTitle);
			dialog.show();

		} else {
			// open action to select image from gallery
			Intent intent = new Intent(Intent.ACTION_PICK,
					android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
			owner.startActivityForResult(intent, SELECT_IMAGE);
		}
	}

	public static void doUploadPhoto(final Activity owner)
	{
		try {
			// Launch camera to take photo
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

			// A null path makes getTempFile create a new, uniquely named file for the camera to
			// write into.
			File outFile = getTempFile(owner, null);
			Uri outputFile = Uri.fromFile(outFile);
			intent.putExtra(MediaStore.EXTRA_OUTPUT, outputFile);
			// remember the output file so the result can be read back from it
            tempFileName = outFile.getAbsolutePath();
            intent.putExtra("tempFileName", tempFileName);
			// If no activity can handle the capture intent, nothing is launched and no error is
			// shown.
			if (intent.resolveActivity(owner.getPackageManager()) != null) {
				owner.startActivityForResult(intent,	CAPTURE_PICTURE);
			 }
		} catch (IOException e) {
			// Only file creation can throw here, so failures are reported with this fixed code.
			showImageManipulationError(owner, e, "222");
		}
	}

    /**
     * With a null path, creates an "img…jpg" temp file in the app's external pictures folder, or
     * the internal cache folder when that is unavailable, and marks it through
     * BCUtils.deleteOnExit. With a path, it only wraps it: no file is created or checked.
     */
    protected static File getTempFile(Activity owner, String fullPathName) throws IOException
    {
        File tempFile = null;
        if(fullPathName == null)
        {
            File tempFolder = owner.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
            if(tempFolder == null)
                tempFolder = owner.getCacheDir();
            if(!tempFolder.exists())
                tempFolder.mkdirs();
            tempFile = File.createTempFile("img", ".jpg", tempFolder);
            BCUtils.deleteOnExit(tempFile);
        }
        else
        {
            tempFile = new File(fullPathName);
        }
        return tempFile;
    }

	/**
	 * Returns null with no alert when resultCode is not RESULT_OK or the request code is neither
	 * constant. When closeOwnerOnError is set, dismissing any alert shown here finishes the owner.
	 */
	public static Bitmap handleActivityResult(final Activity owner,
			int referenceMaxSize, int requestCode, int resultCode,
			final Intent imageReturnedIntent, final boolean closeOwnerOnError) {
		Bitmap photo = null;
		if (resultCode == Activity.RESULT_OK) {
			// Filled only on the camera path, one character per step, so an alert reads like
			// "(110)" when the intent and extras were present but held no "data" bitmap.
			String errorCode = "";
			
			DialogInterface.OnClickListener listener = null;
			if(closeOwnerOnError)
				listener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						owner.finish();
					}
				};

			try {
				if (requestCode == SELECT_IMAGE) {
					// A null intent throws here and is handled by the outer catch as a
					// manipulation error.
					Uri selectedImage = imageReturnedIntent.getData();
					String[] filePathColumn = { MediaStore.Images.Media.DATA,
							MediaStore.Images.ImageColumns.ORIENTATION };

					// The MediaStore orientation column is tried first; -1 sends the code to the
					// file's EXIF data instead.
					int rotation = 0;
					Cursor cursor = null;
					try {
						cursor = owner.getContentResolver().query(selectedImage,
								filePathColumn, null, null, null);
						if (cursor != null) {
							if(cursor.moveToFirst())
							{
								int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
								String picturePath = cursor.getString(columnIndex);
								// try to get image orientation from content resolver
								rotation = cursor.getInt(cursor.getColumnIndex(filePathColumn[1]));
								// content resolver didn't work
								if(rotation == -1)
								{
									try
									{
										// read image orientation from file with exif metadata
										ExifInterface exif = new ExifInterface(picturePath);
										rotation = BCUtils.exifOrientationToDegrees(exif.getAttributeInt(
												ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL));
									}catch(Exception exc)
									{
										// just continue without rotation
										rotation = 0;
									}
								}
								// Negative sizes are passed as 0, so for example -5 and 0 are
								// treated the same.
								photo = BCUtils.decodeFile(null, picturePath,
										referenceMaxSize <= 0 ? 0
												: referenceMaxSize, rotation);
							}
						}

						// Fallback decodes the raw stream at full size with no rotation applied.
						if (photo == null) {
							// fallback if failed to load from content ressource
							InputStream inputStream = null;
							inputStream = owner.getContentResolver()
									.openInputStream(selectedImage);
							photo = BitmapFactory.decodeStream(inputStream);
						}
						
					} catch (Exception e) {
						// Any failure in the query or decode shows an alert and returns null; the
						// finally block still closes the cursor.
						BCUtils.showAlert(owner,
								BCUtils.getLabel(R.string.ImageManipulationError) + " (" + e.getMessage() + ")",
								BCUtils.getLabel(R.string.ErrorTitle),
								listener);
						return null;
					} finally {
						if (cursor != null)
							cursor.close();
					}

					// Reached when nothing threw but neither decode produced a bitmap; null is
					// returned after the alert.
					if (photo == null) {
						BCUtils.showAlert(owner,
								BCUtils.getLabel(R.string.ImageManipulationError),
								BCUtils.getLabel(R.string.ErrorTitle),
								listener);
					}
				} else if (requestCode == CAPTURE_PICTURE) {
					// The "data" extra bitmap is used when present, and rotation then stays 0;
					// otherwise the file passed as EXTRA_OUTPUT is read.
					Bundle extras = imageReturnedIntent == null ? null
							: imageReturnedIntent.getExtras();
					photo = (extras == null) ? null : (Bitmap) extras
							.get("data");
					int rotation = 0;
					
					errorCode += imageReturnedIntent == null?"0":"1";
					errorCode += extras == null?"0":"1";
					errorCode += photo == null?"0":"1";
					
					if (photo == null) {
						// try to get the picture from the app files folder
						try {
                            // When the intent or its extra is missing, the static path is used. If that is also
                            // null, getTempFile makes a new empty file, which decodes to null.
                            String fileName = imageReturnedIntent == null ? null : imageReturnedIntent.getStringExtra("tempFileName");
                            if (fileName == null)
                                fileName = tempFileName;
                            // With a non-null name this only wraps the path, so decodeFile reads
                            // whatever the camera wrote there.
                            File outputmg = getTempFile(owner, fileName);
							photo = BitmapFactory.decodeFile(outputmg.getCanonicalPath());
							errorCode += photo == null?"0":"1";
                            // read image orientation from exif metadata
							ExifInterface exif = new ExifInterface(outputmg.getCanonicalPath());
							rotation = BCUtils.exifOrientationToDegrees(exif.getAttributeInt(
									ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL));
						} catch (Exception e) {
							// If the decode worked but the EXIF read failed, the photo is kept and
							// rotation stays 0.
							if(photo == null)
							{
								// report only when no image could be loaded
								showImageManipulationError(owner, e, errorCode);
								return null;
							}
						}
					}
					// Reduction runs before rotation; the original is recycled only when a
					// different, non-null bitmap comes back.
					if (photo != null && referenceMaxSize > 0) {
						errorCode += "s";
						Bitmap photocropped = BCUtils.reduceImageSize(photo, referenceMaxSize);
						if(photocropped != null && photocropped != photo)
						{
							photo.recycle();
							photo = photocropped;
						}
					}
					
					if(photo != null) {
						// apply the rotation read from exif metadata
						if(rotation != 0)
						{
							errorCode += "r";
							Matrix matrix = new Matrix();
							matrix.preRotate(rotation);
							photo = Bitmap.createBitmap(photo, 0, 0, photo.getWidth(), photo.getHeight(), matrix, true);
						}
					}

					// For example, with the intent and extras present, no "data" bitmap and an
					// undecodable file, the alert shows "(1100)".
					if(photo == null)
						BCUtils.showAlert(owner,
								BCUtils.getLabel(R.string.ImageManipulationError) + " (" + errorCode + ")",
								BCUtils.getLabel(R.string.ErrorTitle),
								listener);
				}
			} catch (OutOfMemoryError oome) {
				BCUtils.showAlert(owner,
						BCUtils.getLabel(R.string.ImageManipulationMemoryError),
						BCUtils.getLabel(R.string.ErrorTitle),
						listener);
				photo = null;
			} catch (Exception e) {
				showImageManipulationError(owner, e, errorCode);
				photo = null;
			}
		}
		return photo;
	}

	/**
	 * Log error, and show alert to send report
	 */
	public static void showImageManipulationError(final Activity owner,
			Exception e, String errorCode) {

		// The code is shown prefixed with "e", so errorCode "110" appears as "(e110)" in both the
		// log and the report prompt.
		BCUtils.log(Level.SEVERE, BCUtils.getLabel(R.string.ImageManipulationError)
				+ " (e" + errorCode + ")", e);
		BCUtils.showErrorAndAskToSendReport(
				BCUtils.getLabel(R.string.ImageManipulationError) + " (e" + errorCode + ")", owner, e);

	}

	/**
	 * Exact, case-sensitive match of the BRAND/PRODUCT/DEVICE string against the fixed list.
	 */
	public static boolean hasImageCaptureBug() {
		ArrayList<String> devices = new ArrayList<String>(); 
		
		devices.add("android-devphone1/dream_devphone/dream");
		devices.add("generic/sdk/generic");
		devices.add("vodafone/vfpioneer/sapphire");
		devices.add("tmobile/kila/dream");
		devices.add("verizon/voles/sholes");
		devices.add("google_ion/google_ion/sapphire");

		return devices.contains(android.os.Build.BRAND + "/"
				+ android.os.Build.PRODUCT + "/" + android.os.Build.DEVICE);
	}
}
