/*
 * Shared activity for posting or editing one entry. onCreate reads the entry to edit, loads the
 * category's wheel labels, and runs the initControls, initValues and recalcStatusText hooks that
 * subclasses override. Saving runs save, then doSave, then getStatusForSave for each kid, and
 * queues the result in the kid's local info; onStatusSaved then decides whether the screen closes.
 * When the user's classroom has several kids, a kids button lets one new entry be posted for
 * several kids with one shared local id. The options menu adds email, tweet, share and delete.
 */
package com.ralmelor.bc.ui.post;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.ralmelor.bc.R;
import com.ralmelor.bc.app.BCPreferences;
import com.ralmelor.bc.app.BCSynchronizer;
import com.ralmelor.bc.app.CategoryLabels;
import com.ralmelor.bc.core.BCChildCareRoomInfo;
import com.ralmelor.bc.core.BCKid;
import com.ralmelor.bc.core.BCKidLocalInfo;
import com.ralmelor.bc.core.BCStatus;
import com.ralmelor.bc.core.BCUser;
import com.ralmelor.bc.ui.BCActivity;
import com.ralmelor.bc.ui.BCReminderAlarmDialog;
import com.ralmelor.bc.ui.ListActivity;
import com.ralmelor.bc.ui.TwitterActivity;
import com.ralmelor.bc.ui.settings.CustomizeAssessment;
import com.ralmelor.bc.ui.settings.CustomizeCategory;
import com.ralmelor.bc.ui.settings.CustomizeDropOff;
import com.ralmelor.bc.utils.BCDateUtils;
import com.ralmelor.bc.utils.BCUtils;
import com.ralmelor.widgets.DateTimePicker;
import com.ralmelor.wheel.OnWheelChangedListener;
import com.ralmelor.wheel.WheelView;
import com.ralmelor.wheel.adapters.ArrayWheelAdapter;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

/**
 * Base of the entry screens. Subclasses set category (and canSaveInFuture) before calling
 * super.onCreate, which then runs initControls, initValues and recalcStatusText. The entry to edit
 * comes in the "Status" extra; without it a new entry is made for the active kid.
 */
public abstract class PostGenericLayout extends BCActivity implements OnWheelChangedListener
{
	/**
	 * Menu item ids, matched only in onOptionsItemSelected.
	 */
	static final int MENU_EMAIL = 1;
	static final int MENU_TWEET = 2;
	static final int MENU_SHARE = 3;
	static final int MENU_DELETE = 4;

	/**
	 * May hold a variant code, so category switches and label checks go through
	 * BCStatus.normalizeCategory.
	 */
	int category;
	boolean canSaveInFuture;
	/**
	 * Wheel titles and their matching insert texts share an index; a text may hold a kid tag that
	 * replaceTextForKid fills in.
	 */
	String[] titles;
	String[] texts;
	BCStatus statusToEdit;
	EditText text;
	EditText notes;
	WheelView wheel;
	Button buttonDate;
	/**
	 * Null until initValues first sets it, which is also what makes that first load run only once.
	 */
	Date dateActivity;
	// Day stamps of the edited entry before any change; both 0 for a new entry.
	long oldStatusStartDate;
	long oldStatusEndDate;
	/**
	 * Landscape uses the compact format on the date button.
	 */
	boolean isLandscapeOrientation;
	/**
	 * Blocks a second save while one is running; it is cleared only when doSave fails.
	 */
	boolean isSaving;
	/**
	 * Set when the customization screen opens, so onResume reloads the labels once on return.
	 */
	boolean bRefreshWheelOnResume;
	/**
	 * Null means the single kid from getKid; more than one id means a post for several kids.
	 */
	HashSet<Long> selectedKidIds;
	/**
	 * Classroom whose kids can be picked together, found once when the screen is created.
	 */
	BCChildCareRoomInfo roomInfoForMultiSelect;
	/**
	 * The kid that was active when the screen opened; getKid looks it up again in the current
	 * user.
	 */
	private BCKid kid;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		Bundle extras = getIntent().getExtras();
		if (extras != null)
			statusToEdit = (BCStatus) extras.getSerializable("Status");
		if (statusToEdit != null)
		{
			category = statusToEdit.category;
			oldStatusStartDate = statusToEdit.startDate;
			// Both old day stamps are handed to addEntryToSend or preAddEntryToSend at save time.
			oldStatusEndDate = statusToEdit.getEndTime().getDateTS();
		}
		isLandscapeOrientation = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
		kid = BCKid.getActiveKid();
		roomInfoForMultiSelect = findRoomForMultiSelect();
		// Labels are loaded after category is final, so a category set by a subclass or copied
		// from the edited entry picks them.
		titles = CategoryLabels.getLabelsTitle(category, this, false);
		texts = CategoryLabels.getLabelsText(category, this, false);

		setContentView(getLayoutId());
		setTitle(BCStatus.getCategoryLabel(category));
		text = (EditText) findViewById(R.id.TextEntry);
		notes = (EditText) findViewById(R.id.NotesEntry);
		buttonDate = (Button) findViewById(R.id.ButtonDate);
		wheel = (WheelView) findViewById(R.id.wheel);
		if (wheel != null)
			wheel.setVisibleItems(5);

		initControls();
		initValues();
		recalcStatusText();
		// An edited entry keeps its own text, even if it no longer matches a label.
		if (statusToEdit != null && statusToEdit.text != null)
			text.setText(statusToEdit.text);
		// Added last so that positioning the wheel above does not count as a user change.
		if (wheel != null)
			wheel.addChangingListener(this);
	}

	public int getLayoutId()
	{
		return R.layout.postgenericlayout;
	}

	public void initControls()
	{
		// The adapter is set only once, so a subclass that set its own adapter keeps it.
		if (wheel != null && wheel.getViewAdapter() == null && titles != null)
			wheel.setViewAdapter(newWheelAdapter());

		View v = findViewById(R.id.buttonCustomize);
		// Hides the customize button for categories that have no customization screen.
		if (v != null && getCustomizeIntent() == null)
			v.setVisibility(View.GONE);

		v = findViewById(R.id.ButtonKids);
		if (v != null)
		{
			// Several kids can be chosen only for a new entry; an edited entry keeps its kid. The
			// button shows only when more than one kid is eligible.
			List<BCKid> kids = statusToEdit == null ? canSelectMultipleKid() : null;
			v.setVisibility(kids != null && kids.size() > 1 ? View.VISIBLE : View.GONE);
			updateKidsButton();
		}
	}

	ArrayWheelAdapter<String> newWheelAdapter()
	{
		// Behaviour labels carry a colour per item.
		if (BCStatus.normalizeCategory(category) == 3100)
			return new ArrayWheelAdapter<String>(this, titles, texts);
		return new ArrayWheelAdapter<String>(this, titles);
	}

	public void initValues()
	{
		// Loaded once; PostPhotoLayout calls initValues again on each resume.
		if (dateActivity == null)
		{
			if (statusToEdit != null)
			{
				text.setText(statusToEdit.text);
				if (notes != null)
					notes.setText(statusToEdit.notes);
			}
			// A start date of 0, an undated need, opens on the current time.
			setStartTime(statusToEdit != null && statusToEdit.startDate != 0
					? BCDateUtils.getDateWithDayTimeStamp(statusToEdit.startDate, statusToEdit.startTime) : new Date());
			if (statusToEdit != null)
				initWheelIndex();
		}
	}

	/**
	 * Selects the wheel item whose text (for the kid) starts the edited text, or whose title equals
	 * it; the longest match wins.
	 */
	public void initWheelIndex()
	{
		// For example, if the texts "Tired" and "Tired, napped" both start the edited text "Tired,
		// napped at noon", the longer one wins.
		if (wheel == null || statusToEdit.text == null || titles == null)
			return;
		int found = -1;
		int foundLength = -1;
		for (int i = 0; i < titles.length; i++)
		{
			// Each text is filled in for the kid before comparing, because the stored entry text
			// holds the filled-in form.
			String s = texts != null && i < texts.length ? BCStatus.replaceTextForKid(texts[i], getKid()) : null;
			if (s != null && statusToEdit.text.startsWith(s) && s.length() > foundLength)
			{
				found = i;
				foundLength = s.length();
			}
			else if (statusToEdit.text.equals(titles[i]) && titles[i].length() > foundLength)
			{
				found = i;
				foundLength = titles[i].length();
			}
		}
		// With no match the wheel stays on its current item.
		if (found >= 0)
			wheel.setCurrentItem(found);
	}

	public void recalcStatusText()
	{
		if (wheel == null || texts == null)
			return;
		int i = wheel.getCurrentItem();
		// Overwrites whatever was typed with the wheel item's text for the kid.
		if (i >= 0 && i < texts.length)
			text.setText(BCStatus.replaceTextForKid(texts[i], getKid()));
	}

	public String getStatusParam()
	{
		return null;
	}

	public int getStatusCategory()
	{
		return category;
	}

	public String getNotesForSave(BCKid akid)
	{
		String s = notes == null ? "" : notes.getText().toString().trim();
		// Blank notes are saved as null, not as an empty string.
		return s.length() == 0 ? null : s;
	}

	public long getRoomIn()
	{
		return 0;
	}

	public long getRoomOut()
	{
		return 0;
	}

	public long getCcId()
	{
		return 0;
	}

	/**
	 * The one-kid save's entry; a screen overrides this to finish its text.
	 */
	public BCStatus getStatusForSave()
	{
		return getStatusForSave(getKid());
	}

	/**
	 * An edited entry is changed in place; a new one gets a new local id.
	 */
	public BCStatus getStatusForSave(BCKid akid)
	{
		// In multi-kid mode statusToEdit is always null, so every call builds a separate object.
		BCStatus status = statusToEdit != null ? statusToEdit : new BCStatus(akid.kidId);
		BCUser user = BCUser.getActiveUser();

		status.kidId = akid.kidId;
		status.category = getStatusCategory();
		status.text = text.getText().toString();
		status.notes = getNotesForSave(akid);
		status.params = getStatusParam();
		// Duration and end time are cleared; the base screen saves neither.
		status.duration = 0;
		status.endTime = null;
		if (statusToEdit == null)
			status.localId = BCStatus.generateNewLocalId();
		status.postedById = user.userId;
		// A classroom user posts under the room's active staff member; other users post under
		// their own staff id.
		status.staffId = (user.roomInfo != null) ? user.roomInfo.activeStaffId : user.staffId;
		// A need still open ("0") has no date: it is kept under day 0.
		if (status.category == 3000 && "0".equals(status.params))
		{
			status.startDate = 0;
			status.startTime = 0;
		}
		else
		{
			status.startDate = BCDateUtils.getDayTimeStampFromDate(dateActivity);
			status.startTime = BCDateUtils.getTimeTimeStampFromDate(dateActivity);
		}
		// The room and ccid values are 0 unless a subclass overrides their getters.
		status.roomIn = getRoomIn();
		status.roomOut = getRoomOut();
		status.ccid = getCcId();
		return status;
	}

	/**
	 * Queues the entry like the other screens: one kid through its local info, several kids with
	 * one shared local id. The saved entry is returned in "Status" to a caller waiting for it.
	 */
	public boolean doSave()
	{
		BCStatus saved = null;
		// Each kid gets its own entry, all sharing one local id. The last one built is sent once
		// to the synchronizer with the whole id set, and onPostAddEntryToSend runs once after the
		// loop.
		if (isMultipleKidSelected())
		{
			BCUser user = BCUser.getActiveUser();
			long localId = BCStatus.generateNewLocalId();
			for (Long kidId : selectedKidIds)
			{
				BCKid akid = user.getKid(kidId);
				// Kids no longer in the account are skipped. If none remain, saved stays null and
				// the save fails.
				if (akid == null)
					continue;
				saved = getStatusForSave(akid);
				saved.localId = localId;
				akid.getLocalInfo().preAddEntryToSend(saved, oldStatusEndDate, oldStatusStartDate);
			}
			if (saved != null)
				BCSynchronizer.getSynchronizer().addEntryForMultipleKids(saved, selectedKidIds);
			BCKidLocalInfo.onPostAddEntryToSend();
		}
		else
		{
			BCKid akid = getKid();
			if (akid != null)
			{
				saved = getStatusForSave();
				akid.getLocalInfo().addEntryToSend(saved, oldStatusEndDate, oldStatusStartDate);
			}
		}
		// Failing here lets save() accept another tap.
		if (saved == null)
			return false;

		Intent data = new Intent();
		// The caller receives the entry saved for the last kid.
		data.putExtra("Status", saved);
		setResult(RESULT_OK, data);
		return true;
	}

	/**
	 * Returns false when a reminder dialog is shown; that dialog closes the screen itself.
	 */
	public boolean onStatusSaved()
	{
		if (isMultipleKidSelected())
			return true;
		// The reminder check uses the single kid, the saved category and the chosen date.
		return !BCReminderAlarmDialog.showReminderAlarmDialogIfNeeded(this, getKid(), getStatusCategory(), dateActivity, null, true);
	}

	void save()
	{
		if (isSaving)
			return;
		// Set before doSave, so a second tap during the save is ignored. After a success it stays
		// set while the screen closes or the reminder dialog takes over.
		isSaving = true;
		if (doSave())
		{
			if (onStatusSaved())
				finish();
		}
		else
			isSaving = false;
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
		// Buttons absent from a given layout are skipped.
		int[] ids = { R.id.ButtonSave, R.id.ButtonDate, R.id.ButtonList, R.id.buttonCustomize, R.id.ButtonKids };
		for (int id : ids)
		{
			View v = findViewById(id);
			if (v != null)
				v.setOnClickListener(listener);
		}
	}

	public void onButtonClick(View view)
	{
		switch (view.getId())
		{
			case R.id.ButtonSave:
				save();
				break;

			case R.id.ButtonDate:
				doChangeDate();
				break;

			case R.id.ButtonList:
				Intent intent = new Intent(this, ListActivity.class);
				// The list opens filtered on the normalized category, and this screen closes.
				intent.putExtra("filter", BCStatus.normalizeCategory(category));
				startActivity(intent);
				finish();
				break;

			case R.id.buttonCustomize:
				Intent custo = getCustomizeIntent();
				if (custo != null)
				{
					bRefreshWheelOnResume = true;
					startActivity(custo);
				}
				break;

			case R.id.ButtonKids:
				selectKids();
				break;
		}
	}

	Intent getCustomizeIntent()
	{
		String action;
		// Normalizing maps variant codes onto their base, and 2400 shares the bottle labels.
		switch (BCStatus.normalizeCategory(category))
		{
			case 100: return new Intent(this, CustomizeDropOff.class);
			case 3200: return new Intent(this, CustomizeAssessment.class);
			case 300:
			case 2400: action = "bottle"; break;
			case 2700: action = "cup"; break;
			case 200: action = "solid"; break;
			case 600: action = "mood"; break;
			case 700: action = "activity"; break;
			case 1300: action = "milestone"; break;
			case 500: action = "sleep"; break;
			case 1400: action = "health"; break;
			case 1500: action = "medicine"; break;
			case 1600: action = "vaccine"; break;
			case 400: action = "diaper"; break;
			case 2500: action = "potty"; break;
			case 3000: action = "need"; break;
			case 3100: action = "behavior"; break;
			// Null here also hides the customize button in initControls.
			default: return null;
		}
		Intent intent = new Intent(this, CustomizeCategory.class);
		intent.setAction(action);
		return intent;
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// Back from the label customization: reload the labels.
		if (bRefreshWheelOnResume)
		{
			bRefreshWheelOnResume = false;
			titles = CategoryLabels.getLabelsTitle(category, this, false);
			texts = CategoryLabels.getLabelsText(category, this, false);
			if (wheel != null && titles != null)
			{
				int i = wheel.getCurrentItem();
				wheel.setViewAdapter(newWheelAdapter());
				// Keeps the wheel position unless the reloaded list is shorter, in which case it
				// goes back to item 0.
				wheel.setCurrentItem(i < titles.length ? i : 0);
			}
			recalcStatusText();
		}
	}

	public void onChanged(WheelView awheel, int oldValue, int newValue)
	{
		// Runs on every wheel move once onCreate has registered the listener.
		recalcStatusText();
	}

	void doChangeDate()
	{
		final Dialog dialog = new Dialog(this);
		final RelativeLayout dialogView = (RelativeLayout) getLayoutInflater().inflate(R.layout.date_time_dialog, null);
		final DateTimePicker picker = (DateTimePicker) dialogView.findViewById(R.id.DateTimePicker);

		picker.setIs24HourView(BCDateUtils.isTimeFormat24h());
		// 1 January 2000
		picker.setMinDate(new Date(100, 0, 1));
		picker.setDateTime(dateActivity);

		dialogView.findViewById(R.id.SetDateTime).setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View view)
			{
				// The picked date is read before the dialog is dismissed.
				Date newDate = picker.getDateTime().getTime();
				dialog.dismiss();
				onDateChanged(buttonDate, newDate);
			}
		});
		dialogView.findViewById(R.id.CancelDialog).setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View view)
			{
				dialog.cancel();
			}
		});
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(dialogView);
		dialog.show();
	}

	void onDateChanged(Button button, Date newDateTime)
	{
		// Without canSaveInFuture a date in the future becomes now.
		Date now = new Date();
		// For example, picking tomorrow at 9:00 without canSaveInFuture stores the current time
		// instead.
		if (!canSaveInFuture && newDateTime.after(now))
			newDateTime = now;
		setStartTime(newDateTime);
	}

	public void setStartTime(Date date)
	{
		dateActivity = date;
		if (buttonDate != null)
			buttonDate.setText(BCDateUtils.formatDateTimeForButton(dateActivity, isDateTimeButtonCompactFmt()));
	}

	public boolean isDateTimeButtonCompactFmt()
	{
		return isLandscapeOrientation;
	}

	public BCKid getKid()
	{
		// No one kid while several are selected: the texts keep their <name> tag.
		if (isMultipleKidSelected())
			return null;
		BCUser user = BCUser.getActiveUser();
		// A single selected kid overrides the active kid.
		if (selectedKidIds != null && selectedKidIds.size() == 1)
		{
			BCKid akid = user == null ? null : user.getKid(selectedKidIds.iterator().next());
			if (akid != null)
				return akid;
		}
		// A sync may have reloaded the account since the screen opened: use its copy of the kid.
		BCKid current = kid == null || user == null ? null : user.getKid(kid.kidId);
		return current != null ? current : kid;
	}

	// The classroom of a classroom user, or the classroom an administrator last picked.
	BCChildCareRoomInfo findRoomForMultiSelect()
	{
		BCUser user = BCUser.getActiveUser();
		if (user == null)
			return null;
		if (user.userType == BCUser.USERTYPE_ROOM)
			return user.roomInfo;
		// A user of any other type uses the last classroom saved in preferences, and 0 means none.
		long roomId = BCPreferences.getLongSettings(BCPreferences.PREFS_LAST_CLASSROOM_SELECTED, 0);
		return roomId == 0 ? null : user.findRoom(roomId);
	}

	/**
	 * Kids an entry can be posted for at once; null when only one kid can be chosen.
	 */
	public List<BCKid> canSelectMultipleKid()
	{
		BCUser user = BCUser.getActiveUser();
		// A room without a kid id list offers no multi-kid choice.
		if (roomInfoForMultiSelect == null || roomInfoForMultiSelect.getKidIds() == null || user == null)
			return null;
		List<BCKid> kids = new ArrayList<BCKid>();
		for (BCKid akid : roomInfoForMultiSelect.getKids())
			if (user.getKid(akid.kidId) != null)
				kids.add(akid);
		return kids;
	}

	public boolean isMultipleKidSelected()
	{
		return selectedKidIds != null && selectedKidIds.size() > 1;
	}

	void selectKids()
	{
		final List<BCKid> kids = canSelectMultipleKid();
		if (kids == null)
			return;
		String[] names = new String[kids.size()];
		final boolean[] checked = new boolean[kids.size()];
		BCKid current = getKid();
		for (int i = 0; i < names.length; i++)
		{
			names[i] = kids.get(i).name;
			// The first opening checks only the current kid; later openings show the previous
			// selection.
			checked[i] = selectedKidIds != null ? selectedKidIds.contains(kids.get(i).kidId)
					: current != null && current.kidId == kids.get(i).kidId;
		}
		new AlertDialog.Builder(this)
			.setTitle(R.string.menuChildren)
			.setMultiChoiceItems(names, checked, new DialogInterface.OnMultiChoiceClickListener()
			{
				public void onClick(DialogInterface dialog, int which, boolean isChecked)
				{
					checked[which] = isChecked;
				}
			})
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{
					HashSet<Long> ids = new HashSet<Long>();
					for (int i = 0; i < checked.length; i++)
						if (checked[i])
							ids.add(kids.get(i).kidId);
					// No kid checked falls back to the active kid.
					selectedKidIds = ids.isEmpty() ? null : ids;
					onMultipleKidChanged();
				}
			})
			.setNegativeButton(android.R.string.cancel, null)
			.show();
	}

	public void onMultipleKidChanged()
	{
		updateKidsButton();
		recalcStatusText();
	}

	void updateKidsButton()
	{
		Button b = (Button) findViewById(R.id.ButtonKids);
		if (b == null)
			return;
		String names = "";
		BCUser user = BCUser.getActiveUser();
		if (selectedKidIds != null && user != null)
		{
			// Names follow the HashSet's iteration order.
			for (Long id : selectedKidIds)
			{
				BCKid akid = user.getKid(id);
				if (akid != null)
					names += (names.length() > 0 ? ", " : "") + akid.name;
			}
		}
		else if (getKid() != null)
			names = getKid().name;
		b.setText(names);
	}

	public Bitmap getImageToShare()
	{
		return null;
	}

	public void doTweet()
	{
		// The base screen has no image, so this shares text only unless a subclass returns one.
		TwitterActivity.Tweet(this, text.getText().toString(), getImageToShare());
	}

	public void doEmail()
	{
		Intent emailIntent = new Intent(Intent.ACTION_SEND);
		// With an image the mail is typed as JPEG, and the image is attached below.
		emailIntent.setType(getImageToShare() == null ? "text/plain" : "image/jpg");
		BCKid akid = getKid();
		// Without a kid, for example while several are selected, no recipients are filled in.
		if (akid != null)
			emailIntent.putExtra(Intent.EXTRA_EMAIL, akid.getEmailListOfCaregiversExceptMe(BCUser.getActiveUser()));
		emailIntent.putExtra(Intent.EXTRA_SUBJECT, text.getText().toString());
		if (notes != null)
			emailIntent.putExtra(Intent.EXTRA_TEXT, notes.getText().toString());
		if (getImageToShare() != null)
			BCUtils.addImageToEmail(this, "photo.jpg", getImageToShare(), emailIntent, 100);
		startActivity(Intent.createChooser(emailIntent, BCUtils.getLabel(R.string.pleaseWait)));
	}

	void doShare()
	{
		Bitmap image = getImageToShare();
		if (image != null)
		{
			// An image goes through BCUtils.share alone, without the entry text.
			BCUtils.share(this, image);
			return;
		}
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, text.getText().toString());
		startActivity(Intent.createChooser(intent, BCUtils.getLabel(R.string.settingsShareTitle)));
	}

	void doDelete()
	{
		BCUtils.showYesNoAlert(this, BCUtils.getLabel(R.string.ConfirmDeleteStatus), BCUtils.getLabel(R.string.Confirm), new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				BCKid akid = getKid();
				// Only the positive button deletes, and it deletes the entry as it was received,
				// not as edited on screen.
				if (which == DialogInterface.BUTTON_POSITIVE && akid != null)
				{
					akid.getLocalInfo().addEntryToDelete(statusToEdit);
					finish();
				}
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// No entry behind the photo tag screen (category 0).
		if (category == 0)
			return super.onCreateOptionsMenu(menu);
		menu.add(Menu.NONE, MENU_EMAIL, Menu.NONE, R.string.sendViaEmail);
		if (BCPreferences.isTwitterFeatureAvailable())
			menu.add(Menu.NONE, MENU_TWEET, Menu.NONE, R.string.Tweet);
		if (BCPreferences.isNewShareFeatureAvailable())
			menu.add(Menu.NONE, MENU_SHARE, Menu.NONE, R.string.settingsShareTitle);
		// Delete is offered only when an existing entry is being edited.
		if (statusToEdit != null)
			menu.add(Menu.NONE, MENU_DELETE, Menu.NONE, R.string.Delete);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			case MENU_EMAIL:
				doEmail();
				return true;
			case MENU_TWEET:
				doTweet();
				return true;
			case MENU_SHARE:
				doShare();
				return true;
			case MENU_DELETE:
				doDelete();
				return true;
		}
		// Unknown ids fall through to the base activity.
		return super.onOptionsItemSelected(item);
	}
}
