package com.ralmelor.bc.core;

import com.ralmelor.bc.app.BCPreferences;
import com.ralmelor.bc.app.BCSynchronizer;
import com.ralmelor.bc.utils.BCUtils;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Bc user that contains kids and childcare information.
 * 
 */
public class BCUser implements Serializable {

	/**
	 * Kept fixed so older files still load. Format changes are tracked by version and the checks
	 * in readObject instead.
	 */
	private static final long serialVersionUID = 8L;
	/**
	 * Written first in every file. readObject uses it to know which trailing fields are present.
	 */
	private static final long version = 13;
	private static final String PERSIST_FILE_NAME = "BCActiveUser"; // save to disk

	public static final int USERTYPE_PARENT = 1;
	public static final int USERTYPE_CHILDCARE = 2;
	public static final int USERTYPE_ROOM = 10;

	public static final int SENDEMAIL_MANUAL = 0;
	public static final int SENDEMAIL_ONPICKUP = 1;
	public static final int SENDEMAIL_ONHOUR = 2;

	private static BCUser s_activeUser = null;

	// persisted fields
	public long userId;
	public String name;
	public String email;
	public String phone;
	public String androidapid;
	public String notificationFlags;
	public int userType = 0;
	public BCChildCareRoomInfo roomInfo;
	public JSONArray contacts; // array for Contact
	/** childcare information. */
	private ArrayList<BCChildCare> ccl;
	/** list of all kids attach to this user. */
	public ArrayList<BCKid> kids = new ArrayList<BCKid>();
	/** list of disable kids attach to this User. */
    public ArrayList<BCKid> disableKids = new ArrayList<BCKid>();
    /** default last active kid. */
    private long activeKidId;
    /** default cc id. */
    public long ccId;
    /** default room id. */
    public long roomccid;
	ArrayList<Long> ccIds;
	private JSONObject em;
	private String sub;
	private String  hasEmFromCC;
	private boolean emDisable;
	private boolean bcAdmin;
	private boolean custoSynch;
	public JSONArray roomsAvailableToTeach;
	public long staffId;
	public long clccid;
	public JSONObject teacher;
	private boolean isTmp;

	/**
	 * return kids find by this kidId.
	 * @param kidId the kid Id to find
	 * @return kids find.
	 */
    public BCKid getKid(long kidId) {
    	return findKid(kidId);

    }

    /** get Disable kid with this kidId. */
    public BCKid getDisableKid(long kidId) {
		int index = getIndexOfDisabledKid(kidId);
		// getIndexOfDisabledKid returns -1 for an unknown id, so this gives null.
		if (index < 0 || index >= disableKids.size()) {
			return null;
		}
		return disableKids.get(index);
	}

    /** return index of Disabled kid. */
    public int getIndexOfDisabledKid(long kidId) {
		for(int i=0;i<disableKids.size();i++) {
			if (disableKids.get(i).kidId == kidId) {
				return i;
			}
		}
		return -1;
	}

    /** retrieve first childcare. */
    public BCChildCare getChildCare() {
		if(ccl == null || ccl.size() <= 0) return null;
		return ccl.get(0);
	}

    /** retrieve childcare with this ccid, or null. */
    public BCChildCare getChildCare(long ccid) {
		if(ccl != null) {
			for (BCChildCare care : ccl) {
				if(care.ccId == ccid) {
					return care;
				}
			}
		}
		return null;
	}

    /** Get the active user, loading it from disk if needed.
     * return active user or null */
	public static BCUser getActiveUser() {
		// A null result is not cached, so the file is read again on the next call.
		if (s_activeUser  == null) {
			// load active user from disk
        	s_activeUser = (BCUser) BCUtils.readFromFile(PERSIST_FILE_NAME);
		}
		return s_activeUser;
	}

	/** clean up active User and delete file PERSIST_FILE_NAME. */
	public static void clearActiveUser() {
		s_activeUser = null;
		BCUtils.deleteFile(PERSIST_FILE_NAME);
		// Also removes the stored credentials.
		BCPreferences.removeSettings("UserName");
		BCPreferences.removeSettings("Password");
	}

	/**
	 * Build a new active user from JSON, keeping the current active kid and
	 * the kid lists of rooms that still need a refresh, then save it.
	 */
	public static void setAndSaveActiveUser(JSONObject obj) throws JSONException {
		// Read before the new user replaces the old one, because setFromJSON resets activeKidId to
		// 0.
		BCKid kid = BCKid.getActiveKid();
		long kidId = kid == null ? 0 : kid.kidId;
		BCUser oldMe = getActiveUser();
		BCUser user = new BCUser();
		user.setFromJSON(obj);
		user.activeKidId = kidId;
		List<BCChildCare> ccs = user.getCcl();
		// Old room kid lists are carried over only when there is more than one childcare. findRoom
		// only searches admin childcares, so other rooms get nothing.
		if (ccs != null && ccs.size() > 1 && oldMe != null) {
			for (BCChildCare newcc : ccs) {
				if (newcc.rooms == null) {
					continue;
				}
				for (BCChildCareRoomInfo room : newcc.rooms) {
					if (!room.isNeedToRefreshKidList()) {
						continue;
					}
					// keep previously loaded kid lists until the room is refreshed
					BCChildCareRoomInfo oldRoom = oldMe.findRoom(room.userId);
					if (oldRoom != null && oldRoom.getKidIds() != null) {
						room.setKids(oldRoom.getKids());
					}
					if (oldRoom != null && oldRoom.getDisableKidIds() != null) {
						room.setDisableKids(oldRoom.getDisableKids());
					}
				}
			}
		}
		// Replaces the cached active user and writes it to disk.
		user.setActiveUser();
	}

	/**
	 * Set this user to respond to BCUser#getActiveUser().
	 * And put in persist file name BCUser#PERSIST_FILE_NAME
	 */
    public void setActiveUser() {
    	s_activeUser = this;
    	Save();
    }
    /**
     * Set JSONObject values to BCUser attributes.
     */
    public void setFromJSON(JSONObject jsobj) throws JSONException
    {
    	userId = jsobj.optLong("Id", 0);
    	name = jsobj.optString("Name", null);
    	email = jsobj.optString("Email", null);
    	phone = jsobj.optString("Phone", null);
    	androidapid = jsobj.optString("NotifToken", null);
    	notificationFlags = jsobj.optString("NotifFlags", null);
    	userType = jsobj.optInt("Ut");
    	ccId = jsobj.optLong("ccId", 0);
    	roomccid = jsobj.optLong("roomccid", 0);

    	// read kids attach to this User
    	kids.clear();
    	disableKids.clear();
    	JSONArray jsarr = jsobj.optJSONArray("myKids");
    	if (jsarr != null) {
    		for (int i = 0; i < jsarr.length(); i++) {
		        BCKid kid = new BCKid();
		        kid.setFromJSON(jsarr.getJSONObject(i));
		        //if only get disable kids, not add on kids list
		        if (kid.isDisable()) {
		        	// When the feature is off, disabled kids are dropped, not moved to kids.
		        	if (BCPreferences.isDisableKidFeatureAvailable()) {
		        		disableKids.add(kid);
		        	}			        	
		        } else {
			        kids.add(kid);
		        }
    		}
    	}

    	Comparator<BCKid> comparator = new Comparator<BCKid>() {
			@Override
			public int compare(BCKid object1, BCKid object2) {
				// A kid with no name compares equal to everything.
				if (object1 == null || object2 == null || object1.name == null || object2.name == null) {
					return 0;
				}
				return object1.name.compareToIgnoreCase(object2.name);
			}
		};
		// sort kids name.
	    Collections.sort(kids, comparator);
	    Collections.sort(disableKids, comparator);	    

    	activeKidId = 0;

    	contacts = jsobj.optJSONArray("Contacts");

		// ccIds, ccl and roomInfo are only assigned when their key is present. Otherwise they keep
		// their current values.
		JSONArray jsIds = jsobj.optJSONArray("cc");
		if(jsIds != null) {
			int len = jsIds.length();
			ccIds = new ArrayList<Long>(len);
			for(int i = 0; i < len; i++) {
				ccIds.add(jsIds.getLong(i));
			}
		}

		JSONArray jsccl = jsobj.optJSONArray("ccl");
		if(jsccl != null) {
			int len = jsccl.length();
			ccl = new ArrayList<BCChildCare>(len);
			for(int i = 0; i < len; i++) {
				JSONObject jscc = jsccl.getJSONObject(i);
				BCChildCare cc = new BCChildCare();
				cc.setFromJSON(jscc);
				ccl.add(cc);
			}
		}

		JSONObject jsCCr = jsobj.optJSONObject("ccr");
		if(jsCCr != null) {
			roomInfo = new BCChildCareRoomInfo(this);
	    	roomInfo.setFromJSON(jsCCr);
		} 

		em = jsobj.optJSONObject("em");
		sub = jsobj.optString("sub");
		hasEmFromCC = jsobj.optString("hasEmFromCC");
		emDisable = jsobj.optBoolean("emO");
		bcAdmin = jsobj.optBoolean("a");
		isTmp = jsobj.optBoolean("tmp");

		roomsAvailableToTeach = jsobj.optJSONArray("teach");
		staffId = jsobj.optLong("staffId");
		clccid = jsobj.optLong("clccid");
		teacher = jsobj.optJSONObject("teacher");

		custoSynch = jsobj.optBoolean("custoSynch");
		//sync time web with time device
				long serverSystemTime = jsobj.optLong("sys");
				// Stores device clock minus server clock in milliseconds. For example, a device
				// 1500 ms ahead gives 1500. A missing or zero value leaves the old difference.
				if (serverSystemTime != 0) {
					BCSynchronizer synch = BCSynchronizer.getSynchronizer();
					synch.diffTimeWithServer = System.currentTimeMillis() - serverSystemTime;
				}
		// Debug mode is only changed when the key is present.
		if(jsobj.has("debug")) {
			BCUtils.enableDebugMode(jsobj.optBoolean("debug"));
        }
    }

    /**
     * Find activeKid in kids list.
     */
    public BCKid getActiveKid()
    {
    	BCKid activeKid = findKid(activeKidId);
        // Falls back to the first enabled kid when the stored id is unknown or disabled. Returns
        // null when there are no enabled kids.
        if(activeKid == null || activeKid.isDisable()) {
        	activeKid = kids.size()>0 ? kids.get(0):null;
        }
    	return activeKid;
    }

    /**
     * change activeKid with this kidId
     * @param kidId id kid to find and put as activeKid.
     */
    public void setActiveKid(long kidId)
    {
    	long oldActiveKidId = activeKidId;
    	BCKid activeKid = findKid(kidId);
    	// An unknown id selects the first enabled kid, or 0 when the list is empty.
    	kidId = activeKid==null?(kids.size()>0?kids.get(0).kidId:0):kidId;
    	activeKidId = kidId;
    	if (oldActiveKidId != activeKidId) {
    		Save(); // save assume that user is active user
    	}
    }

    /**
     * Active kid  will be first enabled kid.
     */
    public void setFirstEnableActiveKid() {
    	long oldActiveKidId = activeKidId;
    	activeKidId = kids.size()>0?kids.get(0).kidId:0;
    	if (oldActiveKidId != activeKidId) {
    		Save(); // save assume that user is active user
    	}
    }

    public void setActiveKid(BCKid kid)
    {
    	// Clears the selection without saving.
    	if (kid == null) {
    		activeKidId = 0;
    		return;
    	}
    	long oldActiveKidId = activeKidId;
    	// Same fallback as setActiveKid(long): unknown kids give the first enabled kid or 0.
    	activeKidId = findKid(kid.kidId) != null ? kid.kidId : (kids.size()>0?kids.get(0).kidId:0);
    	if (oldActiveKidId != activeKidId) {
    		Save(); // save assume that user is active user
    	}
    }

    public int getIndexOfKid(long kidId)
    {
    	for(int i=0;i<kids.size();i++) {
			if(kids.get(i).kidId == kidId) return i;
		}
    	return -1;
    }

    public void setNextActiveKid()
    {
    	int index = getIndexOfKid(activeKidId);
    	// Wraps from the last kid to the first. An active id not in kids (index -1) also moves to
    	// the first kid.
    	if(index == kids.size()-1) index = -1;
    	setActiveKid(kids.get(index+1));
    }

	/**
	 * Serialize BCUser.
	 */
	private void writeObject(ObjectOutputStream out)
	throws IOException
	{
		out.writeLong(version);
		out.writeLong(userId);
    	out.writeObject(name);
    	out.writeObject(email);
    	out.writeObject(phone);
    	out.writeObject(kids);
    	out.writeLong(activeKidId);
    	out.writeObject(androidapid);
    	out.writeObject(notificationFlags);
    	out.writeInt(userType);
    	out.writeObject(ccIds);
    	out.writeObject(roomInfo);
    	out.writeObject(ccl);
    	// org.json objects are stored as strings and parsed back in readObject.
    	out.writeObject(contacts == null ? null : contacts.toString());
    	out.writeObject(disableKids);
    	out.writeObject(em == null ? null : em.toString());
    	out.writeObject(sub);
    	out.writeObject(hasEmFromCC);
    	out.writeBoolean(emDisable);
    	out.writeBoolean(bcAdmin);
    	out.writeObject(roomsAvailableToTeach==null?null:roomsAvailableToTeach.toString());
    	out.writeObject(teacher==null?null:teacher.toString());
    	out.writeLong(staffId);
    	out.writeBoolean(custoSynch);
    	out.writeLong(clccid);
    	out.writeBoolean(isTmp);
    	out.writeLong(ccId);
    	out.writeLong(roomccid);
	}

	/**
	 * Fields are read back in exactly the order writeObject wrote them. Files from older versions
	 * stop early, and the fields they lack keep Java defaults (0, false, null), because field
	 * initializers do not run during deserialization. A new field must be appended to both methods
	 * and version raised.
	 */
	private void readObject(ObjectInputStream in)
	throws IOException, ClassNotFoundException
	{
		String tmp;
		long tmpVersion = in.readLong();

		userId = in.readLong();
	   	name = (String) in.readObject();
	   	email = (String) in.readObject();
	   	phone = (String) in.readObject();
	   	kids = (ArrayList<BCKid>) in.readObject();
	   	activeKidId = in.readLong();
	   	androidapid = (String) in.readObject();
    	notificationFlags = (String) in.readObject();
	   	if(tmpVersion >= 2) {
	   		userType = in.readInt();
	   	}
	   	if(tmpVersion >= 3) {
	   		ccIds = (ArrayList<Long>) in.readObject();
	   		roomInfo = (BCChildCareRoomInfo) in.readObject();
	   		ccl = (ArrayList<BCChildCare>) in.readObject();
			if(roomInfo != null) {
	    		// Re-links the room to the user being read, as the constructor call in setFromJSON
	    		// does.
	    		roomInfo.u_owner = this;
	    	}
	   	}
	   	if (tmpVersion >= 4L) {
			tmp = (String) in.readObject();
			// A string that no longer parses leaves contacts null instead of failing the whole
			// load.
			try { contacts = (tmp == null ? null : new JSONArray(tmp)); } catch (JSONException e) { e.printStackTrace(); }
		}
		if (tmpVersion >= 5L) {
			// deserialize new field
			disableKids = (ArrayList<BCKid>) in.readObject();

		}
		if (tmpVersion >= 6L) {
			tmp = (String) in.readObject();
			try { em = (tmp == null ? null : new JSONObject(tmp)); } catch (JSONException e) { e.printStackTrace(); }
			sub = (String) in.readObject();
		}
		if (tmpVersion >= 7L) {
			hasEmFromCC = (String) in.readObject();
			emDisable = in.readBoolean();
		
		}
		if (tmpVersion >= 8L) {
			bcAdmin = in.readBoolean();
		}
		if (tmpVersion >= 9L) {
			String tmpa = (String) in.readObject();
			String tmpb = (String) in.readObject();
			try {
				roomsAvailableToTeach = (tmpa == null ? null : new JSONArray(tmpa));
				teacher = (tmpb == null ? null : new JSONObject(tmpb));
			}catch (JSONException e) { e.printStackTrace(); }
			staffId = in.readLong();
		}

		if(tmpVersion >= 10L) {
			custoSynch = in.readBoolean();
		}
		if(tmpVersion >= 11) {
			clccid = in.readLong();
		}
		if (tmpVersion >= 12L) {
			isTmp = in.readBoolean();
		}
		if(tmpVersion >= 13) {
			ccId = in.readLong();
			roomccid = in.readLong();
		}
	}

    public void Save() {
    	BCUtils.writeToFile(PERSIST_FILE_NAME, this);
    }

    /**
     * check if the notification is enable.
     * @param category notification category to test.
     * @return true if notification category is enable.
     */
    public boolean isNotificationEnabled(int category)
    {
    	boolean result = false;
    	if (notificationFlags != null) {
    		switch(category) {
			// A case remaps only once and then breaks. For example, 3200 becomes 1700 and reads
			// flag 17, while 1700 itself becomes 800 and reads flag 8. Keep this switch identical
			// to the one in enableNotification.
			case 3200:
				category = 1700;
				break;
			case 3100:
				category = 1600;
				break;
			case 3000:
				category = 1500;
				break;
			case 2900:
				category = 1400;
				break;
			case 2100:
			case 2000:
			case 1900:
			case 1800:
			case 1700:
			case 1600:
			case 1500:
			case 1400:
				// these categories share the flag of category 800
				category = 800;
				break;
			default:
				break;
			}
    		// The flag index is category / 100. For example, 500 reads character 5. An index
    		// outside the string, or null flags, gives false.
    		category = category / 100;
    		if ( category >= 0 && category < notificationFlags.length()) {
    			result = notificationFlags.charAt(category) == '1';
    		}
    	}
    	return result;
    }

    /**
     * Enable the notification for this category.
     * @param category category to enable
     * @param enabled enagle or disable
     */
    public void enableNotification(int category, boolean enabled) {
    	// Same remapping as isNotificationEnabled, so both methods address the same character.
    	switch(category) {
		case 3200:
			category = 1700;
			break;
		case 3100:
			category = 1600;
			break;
		case 3000:
			category = 1500;
			break;
		case 2900:
			category = 1400;
			break;
		case 2100:
		case 2000:
		case 1900:
		case 1800:
		case 1700:
		case 1600:
		case 1500:
		case 1400:
			// these categories share the flag of category 800
			category = 800;
			break;
		default:
			break;
		}
    	// Must be between 0 and the flag string length, or substring throws. An index equal to the
    	// length appends one character.
    	int index = category / 100;
    	
		if (notificationFlags == null) {
			// Default seeded on first change: flags 0 and 1 off, flags 2 to 17 on. With these
			// defaults, enabling 3200 rewrites the last character (index 17).
			notificationFlags = "001111111111111111";
		}
		String enable = enabled?"1":"0";
		String s = notificationFlags.substring(0, index) + enable;
		if(notificationFlags.length() > index+1) {
			s += notificationFlags.substring(index+1);
		}
		// Only updates memory. Nothing here calls Save.
		notificationFlags = s;
    }

    public boolean isAdminChildCare() {
       	// True if the user administers at least one childcare.
       	if(ccl != null && ccl.size()>0) {
       		for (BCChildCare cc : ccl) {
				if(cc.isAdmin()) {
					return true;
				}
			}
       	}
       	return false;
    }
    /**
     * get Name associate to this user. check if a teacher entry is not null.
     * @return name.
     */
    public String getNameForSettings() {
    	// A teacher entry takes precedence. A missing key gives an empty string, not the user's
    	// own value.
    	return teacher!=null?teacher.optString("Name"):name;
    }
    /**
     * get Email associate to this user. check if a teacher entry is not null.
     * @return Email.
     */
    public String getEmailForSettings()  {
    	return teacher!=null?teacher.optString("Email"):email;
    }
    /**
     * get Phone associate to this user. check if a teacher entry is not null.
     * @return Phone.
     */
    public String getPhoneForSettings()  {
    	return teacher!=null?teacher.optString("Phone"):phone;
    }
    /**
     * find a kid in kids or childcare kids.
     * @param kidId the Id of the kid to find.
     * @return a kid with his id or null.
     */
    public BCKid findKid(long kidId)
    {
    	// Search order: enabled kids, then disabled kids, then the kids of every childcare, the
    	// last only when the user administers at least one.
    	for (BCKid kid : kids) {
			if (kidId == kid.kidId) {
				return kid;
			}
		}
    	for (BCKid kid : disableKids) {
    		if (kidId == kid.kidId) {
				return kid;
			}
    	}
    	if(isAdminChildCare()) {
    		for (BCChildCare cc : getCcl()) {
				if(cc.kids != null) {
					BCKid kid = cc.kids.get(kidId);
					if(kid != null) {
						return kid;
					}
				}
			}
    	}
    	return null;
    }
    public ArrayList<BCChildCare> getCcl() {
		return ccl;
	}
	/**
	 * @param ccl the ccl to set
	 */
	public void setCcl(ArrayList<BCChildCare> ccl) {
		this.ccl = ccl;
	}
	/**
     * Update the kid lists of the matching room of an admin childcare.
     * @param newroom a room or teacher to match to this room.
     */
	public void updateRoom(BCUser newroom) {
		if(isAdminChildCare()) {
			 for (BCChildCare cc : getCcl()) {
				 if(cc == null || cc.rooms == null || cc.rooms.isEmpty()) {
					 continue;
				 }
				 if(cc.isAdmin()) {
					 for (BCChildCareRoomInfo r : cc.rooms) {
						 // Only the first matching room in an admin childcare is updated, then the
						 // user is saved and the search stops.
						 if(r.userId == newroom.userId) {
							 r.setKids(newroom.kids);
							 r.setDisableKids(newroom.disableKids);
							 //reset refresh flag
							 r.setNeedToRefreshKidList(false);
							 Save();
							 BCUtils.log(Level.INFO,"Update Room " + toString());
							 return;
						 }
					 }
				 }
			 }
		}
	}

	public BCChildCareRoomInfo findRoom(long roomId) {


		if(isAdminChildCare()) {
			 for (BCChildCare cc : getCcl()) {
				 if(cc == null || cc.rooms == null || cc.rooms.isEmpty()) {
					 continue;
				 }
				 if(cc.isAdmin()) {
					 for (BCChildCareRoomInfo r : cc.rooms) {
						 if(r.userId == roomId) {
							 return r;
						 }
					 }
				 }
			 }
		}
		return null;
	}
	/**
	 * retrieve the room list associated to this active user.
	 * @return list of room identify in this user in a ArrayList&lt;JSONObject&gt;.

	 */
	public ArrayList<JSONObject> getRoomList(long optionalCurrentccid) {
		ArrayList<JSONObject> listRooms = new ArrayList<JSONObject>();
		try {
			// Priority: the teach list, then rooms of the childcare given by optionalCurrentccid,
			// then rooms of the first childcare, then rooms of the active kid.
			if(roomsAvailableToTeach != null && roomsAvailableToTeach.length() > 0) {
				for(int i=0; i < roomsAvailableToTeach.length(); i++) {
					listRooms.add(roomsAvailableToTeach.getJSONObject(i));
				}
			} else {
				BCChildCare cc = null;
				if(optionalCurrentccid != 0) {
					for (BCChildCare acc : getCcl()) {
						if(acc.ccId == optionalCurrentccid) {
							cc = acc;
							break;
						}
					}
				}
				if(cc == null) {
					cc = getChildCare();
				}
				if(cc != null && cc.rooms != null && cc.rooms.size() > 0) {
					for(BCChildCareRoomInfo room:cc.rooms) {
						JSONObject roomJson = new JSONObject();
						roomJson.put("id", room.userId);
						roomJson.put("name", room.name);
						listRooms.add(roomJson);
					}
				} else if (getActiveKid() != null) {
					BCKid kid = getActiveKid();
					for(BCUser room:kid.getRooms()) {
						JSONObject roomJson = new JSONObject();
						roomJson.put("id", room.userId);
						roomJson.put("name", room.name);
						listRooms.add(roomJson);
					}
				}
			}
		} catch (JSONException e) {
			BCUtils.log(Level.SEVERE, "Exception when getting roomList", e);
		}

		return listRooms;
	}
	public boolean isSendSummary() {
		boolean result = false;
		try{
			// True for any type above SENDEMAIL_MANUAL, i.e. on pickup or on hour.
			result = em != null && em.getInt("type") > 0;
		} catch(JSONException e) {
			//do nothing
		}
		return result;
	}
	public boolean isSendSummaryOnPickup() {
		// With no settings, or when type cannot be read, summaries default to on pickup.
		boolean result = true;
		try{
			result = em == null || em.getInt("type") == BCUser.SENDEMAIL_ONPICKUP  ;
		} catch(JSONException e) {
			//do nothing
		}
		return result;
	}
	public int getSendSummaryTime() {
		// -1 unless the type is SENDEMAIL_ONHOUR.
		int result = -1;
		try {
			if(em!=null && em.getInt("type") == BCUser.SENDEMAIL_ONHOUR  ) {
				result = em.getInt("at");
			}
		} catch(JSONException e) {
			//do nothing
		}
		return result;
	}
	public int getSendSummaryWho() {
		int result = 0;
		if(em!=null) {
			try {
				result = em.getInt("who");
			} catch (JSONException e) {
				//do nothing
			}
		}
		return result;
	}
	public String getSub() {
		return sub;
	}
	public void setSub(String sub) {
		this.sub = sub;
	}
	public String getHasEmFromCC() {
		return hasEmFromCC;
	}
	public void setHasEmFromCC(String hasEmFromCC) {
		this.hasEmFromCC = hasEmFromCC;
	}
	public boolean isEmDisable() {
		return emDisable;
	}
	public void setEmDisable(boolean emDisable) {
		this.emDisable = emDisable;
	}
	public boolean isBCAdmin() {
		return bcAdmin;
	}
	public boolean hasChildcareNotDeployed() {
		if(getCcl() != null) {
    		for (BCChildCare cc : getCcl()) {
				if(cc.isNotDeployed()) {
					return true;
				}
			}
    	}
		return false;
	}
	public boolean isCustoSynch()
	{
		return custoSynch;
	}
	public void setCustoSynch(boolean custoSynch)
	{
		this.custoSynch = custoSynch;
	}
	public boolean isTmp()
	{
		return isTmp;
	}
}
