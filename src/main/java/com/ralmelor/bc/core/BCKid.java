/*
 * Models one child profile: it is filled from a server JSON object by setFromJSON, saved and
 * restored through custom Java serialization that carries its own format version, and used to
 * derive display text such as age, due-date countdown, photo URL and caregiver email lists. The
 * parents list holds BCUser entries that serve both as caregivers and as room records; getRooms
 * and getEmailListOfCaregiversExceptMe both filter that same list. Local per-child info is loaded
 * lazily by kidId and is not part of the serialized form.
 */
package com.ralmelor.bc.core;

import com.ralmelor.bc.R;
import com.ralmelor.bc.app.BCPreferences;
import com.ralmelor.bc.utils.BCDateUtils;
import com.ralmelor.bc.utils.BCUtils;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BCKid implements Serializable
{
	public long kidId;
	public String name;
	
	public long photoId;
	
	public int colorIndex = -1;
	
	public ArrayList<BCUser> parents = new ArrayList<BCUser>();

	public long dateCreated;
	public int disable;
	
	public static BCKid getActiveKid() {
		BCUser activeUser = BCUser.getActiveUser();
		return (activeUser == null ? null : activeUser.getActiveKid());
	}
	
	/**
	 * Cached on first getLocalInfo call and never refreshed, so it stays tied to the kidId at that
	 * moment; since writeObject skips it, a deserialized kid reloads it on demand.
	 */
	private BCKidLocalInfo _localInfo;
	public BCKidLocalInfo getLocalInfo() {
		if (_localInfo == null) {
			_localInfo = BCKidLocalInfo.loadForKid(kidId);
		}
		return _localInfo;
	}

	public boolean isBoy;
	public String twitterScreen;
	public String bloodType;
	public String allergies; 
	public String notes;
	public Date duedate, birthday;
	public long photoIndex;
	public JSONArray contacts;
	
	public String whgsUser;
	
	/**
	 * Missing keys fall back to the given defaults, so a kid without "Boy" becomes a boy and one
	 * without "Id" gets id 0. Parents are appended to the existing list, not replacing it.
	 */
	public void setFromJSON(JSONObject jsobj) throws JSONException {
		kidId = jsobj.optLong("Id", 0L);
		name = jsobj.optString("Name", null);
		photoId = jsobj.optLong("Photo", 0L);
		isBoy = jsobj.optBoolean("Boy", true);
		twitterScreen = jsobj.optString("Twitter", null);
		bloodType = jsobj.optString("BloodT", null);
		allergies = jsobj.optString("Allergies", null);
		notes = jsobj.optString("Notes", null);
		String sduedate = jsobj.optString("Due", null);
		photoIndex = jsobj.optLong("PhotoInd");
		contacts = jsobj.optJSONArray("Contacts");
		whgsUser = jsobj.optString("WhgsUser");
		disable = jsobj.optInt("disabled", 0);
		// The due date and birthday are only overwritten when their keys are present; otherwise
		// any earlier value is kept.
		if (sduedate != null) {
			duedate = BCDateUtils.getDateFromString(sduedate);
		}
		String sbirthday = jsobj.optString("BDay", null);
		if (sbirthday != null) {
			birthday = BCDateUtils.getDateFromString(sbirthday);
		}
		
		dateCreated = jsobj.optLong("Created", 0L);

		JSONArray array = jsobj.optJSONArray("Parents");
		if (array != null) {
			for (int i = 0; i < array.length(); i++) {
				JSONObject objparent = array.getJSONObject(i);
				BCUser parent = new BCUser();
				parent.setFromJSON(objparent);
				parents.add(parent);
			}
		}
	}

	/**
	 * Written as the first long of the stream so readObject can tell which optional fields follow;
	 * raise it and add a guarded read whenever a field is appended to writeObject.
	 */
	private static final long version = 6L;
	private static final long serialVersionUID = 6L;
	
    /**
     * Field order here is the wire format: readObject must read in exactly this order, and new
     * fields go only at the end.
     */
    private void writeObject(java.io.ObjectOutputStream out) throws IOException {
    	out.writeLong(version);
    	out.writeLong(kidId);
    	out.writeObject(name);
    	out.writeLong(photoId);
    	out.writeLong(dateCreated);
    	out.writeBoolean(isBoy);
    	out.writeObject(twitterScreen);
    	out.writeObject(bloodType);
    	
    	out.writeObject(birthday);
    	out.writeObject(allergies);
    	out.writeObject(duedate);
    	out.writeObject(parents);
    	out.writeLong(photoIndex);
    	// The JSON array is stored as its string form and parsed again on read.
    	out.writeObject(contacts == null ? null : contacts.toString());
    	out.writeObject(whgsUser);
    	out.writeObject(notes);
    	out.writeInt(disable);
    }

    private void readObject(java.io.ObjectInputStream in) throws IOException, ClassNotFoundException {
    	long tmpVersion = in.readLong();
    	kidId = in.readLong();
    	name = (String) in.readObject();
    	photoId = in.readLong();
    	dateCreated = in.readLong();
    	isBoy = in.readBoolean();
    	twitterScreen = (String) in.readObject();
    	bloodType = (String) in.readObject();
    	// Streams of version 1 or older stored the birthday as a long day timestamp instead of a
    	// Date object.
    	if (tmpVersion <= 1) {
    		birthday = BCDateUtils.getDateWithDayTimeStamp(in.readLong(), 0L);
    	} else {
        	birthday = (Date) in.readObject();
    	}
    	
    	allergies = (String) in.readObject();

    	if (tmpVersion <= 1) {
    		duedate = BCDateUtils.getDateWithDayTimeStamp(in.readLong(), 0L);
    	} else {
        	duedate = (Date) in.readObject();
    	}
    	
    	parents = (ArrayList<BCUser>) in.readObject();
    	// Each guard matches the version that added the field; for older streams the field keeps
    	// its default value.
    	if (tmpVersion >= 1) {
        	photoIndex = in.readLong();
    	}
    	if (tmpVersion >= 3) {
    		String str = (String) in.readObject();
    		try {
				// A malformed stored string only logs the error and leaves contacts unset rather
				// than failing the whole read.
				contacts = (str == null ? null : new JSONArray(str));
			} catch (JSONException e) {
				e.printStackTrace();
			}
    	}
    	if (tmpVersion >= 4) {
    		whgsUser = (String) in.readObject();
    	}

    	if (tmpVersion >= 5) {
    		notes = (String) in.readObject();
    	}
    	if (tmpVersion >= 6) {
          disable = in.readInt();
    	}
    }

    public String getPhotoUrl(boolean thumb) {
    	// Returns null when there is no photo (photoId 0 or negative); the URL is relative and
    	// includes photoIndex.
    	return (photoId > 0L ? "GetCmd?cmd=PhotoGet&thumb=" + (thumb ? "1" : "0") + "&kid=" + photoId + "&index=" + photoIndex : null);
    }
    		
	public String getFormattedAge(Date originDate, boolean showDueDate, boolean shortFmt) {
		return getFormattedAge(originDate, birthday, showDueDate, shortFmt);
	}
	
	/**
	 * Computes calendar differences with the deprecated local-time Date getters; returns null when
	 * there is no birthday and no due-date text applies.
	 */
	public String getFormattedAge(Date originDate, Date bday, boolean showDueDate, boolean shortFmt) {
		String age = null;
		if (bday != null && !bday.after(originDate)) {
			long year = originDate.getYear() - bday.getYear();
			long month = originDate.getMonth() - bday.getMonth();
			long day = originDate.getDate() - bday.getDate();
			// Borrows a month when the day difference is negative: origin day 5 with birthday day
			// 20 gives -15, the month drops by one and the previous month's length (say 30) is
			// added, giving 15 days.
			if (day < 0L) {
				month--;
				Calendar greg = Calendar.getInstance();
				Date previousMonth = (Date) originDate.clone();
				previousMonth.setMonth(originDate.getMonth() - 1);
				greg.setTime(previousMonth);
				day += greg.getActualMaximum(Calendar.DAY_OF_MONTH);
			}
			// After the borrow, month can fall as low as -12, so this loops to move whole years
			// out.
			while (month < 0L) {
				month += 12L;
				year--;
			}
			if (year < 0L) {
				age = null;
			} else if (year == 0L && month == 0L && day == 0L) {
				age = BCUtils.getLabel(R.string.DayOfBirth);
			} else if (shortFmt) {
				// Short format rounds up once 28 or more days remain: 0 years 11 months 29 days
				// becomes 12 months, which carries to 1 year 0 months.
				if (day >= 28L) month++;
				if (month >= 12L) {
					year++;
					month -= 12L;
				}
				age = "";
				if (year > 0L) {
					age = year + BCUtils.getLabel(R.string.y);
				}
				if (month > 0L) {
					age = age + month + BCUtils.getLabel(R.string.m);
				}
			} else {
				String syear = null;
				if (year > 0L) {
					syear = Long.toString(year) + " " + BCUtils.getPeriodText(4, year);
				}
				String smonth = null;
				if (month >0L) {
					smonth = Long.toString(month) + " " + BCUtils.getPeriodText(3, month);
				}
				String sday = null;
				if (day > 0L) {
					sday = Long.toString(day) + " " + BCUtils.getPeriodText(1, day);
				}
				age = null;
				if (syear != null) age = syear;
				if (smonth != null) {
					if (age == null) {
						age = smonth;
					} else {
						age += ", " + smonth;
					}
				}
				if (sday != null) {
					if (age == null) {
						age = sday;
					} else {
						age += ", " + sday;
					}
				}
				if (age != null) age = BCUtils.getLabel(R.string.age).replace("%1", age);
				
				// Counts whole weeks elapsed from the raw millisecond gap, and appends them only
				// for ages from 1 through 51 full weeks.
				long weeks = (originDate.getTime() - bday.getTime()) / (1000L * 60L * 60L * 24L * 7L);
				if (age != null && weeks > 0L && weeks < 52L) {
					// Weeks
					age += " (" + weeks + " " + BCUtils.getPeriodText(2, weeks) + ")";
				}
			}
		} else if (showDueDate && (duedate != null || (bday != null && bday.after(originDate)))) {
			// Reached for unborn kids or kids with only a due date; the due date wins over a
			// future birthday when both exist.
			Date due = ((duedate == null) ? bday : duedate);
			// This modifies the caller's Date in place, truncating it to midnight and whole
			// seconds so the day count measures from the start of today.
			originDate.setHours(0);
			originDate.setMinutes(0);
			originDate.setSeconds(0);
			originDate.setTime((originDate.getTime() / 1000L) * 1000L);
			// Integer division truncates partial days.
			long dayNr = (due.getTime() - originDate.getTime()) / (1000L * 60L * 60L * 24L);
			if (shortFmt) {
				age = "-" + dayNr + BCUtils.getLabel(R.string.d);
			} else {
				if (dayNr == 0L) {
					age = BCUtils.getLabel(R.string.duetoday);
				} else {
					age = BCUtils.getLabel(R.string.duein).replace("%1", Long.toString(dayNr) + " " + BCUtils.getPeriodText(1, dayNr));
				}
			}
		}
		
		return age;
	}

	public Date dateForGrowthPercentile() {
		Date dateForPercentiles = null;
		// With the due-date preference on and a due date present, the due date wins; otherwise the
		// birthday is preferred and the due date is the last fallback.
		boolean useduedate = BCPreferences.isPercentilesDueDate();
		if (useduedate && duedate != null) {
			dateForPercentiles = duedate;	
		} else if (birthday != null) {
			dateForPercentiles = birthday;
		} else if (duedate != null) {
			dateForPercentiles = duedate;
		}
		return dateForPercentiles;
	}

	public long dateTSForGrowthPercentile() {
		Date date = dateForGrowthPercentile();
		// Returns 0 when neither a birthday nor a due date is set.
		return (date == null ? 0L : BCDateUtils.getDayTimeStampFromDate(date));
	}

	public String[] getEmailListOfCaregiversExceptMe(BCUser me) {
		ArrayList<String> tos = new ArrayList<String>();
		for (BCUser parent: parents) {
			// Skips entries with no email, userType 10, and the given user by userId; a null me
			// keeps everyone else.
			if (parent.email != null && parent.email.length() > 0 && parent.userType != 10 && (me == null || parent.userId != me.userId)) {
				if (parent.name != null && parent.name.length() > 0) {
					// Named entries use the quoted-name form "Name" <email>; unnamed ones are the
					// bare address.
					tos.add("\"" + parent.name + "\" <" + parent.email + ">");
				} else {
					tos.add(parent.email);
				}
			}
		}
		return (tos.toArray(new String[tos.size()]));
	}
	
	/**
	 * Works in two passes over parents: first gathering ccId values, then keeping entries whose
	 * roomccid is one of them. Returns an empty list when parents is null.
	 */
	public List<BCUser> getRooms() {
		List<BCUser> rooms = new ArrayList<BCUser>();
		if (parents != null) {
			//Collect all cc ids the Kid is in, except one fixed id
			Set<Long> ccids = new HashSet<Long>();
			for (BCUser cc : parents) {
				if (cc.ccId != 0 && cc.ccId != 6142867654311936L) {
					ccids.add(cc.ccId);
				}
			}
			//Append rooms where IDs were saved in roomccid
			for (BCUser user : parents) {
				if (user.roomccid != 0 && ccids.contains(user.roomccid)) {
					rooms.add(user);
				}
			}
		}
		
		return rooms;
	}

	@Override
	public boolean equals(Object obj) {
	
		boolean result = true;
	
		if (this == obj)
		    result = true;
		else if (obj == null)
		    result = false;
		else if (getClass() != obj.getClass())
		    result = false;
		else {
		    // Identity is kidId alone; every other field is ignored.
		    final BCKid other = (BCKid) obj;
		    if (kidId != other.kidId)
		    	result = false;
		}
	
		return result;
	}
	
	public boolean isDisable() {
		return disable != 0;
	}
}
