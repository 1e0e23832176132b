/*
 * Opens the editing screen for a status entry, chosen by its normalized category code, and formats
 * medicine dose text. Most categories map to a layout activity, which is started with the status
 * attached. Category 2800 is a document instead of a screen. It is opened straight from the cache
 * directory if already present; otherwise it is downloaded on a worker thread behind a progress
 * dialog, and then handed to openDocument. The String dose overload sends single-digit unit codes
 * 0 to 5 to the int overload and appends any other unit text as it stands.
 */
package com.ralmelor.bc.ui.post;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.ralmelor.bc.BCApplication;
import com.ralmelor.bc.R;
import com.ralmelor.bc.core.BCStatus;
import com.ralmelor.bc.utils.BCConnect;
import com.ralmelor.bc.utils.BCUtils;

import java.io.File;
import java.util.logging.Level;

@SuppressWarnings("rawtypes")
public class StatusUIHelper
{
	public static void editStatus(int category, BCStatus status, final Activity activity, int requestCode) 
	{
		// When the trial check reports expiry, nothing is opened and the caller gets no signal.
		if(BCApplication.checkTrialExpired())
			return;
		
		// Stays null for any category without a case, so no activity is started.
		Class<?> layoutClass = null;
		
		// Both 300 and 2400 open the same layout.
		switch (BCStatus.normalizeCategory(category))
		{
		case 100:
			layoutClass = PostDropoffLayout.class;
			break;
	
		case 200:
			layoutClass = PostSolidLayout.class;
			break;
	
		case 300:
		case 2400:
			layoutClass = PostBibLayout.class;
			break;
	
		case 350:
            layoutClass = PostNursingLayout.class;
			break;
	
		case 400:
			layoutClass = PostDiaperLayout.class;
			break;
	
		case 500:
			layoutClass = PostSleepLayout.class;
			break;
	
		case 600:
			layoutClass = PostMoodLayout.class;
			break;
	
		case 700:
			layoutClass = PostActivityLayout.class;
			break;
	
		case 800:
			layoutClass = PostTemperatureLayout.class;
			break;
	
		case 1000:
			layoutClass = PostPhotoLayout.class;
			break;
	
		case 1100:
			layoutClass = PostMessageLayout.class;
			break;
	
		case 1300:
			layoutClass = PostMilestoneLayout.class;
			break;
	
		case 1400:
			layoutClass = PostHealthLayout.class;
			break;
	
		case 1500:
			layoutClass = PostMedicineLayout.class;
			break;
	
		case 1600:
			layoutClass = PostVaccineLayout.class;
			break;
	
		case 1800:
			layoutClass = PostHeightLayout.class;
			break;
	
		case 1700:
			layoutClass = PostWeightLayout.class;
			break;
	
		case 1900:
			layoutClass = PostHeadSizeLayout.class;
			break;
	
		case 2000:
			layoutClass = PostDoctorVisitLayout.class;
			break;
	
		case 2600:
			layoutClass = PostDiaryLayout.class;
			break;
	
		case 900:
			try {
				// Loaded by name through reflection; if the class cannot be found the error is
				// logged and nothing opens.
				layoutClass = Class.forName("com.ralmelor.bc.ui.post.PostMapLayout");
			} catch (ClassNotFoundException e) {
				BCUtils.log(Level.SEVERE, "Cannot load com.ralmelor.bc.ui.post.PostMapLayout", e);
				return;
			}
			break;
	
		case 2200:
			layoutClass = PostPumpingLayout.class;
			break;
	
		case 2700:
			layoutClass = PostCupLayout.class;
			break;
	
		case 2500:
			layoutClass = PostPottyLayout.class;
			break;
	
		case 2900:
			layoutClass = PostIncidentLayout.class;
			break;
	
		case 3000:
			layoutClass = PostNeedLayout.class;
			break;
	
		case 3100:
			layoutClass = PostBehaviorLayout.class;
			break;
		
		case 3200:
			layoutClass = PostAssessmentLayout.class;
			break;
			
		case 2800:
			if(status!=null) {
				// ---- compute file name and mime type

				String fileName = status.params==null ? null : status.statusId+"-"+baseName(BCUtils.getSubParam(2, status.params)); 
				// The file name is the status id, a dash and the base name of sub-param 2; the
				// mime type is sub-param 1. Example: id 42 with sub-param 2 "docs/report.pdf"
				// gives cache file "42-report.pdf".
				final String mimeType = status.params==null ? null : BCUtils.getSubParam(1, status.params); 
				File dir = BCUtils.getCacheDir(activity);
				// Null when there are no params or no cache directory, so the existence check
				// below fails and the download path is taken.
				final File file = (dir!=null && fileName!=null) ? new File(dir, fileName) : null; 

				// ---- download the document if needed

				if(file!=null && file.isFile()) {
					// ---- open document

					openDocument(activity, file, mimeType);
				}
				else {
					// ---- show progress

					final ProgressDialog progress = ProgressDialog.show(activity, "", BCUtils.getLabel(R.string.pleaseWait), true);

					// ---- start download

					final String docUrl = "GetCmd?cmd=DocumentGet&id="+status.statusId;
					final File downloadFile = file;
					final String downloadMimeType = mimeType; 

					// The network fetch runs off the UI thread; dismissing the dialog, showing an
					// error and starting a viewer are posted back with runOnUiThread.
					Thread t = new Thread() {
						public void run() {
							final boolean downloaded = BCConnect.getFile(docUrl, downloadFile);
							activity.runOnUiThread(new Runnable() {
								
								@Override
								public void run() {
									progress.dismiss();
									if(!downloaded) {
										BCUtils.showError(activity, R.string.ErrorDownloadDocument);
									}
									else {
										openDocument(activity, downloadFile, downloadMimeType);
									}
								}
							});
						}
					};

					t.start();
				}
			}
			// Category 2800 always returns here, so it never reaches the intent start below; with
			// a null status nothing happens at all.
			return;
		}
	
        if (layoutClass != null) {
			Intent intent = new Intent(activity, layoutClass);
			if (status != null) {
				intent.putExtra("Status", status);
			}
			// If an instance of the layout is already in the task, the activities above it are
			// closed and that instance receives the intent instead of a new one being stacked.
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			// A requestCode of 0 means the caller wants no result back.
			if (requestCode != 0) {
				activity.startActivityForResult(intent, requestCode);
			} else {
				activity.startActivity(intent);
			}
		}
	}
	
	/**
	 * Keeps only the last path segment, for example "a/b/c.pdf" becomes "c.pdf", so the cached
	 * file sits directly in the cache directory; null passes through.
	 */
	private static String baseName(String name) {
		return name == null ? null : new File(name).getName();
	}
	
	public static void openDocument(Context context, File file, String mimeType) {
		Intent intent = new Intent();
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.setAction(android.content.Intent.ACTION_VIEW);
		// The mime type may be null when the status had no params.
		intent.setDataAndType(Uri.fromFile(file), mimeType);
		try {
			context.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			// If no app handles VIEW for this type, the same intent is retried as SEND inside a
			// chooser, whose title reuses the pleaseWait label.
			intent.setAction(android.content.Intent.ACTION_SEND);
			context.startActivity(Intent.createChooser(intent, BCUtils.getLabel(R.string.pleaseWait)));
		}
	}
	
	public static String getFormatedDose(String valDoze, String dozeUnit) {		
		// dozeUnit must be non-null, since length() is called before any null check. Codes "0" to
		// "5" go to the int overload; "6" becomes the tablet label; any other text is used as the
		// unit itself. Example: ("1","6") gives "1 " plus the tablet label, and ("", "mg") gives
		// "mg".
		if (dozeUnit.length() == 1 && "012345".indexOf(dozeUnit)>=0) {
			valDoze = getFormatedDose(valDoze, Integer.valueOf(dozeUnit));
		} else {
			if (dozeUnit.equals("6"))
				dozeUnit = BCUtils.getLabel(R.string.tablet);
			if (dozeUnit != null && dozeUnit.length() != 0) {
				if (valDoze != null && valDoze.length() != 0)
					valDoze += " " + dozeUnit;
				else
					valDoze = dozeUnit;
			}
		}
		
		return valDoze;
	}
	
	/**
	 * Codes 1 to 5 select a unit label; 0 or an unknown code leaves the label empty. With a value,
	 * code 0 returns the value alone and every other code returns value, a space and the label,
	 * for example ("5",2) gives "5 " plus the ml label. With a null value only the label (or "")
	 * is returned.
	 */
	public static String getFormatedDose(String valDoze, int dozeUnit) {
		String result = "";

		switch (dozeUnit) {
		case 1:
			result = BCUtils.getLabel(R.string.tsp);
			break;
		case 2:
			result = BCUtils.getLabel(R.string.ml);
			break;
		case 3:
			result = BCUtils.getLabel(R.string.oz);
			break;
		case 4:
			result = BCUtils.getLabel(R.string.unit);
			break;
		case 5:
			result = BCUtils.getLabel(R.string.drop);
			break;
		}

		if (valDoze != null) {
			if (dozeUnit == 0) {
				result = valDoze;
			} else {
				result = valDoze+" "+result;
			}
		}

		return result;
	}
}
