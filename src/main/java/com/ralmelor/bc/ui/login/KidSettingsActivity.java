/*
 * Edits one kid profile, or creates one when the launching intent names no kid, and saves it to
 * the server through KidSetInfo command requests. onCreate loads the kid named in the intent URI
 * and restores the picked image, dates and blood type after a configuration change. onResume
 * reloads the kid from the active user and refills the views through initKidFields. Clicks go
 * through doAction, which opens pickers, dialogs and child screens or starts requests. Most server
 * replies pass through onNewKidInfoReceived, which stores the returned user and re-reads the kid.
 */
package com.ralmelor.bc.ui.login;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.ralmelor.bc.BCApplication;
import com.ralmelor.bc.R;
import com.ralmelor.bc.app.BCPreferences;
import com.ralmelor.bc.core.BCChildCare;
import com.ralmelor.bc.core.BCChildCareRoomInfo;
import com.ralmelor.bc.core.BCKid;
import com.ralmelor.bc.core.BCUser;
import com.ralmelor.bc.ui.BCActivity;
import com.ralmelor.bc.ui.WebViewActivity;
import com.ralmelor.bc.utils.BCConnect;
import com.ralmelor.bc.utils.BCConnectAsynchResult;
import com.ralmelor.bc.utils.BCDateUtils;
import com.ralmelor.bc.utils.BCImagePicker;
import com.ralmelor.bc.utils.BCUtils;
import com.ralmelor.bc.utils.ImageLoaderViewHolder;

import java.io.ByteArrayOutputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.TimeZone;
import java.util.logging.Level;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own click listener for views and for the remove-confirmation dialog, and as the
 * BCConnectAsynchResult for save and remove requests, so onSuccess, onError and redirectToLogin
 * here handle those replies.
 */
public class KidSettingsActivity extends BCActivity implements View.OnClickListener, DialogInterface.OnClickListener,
		BCConnectAsynchResult {

	/**
	 * Kid being edited; an empty BCKid when the intent names none, and replaced from the active
	 * user after server replies by onNewKidInfoReceived.
	 */
	protected BCKid kid;
	/**
	 * Stays true only while creating a new kid; onCreate clears it once an existing kid is found,
	 * and onSuccess then skips the second registration screen.
	 */
	boolean newKidWizard = true;
	/**
	 * Once true, initKidFields leaves the name, allergies and notes boxes alone, so typed or
	 * restored text is not overwritten by stored values on each onResume.
	 */
	boolean textFieldsShown = false;

	/**
	 * Index chosen in the blood type dialog; the OK handler applies it only when it is zero or
	 * more.
	 */
	int selection;
	/**
	 * Photo picked or captured but not yet uploaded; when set, doSend uploads it as JPEG and
	 * initKidFields does not load the stored photo over it.
	 */
	Bitmap imageToSend;

	/**
	 * Request code for the account-link web view, matched in onActivityResult.
	 */
	public static final int WITHINGS_AUTH = 110;
	/**
	 * Gates all of the Withings views and click listeners in onCreate and initKidFields.
	 */
	boolean hasWithings = false;

	/**
	 * Size limit handed to BCImagePicker.handleActivityResult for picked or captured images.
	 */
	static final int MAXIMAGE_SIZE = 400;

	public static void startActivity(Context context, BCKid kid) {
		Intent i = new Intent(context, KidSettingsActivity.class);
		if (kid != null) {
			i.setData(Uri.parse("content://editkid?kid=" + kid.kidId));
		}
		context.startActivity(i);
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.registernewkid);

		findViewById(R.id.photo).setOnClickListener(this);
		findViewById(R.id.nophoto).setOnClickListener(this);
		findViewById(R.id.ButtonSave).setOnClickListener(this);
		findViewById(R.id.BirthdayId).setOnClickListener(this);
		findViewById(R.id.DueDateId).setOnClickListener(this);
		findViewById(R.id.BloodTypeId).setOnClickListener(this);
		findViewById(R.id.CaregiverSetId).setOnClickListener(this);
		findViewById(R.id.PhoneSetId).setOnClickListener(this);
		findViewById(R.id.ButtonDelete).setOnClickListener(this);
		findViewById(R.id.ClassSelectButtonId).setOnClickListener(this);
		
		// For the Russian locale the caregiver label is widened by 20 dp, converted to pixels, and
		// the params are set back on the view.
		if (BCPreferences.lg.equals("ru")) {
			TextView tv = (TextView) findViewById(R.id.CaregiverLabelId);
			ViewGroup.LayoutParams lp = tv.getLayoutParams();
			lp.width+= BCUtils.dpToPixel(20);
			findViewById(R.id.CaregiverLabelId).setLayoutParams(lp);
		}

		//
		// initialize on start
		//
		kid = initKid();
		// An existing kid shows the caregiver and phone sections, whose screens are keyed by the
		// kid id, and turns off wizard mode.
		if (kid != null) {
			findViewById(R.id.CaregiversGroupId).setVisibility(View.VISIBLE);
			((TextView) findViewById(R.id.PhoneListTextId)).setText(BCUtils.getLabel(R.string.phoneList) + ":");
			findViewById(R.id.PhonesGroupId).setVisibility(View.VISIBLE);

			newKidWizard = false;
			if (kid.name != null && kid.name.length() > 0) {
				setTitle(kid.name);
			}

			// Withings
			if (hasWithings
					&& (BCPreferences.lg.equals("en") 
							|| BCPreferences.lg.equals("fr") 
							|| BCPreferences.lg.equals("es"))) {
				findViewById(R.id.WithingsGroupId).setVisibility(View.VISIBLE);
				((TextView) findViewById(R.id.WithingsTextId)).setText(BCUtils.getLabel(R.string.Withings_account)
						+ ":");

				findViewById(R.id.WithingsDeleteId).setOnClickListener(this);
				findViewById(R.id.WithingsButtonId).setOnClickListener(this);
			}

			// The active checkbox shows the inverse of the kid's disabled state.
			if (BCPreferences.isDisableKidFeatureAvailable()) {
				findViewById(R.id.ActiveKidLayout).setVisibility(View.VISIBLE);

				((CheckBox) findViewById(R.id.activeKid)).setChecked(!kid.isDisable());

				// A kid whose disable value is 2 cannot be reactivated here by a user of userType
				// 10; the box is locked and the description replaced.
				if (kid.disable == 2 && BCUser.getActiveUser().userType == 10) {
					((CheckBox) findViewById(R.id.activeKid)).setEnabled(false);

					((TextView) findViewById(R.id.activeProfileDescId))
							.setText(BCUtils.getLabel(R.string.activeProfileAdminDesc));
				}
			}
		} else {
			// New kid: an empty BCKid, so later code can read and set its fields without null
			// checks.
			kid = new BCKid();
		}

		//
		// restore state when screen orientation changes
		//
		if (savedInstanceState != null) {
			textFieldsShown = true;

			// restore selected image
			imageToSend = (Bitmap) savedInstanceState.getParcelable("image");

			if (imageToSend != null) {
				ImageButton button = (ImageButton) findViewById(R.id.photo);
				button.setVisibility(View.VISIBLE);
				findViewById(R.id.nophoto).setVisibility(View.GONE);
				button.setBackgroundDrawable(new BitmapDrawable(button.getResources(), imageToSend));
			}

			// restore selected dates
			Date bday = (Date) savedInstanceState.getSerializable("bday");
			if (bday != null) {
				kid.birthday = bday;
				((Button) findViewById(R.id.BirthdayId)).setText(BCDateUtils.formatDateLong(kid.birthday));
			}

			Date due = (Date) savedInstanceState.getSerializable("due");
			if (due != null) {
				kid.duedate = due;
				((Button) findViewById(R.id.DueDateId)).setText(BCDateUtils.formatDateLong(kid.duedate));
			}

			String btype = savedInstanceState.getString("btype");
			if (btype != null) {
				kid.bloodType = btype;
				((Button) findViewById(R.id.BloodTypeId)).setText(kid.bloodType);
			}

		}

	}

	/**
	 * Reads the kid query parameter from the intent's data URI and looks it up in the active user.
	 * Returns null with no intent, no URI or no parameter; Long.parseLong throws on a non-numeric
	 * id.
	 */
	protected BCKid initKid() {
		BCKid kid = null;
		Intent i = getIntent();
		Uri uri = null;
		if (i != null) {
			uri = i.getData();
		}
		String skidid = uri == null ? null : uri.getQueryParameter("kid");
		if (skidid != null) {
			kid = BCUser.getActiveUser().getKid(Long.parseLong(skidid));
		}
		return kid;
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Re-read on every resume so edits made in the caregiver and phone screens show up; a null
		// result leaves a new kid untouched.
		BCKid ak = initKid();

		if (ak != null) {
			kid = ak;
			initKidFields();
			// After the first fill, later resumes keep the user's typed text.
			textFieldsShown = true;
		}

	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		// Only non-null values are stored, so the null checks in onCreate tell which ones to
		// restore.
		if (imageToSend != null) {
			savedInstanceState.putParcelable("image", imageToSend);
		}
		if (kid.birthday != null) {
			savedInstanceState.putSerializable("bday", kid.birthday);
		}
		if (kid.duedate != null) {
			savedInstanceState.putSerializable("due", kid.duedate);
		}
		if (kid.bloodType != null) {
			savedInstanceState.putString("btype", kid.bloodType);
		}
		super.onSaveInstanceState(savedInstanceState);
	}

	@Override
	public void onBackPressed() {

		final BCUser user = BCUser.getActiveUser();

		// With no user or no kids left, back opens the login screen before this activity finishes.
		if (user == null || user.kids == null || user.kids.size() == 0) {
			startActivity(new Intent(BCApplication.getContext(), LoginActivity.class));
		}

		finish();
	}

	/**
	 * Copies kid into the views. The text boxes are filled only before textFieldsShown is set. The
	 * stored photo is loaded only when the kid has one and no new image is pending. Dates and
	 * blood type are set when present. Gender, caregiver count and classroom names are refreshed
	 * on every call.
	 */
	public void initKidFields() {
		if (kid.name != null && !textFieldsShown) {
			((EditText) findViewById(R.id.NameId)).setText(kid.name);
		}

		if (kid.allergies != null && !textFieldsShown) {
			((EditText) findViewById(R.id.AllergiesId)).setText(kid.allergies);
		}

		if (kid.notes != null && !textFieldsShown) {
			((EditText) findViewById(R.id.NotesId)).setText(kid.notes);
		}

		// Photo
		if (kid.photoId > 0 && imageToSend == null) {

			ImageButton button = (ImageButton) findViewById(R.id.photo);
			button.setVisibility(View.VISIBLE);
			findViewById(R.id.nophoto).setVisibility(View.GONE);

			BCApplication.getImageLoader().DisplayImage(kid.getPhotoUrl(false), new ImageLoaderViewHolder(button));
		}

		// Birthday and due date
		if (kid.birthday != null) {
			((Button) findViewById(R.id.BirthdayId)).setText(BCDateUtils.formatDateLong(kid.birthday));
		}
		if (kid.duedate != null) {
			((Button) findViewById(R.id.DueDateId)).setText(BCDateUtils.formatDateLong(kid.duedate));
		}
		if (kid.bloodType != null) {
			((Button) findViewById(R.id.BloodTypeId)).setText(kid.bloodType);
		}

		// Gender
		((RadioGroup) findViewById(R.id.GenderRadioGroup)).check(kid.isBoy ? R.id.BoyId : R.id.GirlId);

		// Caregivers
		int count = kid.parents.size();
		// More than one caregiver picks the plural label, and the count replaces %1; for example 3
		// gives the plural text with 3, while 0 and 1 use the singular label.
		String s = BCUtils.getLabel((count > 1) ? R.string.kidCaregiversCount : R.string.kidCaregiverCount);
		s = s.replace("%1", "" + count);
		((Button) findViewById(R.id.CaregiverSetId)).setText(s);

		// Withings
		if (hasWithings) {
			boolean hasWithingUser = kid.whgsUser != null && kid.whgsUser.length() > 0;
			findViewById(R.id.WithingsUndefinedId).setVisibility(hasWithingUser ? View.GONE : View.VISIBLE);
			findViewById(R.id.WithingsUserId).setVisibility(hasWithingUser ? View.VISIBLE : View.GONE);
			findViewById(R.id.WithingsDeleteId).setVisibility(hasWithingUser ? View.VISIBLE : View.GONE);
			if (hasWithingUser) {
				((TextView) findViewById(R.id.WithingsUserId)).setText(kid.whgsUser);
			} else {
				findViewById(R.id.WithingsDescId).setVisibility(View.VISIBLE);
				((TextView) findViewById(R.id.WithingsDescId)).setText(BCUtils
						.getLabel(R.string.Withings_account_desc).replace("%APP_NAME%", BCPreferences.getAppName()));
				((Button) findViewById(R.id.WithingsButtonId)).setText(R.string.Withings_tap_to_link);
			}
		}

		// The classroom section shows only when the active user's child care has at least one
		// room.
		BCChildCare cc = BCUser.getActiveUser().getChildCare();
		ArrayList<BCChildCareRoomInfo> allrooms = cc != null ? cc.rooms : null;

		boolean hasRooms = allrooms != null && allrooms.size() > 0;
		findViewById(R.id.ClassListGroupId).setVisibility(hasRooms ? View.VISIBLE : View.GONE);

		if (hasRooms) {

			// list the classrooms the kid belongs to
			String txt = "";
			// Parents of userType 10 stand for classrooms; their names are joined with commas, for
			// example "Room1, Room2", and with none the button keeps its layout text.
			if (kid.parents != null) {
				for (BCUser user : kid.parents) {
					if (user.userType == 10) {
						if (txt.length() > 0) {
							txt = txt + ", ";
						}
						txt = txt + user.name;
					}
				}
			}
			if (txt.length() > 0) {
				Button btn = (Button) findViewById(R.id.ClassSelectButtonId);
				btn.setText(txt);
			}

		}

	}

	/**
	 * Reads the form into kid, builds the KidSetInfo query string and sends it, stopping with an
	 * alert when the name is empty. The reply comes to onSuccess on this activity.
	 */
	public void doSend() {

		String name = ((EditText) findViewById(R.id.NameId)).getText().toString();
		if (name == null || name.length() == 0) {
			BCUtils.showAlert(KidSettingsActivity.this, R.string.errorName);
			return;
		}
		kid.name = name;

		kid.allergies = ((EditText) findViewById(R.id.AllergiesId)).getText().toString();
		// Empty allergies or notes become null, so their parameters are left out of the request.
		if (kid.allergies != null && kid.allergies.length() == 0) {
			kid.allergies = null;
		}

		kid.notes = ((EditText) findViewById(R.id.NotesId)).getText().toString();
		if (kid.notes != null && kid.notes.length() == 0) {
			kid.notes = null;
		}

		// Text values below are URL-encoded, so a name such as "Ann Lee" is sent as Ann+Lee.
		kid.isBoy = ((RadioGroup) findViewById(R.id.GenderRadioGroup)).getCheckedRadioButtonId() == R.id.BoyId;

		// collect parameters
		String exParams = "KidSetInfo&name=" + URLEncoder.encode(kid.name) + "&boy=" + (kid.isBoy ? "1" : "0");

		// A positive id edits that kid; otherwise new=1 asks the server to create one.
		if (kid.kidId > 0) {
			exParams += "&kid=" + kid.kidId;
		} else {
			exParams += "&new=1";
		}

		if (kid.birthday != null) {
			// Date counts years from 1900 and months from 0. For 5 March 2020, getYear is 120 and
			// getMonth is 2, giving 3/5/2020, which is sent as 3%2F5%2F2020.
			long year = kid.birthday.getYear() + 1900;
			long month = kid.birthday.getMonth() + 1;
			long day = kid.birthday.getDate();
			exParams += "&bday=" + URLEncoder.encode(month + "/" + day + "/" + year);
		}

		if (kid.duedate != null) {
			long year = kid.duedate.getYear() + 1900;
			long month = kid.duedate.getMonth() + 1;
			long day = kid.duedate.getDate();
			exParams += "&due=" + URLEncoder.encode(month + "/" + day + "/" + year);
		}

		if (kid.bloodType != null) {
			exParams += "&bloodt=" + URLEncoder.encode(kid.bloodType);
		}

		if (kid.allergies != null) {
			exParams += "&allergies=" + URLEncoder.encode(kid.allergies);
		}
		if (kid.notes != null) {
			exParams += "&notes=" + URLEncoder.encode(kid.notes);
		}

		if (BCPreferences.isDisableKidFeatureAvailable()) {
			boolean isActive = ((CheckBox) findViewById(R.id.activeKid)).isChecked();
			// Sends disable=true when the active box is unchecked; child-care admins also add
			// cc=true.
			exParams += "&disable=" + !isActive;

			if (BCUser.getActiveUser().isAdminChildCare()) {
				exParams += "&cc=true";
			}
		}

		// A new photo is compressed to JPEG at quality 100 and sent as an upload with the same
		// parameters; otherwise a plain command request goes out.
		if (imageToSend != null) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			imageToSend.compress(Bitmap.CompressFormat.JPEG, 100, out);

			BCConnect.asynchUploadRequest(this, R.string.savingPleaseWait, exParams, this, out.toByteArray());
		} else {
			BCConnect.asynchCommandRequest(this, R.string.savingPleaseWait, exParams, this, null);
		}

	}

	@Override
	public void onClick(View view) {
		doAction(view.getId());
	}

	/**
	 * Dispatches a view id to its action and returns false only for ids it does not handle.
	 */
	public boolean doAction(int id) {
		boolean handled = true;

		switch (id) {
		case R.id.photo:
		case R.id.nophoto: {
			// A VerifyError from the picker is logged and reported as unsupported instead of
			// ending the activity.
			try {
				BCImagePicker.getImage(this, false, false);
			} catch (VerifyError ex) {
				BCUtils.log(Level.SEVERE, "java.lang.VerifyError", ex);
				BCUtils.showAlert(this, BCUtils.getLabel(R.string.imagePickerNotSupported),
						BCUtils.getLabel(R.string.ErrorTitle), null);
			}
			break;
		}
		case R.id.BirthdayId: {

			Date date;
			// The picker opens on the stored birthday or, when there is none, on today.
			if (kid.birthday == null) {
				date = new Date();
			} else {
				date = kid.birthday;
			}

			DatePickerDialog.OnDateSetListener mDateSetListener = new DatePickerDialog.OnDateSetListener() {

				@Override
				public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
					// Converts back to Date's offsets: picking 5 March 2020 gives year 2020 and
					// month 2, stored as new Date(120, 2, 5).
					kid.birthday = new Date(year - 1900, monthOfYear, dayOfMonth);
					((Button) findViewById(R.id.BirthdayId)).setText(BCDateUtils.formatDateLong(kid.birthday));
				}
			};

			DatePickerDialog picker = new DatePickerDialog(this, mDateSetListener, date.getYear() + 1900,
					date.getMonth(), date.getDate());
			picker.show();
			break;
		}
		// Same flow as the birthday, applied to the due date.
		case R.id.DueDateId: {

			Date date;
			if (kid.duedate == null) {
				date = new Date();
			} else {
				date = kid.duedate;
			}

			DatePickerDialog.OnDateSetListener mDateSetListener = new DatePickerDialog.OnDateSetListener() {

				@Override
				public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
					kid.duedate = new Date(year - 1900, monthOfYear, dayOfMonth);
					((Button) findViewById(R.id.DueDateId)).setText(BCDateUtils.formatDateLong(kid.duedate));
				}
			};

			DatePickerDialog picker = new DatePickerDialog(this, mDateSetListener, date.getYear() + 1900,
					date.getMonth(), date.getDate());
			picker.show();
			break;
		}
		case R.id.BloodTypeId: {
			final String[] titles = new String[] { "O-", "A-", "B-", "AB-", "O+", "A+", "B+", "AB+" };
			AlertDialog.Builder builder = new AlertDialog.Builder(this);

			builder.setTitle(R.string.BloodType);

			// Preselects the stored type; tapping an item only records it in selection, and OK
			// copies it into kid.
			selection = BCUtils.findSelection(kid.bloodType, titles);

			builder.setSingleChoiceItems(titles, selection, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int item) {
					selection = item;
				}

			});

			builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
				}
			}).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					if (selection >= 0) {
						kid.bloodType = titles[selection];
						((Button) findViewById(R.id.BloodTypeId)).setText(kid.bloodType);
					}
				}
			});

			AlertDialog alert = builder.create();
			alert.show();
			break;
		}
		// Removal is refused for the user's last kid unless that kid is disabled or the user is a
		// child-care admin; otherwise removeChild asks for confirmation.
		case R.id.ButtonDelete: {

			if (!kid.isDisable() && BCUser.getActiveUser().kids.size() <= 1
					&& !BCUser.getActiveUser().isAdminChildCare()) {
				BCUtils.showAlert(this, BCUtils.getLabel(R.string.kidRemoveError), BCUtils
						.getLabel(R.string.cannotRemove), null);
			} else {
				removeChild();
			}

			break;
		}

		// The caregiver and phone screens get the kid id in their data URI; onResume reloads the
		// kid when they return.
		case R.id.CaregiverSetId: {
			Intent intent = new Intent(this, KidCaregiversActivity.class);
			intent.setData(Uri.parse("content://kid?kid=" + kid.kidId));
			startActivity(intent);
			break;
		}
		case R.id.PhoneSetId: {
			Intent intent = new Intent(this, KidPhoneListActivity.class);
			intent.setData(Uri.parse("content://kid?kid=" + kid.kidId));
			startActivity(intent);
			break;
		}
		case R.id.ButtonSave: {

			// Counts as a deactivation only when the warning feature is on and the active box is
			// unchecked.
			boolean isDisabled = BCPreferences.isDisableKidWarningAvailable() && !((CheckBox) findViewById(R.id.activeKid)).isChecked();

			// Confirmation is asked only when an active kid is being deactivated; the positive
			// button then runs doSend, and any other button sends nothing.
			if (!kid.isDisable() && isDisabled) {
				BCUtils.showYesNoAlert(this, BCUtils.getLabel(R.string.kidConfirmInactive), BCUtils
						.getLabel(R.string.Confirm), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						if (i == DialogInterface.BUTTON_POSITIVE) {
							doSend();
						}
					}
				}, android.R.string.ok, R.string.Cancel);
			} else {
				doSend();
			}

			break;
		}

		case R.id.WithingsButtonId: {

			// Opens the sign-in page with the kid and user ids in a web view; the result arrives
			// in onActivityResult under WITHINGS_AUTH.
			String url = BCPreferences.getNonSecuredServerUrl() + "/jsp/withingssignin.jsp?kid=" + kid.kidId + "&uid="
					+ BCUser.getActiveUser().userId;
			WebViewActivity.openUrl(this, url, "/withingscb?", "_whgs_name", WITHINGS_AUTH);
			break;

		}
		case R.id.WithingsDeleteId: {

			// collect parameters
			String exParams = "KidSetInfo&withings=&kid=" + kid.kidId;
			// An empty withings value clears the link; on success the stored user and the views
			// are refreshed.
			BCConnect.asynchCommandRequest(this, R.string.savingPleaseWait, exParams, new BCConnectAsynchResult() {
				public void redirectToLogin() {
					startActivity(new Intent(KidSettingsActivity.this, LoginActivity.class));
				}

				public void onError(String error) {
					BCUtils.showError(KidSettingsActivity.this, error);
				}

				public void onSuccess(JSONObject result) throws JSONException {
					onNewKidInfoReceived(result);
					initKidFields();
				}
			}, null);
			break;

		}

		case R.id.ClassSelectButtonId: {
			BCChildCare cc = BCUser.getActiveUser().getChildCare();
			final ArrayList<BCChildCareRoomInfo> allrooms = cc != null ? cc.rooms : null;

			// Classrooms the kid is in, keyed by user id; parents of userType 10 stand for rooms.
			final HashMap<Long, BCUser> roomsChecked = new HashMap<Long, BCUser>();
			if (kid.parents != null) {
				for (BCUser user : kid.parents) {
					if (user.userType == 10) {
						roomsChecked.put(user.userId, user);
					}
				}
			}

			final String[] room_names = new String[allrooms.size()];
			final boolean[] room_checked = new boolean[allrooms.size()];

			// Builds name and checked arrays in the order of allrooms, so dialog item i is
			// allrooms.get(i); temporary memberships get a (temp) suffix.
			for (int i = 0; i < allrooms.size(); i++) {
				BCChildCareRoomInfo room = allrooms.get(i);
				BCUser roomChecked = roomsChecked.get(room.userId);
				room_names[i] = room.name;
				if (roomChecked != null && roomChecked.isTmp()) {
					room_names[i] += " (temp)";
				}
				room_checked[i] = roomChecked != null;
			}

			// sends the room changes one request at a time, chaining on each success
			class SendRooms {

				/**
				 * 0 means the user's own room stays; a positive value is that room's id waiting to
				 * be removed; -1 means its removal was sent and the next success finishes the
				 * activity.
				 */
				long sendRemoveSelf = 0;
				/**
				 * Pending room ids to add and remove; a room toggled on and off again cancels out
				 * instead of appearing in both sets.
				 */
				final HashSet<Long> addRooms = new HashSet<Long>();
				final HashSet<Long> removeRooms = new HashSet<Long>();

				public SendRooms() {
				}

				/**
				 * Starts the chain with no reply; a JSONException from it is only logged.
				 */
				public void handleDialogOk(final AlertDialog dlg) {
					try {
						doIt(dlg, null);
					} catch (JSONException ex) {
						BCUtils.log(Level.SEVERE, "Invalid JSON!!", ex);
					}
				}

				/**
				 * Sends one step and is called again from onSuccess with the reply. Each step
				 * takes at most one id from each set, and the user's own removal is sent only
				 * after both sets are empty. Example: adding A and B, removing C and leaving one's
				 * own room makes three requests: one added room with C, then the other added room,
				 * then the self removal; the next success dismisses and finishes.
				 */
				public void doIt(final AlertDialog dlg, JSONObject result) throws JSONException {

					String exParams = "KidSetInfo&kid=" + kid.kidId;

					// With nothing left: after a self removal, close and leave; with no self
					// removal, close and apply the last reply, which is null when OK is pressed
					// without changes.
					if (addRooms.size() == 0 && removeRooms.size() == 0) {
						if (sendRemoveSelf < 0) {
							dlg.dismiss();
							finish();
							return;
						}

						if (sendRemoveSelf == 0) {
							dlg.dismiss();
							if (result != null) {
								onNewKidInfoReceived(result);
								initKidFields();
							}
							return;
						}

						exParams += "&removeparentid=" + sendRemoveSelf;
						sendRemoveSelf = -1;
					}

					if (addRooms.size() > 0) {
						// Takes whichever id the HashSet yields first and removes it, so the next
						// call moves on.
						Iterator<Long> it = addRooms.iterator();
						long roomId = it.next();

						exParams += "&addparentid=" + roomId;
						it.remove();
					}

					if (removeRooms.size() > 0) {
						Iterator<Long> it = removeRooms.iterator();
						long roomId = it.next();
						exParams += "&removeparentid=" + roomId;
						it.remove();
					}

					// On error the dialog stays open; a redirect to login closes it first.
					BCConnect.asynchCommandRequest(KidSettingsActivity.this, R.string.savingPleaseWait, exParams,
							new BCConnectAsynchResult() {

								@Override
								public void onError(String error) {
									BCUtils.showError(KidSettingsActivity.this, error);
								}

								@Override
								public void redirectToLogin() {
									dlg.dismiss();

									startActivity(new Intent(KidSettingsActivity.this, LoginActivity.class));
								}

								@Override
								public void onSuccess(JSONObject result) throws JSONException {
									doIt(dlg, result);
								}

							}, null);
				}
			}

			final SendRooms sendRooms = new SendRooms();
			AlertDialog.Builder builder = new AlertDialog.Builder(this);

			builder.setTitle(R.string.SelectClassroom);
			builder.setMultiChoiceItems(room_names, room_checked, new DialogInterface.OnMultiChoiceClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int item, boolean isChecked) {
					BCChildCareRoomInfo room = allrooms.get(item);
					// Unchecking the user's own room queues its removal and shows a warning;
					// checking it again cancels the removal.
					if (room.userId == BCUser.getActiveUser().userId) {
						sendRooms.sendRemoveSelf = isChecked ? 0 : room.userId;
						if (!isChecked) {
							String msg = BCUtils.getLabel(R.string.childcare_room_remove_warning);
							msg = msg.replace("%KID_NAME%", kid.name);

							BCUtils.showAlert(KidSettingsActivity.this, msg);
						}
					} else if (isChecked) {
						// Checking a room cancels its pending removal or else queues an addition;
						// unchecking does the reverse.
						if (sendRooms.removeRooms.contains(room.userId)) {
							sendRooms.removeRooms.remove(room.userId);
						} else {
							sendRooms.addRooms.add(room.userId);
						}
					} else {
						if (sendRooms.addRooms.contains(room.userId)) {
							sendRooms.addRooms.remove(room.userId);
						} else {
							sendRooms.removeRooms.add(room.userId);
						}
					}
				}

			});

			builder.setNegativeButton(android.R.string.cancel, null).setPositiveButton(android.R.string.ok, null);

			final AlertDialog alert = builder.create();

			// replace the OK handler so the dialog stays open while requests run
			alert.setOnShowListener(new DialogInterface.OnShowListener() {

				@Override
				public void onShow(final DialogInterface dialog) {

					// The button exists only once the dialog is shown, so the listener is attached
					// here.
					Button b = alert.getButton(AlertDialog.BUTTON_POSITIVE);
					b.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View view) {
							sendRooms.handleDialogOk(alert);
						}
					});
				}
			});

			alert.show();

			break;
		}

		default:
			handled = false;

		}
		return handled;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, final Intent imageReturnedIntent) {
		super.onActivityResult(requestCode, resultCode, imageReturnedIntent);

		// Cancelled or failed results are ignored.
		if (resultCode != RESULT_OK) {
			return;
		}

		switch (requestCode) {

		// image picker results
		case BCImagePicker.SELECT_IMAGE:
		case BCImagePicker.CAPTURE_PICTURE: {

			// The picker result is limited by MAXIMAGE_SIZE; a null result leaves the current
			// photo in place.
			imageToSend = BCImagePicker.handleActivityResult(this, MAXIMAGE_SIZE, requestCode, resultCode,
					imageReturnedIntent, false);

			if (imageToSend != null) {
				ImageButton button = (ImageButton) findViewById(R.id.photo);
				button.setVisibility(View.VISIBLE);
				button.setImageBitmap(imageToSend);
				findViewById(R.id.nophoto).setVisibility(View.GONE);
			}
			break;
		}
		case WITHINGS_AUTH:

			// After linking, the server gets the WeightUnit setting (default "0"), the app
			// language and the URL-encoded device time zone id.
			String exParams = "KidSetInfo&kid=" + kid.kidId + "&withingsUnit="
					+ BCPreferences.getStringSettings("WeightUnit", "0");
			exParams = exParams + "&lg=" + BCPreferences.lg;
			TimeZone tz = TimeZone.getDefault();
			if (tz != null) {
				exParams = exParams + "&tz=" + URLEncoder.encode(tz.getID());
			}

			BCConnect.asynchCommandRequest(this, R.string.savingPleaseWait, exParams, new BCConnectAsynchResult() {

				@Override
				public void redirectToLogin() {
					startActivity(new Intent(KidSettingsActivity.this, LoginActivity.class));
				}

				@Override
				public void onSuccess(JSONObject result) throws JSONException {
					onNewKidInfoReceived(result);
					initKidFields();

					// After the refresh the user is offered an import, and only the positive
					// button sends WithingsImportAll for this kid.
					String msg = BCUtils.getLabel(R.string.Withings_import).replace("%APP_NAME%",
							BCPreferences.getAppName());

					BCUtils.showYesNoAlert(KidSettingsActivity.this, msg, BCUtils
							.getLabel(R.string.Withings_account), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.cancel();

							if (which != DialogInterface.BUTTON_POSITIVE) {
								return;
							}

							BCConnect.asynchCommandRequest(KidSettingsActivity.this, R.string.savingPleaseWait,
									"WithingsImportAll&kid=" + kid.kidId, new BCConnectAsynchResult() {
										public void redirectToLogin() {
											startActivity(new Intent(KidSettingsActivity.this, LoginActivity.class));
										}

										public void onError(String error) {
											BCUtils.showError(KidSettingsActivity.this, error);
										}

										public void onSuccess(JSONObject result) throws JSONException {
											// The Msg text is shown as an alert titled with the
											// account label.
											String amsg = result.optString("Msg");
											if (amsg == null) {
												onError(result.optString("Error"));
											} else {
												BCUtils.showAlert(KidSettingsActivity.this, amsg, BCUtils
														.getLabel(R.string.Withings_account), null);
											}
										}
									}, null);
						}
					});
				}

				public void onError(String error) {
					BCUtils.showError(KidSettingsActivity.this, error);
				}
			}, null);

			break;
		}

	}

	/**
	 * Callbacks for requests that use this activity as the handler: a redirect opens login, and
	 * errors show an alert.
	 */
	@Override
	public void redirectToLogin() {
		startActivity(new Intent(this, LoginActivity.class));
	}

	@Override
	public void onError(String error) {
		BCUtils.showError(this, error);
	}

	/**
	 * Stores the user returned by the server. Unless the kid is disabled, it makes newKidId (0
	 * when absent) the active kid and re-reads kid from the user.
	 */
	public void onNewKidInfoReceived(JSONObject result) throws JSONException {

		BCUser.setAndSaveActiveUser(result);

		BCUser user = BCUser.getActiveUser();

		if (!kid.isDisable()) {
			long newKidId = result.optLong("newKidId", 0L);
			user.setActiveKid(newKidId);
			this.kid = user.getActiveKid();
		}
	}

	/**
	 * Reply to doSend or to a removal: refreshes the stored user, moves on to the second
	 * registration screen when creating a new kid, and closes.
	 */
	@Override
	public void onSuccess(JSONObject result) throws JSONException {

		onNewKidInfoReceived(result);

		if (newKidWizard) {
			startActivity(new Intent(this, RegisterNewKid2Activity.class));
		}
		finish();
	}

	/**
	 * Asks for confirmation with the kid's name, or an empty string, in place of %1; the answer
	 * comes to onClick(DialogInterface, int) below.
	 */
	public void removeChild() {
		String message = BCUtils.getLabel(R.string.kidRemoveConfirm);
		BCUtils.showYesNoAlert(this, message.replace("%1", kid.name == null ? "" : kid.name), BCUtils
				.getLabel(R.string.Confirm), this);
	}

	@Override
	public void onClick(DialogInterface dialog, int id) {
		dialog.cancel();
		// Only the positive button removes the kid.
		if (id == DialogInterface.BUTTON_POSITIVE) {
			BCUser me = BCUser.getActiveUser();
			// A kid found in neither the user's kids nor the disabled kids is reached through a
			// child care; otherwise the user is removed as the kid's parent.
			if (me.getIndexOfKid(kid.kidId) < 0 && me.getIndexOfDisabledKid(kid.kidId) < 0) {

				// kid only reachable through a child care: remove it from the first one holding it
				for (BCChildCare accare : me.getCcl()) {
					for (BCChildCareRoomInfo room : accare.rooms) {
						if (room.getKidIds().contains(kid.kidId)) {

							String exParams = "KidSetInfo&kid=" + kid.kidId + "&removeccid=" + accare.ccId;

							// Stops at the first match, so at most one request is sent; with no
							// match nothing is sent.
							BCConnect.asynchCommandRequest(this, R.string.savingPleaseWait, exParams, this, null);
							return;
						}
					}
				}
			} else {
				String exParams = "KidSetInfo&kid=" + kid.kidId + "&removeparentid=" + me.userId;

				BCConnect.asynchCommandRequest(this, R.string.savingPleaseWait, exParams, this, null);
			}
		}
	}
}
