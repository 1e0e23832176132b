/*
 * Represents one staff member of a centre, filled from JSON and stored through custom
 * serialization with a version number. setFromJSON resolves the member's room list through
 * initRooms against the BCChildCare passed in, so that centre's rooms must already be set. The
 * room objects themselves are written inside the staff member's stream.
 */
package com.ralmelor.bc.core;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class BCChildCareStaff implements Serializable {
	
	private static final long serialVersionUID = 0L;
	private static final long version = 1L;

	public long id;
	public String name;
	public String info;
	public long photoId;
	public int photoIndex;
	public BCStatus lastStatus;
	public List<BCChildCareRoomInfo> rooms;
	
	public void setFromJSON(JSONObject jsobj, BCChildCare cc) throws JSONException {
		id = jsobj.optLong("Id");
		name = jsobj.optString("name");
		
		info = jsobj.optString("info");
		photoId = jsobj.optLong("Photo");
		photoIndex = jsobj.optInt("PhotoInd");
		
		// lastStatus is replaced only when present, so an earlier value survives JSON without it.
		if(jsobj.has("lastStatus")) lastStatus = new BCStatus(jsobj.getJSONObject("lastStatus"));
		
		// optString with a null default gives null when "rooms" is missing, and initRooms treats
		// that as all rooms.
		rooms = initRooms(jsobj.optString("rooms", null), cc);
	}
	
    private void writeObject(ObjectOutputStream out) throws IOException {
    	out.writeLong(version); 
    	out.writeLong(id); 
    	out.writeObject(name);
    	out.writeObject(info);
    	out.writeLong(photoId);
    	out.writeInt(photoIndex);
    	out.writeObject(lastStatus);
    	out.writeObject(rooms); 
    }	
    
    @SuppressWarnings("unchecked")
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
    	long tmpVersion = in.readLong();
    	id=in.readLong();
        name=(String)in.readObject();
        info=(String)in.readObject();
        photoId=in.readLong();
        photoIndex = in.readInt();
        // Version 0 streams end after photoIndex, leaving lastStatus and rooms null.
        if(tmpVersion>0) {
            lastStatus= (BCStatus)in.readObject();
            rooms= (List<BCChildCareRoomInfo>)in.readObject();
        }
    }
    
	public String getPhotoUrl(boolean thumb) {
		// Example: photoId 5, photoIndex 2 and thumb true give
		// "GetCmd?cmd=PhotoGet&thumb=1&staff=5&index=2"; a photoId of 0 or less gives null.
		return (photoId > 0 && photoId>0) ? ("GetCmd?cmd=PhotoGet&thumb="+(thumb ? "1" : "0")+ "&staff="+photoId+"&index="+photoIndex) : null;
	}
	
	public BCStatus getLastStatus() {
		return lastStatus;
	}
	public void setLastStatus(BCStatus lastStatus) {
		this.lastStatus = lastStatus;
	}
	
	public List<BCChildCareRoomInfo> getRooms() {
		return rooms;
	}
	
	// srooms is a ';'-separated list of room ids; null or a leading '*' means all rooms
	public List<BCChildCareRoomInfo> initRooms(String srooms, BCChildCare cc) {
		List<BCChildCareRoomInfo> result;
		
		if(srooms==null || srooms.startsWith("*")) {
			// Copies the list so later changes to cc.rooms do not affect this result.
			result = new ArrayList<BCChildCareRoomInfo>(cc.rooms);
		} else {
			result = new ArrayList<BCChildCareRoomInfo>();
			HashMap<String,BCChildCareRoomInfo> mapOfRooms = new HashMap<String,BCChildCareRoomInfo>();
			for(BCChildCareRoomInfo aroom : cc.rooms) {
				// Rooms are matched by their userId written as a decimal string.
				mapOfRooms.put(Long.toString(aroom.userId), aroom);
			}
			String[] roomIds = srooms.split(";");
			// The result follows the order in srooms; unknown ids are dropped and a repeated id
			// adds the room twice. Example: "12;99" with rooms 12 and 34 gives only room 12.
			for(String aroomId : roomIds) {
				BCChildCareRoomInfo aroom = mapOfRooms.get(aroomId);
				if(aroom != null) result.add(aroom);
			}
		}
		return result;
	}
}
