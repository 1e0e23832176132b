/*
 * Models one status entry for a kid and the static helpers around its integer category codes,
 * whose labels include nursing, diapers, sleep and photo. An entry moves between three forms: Java
 * serialization through writeObject and readObject, which write a leading version number, a JSON
 * object read by setFromJSON and built by getJSONObject, and the public fields used in between.
 * Category codes come in blocks of 50, and normalizeCategory maps a variant to its block base
 * before icons, icon URLs, labels and reminder texts are looked up. Per-category accessors decode
 * the delimited params string. User and staff name maps are cached in static fields, loaded from
 * and saved to files under one shared lock.
 */
package com.ralmelor.bc.core;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.ralmelor.bc.BCApplication;
import com.ralmelor.bc.R;
import com.ralmelor.bc.app.BCPreferences;
import com.ralmelor.bc.ui.settings.CustomCategoryLabel;
import com.ralmelor.bc.utils.BCDateUtils;
import com.ralmelor.bc.utils.BCTimeStamp;
import com.ralmelor.bc.utils.BCUtils;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;

import org.apache.commons.lang3.ArrayUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BCStatus implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * Category codes: each base category sits on a multiple of 50 and its variants take the
	 * following values in the same block, so SCSTATUS_NURSING_R (353) normalizes to
	 * SCSTATUS_NURSING (350).
	 */
	public static final int SCSTATUS_STARTSTOP = 100;
	public static final int SCSTATUS_DROPOFF = 101;
	public static final int SCSTATUS_PICKUP = 102;
	public static final int SCSTATUS_CHANGEROOM = 106;

	public static final int SCSTATUS_BIB = 300;

	public static final int SCSTATUS_NURSING = 350;
	public static final int SCSTATUS_NURSING_L = 351;
	public static final int SCSTATUS_NURSING_L_0 = 352;
	public static final int SCSTATUS_NURSING_R = 353;
	public static final int SCSTATUS_NURSING_R_0 = 354;

	public static final int SCSTATUS_PUMPING = 2200;

	public static final int SCSTATUS_EATING = 200;

	public static final int SCSTATUS_DIAPERS = 400;
	public static final int SCSTATUS_DIAPERS_BM = 401;
	public static final int SCSTATUS_DIAPERS_BMWET = 402;
	public static final int SCSTATUS_DIAPERS_WET = 403;
	public static final int SCSTATUS_DIAPERS_DRY = 404;

	public static final int SCSTATUS_SLEEP = 500;
	public static final int SCSTATUS_SLEEP_START = 501;
	public static final int SCSTATUS_SLEEP_STOP = 502;

	public static final int SCSTATUS_MOOD = 600;

	public static final int SCSTATUS_ACTIVITIES = 700;

	public static final int SCSTATUS_TEMPERATURE = 800;

	public static final int SCSTATUS_PHOTO = 1000;
	public static final int SCSTATUS_DIARY = 2600;

	public static final int SCSTATUS_MESSAGE = 1100;

	public static final int SCSTATUS_CALL = 1200;

	public static final int SCSTATUS_LOCATION = 900;

	public static final int SCSTATUS_SLEEP_STOP_1 = 503;

	public static final int SCSTATUS_MILESTONE = 1300;

	public static final int SCSTATUS_SICKNESS = 1400;

	public static final int SCSTATUS_MEDICINE = 1500;

	public static final int SCSTATUS_VACCINE = 1600;

	public static final int SCSTATUS_WEIGHT = 1700;

	public static final int SCSTATUS_CUP = 2700;
	public static final int SCSTATUS_HEIGHT = 1800;
	public static final int SCSTATUS_HEADSIZE = 1900;
	public static final int SCSTATUS_DOCTORVISIT = 2000;
	public static final int SCSTATUS_DOCTORQUESTION = 2100;
	public static final int SCSTATUS_MEDICAL = 2300;
    public static final int SCSTATUS_FEED = 2400;
    public static final int SCSTATUS_POTTY = 2500;
	public static final int SCSTATUS_BROWSEPHOTO = 1010;
	public static final int SCSTATUS_UPLOADPHOTO = 1020;
	public static final int SCSTATUS_DOCUMENT = 2800;
	public static final int SCSTATUS_INCIDENT = 2900;
	public static final int SCSTATUS_NEED = 3000;
	public static final int SCSTATUS_BEHAVIOR = 3100;
	public static final int SCSTATUS_ASSESSMENT = 3200;

    /**
     * Base categories in their listed order; getAllCategoriesWithNew takes such an array and
     * appends the incident, need, behavior and assessment codes when those features apply.
     */
    public static final int[] ALL_STATUS_CATEGORIES = {SCSTATUS_BIB, SCSTATUS_NURSING, SCSTATUS_PUMPING, SCSTATUS_EATING, SCSTATUS_DIAPERS, SCSTATUS_SLEEP,
            SCSTATUS_MOOD, SCSTATUS_ACTIVITIES, SCSTATUS_MILESTONE, SCSTATUS_MESSAGE, SCSTATUS_PHOTO, SCSTATUS_DIARY, SCSTATUS_LOCATION, SCSTATUS_STARTSTOP, SCSTATUS_POTTY, SCSTATUS_CUP,
            SCSTATUS_TEMPERATURE, SCSTATUS_SICKNESS, SCSTATUS_DOCTORVISIT, SCSTATUS_MEDICINE, SCSTATUS_VACCINE, SCSTATUS_WEIGHT, SCSTATUS_HEIGHT, SCSTATUS_HEADSIZE, SCSTATUS_DOCUMENT};


	public static final int SCSTATUS_NROFCATEGORIES = 13;

	/**
	 * startDate is the day stamp and startTime the time value that getStartTime combines through
	 * BCTimeStamp, and that BCDateUtils turns back into a Date.
	 */
	public long startDate;
	public long startTime;
	/**
	 * localId identifies an entry created on the device (see generateNewLocalId), while statusId
	 * stays 0 until a server id is known; photoGetImageUrl and getJSONObject branch on statusId
	 * being 0.
	 */
	public long localId;
	public long statusId;
	public long kidId;
	public int category;
	public String text;
	public long postedById;
	/**
	 * params holds several values read by index through BCUtils.getSubParam; what each index means
	 * depends on the category, as the drink, pump and nursing accessors show.
	 */
	public String params;
	public String notes;
	public long photoId;
	public long realTimePosted;
	/**
	 * When set, endTime wins over startTime plus duration in getEndTime.
	 */
	public Date endTime;
	public int duration;			// in minutes
	/**
	 * Sent as "nf" only when true.
	 */
	public boolean notFirstSent;
	public long staffId;
	public long na;

	/**
	 * Written to JSON only when positive, and kept by serialization only from format version 5 on.
	 */
	public long roomIn;
	public long roomOut;
	public long ccid;

	/**
	 * realTimePosted is stamped from the device clock at creation; setFromJSON overwrites it from
	 * "Ptm".
	 */
	public BCStatus(long theKidId) {
		kidId = theKidId;
		notFirstSent = false;
		realTimePosted = BCDateUtils.getTimeTimeStampFromDate(new Date());
	}
	/**
	 * A ParseException from the end-time string is printed and swallowed. na, roomIn, roomOut and
	 * ccid are assigned after that parse, so they then keep their defaults. kidId is never read
	 * from JSON here.
	 */
	public BCStatus(JSONObject jsobj) {
		try {
			setFromJSON(jsobj);
		} catch (ParseException e) {
			e.printStackTrace();
		}
	}
	/**
	 * Writes the fields in a fixed order after a format version. readObject must read them in
	 * exactly the same order, and any added field needs a higher version number and a guarded
	 * read.
	 */
	private void writeObject(ObjectOutputStream out) throws IOException {
		// serialization format version
		out.writeLong(5);
		out.writeLong(statusId);
		out.writeLong(localId);
		out.writeLong(kidId);
		out.writeInt(category);
		out.writeObject(text);
		out.writeObject(params);
		out.writeObject(notes);
		out.writeLong(realTimePosted);
		out.writeLong(startDate);
		out.writeLong(startTime);
		out.writeObject(endTime);
		out.writeLong(postedById);
		out.writeLong(photoId);
		out.writeInt(duration);
		out.writeBoolean(notFirstSent);
		out.writeLong(staffId);
		out.writeLong(na);

		out.writeLong(roomIn);
		out.writeLong(roomOut);
		out.writeLong(ccid);

	}
	/**
	 * Reads streams from every format version written so far: version 1 stored category as a long,
	 * staffId appears from version 3, na from 4, and the room and ccid fields from 5. Fields
	 * missing from older streams fall back to 0.
	 */
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		long version = in.readLong();
		statusId = in.readLong();
		localId = in.readLong();
		kidId = in.readLong();
		category = version == 1 ? (int)in.readLong() : in.readInt();
		text = (String)in.readObject();
		params = (String)in.readObject();
		notes = (String)in.readObject();
		realTimePosted = in.readLong();
		startDate = in.readLong();
		startTime = in.readLong();
		endTime = (Date)in.readObject();
		postedById = in.readLong();
		photoId = in.readLong();
		duration = in.readInt();
		notFirstSent = in.readBoolean();
		staffId = version > 2 ? in.readLong() : 0;
		na = version > 3 ? in.readLong() : 0;
		if (version > 4) {
			roomIn = in.readLong();
			roomOut = in.readLong();
			ccid = in.readLong();
		}
	}
	/**
	 * JSON keys shared with callers; setFromJSON and getJSONObject use literal keys for the other
	 * fields.
	 */
	public static final String JSONPARAM_id = "Id";
	public static final String JSONPARAM_category = "Cat";
	public static final String JSONPARAM_date = "Pdt";
	public static final String JSONPARAM_startTime = "Utm";
	public static final String JSONPARAM_endTime = "e";
	public static final String JSONPARAM_localId = "lId";
	public static final String JSONPARAM_staffId = "s";
	public static final String JSONPARAM_statusServerTimeInMs = "ms";

	/**
	 * Missing keys yield 0 or null, so a partial object still loads; the text fields use optString
	 * with a null fallback, so an absent key stays null.
	 */
	public void setFromJSON(JSONObject jsobj) throws ParseException {
		statusId = jsobj.optLong(JSONPARAM_id, 0);
		category = jsobj.optInt(JSONPARAM_category, 0);
		text = jsobj.optString("Txt", null);
		postedById = jsobj.optLong("By", 0);

		startDate = jsobj.optLong(JSONPARAM_date);
		realTimePosted = jsobj.optLong("Ptm");
		startTime = jsobj.optLong(JSONPARAM_startTime);
		params = jsobj.optString("p", null);
		notes = jsobj.optString("n", null);
		photoId = jsobj.optLong("Photo");
		duration = jsobj.optInt("d");
		localId = jsobj.optLong(JSONPARAM_localId);
		staffId = jsobj.optLong(JSONPARAM_staffId);
		// endTime is only assigned when "e" is present, so on a reused object a previous value
		// survives a JSON object without that key.
		String tmpDate = jsobj.optString(JSONPARAM_endTime, null);
		if (tmpDate != null) {
			// The format is created lazily and cached in a static field shared by all instances.
			if (parseDateFormat == null)
				parseDateFormat = new SimpleDateFormat(JSONPARAM_endTimeParseFormat);
			endTime = parseDateFormat.parse(tmpDate);
		}

        na = jsobj.optLong("na");
		roomIn = jsobj.optLong("uid_in");
		roomOut = jsobj.optLong("uid_out");
		ccid = jsobj.optLong("ccid");
	}


	/**
	 * Builds the JSON form: "Kid", "Cat", "Txt", "By", "Pdt", "Ptm", "Utm" and "isst" are always
	 * written, while the optional fields are left out when they are zero or null.
	 */
	public JSONObject getJSONObject() throws JSONException {
		JSONObject jsobj = new JSONObject();

		if (statusId != 0)
			jsobj.put("Id", statusId);
		jsobj.put("Kid", kidId);
		jsobj.put("Cat", category);
		jsobj.put("Txt", text);
		jsobj.put("By", postedById);
		jsobj.put("Pdt", startDate);
		jsobj.put("Ptm", realTimePosted);
		jsobj.put("Utm", startTime);
		if (params != null)
			jsobj.put("p", params);
		if (notes != null)
			jsobj.put("n", notes);
		// For a photo the server id is sent in "Photo"; this check uses the exact code, not the
		// normalized block.
		if (category == SCSTATUS_PHOTO)
			jsobj.put("Photo", statusId);
		if (duration > 0)
			jsobj.put("d", duration);
		if (localId != 0)
			jsobj.put(JSONPARAM_localId, localId);
		if (staffId != 0)
			jsobj.put(JSONPARAM_staffId, staffId);
		if (endTime != null)
            jsobj.putOpt("e", new SimpleDateFormat("M/d/yyyy HH:mm").format(endTime));
		if (notFirstSent) {
			jsobj.put("nf", true);
		}
		jsobj.put("isst", true);

		if (roomIn > 0)
			jsobj.put("uid_in", roomIn);
		if (roomOut > 0)
			jsobj.put("uid_out", roomOut);
		if (ccid > 0)
			jsobj.put("ccid", ccid);

		return jsobj;
	}


	/**
	 * Integer division drops the variant: 353 / 50 = 7, and 7 * 50 = 350; 106 gives 100; 2200
	 * stays 2200.
	 */
	public static int normalizeCategory(int category) {
		return (category / 50) * 50;
	}

	public BCTimeStamp getStartTime() {
		return new BCTimeStamp(startDate, startTime);
	}
	/**
	 * The end is endTime if set, else the start plus duration minutes, else the start itself, so
	 * an entry with neither has zero length.
	 */
	public BCTimeStamp getEndTime() {
		if (endTime != null)
			return new BCTimeStamp(endTime);
		if (duration > 0) {
			Date dt = BCDateUtils.getDateWithDayTimeStamp(startDate, startTime);
			dt.setMinutes(dt.getMinutes() + duration);
			return new BCTimeStamp(dt);
		}
		
		return new BCTimeStamp(startDate, startTime);
	}
	/**
	 * BCPreferences.reportOnStartTime decides per category whether an entry belongs to its start
	 * or its end; getReportedDayTS applies the same choice to the day stamp alone.
	 */
	public BCTimeStamp getReportedDate() {
		return BCPreferences.reportOnStartTime(category) ? getStartTime() : getEndTime();
	}
	public long getReportedDayTS() {
		return BCPreferences.reportOnStartTime(category) ? startDate : getEndTime().getDateTS();
	}
	/**
	 * Splits an entry's active minutes between its start day and its end day. End minus start,
	 * less duration, counts as pause and is shared out in proportion to each day's wall-clock
	 * slice. Example: span 120 minutes and duration 100 give 20 minutes of pause; a 60-minute
	 * slice on the start day loses round(60*20/120) = 10 and returns 50, and the 60-minute slice
	 * on the end day also returns 50. Any day other than the start or end day returns 0.
	 */
	public int getDurationForDay(long dayTS) {
		if (duration == 0)
			return duration;
		
		BCTimeStamp dtStart = getStartTime();
		BCTimeStamp dtEnd = getEndTime();
		long totalDurationWithPauses = (dtEnd.getTimeInMillis() - dtStart.getTimeInMillis())/60000;
		long pausedDuration = totalDurationWithPauses - duration;
		// A duration longer than the span would give a negative pause; clamping it keeps slices
		// from growing.
		if (pausedDuration < 0)
			pausedDuration = 0;
		
		long dtStartTS = dtStart.getDateTS();
		long dtEndTS = dtEnd.getDateTS();
		
		if (dtStartTS == dayTS) {
			// Same-day entries keep their whole duration with no proration.
			if (dtStartTS == dtEndTS)
				return duration;
			
			// Builds the day's 2359 time value and adds one minute, giving the bound that the
			// start-day slice runs up to.
			Date dt = BCDateUtils.getDateWithDayTimeStamp(dayTS, 2359);
			dt.setMinutes(dt.getMinutes() + 1);
			int resultDuration = Math.round(((float)(dt.getTime() - dtStart.getDate().getTime())/60000));
			int resultPause = Math.round((float)(resultDuration * pausedDuration)/totalDurationWithPauses);
			// A pause larger than the slice leaves 0 instead of a negative count.
			resultDuration = resultDuration > resultPause ? resultDuration - resultPause : 0;
			return resultDuration;
		}

		if (dtEndTS == dayTS) {
			// The end-day slice runs from the day's 0 time value up to the end.
			Date dt = BCDateUtils.getDateWithDayTimeStamp(dayTS, 0);
			int resultDuration = Math.round(((float)(dtEnd.getDate().getTime() - dt.getTime())/60000));
			int resultPause = Math.round((float)(resultDuration * pausedDuration)/totalDurationWithPauses);
			resultDuration = resultDuration > resultPause ? resultDuration - resultPause : 0;
			return resultDuration;
		}
		
		return 0;
	}

	/**
	 * Lock object for both name maps; every read or write of s_dicUserNames and s_dicStaffNames in
	 * this class happens inside synchronized blocks on it.
	 */
	static final String s_synchronizer = "";
	static HashMap<Long, String> s_dicUserNames;
	/**
	 * Loads the map from the "UserNames" file on first use, or starts an empty one if nothing was
	 * read; callers hold s_synchronizer.
	 */
	private static Map<Long, String> getDicUserNames() {
		if (s_dicUserNames == null) {
			s_dicUserNames = (HashMap<Long, String>)BCUtils.readFromFile("UserNames");
			if (s_dicUserNames == null) {
				s_dicUserNames = new HashMap<Long, String>();
			}
		}

		return s_dicUserNames;
	}

	/**
	 * Looks up the poster's name. When staffId is set and known, the result becomes the staff
	 * name, the localized inRoom label and the poster's name. Returns null when the poster is
	 * unknown and no staff name applies.
	 */
	public String getPostedBy() {
		String ret;
		String staff;
		synchronized (s_synchronizer) {
			ret = getDicUserNames().get(postedById);
			if (staffId == 0)
				staff = null;
			else
				staff = getDicStaffNames().get(staffId);
		}
		if (staff != null)
			ret = staff + " " + BCUtils.getLabel(R.string.inRoom) + " " + ret;
		return ret;
	}

	/**
	 * Merges id and "Name" pairs into the cached user names and rewrites the file only if a name
	 * was added or changed. A malformed entry is logged and skipped without stopping the loop. A
	 * null or empty array returns before the cache is touched.
	 */
	public static void addUsers(JSONArray jsarr) {
		if (jsarr == null || jsarr.length() == 0)
			return;

		synchronized (s_synchronizer) {
			Map<Long, String> dicUserNames = getDicUserNames();
			boolean dirty = false;
			for (int i = 0; i < jsarr.length(); i++) {
				try {
					JSONObject jsobj = jsarr.getJSONObject(i);
					Long id = jsobj.getLong("Id");
					String newName = jsobj.getString("Name");
					String name = dicUserNames.get(id);
					if (name == null || !name.equals(newName)) {
						dicUserNames.put(id, newName);
						dirty = true;
					}
				} catch (JSONException e) {
					BCUtils.log(Level.SEVERE, "Exception when parsing users", e);
				}
			}
			if (dirty)
				BCUtils.writeToFile("UserNames", dicUserNames);
		}
	}


	static HashMap<Long, String> s_dicStaffNames;
	private static Map<Long, String> getDicStaffNames() {
		if (s_dicStaffNames == null) {
			s_dicStaffNames = (HashMap<Long, String>)BCUtils.readFromFile("StaffNames");
			if (s_dicStaffNames == null) {
				s_dicStaffNames = new HashMap<Long, String>();
			}
		}

		return s_dicStaffNames;
	}
	public static String getStafffName(long id) {
		synchronized (s_synchronizer) {
			return getDicStaffNames().get(id);
		}
	}

	/**
	 * Same merge as addUsers, except that the name key here is lowercase "name" and the file is
	 * "StaffNames".
	 */
	public static void addStaff(JSONArray jsarr) {
		if (jsarr == null || jsarr.length() == 0)
			return;

		synchronized (s_synchronizer) {
			Map<Long, String> dicStaffNames = getDicStaffNames();
			boolean dirty = false;
			for (int i = 0; i < jsarr.length(); i++) {
				try {
					JSONObject jsobj = jsarr.getJSONObject(i);
					Long id = jsobj.getLong("Id");
					String newName = jsobj.getString("name");
					String name = dicStaffNames.get(id);
					if (name == null || !name.equals(newName)) {
						dicStaffNames.put(id, newName);
						dirty = true;
					}
				} catch (JSONException e) {
					BCUtils.log(Level.SEVERE, "Exception when parsing staff", e);
				}
			}
			if (dirty)
				BCUtils.writeToFile("StaffNames", dicStaffNames);
		}
	}



	/**
	 * Resolves gender markers in localized text for the kid: the <e> and <o-a> markers in every
	 * language, then language-specific forms when BCPreferences.lg is ru or pl. A null kid or null
	 * text returns text unchanged.
	 */
	public static String replaceGenderString(String text, BCKid kid) {
		if (kid != null && text != null) {
			String ret = text.replace("<e>", kid.isBoy ? "" : "e");
			ret = ret.replace("<o-a>", kid.isBoy ? "o" : "a");
			// Longer patterns run before the shorter ones they contain: for a girl "ел(-ла)"
			// becomes "ла", whereas replacing "(-ла)" first would give "елла".
			if (BCPreferences.lg.equals("ru")) {
				ret = ret.replace("лен(-льна)", kid.isBoy ? "лен" : "льна");
				ret = ret.replace("ен(-на)", kid.isBoy ? "ен" : "на");
				ret = ret.replace("ый(-ая)", kid.isBoy ? "ый" : "ая");
				ret = ret.replace("ся(-ась)", kid.isBoy ? "ся" : "ась");
				ret = ret.replace("ел(-ла)", kid.isBoy ? "ел" : "ла");
				ret = ret.replace("(-а)", kid.isBoy ? "" : "а");
				ret = ret.replace("(-ла)", kid.isBoy ? "" : "ла");
			} else if (BCPreferences.lg.equals("pl")) {
				// Same ordering rule: for a girl "xy/a" becomes "xa" here, but replacing "/a"
				// first would leave "xya".
				ret = ret.replace("y/a", kid.isBoy ? "y" : "a");
				ret = ret.replace("/a", kid.isBoy ? "" : "a");
			}

			return ret;
		}

		return text;
	}

	/**
	 * Fills the localized name, possessive and me tags, then applies the gender markers. Both the
	 * his and her tags become the pronoun that matches the kid's gender. The me tag needs
	 * BCUser.getActiveUser() to be non-null. Returns text unchanged if the kid, its name or the
	 * text is null.
	 */
	public static String replaceTextForKid(String text, BCKid kid) {
		if (kid == null || text == null || kid.name == null)
			return text;

		String ret = text.replace("<" + BCUtils.getLabel(R.string.nameTag) + ">", kid.name);
		ret = ret.replace("<" + BCUtils.getLabel(R.string.his) + ">", BCUtils.getLabel(kid.isBoy ? R.string.his : R.string.her));
		ret = ret.replace("<" + BCUtils.getLabel(R.string.her) + ">", BCUtils.getLabel(kid.isBoy ? R.string.his : R.string.her));
		ret = ret.replace("<" + BCUtils.getLabel(R.string.meTag) + ">", BCUser.getActiveUser().name);

		return replaceGenderString(ret, kid);
	}

	/**
	 * Substitutes the localized hour and time tags, then the gender markers; any null argument
	 * returns text as given.
	 */
	public static String replaceTimeTextForKid(String text, String hourText, String timeText, BCKid kid) {
		if (kid == null || text == null || kid == null || timeText == null || hourText == null)
			return text;

		String ret = text.replace("<" + BCUtils.getLabel(R.string.hourTag) + ">", hourText);
		ret = ret.replace("<" + BCUtils.getLabel(R.string.timeTag) + ">", timeText);

		return replaceGenderString(ret, kid);
	}


	/**
	 * Maps an exact base code to a drawable resource. Any code not listed, including a variant
	 * such as 353, yields the bib drawable, so callers normalize first, as getIcon does.
	 */
	public static int getDrawableId(int cat) {
		int resId = R.drawable.bib;
		switch (cat) {
		case 300:
			resId = R.drawable.bib;
			break;
		case 350:
			resId = R.drawable.nursing;
			break;
		case 2200:
			resId = R.drawable.pump;
			break;
		case 200:
			resId = R.drawable.eat;
			break;
		case 400:
			resId = R.drawable.diapers;
			break;
		case 500:
			resId = R.drawable.sleep;
			break;
		case 600:
			resId = R.drawable.mood;
			break;
		case 700:
			resId = R.drawable.toys;
			break;
		case 1300:
			resId = R.drawable.milestone;
			break;

		case 1100:
			resId = R.drawable.msg;
			break;

		case 1000:
			resId = R.drawable.camera;
			break;

		case 2600:
			resId = R.drawable.diary;
			break;

		case 900:
			resId = R.drawable.map2;
			break;

		case 100:
			resId = R.drawable.home;
			break;

		case 2500:
			resId = R.drawable.potty;
			break;

		case 2700:
			resId = R.drawable.cup;
			break;

		case 1200:
			resId = R.drawable.phone;
			break;

		case 1400:
			resId = R.drawable.sickness;
			break;

		case 2000:
			resId = R.drawable.rdv;
			break;

		case 1500:
			resId = R.drawable.medicine;
			break;
		case 1600:
			resId = R.drawable.vaccine;
			break;
		case 1700:
			resId = R.drawable.scale;
			break;
		case 1800:
			resId = R.drawable.height;
			break;
		case 1900:
			resId = R.drawable.headsize;
			break;

			case 800:
				resId = R.drawable.temperature;
				break;

			case 2300:
				resId = R.drawable.doctor;
				break;

			case 2800:
				resId = R.drawable.doc;
				break;

			case 2900:
				resId = R.drawable.incident;
				break;
			case 3000:
				resId = R.drawable.need;
				break;

			case 3100:
				resId = R.drawable.behavior;
				break;

			case 3200:
				resId = R.drawable.assessment;
				break;
		}

		return resId;
	}
	/**
	 * Decoded icon bitmaps keyed by normalized category, filled on demand.
	 */
	static HashMap<Integer, Bitmap> s_mapIcons;
	public static Bitmap getIcon(int cat) {
		cat = normalizeCategory(cat);

		Bitmap ret = null;
		// On the first call the map is created and the lookup skipped, so the bitmap is decoded
		// and stored below.
		if (s_mapIcons == null) {
			s_mapIcons = new HashMap<Integer, Bitmap>();
		} else {
			ret = s_mapIcons.get(cat);
		}

		if (ret == null) {
			int resId = getDrawableId(cat);
			ret = BitmapFactory.decodeResource(BCApplication.getContext().getResources(), resId);
			s_mapIcons.put(cat, ret);
		}

		return ret;
	}
	/**
	 * Builds an absolute icon URL from the non-secured server URL, then images/, then a gif name
	 * chosen by normalized category; unknown categories get bib.gif.
	 */
	static public String getIconUrl(int cat) {
		cat = normalizeCategory(cat);
		String url = BCPreferences.getNonSecuredServerUrl() + "images/";

		switch (cat) {
		case 300:
			url += "bib.gif";
			break;
		case 350:
			url += "nursing.gif";
			break;
		case 2200:
			url += "pump.gif";
			break;
		case 200:
			url += "eat.gif";
			break;
		case 400:
			url += "diapers.gif";
			break;
		case 500:
			url += "sleep.gif";
			break;
		case 600:
			url += "mood.gif";
			break;
		case 700:
			url += "toys.gif";
			break;
		case 1300:
			url += "milestone.gif";
			break;

		case 1100:
			url += "msg.gif";
			break;

		case 1000:
			url += "camera.gif";
			break;

		case 2600:
			url += "diary.gif";
			break;

		case 900:
			url += "map2.gif";
			break;

		case 100:
			url += "home.gif";
			break;

		case 2500:
			url += "potty.gif";
			break;
		case 2700:
			url += "cup.gif";
			break;

		case 1200:
			url += "phone.gif";
			break;

		case 1400:
			url += "sickness.gif";
			break;

		case 2000:
			url += "rdv.gif";
			break;

		case 1500:
			url += "medicine.gif";
			break;

		case 1600:
			url += "vaccine.gif";
			break;

		case 1700:
			url += "scale.gif";
			break;

		case 1800:
			url += "height.gif";
			break;

		case 1900:
			url += "headsize.gif";
			break;

		case 800:
			url += "temperature.gif";
			break;

		case 2800:
			url += "doc.gif";
			break;
		case 2900:
			url += "incident.gif";
			break;

		case 3000:
			url += "need.gif";
			break;

		case 3100:
			url += "behavior.gif";
			break;
		case 3200:
			url += "assessment.gif";
			break;

		default:
			url += "bib.gif";
			break;
		}

		return url;
	}
	

	/**
	 * A custom label from CustomCategoryLabel takes precedence. Otherwise a localized built-in
	 * label is chosen, and codes without one yield an empty string rather than null.
	 */
	static public String getCategoryLabel(int iCat) {
		iCat = normalizeCategory(iCat);
		String ret = CustomCategoryLabel.getInstance().getCustomLabel(iCat);
		if (ret == null)
			switch(iCat) {
			case BCStatus.SCSTATUS_STARTSTOP:
				ret=BCUtils.getLabel(R.string.DropOff_PickUp);
				break;
			case BCStatus.SCSTATUS_DROPOFF:
				ret=BCUtils.getLabel(R.string.DropOff);
				break;
			case BCStatus.SCSTATUS_PICKUP:
				ret=BCUtils.getLabel(R.string.PickUp);
				break;
			case BCStatus.SCSTATUS_BIB:
				ret=BCUtils.getLabel(R.string.Bib);
				break;

			case BCStatus.SCSTATUS_NURSING:
				ret=BCUtils.getLabel(R.string.Nursing);
				break;
			case BCStatus.SCSTATUS_PUMPING:
				ret=BCUtils.getLabel(R.string.Pumping);
				break;

			case BCStatus.SCSTATUS_EATING:
				ret=BCUtils.getLabel(R.string.Solid);
				break;
			case BCStatus.SCSTATUS_FEED:
				ret=BCUtils.getLabel(R.string.Feed);
				break;
			case BCStatus.SCSTATUS_CUP:
				ret=BCUtils.getLabel(R.string.Cup);
				break;
			case BCStatus.SCSTATUS_DIAPERS:
				// The diaper label comes from BCPreferences rather than from a fixed string
				// resource.
				ret=BCPreferences.getDiaperLabel(true, false);
				break;

			case BCStatus.SCSTATUS_SLEEP:
				ret=BCUtils.getLabel(R.string.Sleep);
				break;
			case BCStatus.SCSTATUS_MOOD:
				ret=BCUtils.getLabel(R.string.Mood);
				break;
			case BCStatus.SCSTATUS_ACTIVITIES:
				ret=BCUtils.getLabel(R.string.Activity);
				break;
			case BCStatus.SCSTATUS_MILESTONE:
				ret=BCUtils.getLabel(R.string.Milestone);
				break;
			case BCStatus.SCSTATUS_WEIGHT:
				ret=BCUtils.getLabel(R.string.Weight);
				break;
			case BCStatus.SCSTATUS_HEIGHT:
				ret=BCUtils.getLabel(R.string.Height);
				break;
			case BCStatus.SCSTATUS_HEADSIZE:
				ret=BCUtils.getLabel(R.string.HeadSize);
				break;
			case BCStatus.SCSTATUS_TEMPERATURE:
				ret=BCUtils.getLabel(R.string.Temperature);
				break;

			case BCStatus.SCSTATUS_MESSAGE:
				ret=BCUtils.getLabel(R.string.Message);
				break;

			case BCStatus.SCSTATUS_CALL:
				ret=BCUtils.getLabel(R.string.Call);
				break;

			case BCStatus.SCSTATUS_PHOTO:
				ret=BCUtils.getLabel(R.string.Photo);
				break;

			case BCStatus.SCSTATUS_DIARY:
				ret=BCUtils.getLabel(R.string.diary);
				break;

			case BCStatus.SCSTATUS_LOCATION:
				ret=BCUtils.getLabel(R.string.MyLocation);
				break;

			case BCStatus.SCSTATUS_SICKNESS:
				ret=BCUtils.getLabel(R.string.Health);
				break;

			case BCStatus.SCSTATUS_DOCTORVISIT:
				ret=BCUtils.getLabel(R.string.DoctorVisit);
				break;

			case BCStatus.SCSTATUS_MEDICINE:
				ret=BCUtils.getLabel(R.string.Medicines);
				break;

			case BCStatus.SCSTATUS_VACCINE:
				ret=BCUtils.getLabel(R.string.Vaccines);
				break;

			case BCStatus.SCSTATUS_MEDICAL:
				ret=BCUtils.getLabel(R.string.Medical);
				break;

			case BCStatus.SCSTATUS_POTTY:
				ret=BCUtils.getLabel(R.string.Potty);
				break;

			case BCStatus.SCSTATUS_DOCUMENT:
				ret=BCUtils.getLabel(R.string.Document);
				break;

			case BCStatus.SCSTATUS_INCIDENT:
				ret=BCUtils.getLabel(R.string.Incident);
				break;

			case BCStatus.SCSTATUS_NEED:
				ret=BCUtils.getLabel(R.string.Need);
				break;
			case BCStatus.SCSTATUS_BEHAVIOR:
				ret=BCUtils.getLabel(R.string.Behavior);
				break;
			case BCStatus.SCSTATUS_ASSESSMENT:
				ret=BCUtils.getLabel(R.string.Assessment);
				break;

			default:
				ret="";
				break;
			}
		return ret;
	}
	/**
	 * Shared by setFromJSON and created there on first use.
	 */
	public static SimpleDateFormat parseDateFormat;
	public static final String JSONPARAM_endTimeParseFormat = "M/d/yyyy HH:mm";

	/**
	 * Photo and diary entries not yet on the server (statusId 0) point at a local file, e.g.
	 * localId 42 gives img42.jpg. Other photo and diary entries get a relative server command with
	 * thumb=0. Other categories return an empty string.
	 */
	public String photoGetImageUrl() {
		if (normalizeCategory(category) == SCSTATUS_PHOTO || normalizeCategory(category) == SCSTATUS_DIARY) {
			return statusId == 0 ? "img" + localId + ".jpg" : "GetCmd?cmd=PhotoGet&thumb=0&id=" + statusId;
		}

		return "";
	}
	/**
	 * Bib and cup entries keep the quantity in params index 0. Other codes carry the amount in the
	 * code itself. An offset under 20 above SCSTATUS_BIB gives 12 minus the offset (305 gives 7).
	 * A larger offset gives 31 minus the offset passed through BCUtils.OZ2ML (325 gives OZ2ML(6)).
	 */
	public double drinkGetQty() {
		if (category == SCSTATUS_BIB || category == SCSTATUS_CUP) {
			String param = BCUtils.getSubParam(0, params);
			return BCUtils.extractDouble(param);

		} 

		return category-SCSTATUS_BIB < 20 ? 12-(category-SCSTATUS_BIB) : BCUtils.OZ2ML(31-(category-SCSTATUS_BIB));
	}
	/**
	 * Unit is 0 when params index 1 is missing or is oz in any case, and 1 otherwise. Other codes
	 * use the same offset split as drinkGetQty: 0 below 20 and 1 from 20 on.
	 */
	public int drinkGetUnit()
	{
		if (category == SCSTATUS_BIB || category == SCSTATUS_CUP) {
			String strUnit = BCUtils.getSubParam(1, params);

			if (strUnit == null || strUnit.equalsIgnoreCase("oz")) {
				return 0;
			}
			return 1;
		} 

		return category-SCSTATUS_BIB < 20 ? 0 : 1;
	}

	/**
	 * Drink type is params index 2 for bib and cup; any other category returns the whole params
	 * string.
	 */
	public String drinkGetDrinkType()
	{
		if (category == SCSTATUS_BIB || category == SCSTATUS_CUP) {
			return BCUtils.getSubParam(2, params);
		} 

		return params;
	}

	/**
	 * Pump params by index: 0 is the quantity text, 1 the unit, 2 the side as an integer, 3 the
	 * label.
	 */
	public String pumpGetLabel()
	{
		return BCUtils.getSubParam(3, params);
	}

	public int pumpGetSide()
	{
		// Integer.parseInt throws NumberFormatException when index 2 is not numeric, and that
		// exception reaches the caller.
		return Integer.parseInt(BCUtils.getSubParam(2, params));
	}

	public int pumpGetUnit()
	{
		String strUnit = BCUtils.getSubParam(1, params);

		return strUnit == null || strUnit.equalsIgnoreCase("oz") ? 0 : 1;
	}

	public String pumpGetQty()
	{
		return BCUtils.getSubParam(0, params);
	}
	/**
	 * Returns the pump quantity as a number, or 0 if it can't be read. When BCUtils.extractDouble
	 * throws, the text before the first space is parsed instead, so "4.5 abc" can still give 4.5.
	 * Text with no space, or with a space at index 0, falls to 0.
	 */
	public double pumpGetQtyValue() {
		String sqty = pumpGetQty();
		try {
			return BCUtils.extractDouble(sqty);
		} catch (NumberFormatException e) {
			// fall back to the number before the first space
			int ind = sqty.indexOf(' ');
			if (ind > 0) {
				try {
					return Double.parseDouble(sqty.substring(0, ind));
				} catch (NumberFormatException e2) {}
			}
		}
		return 0;
	}

	/**
	 * Variant codes fix the side outright, and a plain nursing entry with empty params has no last
	 * side. Otherwise params index 0 decides, a positive value meaning left. A non-numeric value
	 * is logged and treated as false.
	 */
	public boolean nursingIsLastLeft() {
		if (category == SCSTATUS_NURSING_R || category == SCSTATUS_NURSING_R_0)
			return false;

		if (category == SCSTATUS_NURSING_L || category == SCSTATUS_NURSING_L_0)
			return true;

		if (category == SCSTATUS_NURSING && (params == null || params.length() == 0))
			return false;

		try {
			return Integer.parseInt(BCUtils.getSubParam(0, params)) > 0;
		} catch (NumberFormatException ex) {
			BCUtils.log(Level.SEVERE, "Exception when parsing number, ignored", ex);
		}

		return false;
	}
	/**
	 * Mirror of nursingIsLastLeft: index 0 at or below zero means right. For parsable params
	 * exactly one of the two returns true, while empty params make both false.
	 */
	public boolean nursingIsLastRight() {
		if (category == SCSTATUS_NURSING_R || category == SCSTATUS_NURSING_R_0)
			return true;

		if (category == SCSTATUS_NURSING_L || category == SCSTATUS_NURSING_L_0)
			return false;

		if (category == SCSTATUS_NURSING && (params == null || params.length() == 0))
			return false;

		try {
			return Integer.parseInt(BCUtils.getSubParam(0, params)) <= 0;
		} catch (NumberFormatException ex) {
			BCUtils.log(Level.SEVERE, "Exception when parsing number, ignored", ex);
		}

		return false;
	}
	/**
	 * Left minutes are the whole duration for left variants and 0 for right ones. A plain entry
	 * with empty params gets half of duration by integer division (15 gives 7). Otherwise the
	 * value is params index 1, or 0 when it can't be parsed.
	 */
	public long nursingGetLeftDurationInMn() {
		if (category == SCSTATUS_NURSING_R || category == SCSTATUS_NURSING_R_0)
			return 0;

		if (category == SCSTATUS_NURSING_L || category == SCSTATUS_NURSING_L_0)
			return duration;

		if (category == SCSTATUS_NURSING && (params == null || params.length() == 0))
			return duration/2;

		try {
			return Integer.parseInt(BCUtils.getSubParam(1, params));
		} catch (NumberFormatException ex) {
			BCUtils.log(Level.SEVERE, "Exception when parsing number, ignored", ex);
		}

		return 0;
	}
	/**
	 * Same rules as the left side, using params index 2; with empty params both halves drop the
	 * odd minute, so 15 gives 7 and 7.
	 */
	public long nursingGetRightDurationInMn() {
		if (category == SCSTATUS_NURSING_R || category == SCSTATUS_NURSING_R_0)
			return duration;

		if (category == SCSTATUS_NURSING_L || category == SCSTATUS_NURSING_L_0)
			return 0;

		if (category == SCSTATUS_NURSING && (params == null || params.length() == 0))
			return duration/2;

		try {
			return Integer.parseInt(BCUtils.getSubParam(2, params));
		} catch (NumberFormatException ex) {
			BCUtils.log(Level.SEVERE, "Exception when parsing number, ignored", ex);
		}

		 return 0;
	}

	/**
	 * State for generateNewLocalId, kept across calls in static fields.
	 */
	static long referenceDateInMs = 0;
	static long lastGeneratedId = 0;
	/**
	 * Ids are milliseconds elapsed since a fixed reference date. Each id is bumped past the last
	 * one, so repeated calls within one millisecond, or after the clock steps back, still rise. If
	 * the clock gives 1000 and the last id was 1000, 1001 is returned.
	 */
	public static long generateNewLocalId()
	{
		if (referenceDateInMs == 0)
			referenceDateInMs = new Date(110, 2, 16, 0, 0, 0).getTime();

		long newId = new Date().getTime() - referenceDateInMs;
		if (newId <= lastGeneratedId)
			newId = lastGeneratedId + 1;

		lastGeneratedId = newId;
		return newId;
	}

	public boolean hasPhoto() {
		int nCat = normalizeCategory(category);
		if (nCat == SCSTATUS_PHOTO)
			return true;

		// Codes 1010 and 1020 normalize to SCSTATUS_PHOTO above. Diary entries count only with the
		// exact code and a params string whose first character is '1'.
		if (category == BCStatus.SCSTATUS_DIARY && params != null && params.length() > 0) {
			return params.charAt(0) == '1';
		}

		return false;
	}

	/**
	 * In Russian, when a reminder is being set, the listed categories get dedicated reminder
	 * strings. Everything else, and every other language, falls back to the category label. Eating
	 * is the exception: it always uses the solid-food reminder string.
	 */
	public static String getReminderTextForKey(int param, boolean settingReminder) {
		String ret = null;
		param = normalizeCategory(param);
		if (settingReminder && BCPreferences.lg.equalsIgnoreCase("ru")) {
			if (param == SCSTATUS_STARTSTOP) {
				ret = BCUtils.getLabel(R.string.ReminderPickup);
			} else if (param == SCSTATUS_BIB) {
				ret = BCUtils.getLabel(R.string.ReminderBootle);
			} else if (param == SCSTATUS_NURSING) {
				ret = BCUtils.getLabel(R.string.ReminderNursing);
			} else if (param == SCSTATUS_EATING) {
				ret = BCUtils.getLabel(R.string.ReminderSolidFood);
			} else if (param == SCSTATUS_SLEEP) {
				ret = BCUtils.getLabel(R.string.ReminderSleep);
			} else if (param == SCSTATUS_SICKNESS) {
				ret = BCUtils.getLabel(R.string.ReminderSickness);
			} else if (param == SCSTATUS_MEDICINE) {
				ret = BCUtils.getLabel(R.string.ReminderMedicine);
			} else if (param == SCSTATUS_DIAPERS) {
				ret = BCUtils.getLabel(R.string.ReminderDiapers);
			} else if (param == SCSTATUS_TEMPERATURE) {
				ret = BCUtils.getLabel(R.string.ReminderTemperature);
			} else if (param == SCSTATUS_MESSAGE) {
				ret = BCUtils.getLabel(R.string.ReminderMessage);
			} else if (param == SCSTATUS_POTTY) {
				ret = BCUtils.getLabel(R.string.ReminderPotty);
			} else if (param == SCSTATUS_ACTIVITIES) {
				ret = BCUtils.getLabel(R.string.ReminderActivities);
			} else if (param == SCSTATUS_PUMPING) {
				ret = BCUtils.getLabel(R.string.ReminderPumping);
			} else if (param == SCSTATUS_CUP) {
				ret = BCUtils.getLabel(R.string.ReminderCup);
			}
		}

		if (ret == null) {
			if (param == SCSTATUS_EATING) {
				ret = BCUtils.getLabel(R.string.ReminderSolidFood);
			} else {
				ret = BCStatus.getCategoryLabel(param);
			}
		}

		return ret;
	}

	/**
	 * Equality rests on statusId alone, so any two entries without a server id (0) compare equal
	 * whatever their other fields hold.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		BCStatus other = (BCStatus) obj;
		if (statusId != other.statusId)
			return false;
		return true;
	}

	/**
	 * Returns a new array holding the source values, then the incident, need and behavior codes
	 * and then the assessment code. Each group is added only when its feature is available and a
	 * user is active. For user type 10, or a non-empty getSub(), the codes are added as they are;
	 * otherwise they are negated, e.g. -2900 for incidents.
	 */
	public static int[] getAllCategoriesWithNew(int[] source) {
		final ArrayList<Integer> listStatus = new ArrayList<Integer>(Arrays.asList(ArrayUtils.toObject(source)));

		if (BCPreferences.isNewCategoriesFeatureAvailable() && BCUser.getActiveUser() != null) {
			if (BCUser.getActiveUser().userType == 10 || !"".equals(BCUser.getActiveUser().getSub())) {
				listStatus.add(SCSTATUS_INCIDENT);
				listStatus.add(SCSTATUS_NEED);
				listStatus.add(SCSTATUS_BEHAVIOR);
			} else {
				listStatus.add(-SCSTATUS_INCIDENT);
				listStatus.add(-SCSTATUS_NEED);
				listStatus.add(-SCSTATUS_BEHAVIOR);
			}
		}

		if (BCPreferences.isAssessmentFeatureAvailable() && BCUser.getActiveUser() != null) {
			if (BCUser.getActiveUser().userType == 10 || !"".equals(BCUser.getActiveUser().getSub())) {
				listStatus.add(SCSTATUS_ASSESSMENT);
			} else {
				listStatus.add(-SCSTATUS_ASSESSMENT);
			}
		}

		return ArrayUtils.toPrimitive(listStatus.toArray(new Integer[listStatus.size()]));
	}
}
