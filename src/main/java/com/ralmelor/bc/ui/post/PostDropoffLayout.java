/*
 * Drives the drop-off, pickup and change-classroom post screen, where category 101 goes with the
 * drop-off button, 102 with pickup and 106 with the change-room choice. initValues picks the
 * category and rooms from the status being edited or from the kid's last in/out status today, then
 * decides which radio group and classroom controls to show. Rooms come from a JSON list loaded for
 * a child-care id; the wheel, button and label all read and write currentRoom, while lastRoom
 * holds the room being left. Clicks and wheel changes update currentCategory, rebuild the pickup
 * note through onChoiceChange and refresh the status text through recalcStatusText. On save,
 * getRoomIn and getRoomOut derive room ids from the category, and getNotesForSave fills time
 * placeholders per kid when several kids are selected.
 */
package com.ralmelor.bc.ui.post;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.ralmelor.bc.R;
import com.ralmelor.bc.app.BCPreferences;
import com.ralmelor.bc.core.BCChildCare;
import com.ralmelor.bc.core.BCKid;
import com.ralmelor.bc.core.BCKidLocalInfo;
import com.ralmelor.bc.core.BCStatus;
import com.ralmelor.bc.core.BCUser;
import com.ralmelor.bc.utils.BCDateUtils;
import com.ralmelor.bc.utils.BCUtils;
import com.ralmelor.wheel.OnWheelChangedListener;
import com.ralmelor.wheel.WheelView;
import com.ralmelor.wheel.adapters.RoomsWheelAdapter;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.logging.Level;

import org.json.JSONException;
import org.json.JSONObject;

public class PostDropoffLayout extends PostGenericLayout implements OnWheelChangedListener {
	/**
	 * Room the kid goes into; getRoomIn returns it for every category except 102, and onChanged
	 * keeps it in step with the wheel.
	 */
	long currentRoom = 0;
	/**
	 * Room the kid leaves, taken from the earlier drop-off or the edited status; getRoomOut
	 * returns it for categories other than 101.
	 */
	long lastRoom = 0;
	int currentCategory;
	/**
	 * Last note text this screen put into notes; comparing against it lets onChoiceChange clear
	 * only notes the user has not edited.
	 */
	String generatedNote = "";
	WheelView wheelRoom;
	RadioGroup radioGroup;
	RadioGroup radioGroupPickup;
	BCStatus lastDropOff;
	/**
	 * JSON rooms with "id" and "name" keys; wheel item indexes match positions in this list.
	 */
	List<JSONObject> listRooms;

	public void onCreate(Bundle savedInstanceState) {
		// Assigned before super.onCreate so both already hold these values while the base class
		// sets up the screen.
		category = 101;
		canSaveInFuture = true;
		super.onCreate(savedInstanceState);
		TextView idButView = (TextView) findViewById(R.id.dropoff);
		// texts[0] and texts[2] label the drop-off and pickup buttons; texts[1], texts[3] and
		// texts[4] feed the status text and the pickup note later.
		idButView.setText(texts[0]);
		idButView = (TextView) findViewById(R.id.pickup);
		idButView.setText(texts[2]);
		addOnClickListener();
	}

	@Override
	public int getStatusCategory() {
		return currentCategory;
	}

	@Override
	public void initControls() {
		radioGroup = (RadioGroup) findViewById(R.id.radioGroup);
		radioGroupPickup = (RadioGroup) findViewById(R.id.radioGroupPickup);
		super.initControls();
	}

	@Override
	public int getLayoutId() {
		return R.layout.postdropofflayout;
	}

	/**
	 * Room changes need the feature flag and at least one room; when false, the plain
	 * drop-off/pickup radio group decides the category.
	 */
	public boolean canChangeClassroom() {
		return BCPreferences.isChangeRoomFeatureAvailable() && listRooms != null && listRooms.size() != 0;
	}

	public void initValues() {
		super.initValues();
		BCKid kid = getKid();
		if (statusToEdit == null) {
			lastDropOff = kid == null ? null : kid.getLocalInfo().lastInOutStatusToday();
			// If the latest in/out status is a pickup the kid has already left, so the screen
			// starts again from drop-off.
			if (lastDropOff != null && lastDropOff.category == 102)
				lastDropOff = null;
			radioGroup.check(lastDropOff == null ? R.id.dropoff : R.id.pickup);
			if (lastDropOff != null && lastDropOff.roomIn > 0) {
				currentRoom = lastDropOff.roomIn;
				lastRoom = lastDropOff.roomIn;
			}
			// Kid still in means pickup (102) by default; otherwise drop-off (101).
			currentCategory = lastDropOff == null ? 101 : 102;
		} else {
			radioGroup.check(statusToEdit.category == 101 ? R.id.dropoff : R.id.pickup);
			currentCategory = statusToEdit.category;
			if (currentCategory == 101) {
				currentRoom = statusToEdit.roomIn;
				lastRoom = statusToEdit.roomIn;
			} else if (currentCategory == 102) {
				lastRoom = statusToEdit.roomOut;
			} else if (currentCategory == 106) {
				currentRoom = statusToEdit.roomIn;
				lastRoom = statusToEdit.roomOut;
			}
		}
		long ccid = 0;
		if (roomInfoForMultiSelect != null) {
			ccid = roomInfoForMultiSelect.getCcId();
		}
		// Without a multi-select room, the child-care id comes from the kid's first parent with no
		// e-mail, and only when the active user has a child-care list; otherwise ccid stays 0.
		if (ccid == 0) {
			ArrayList<BCChildCare> cc = BCUser.getActiveUser().getCcl();
			if (cc != null && cc.size() > 0 && kid != null) {
				// the first parent without an e-mail is taken as the child care
				for (BCUser u : kid.parents) {
					if (u.email == null) {
						ccid = u.userId;
						break;
					}
				}
			}
		}
		listRooms = BCUser.getActiveUser().getRoomList(ccid);
		if (canChangeClassroom()) {
			// With room changes, the drop-off/pickup group is replaced by radioGroupPickup (pickup
			// or change room) once the kid is in; a new drop-off or an edited non-pickup status
			// only shows the classroom choice.
			radioGroup.setVisibility(View.GONE);

			if (statusToEdit == null) {
				if (lastDropOff != null) {
					radioGroupPickup.setVisibility(View.VISIBLE);
					radioGroupPickup.check(R.id.pickupPickup);
					onPickupChoiceChange();
				} else {
					showClassroomChoice();
				}
			} else if (statusToEdit.category == 106) {
				radioGroupPickup.setVisibility(View.VISIBLE);
				radioGroupPickup.check(R.id.pickupChangeRoom);
				showWheel();
				onPickupChoiceChange();
			} else if (statusToEdit.category == 102) {
				radioGroupPickup.setVisibility(View.VISIBLE);
				radioGroupPickup.check(R.id.pickupPickup);
				onPickupChoiceChange();
			} else {
				radioGroupPickup.setVisibility(View.GONE);
				showClassroomChoice();
			}

		} else {
			// Without room changes, the category follows the checked drop-off/pickup button.
			onDropOffChoiceChange();
		}
		onChoiceChange();
	}

	/**
	 * Picks a default room only when none is set, in this order: the multi-select room, the active
	 * user itself when its userType is 10, the kid's only room, the room of the status from
	 * lastStatusOfCategory(101, 7), else the first listed room; then shows the label for one room
	 * and the button for several.
	 */
	private void showClassroomChoice() {
		if (currentRoom == 0) {
			if (roomInfoForMultiSelect != null) {
				currentRoom = roomInfoForMultiSelect.userId;
			} else {
				if (BCUser.getActiveUser().userType == 10) {
					currentRoom = BCUser.getActiveUser().userId;
				} else {
					BCKid kid = getKid();
					List<BCUser> roomsForKid = kid == null ? null : kid.getRooms();
					if (roomsForKid != null) {
						if (roomsForKid.size() == 1) {
							currentRoom = roomsForKid.get(0).userId;
						} else {
							BCStatus lastDropOff = kid.getLocalInfo().lastStatusOfCategory(101, 7);
							if (lastDropOff != null && lastDropOff.roomIn > 0) {
								currentRoom = lastDropOff.roomIn;
							} else {
								currentRoom = 0;
							}
						}
					} else {
						try {
							currentRoom = listRooms != null && listRooms.size() > 0 ? listRooms.get(0).getLong("id") : 0;
						} catch (JSONException e) {
							currentRoom = 0;
						}
					}
				}
			}

		}
		findViewById(R.id.classroomLayout).setVisibility(View.VISIBLE);
		if (currentRoom > 0) {
			updateButtonClassroomLabel();
		}
		if (listRooms == null || listRooms.size() == 0) {
			findViewById(R.id.LabelClassroom).setVisibility(View.GONE);
			findViewById(R.id.ButtonClassroom).setVisibility(View.GONE);
		} else {
			if (listRooms.size() == 1) {
				findViewById(R.id.LabelClassroom).setVisibility(View.VISIBLE);
				findViewById(R.id.ButtonClassroom).setVisibility(View.GONE);
			} else {
				findViewById(R.id.LabelClassroom).setVisibility(View.GONE);
				findViewById(R.id.ButtonClassroom).setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Writes the name to both label and button so whichever one is visible is current.
	 */
	private void updateButtonClassroomLabel() {
		try {
			if (listRooms != null) {
				if (currentRoom > 0) {
					((TextView) findViewById(R.id.LabelClassroom)).setText(getRoomName(currentRoom));
					((Button) findViewById(R.id.ButtonClassroom)).setText(getRoomName(currentRoom));
				} else {
					String classroomName = listRooms.get(0).getString("name");
					((TextView) findViewById(R.id.LabelClassroom)).setText(classroomName);
					((Button) findViewById(R.id.ButtonClassroom)).setText(classroomName);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Linear search by id; an unknown id or a JSON error yields the NoClassroom label.
	 */
	private String getRoomName(long roomId) {
		try {
			if (listRooms != null && listRooms.size() > 0) {
				for (JSONObject r : listRooms) {
					if (r.getLong("id") == roomId) {
						return r.getString("name");
					}
				}
			}
		} catch (JSONException e) {
			BCUtils.log(Level.WARNING, "error parsing json");
		}
		return BCUtils.getLabel(R.string.NoClassroom);
	}

	public void recalcStatusText() {
		// Category 106 is checked first because the drop-off/pickup group is hidden then and its
		// checked button says nothing about a room change.
		if (currentCategory == 106) {
			String currentRoomName = getRoomName(currentRoom);
			BCKid kid = getKid();
			String s = BCUtils.getLabel(R.string.changeClassroomText).replace("<room_to_name>",
					currentRoomName == null ? "" : currentRoomName);
			if (kid != null) {
				s = s.replace("<name>", kid.name);
			}
			text.setText(s);
		} else if (radioGroup.getCheckedRadioButtonId() == R.id.dropoff) {
			String txt = BCStatus.replaceTextForKid(texts[1], getKid());
			// With a room named Blue selected, the drop-off text gets " (Blue)" appended.
			if (currentRoom > 0) {
				txt += " (" + getRoomName(currentRoom) + ")";
			}
			text.setText(txt);
		} else {
			text.setText(BCStatus.replaceTextForKid(texts[3], getKid()));
		}
	}

	/**
	 * Keeps the pickup note in step with the category; with several kids texts[4] stays unfilled
	 * and getNotesForSave fills it per kid.
	 */
	public void onChoiceChange() {
		if (currentCategory == 102 && isMultipleKidSelected()) {
			generatedNote = texts[4];
			notes.setText(generatedNote);
		} else {
			if (currentCategory == 106) {
				notes.setText("");
			}
			BCStatus lastDropOffToday = null;
			BCKid kid = getKid();
			BCKidLocalInfo linfo = kid == null ? null : kid.getLocalInfo();
			if (linfo != null) {
				lastDropOffToday = linfo.lastDropOffStatusToday();
			}
			if (currentCategory == 102 && lastDropOffToday != null) {
				// Seconds from today's drop-off to the activity time, passed on as minutes:
				// drop-off 08:00 and activity 16:30 give 30600 s, so formatDuration gets 510.
				long duration = (dateActivity.getTime() - lastDropOffToday.getReportedDate().getDate().getTime()) / 1000;
				// A zero or negative gap, such as an activity time set before the drop-off, leaves
				// the note unchanged.
				if (duration > 0) {
					String ago = BCDateUtils.formatDuration(duration / 60);
					String stime = BCDateUtils.formatTime(lastDropOffToday.getReportedDate());
					generatedNote = BCStatus.replaceTimeTextForKid(texts[4], ago, stime, getKid());
					notes.setText(generatedNote);
				}
			} else if (generatedNote.equals(notes.getText().toString())) {
				generatedNote = "";
				notes.setText("");
			}
		}
	}

	/**
	 * pickupPickup gives 102; any other state, including nothing checked, gives 106.
	 */
	public void onPickupChoiceChange() {
		currentCategory = radioGroupPickup.getCheckedRadioButtonId() == R.id.pickupPickup
				? 102
				: 106;
	}

	/**
	 * Pickup gives 102; any other state gives 101.
	 */
	public void onDropOffChoiceChange() {
		currentCategory = radioGroup.getCheckedRadioButtonId() == R.id.pickup
				? 102
				: 101;
	}

	@Override
	public void onChanged(WheelView awheel, int oldValue, int newValue) {
		JSONObject room = listRooms.get(newValue);
		if (room != null) {
			try {
				currentRoom = room.getLong("id");
				updateButtonClassroomLabel();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		recalcStatusText();
	}

	/**
	 * Replace placeholders in "notes"
	 */
	@Override
	public String getNotesForSave(BCKid kid) {
		String noteText = notes.getText().toString().trim();
		if (noteText.length() == 0) {
			noteText = null;
		} else if (isMultipleKidSelected()) {
			BCStatus lastDropOffToday = kid == null ? null : kid.getLocalInfo().lastStatusOfCategory(101, 2);
			if (lastDropOffToday != null && lastDropOffToday.category != 101) {
				lastDropOffToday = null;
			}
			long duration = lastDropOffToday == null
					? 0
					: (dateActivity.getTime() - lastDropOffToday.getReportedDate().getDate().getTime()) / 1000;
			if (duration > 0) {
				String ago = BCDateUtils.formatDuration(duration / 60);
				String stime = BCDateUtils.formatTime(lastDropOffToday.getReportedDate());
				noteText = BCStatus.replaceTimeTextForKid(noteText, ago, stime, kid);
			} else {
				// With no usable drop-off, a note still holding an hour or time tag is dropped
				// rather than saved with unfilled placeholders.
				if (noteText.indexOf(
						"<" + BCUtils.getLabel(R.string.hourTag) + ">") >= 0
						|| noteText.indexOf("<" + BCUtils.getLabel(R.string.timeTag) + ">") >= 0) {
					noteText = null;
				}
			}
		}
		// A single kid's note is returned as typed, since onChoiceChange already filled it.
		return noteText;
	}

	/**
	 * handle refresh notes in case of mult kid selection / no selection
	 */
	@Override
	public void onMultipleKidChanged() {

		// lastDropOff is refreshed before super.onMultipleKidChanged, and the pickup note is
		// rebuilt afterwards for the new selection.
		BCKid kid = getKid();
		lastDropOff = kid == null ? null : kid.getLocalInfo().lastStatusOfCategory(101, 2);
		if (lastDropOff != null && lastDropOff.category != 101)
			lastDropOff = null;

		super.onMultipleKidChanged();
		onChoiceChange();
	}

	public void addOnClickListener() {
		findViewById(R.id.ButtonClassroom).setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				onButtonClick(view);
			}
		});

		super.addOnClickListener();
	}

	public void onButtonClick(View aview) {
		// The default label sits in the middle, so ButtonClassroom runs showWheel and then the
		// base handler, while the cases after default still match by id.
		switch (aview.getId()) {
			case R.id.ButtonClassroom :
				showWheel();
				// falls through to the default handling

			default :
				super.onButtonClick(aview);
				break;

			case R.id.dropoff :
			case R.id.pickup :
				onDropOffChoiceChange();
				onChoiceChange();
				recalcStatusText();
				break;

			case R.id.pickupChangeRoom :
				showWheel();
				onPickupChoiceChange();
				onChoiceChange();
				// The status text is shown for both pickup choices.
				text.setVisibility(View.VISIBLE);
				recalcStatusText();
				break;

			case R.id.pickupPickup :
				onPickupChoiceChange();
				onChoiceChange();
				recalcStatusText();
				// wheelRoom stays null until showWheel has run.
				if (wheelRoom != null) {
					wheelRoom.setVisibility(View.GONE);
				}
				text.setVisibility(View.VISIBLE);
				break;
		}
	}

	@Override
	void onDateChanged(Button button, Date newDateTime) {
		super.onDateChanged(button, newDateTime);
		// onChoiceChange measures elapsed time up to dateActivity, so the pickup note is rebuilt
		// after the base class handles the new date.
		onChoiceChange();
	}
	@Override
	public long getRoomIn() {
		long rin = 0;
		// Drop-off and room change report the room entered; pickup reports 0.
		if(currentCategory!=102) rin = currentRoom;
		return rin;
	}
	@Override
	public long getRoomOut() {
		long rout = 0;
		// Pickup and room change report lastRoom as the room left; drop-off reports 0.
		if(currentCategory!=101) rout = lastRoom;
		return rout;
	}
	@Override
	public long getCcId(){
		// Uses the active user's child care, not the ccid used to load listRooms; 0 when there is
		// none.
		BCUser me = BCUser.getActiveUser();
		return me.getChildCare()!=null? me.getChildCare().ccId:0 ;
	}
	
	/**
	 * Binds a new adapter over listRooms on each call, registers this as the change listener and
	 * scrolls to currentRoom when it is listed; any exception is logged and leaves the wheel as
	 * far as setup got.
	 */
	private void showWheel()
	{
		try {
			wheelRoom = (WheelView) findViewById(R.id.wheelRoom);
			if(wheelRoom!=null) {
				wheelRoom.setVisibility(View.VISIBLE);
				wheelRoom.setVisibleItems(5);
				RoomsWheelAdapter<JSONObject> wheelRoomAdapter = new RoomsWheelAdapter<JSONObject>(
						this, listRooms);
				wheelRoom.setViewAdapter(wheelRoomAdapter);
				wheelRoom.addChangingListener(this);
				wheelRoom.requestFocus();
				if (currentRoom > 0) {
					for (int i = 0; i < listRooms.size(); i++) {
						if (listRooms.get(i).getLong("id") == currentRoom) {
							wheelRoom.setCurrentItem(i);
							break;
						}
					}
				}
			}
		} catch (Exception e) {
			BCUtils.log(Level.WARNING, "Error parsing json");
		}
	}
}
