/*
 * Describes one room: its staff, its active and disabled kid ids, and a flag asking for the kid
 * list to be refreshed. setFromJSON fills it from JSON, and custom serialization stores it with a
 * version number. A room belongs to either a BCChildCare or a BCUser, and kid objects are looked
 * up through whichever owner is set, the centre first. For a centre-owned room, setFromJSON and
 * the setKids methods put each kid object into the centre's map, while the room keeps only ids,
 * sorted by kid name after parsing. Reading an older stream leaves BCKid lists in the tmp fields
 * for BCChildCare.readObject to collect.
 */
package com.ralmelor.bc.core;

import com.ralmelor.bc.utils.BCUtils;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.logging.Level;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BCChildCareRoomInfo implements Serializable {

	private static final long serialVersionUID = 0L;
	private static final long version = 4L;
	
	public String name;
	
	public long userId;
	public long ccId;
	public ArrayList<BCChildCareStaff> staff;
	
	/**
	 * Reset to 0 on every setFromJSON and changed through setActiveStaff.
	 */
	public long activeStaffId;
	
	/**
	 * Each constructor sets one of these owner fields; neither is written by writeObject.
	 */
	BCUser u_owner;
	BCChildCare cc_owner;
	
	private List<Long> kids;
    private List<Long> disableKids;
	private boolean needToRefreshKidList;
	
	/**
	 * The owner's id wins over the stored ccId, so a centre-owned room reports its centre's id.
	 */
	public long getCcId() {
		return (cc_owner!=null) ? cc_owner.ccId : ccId;
	}
	
	/**
	 * Returns null when neither owner is set or the owner has no kid with that id.
	 */
	BCKid getKid(long kidId) {
		return (cc_owner!=null) ? cc_owner.kids.get(kidId) : (u_owner!=null) ? u_owner.getKid(kidId) : null;
	}
	
	public BCChildCareRoomInfo(BCChildCare owner) {
		cc_owner = owner;
	}
	
	public BCChildCareRoomInfo(BCUser owner) {
		u_owner = owner;
	}
	
	public void setFromJSON(JSONObject jsobj) throws JSONException {
		JSONArray jsarr;
		int len;
		
		userId = jsobj.optLong("Id");
		if(userId==0L) {
			BCUtils.log(Level.INFO, "BCChildCareRoomInfo userId==0");
		}
		ccId = jsobj.optLong("ccId");
		name = jsobj.optString("Name");

        jsarr = jsobj.optJSONArray("Staff");
        if(jsarr!=null) {
        	len=jsarr.length();
        	staff = new ArrayList<BCChildCareStaff>(len);
        	
        	// Staff need the centre to resolve their room lists; a user-owned room finds it by the
        	// ccId just read.
        	BCChildCare care = (u_owner==null) ? cc_owner : u_owner.getChildCare(ccId);
        	
        	for(int i=0;i<len;++i) {
        		BCChildCareStaff st = new BCChildCareStaff();
        		st.setFromJSON(jsarr.getJSONObject(i), care);
        		staff.add(st);
        	}
        }
        
        needToRefreshKidList  = jsobj.optBoolean("rk");
        kids = new ArrayList<Long>();
        disableKids = new ArrayList<Long>();
        JSONArray jsonKid = jsobj.optJSONArray("myKids");
        if (jsonKid != null) {
            for (int i = 0; i < jsonKid.length(); ++i) {
                BCKid kid = new BCKid();
                kid.setFromJSON(jsonKid.getJSONObject(i));
                // A user-owned room stores only the id, so getKids returns this kid only if
                // BCUser.getKid can find it.
                if(cc_owner!=null) cc_owner.kids.put(kid.kidId,kid);
                // Each parsed kid goes into exactly one of the two id lists, chosen by isDisable.
                if (kid.isDisable()) {
                    disableKids.add(kid.kidId);
                } else {
                    kids.add(kid.kidId);
                }
            }
        }
        // sort kid ids by kid name, case-insensitive
        final Comparator<Long> comparator = new Comparator<Long>() {
            @Override
            public int compare(Long id1, Long id2) {
                // Null ids, unknown kids or null names compare as equal, leaving those entries unordered.
                int i = 0;
                if(id1 != null && id2 != null){
                    BCKid kid1 = getKid(id1);
                    BCKid kid2 = getKid(id2);
                    if(kid1 != null && kid2 != null && kid1.name != null && kid2.name != null) i = kid1.name.compareToIgnoreCase(kid2.name);
                }
                return i;
            }
        };
        // Sorting runs after all kids are registered so that getKid can supply their names.
        Collections.sort(kids, comparator);
        Collections.sort(disableKids, comparator);
		
		activeStaffId = 0L;
	}

	/**
	 * Filled only when reading a stream older than version 4, whose rooms stored BCKid objects
	 * directly; BCChildCare.readObject moves them into its kids map and nulls these fields.
	 */
	List<BCKid> tmpKidsListForUpgrade;
	List<BCKid> tmpInactiveKidsListForUpgrade;
	
    private void writeObject(ObjectOutputStream out) throws IOException {
    	out.writeLong(version); 
    	out.writeLong(userId); 
    	out.writeLong(ccId);
    	out.writeObject(name);
    	out.writeObject(staff);
    	out.writeObject(kids);
    	out.writeLong(activeStaffId);
    	out.writeObject(disableKids);
    	out.writeBoolean(needToRefreshKidList);
    }	
    
    @SuppressWarnings("unchecked")
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
    	long tmpVersion = in.readLong();
    	// Version 0 streams carry no userId, so it stays 0.
    	if(tmpVersion>0) userId=in.readLong();
    	ccId=in.readLong();
        name=(String)in.readObject();
        staff=(ArrayList<BCChildCareStaff>)in.readObject();
        if(tmpVersion >= 4L) {
        	kids = (ArrayList<Long>)in.readObject();
        } else {
        	// Before version 4 rooms stored whole BCKid objects; they are kept for the owner, and
        	// the id list is derived from them.
        	tmpKidsListForUpgrade = (ArrayList<BCKid>)in.readObject();
        	kids = new ArrayList<Long>();
        	for(BCKid k : tmpKidsListForUpgrade) {
        		kids.add(k.kidId);
        	}
        }
        
        activeStaffId = in.readLong();
        // Streams older than version 2 have no disabled list, leaving disableKids null, which
        // getDisableKids treats as empty.
        if(tmpVersion >= 2L) {
        	if(tmpVersion >= 4L) {
        		disableKids = (ArrayList<Long>)in.readObject();
        	} else {
        		tmpInactiveKidsListForUpgrade = (ArrayList<BCKid>)in.readObject();
        		disableKids = new ArrayList<Long>();
        		for(BCKid k : tmpInactiveKidsListForUpgrade) {
        			disableKids.add(k.kidId);
        		}
        	}
        }
        if(tmpVersion >= 3L) {
        	needToRefreshKidList = in.readBoolean();
        }        
    }
    
	public void setActiveStaff(long staffId)
	{
		// Saves the active user only on a real change, so picking the same staff again writes
		// nothing.
		if(staffId != activeStaffId)
		{
			activeStaffId = staffId;
			
			(BCUser.getActiveUser()).Save();
		}
	}	
	
	public List<BCKid> getKids() {
        ArrayList<BCKid> result = new ArrayList<BCKid>();
        // Ids whose kid cannot be resolved are skipped, so the result may be shorter than
        // getKidIds.
        for(Long kidId : kids) {
        	BCKid kid = getKid(kidId);
        	if(kid!=null) result.add(kid);
        }
		return result;
	}	

	public List<Long> getKidIds() {
		// Returns the field itself, so changes by callers alter this room's ids directly.
		return kids;
	}
	
	public void setKidIds(List<Long> kids) {
		this.kids = kids;
	}
	
	public void setKids(List<BCKid> newkids) {
		kids = new ArrayList<Long>();
		for(BCKid kid : newkids) {
			// Only a centre-owned room registers the kid objects; a user-owned room keeps just the
			// ids.
			if(cc_owner!=null) cc_owner.kids.put(kid.kidId,kid);
			kids.add(kid.kidId);
		}
	}
	
	public List<BCKid> getDisableKids() {
        ArrayList<BCKid> result = new ArrayList<BCKid>();
        if(disableKids == null) return result;
        for(Long kidId : disableKids) {
        	BCKid kid = getKid(kidId);
        	if(kid!=null) result.add(kid);
        }
		return result;
	}

	public List<Long> getDisableKidIds() {
		return disableKids;
	}
	
	public void setDisableKidIds(List<Long> disableKids) {
		this.disableKids = disableKids;
	}	

	public void setDisableKids(List<BCKid> newkids) {
		disableKids = new ArrayList<Long>();
		for(BCKid kid : newkids) {
			if(cc_owner!=null) cc_owner.kids.put(kid.kidId,kid);
			disableKids.add(kid.kidId);
		}
	}
	
	public boolean isNeedToRefreshKidList() {
		return needToRefreshKidList;
	}

	public void setNeedToRefreshKidList(boolean needToRefreshKidList) {
		this.needToRefreshKidList = needToRefreshKidList;
	}
}
