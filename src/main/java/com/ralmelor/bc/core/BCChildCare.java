/*
 * Holds one child care centre's settings, its rooms and a map of kid objects, filled from JSON by
 * setFromJSON and stored through custom serialization. Centre-owned rooms keep only kid ids and
 * resolve them through the kids map. The stream begins with a version number. readObject reads
 * each later field only when that version is high enough. For streams older than version 5 it
 * rebuilds the map from lists the rooms kept while reading. The em object drives the summary email
 * getters.
 */
package com.ralmelor.bc.core;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BCChildCare implements Serializable {

	/**
	 * These are the values of the "type" entry in em; isSendSummary treats any value above
	 * SENDEMAIL_MANUAL as sending enabled.
	 */
	public final static int SENDEMAIL_MANUAL = 0;
	public final static int SENDEMAIL_ONPICKUP = 1;
	public final static int SENDEMAIL_ONHOUR = 2;
	
	private static final long serialVersionUID = 0L;
	/**
	 * writeObject writes this first and readObject compares it to decide which fields the stream
	 * holds; raise it when appending a field to both methods.
	 */
	private static final long version = 5L; 

	public long ccId;
	public String name;
	public ArrayList<BCChildCareRoomInfo> rooms;
	/**
	 * Keyed by kidId; rooms owned by this centre store ids and look them up here through
	 * BCChildCareRoomInfo.getKid.
	 */
	public HashMap<Long,BCKid> kids = new HashMap<Long,BCKid>();

	private boolean admin;
	private JSONObject em; // = {"type": 0, "at": hour, "who": 0"};
	private boolean notDeployed;
	private boolean photoApproval;
	
	public void setFromJSON(JSONObject jsobj) throws JSONException {
		JSONArray jsarr;
		int len;
		
		ccId = jsobj.optLong("ccId");
		name = jsobj.optString("Name");
		admin = jsobj.optBoolean("admin");

        // When "Rooms" is absent the previous rooms list is kept, not cleared.
        jsarr = jsobj.optJSONArray("Rooms");
        if(jsarr!=null)
        {
        	len=jsarr.length();
        	rooms = new ArrayList<BCChildCareRoomInfo>(len);
        	
        	for(int i=0;i<len;++i)
        	{
        		BCChildCareRoomInfo st = new BCChildCareRoomInfo(this);
        		st.setFromJSON(jsarr.getJSONObject(i));
        		rooms.add(st);
        	}
        }
        
        em = jsobj.optJSONObject("em");
        // True only when deployedFlag is present and equals 1; getInt throws JSONException if the
        // value is not a number.
        notDeployed = jsobj.has("deployedFlag") ? jsobj.getInt("deployedFlag") == 1 : false;
        photoApproval = jsobj.optBoolean("photoApproval");
	}
	
    private void writeObject(ObjectOutputStream out) throws IOException {
    	// Field order here must match readObject exactly, since no default serialization is used.
    	out.writeLong(version); 
    	out.writeLong(ccId); 
    	out.writeObject(name);
    	out.writeObject(rooms);
    	out.writeBoolean(admin);
    	out.writeObject(em == null ? null : em.toString());
    	out.writeBoolean(notDeployed);
    	out.writeBoolean(photoApproval);
    	out.writeObject(kids);
    }	
    
    @SuppressWarnings("unchecked")
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
    	long tmpVersion = in.readLong();
    	ccId=in.readLong();    	
        name = (String)in.readObject();
        rooms = (ArrayList<BCChildCareRoomInfo>)in.readObject();
        // The owner link is not written, so it is restored here for kid lookups.
        if(rooms!=null) for(BCChildCareRoomInfo room : rooms) room.cc_owner=this;
        
        if(tmpVersion > 0){
            admin = in.readBoolean();
        }
        
        if(tmpVersion > 1) {
            String tmp = (String)in.readObject();
            try {
                em = tmp == null ? null : new JSONObject(tmp);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        if(tmpVersion > 2) {
        	notDeployed = in.readBoolean();
        }

        if(tmpVersion > 3) {
            photoApproval = in.readBoolean();
        }
        
        // Example: a version 3 stream has admin, em and notDeployed but no photoApproval or kids,
        // so kids is rebuilt from the BCKid lists each room read during its own upgrade.
        if(tmpVersion > 4) {
        	kids = (HashMap<Long,BCKid>)in.readObject();
        } else {
        	// older versions stored the kids inside each room
        	kids = new HashMap<Long,BCKid>();
        	if(rooms!=null) for(BCChildCareRoomInfo room : rooms) {
        		for(BCKid k : room.tmpKidsListForUpgrade) {
        			kids.put(k.kidId,k);
        		}
        		for(BCKid k : room.tmpInactiveKidsListForUpgrade) {
        			kids.put(k.kidId,k);
        		}
        		// Cleared once copied so the rooms hold ids only.
        		room.tmpKidsListForUpgrade = null;
        		room.tmpInactiveKidsListForUpgrade = null;
        	}
        }
    }

	public boolean isAdmin() {
		return admin;
	}


	public void setAdmin(boolean admin) {
		this.admin = admin;
	}


	public boolean isSendSummary() {
		boolean sendSummary = false;
		try {
			// A missing or non-numeric "type" throws and leaves the result false.
			sendSummary = em != null && em.getInt("type") > 0;
		} catch (JSONException e) {
		}
		return sendSummary;
	}

	public boolean isSendSummaryOnPickup() {
		try {
			return em != null && em.getInt("type") == SENDEMAIL_ONPICKUP;
		} catch (JSONException e) {
		}
		return true;
	}

	public int getSendSummaryTime() {
		try {
			// Example: {"type":2,"at":17} returns 17, while {"type":1,"at":17} returns -1 because
			// the hour applies only to SENDEMAIL_ONHOUR.
			if(em != null && em.getInt("type") == SENDEMAIL_ONHOUR) {
				return em.getInt("at");
			}
		} catch (JSONException e) {
		}
		return -1;
	}
	
	public int getSendSummaryWho() {
		try {
			// Returns 0 when em is null or has no numeric "who" entry.
			return em != null ? em.getInt("who") : 0;
		} catch (JSONException e) {
		}
		return 0;
	}

	public boolean isNotDeployed() {
		return notDeployed;
	}

	public boolean isPhotoApproval() {
		return photoApproval;
	}

}
