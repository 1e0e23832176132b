/*
 * Keeps one shared set of queues of local changes that are waiting for the server: status entries
 * to post, deletions, entries shared by several kids, customizations, and timer updates and
 * deletions. Each queue is a map that is rewritten to its own file after every change and read
 * back when the single instance is created. Adding a change usually ends in synchronize, which
 * calls synchronizeNow. synchronizeNow moves a bounded batch into the in-flight fields, builds the
 * request parameters and starts a BCConnectAsynchTask that reports back to synchQuerySuccess or
 * synchQueryFailed. Those callbacks clear the in-flight fields; success also removes the delivered
 * items from the queues and saves them. restartTimer picks the next delay and schedules
 * synchronize on an executor, and success starts another batch at once while work remains.
 */
package com.ralmelor.bc.app;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.ralmelor.bc.BCApplication;
import com.ralmelor.bc.R;
import com.ralmelor.bc.core.BCChildCareRoomInfo;
import com.ralmelor.bc.core.BCKid;
import com.ralmelor.bc.core.BCKidLocalInfo;
import com.ralmelor.bc.core.BCStatus;
import com.ralmelor.bc.core.BCUser;
import com.ralmelor.bc.ui.ChildMenuAbstractActivity;
import com.ralmelor.bc.ui.DashboardActivity;
import com.ralmelor.bc.ui.HomeActivity;
import com.ralmelor.bc.ui.enums.SynchTypeError;
import com.ralmelor.bc.utils.BCConnectAsynchTask;
import com.ralmelor.bc.utils.BCDateUtils;
import com.ralmelor.bc.utils.BCUtils;
import com.ralmelor.bc.utils.ConnectionDetectorUtils;
import com.ralmelor.bc.utils.CustomizationHelper;
import com.ralmelor.bc.widget.WidgetUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*
 * Queues local changes (entries, deletions, customizations and timers),
 * persists them to files and synchronizes them with the server.
 */

public class BCSynchronizer {
	
	/**
	 * Pending entries keyed by their local id, so adding an entry with the same local id replaces
	 * the queued one; synchQuerySuccess removes an entry only when its "lId" comes back in a
	 * successful batch.
	 */
	HashMap<Long, BCStatus> entriesToSend;
	/**
	 * Keys are either a positive local id mapped to the server status id, or the negated server id
	 * mapped to that id when there is no local id; synchronizeNow uses the sign of the key to pick
	 * the JSON form.
	 */
	HashMap<Long, Long>		entriesToDelete; 
	/**
	 * Maps a local id to a comma-terminated list of kid ids such as "3,7,9,"; the entry itself is
	 * also queued in entriesToSend.
	 */
	HashMap<Long, String>   entriesForMultipleKids; // entries sent to several kids
	/**
	 * JSON text keyed "c-" plus the creation time in milliseconds, which is the same value stored
	 * as "cid" so the key can be rebuilt on success.
	 */
	HashMap<String, String> custosToSend;
	/**
	 * JSON text keyed "t-<type>-<kidId>", so a newer timer for the same type and kid overwrites an
	 * unsent older one; the "t-" prefix also tells it apart from deletions in synchQuerySuccess.
	 */
	HashMap<String, String> timersToSend;
	HashMap<String, String>	timersToDelete;
	
	/**
	 * Stamped into every queued timer as "diffsys" at the moment it is queued.
	 */
	public long diffTimeWithServer;
    /**
     * Starting above 5 makes the first request carry the extra account parameters; synchronizeNow
     * resets it to 0 and each successful response adds 1, so the extras go out again once six more
     * successes have come back.
     */
    public int isFirstTimeCount = 10;
    
	private static BCSynchronizer s_synchronizer = null;
	/**
	 * Creates the instance on first use, which loads every queue from its file; the scheduled task
	 * posts to the main looper before calling this.
	 */
	public static BCSynchronizer getSynchronizer()
	{
		if (s_synchronizer == null)
			s_synchronizer = new BCSynchronizer();
		return s_synchronizer;
	}

	private BCSynchronizer()
	{
		// The casts are unchecked; a null read is replaced by an empty map just below, so every
		// queue field is non-null after construction.
		entriesToSend = (HashMap<Long, BCStatus>)BCUtils.readFromFile("BCEntriesToSend");
		entriesToDelete = (HashMap<Long, Long>)BCUtils.readFromFile("BCEntriesToDelete");
		entriesForMultipleKids = (HashMap<Long, String>)BCUtils.readFromFile("BCEntriesForMultiple");
		custosToSend = (HashMap<String, String>)BCUtils.readFromFile("BCCustosToSend");
		timersToSend = (HashMap<String, String>)BCUtils.readFromFile("BCTimersToSend");
		timersToDelete = (HashMap<String, String>)BCUtils.readFromFile("BCTimersToDelete");

		if (entriesToSend == null)
			entriesToSend = new HashMap<Long, BCStatus>();
		if (entriesToDelete == null)
			entriesToDelete = new HashMap<Long, Long>();
		if (entriesForMultipleKids == null)
			entriesForMultipleKids = new HashMap<Long, String>();
		if (custosToSend == null)
			custosToSend = new HashMap<String, String>();
		if (timersToSend == null)
			timersToSend = new HashMap<String, String>();
		if (timersToDelete == null)
			timersToDelete = new HashMap<String, String>();

		// With this false, the first restartTimer uses the normal intervals rather than the error
		// interval.
		this.lastQueryFailed = false;
	}

	/**
	 * Each save method rewrites the whole map to its file; callers save right after each change so
	 * the queues survive a process restart.
	 */
	public void saveEntriesToSend()
	{
		BCUtils.writeToFile("BCEntriesToSend", entriesToSend);
	}
	public void saveEntriesToDelete()
	{
		BCUtils.writeToFile("BCEntriesToDelete", entriesToDelete);
	}
	public void saveEntriesForMultipleKids()
	{
		BCUtils.writeToFile("BCEntriesForMultiple", entriesForMultipleKids);
	}
	public void saveCustosToSend()
	{
		BCUtils.writeToFile("BCCustosToSend", custosToSend);
	}
	public void saveTimersToSend() {
        BCUtils.writeToFile("BCTimersToSend", timersToSend);
    }
    public void saveTimersToDelete() {
        BCUtils.writeToFile("BCTimersToDelete", timersToDelete);
    }

	/**
	 * The in-flight markers are set together in synchronizeNow and cleared together by success,
	 * failure or redirectToLogin; after 180 s without a callback a new batch may start anyway.
	 */
	public boolean isSynchronizing()
	{
        // A pending synchronization is considered stale after 3 minutes
        long now = System.currentTimeMillis();
        // timeLastSent starts at 0, which makes the difference large, but the markers are also
        // null then, so the result is false.
        long diff = now - timeLastSent;
        long timeout = 180 * 1000;
		return (this.entriesSent != null || this.custosSent != null || this.timersSent != null) && diff < timeout;
	}

    /**
     * A null timer means the timer was removed and is turned into a deletion. A non-null timer is
     * only queued and saved here; it goes out with the next synchronizeNow.
     */
    public void addTimerToSend(int type, long kidId, BCTimer timer) {
        try {
            if (timer == null) {
                addTimerToDelete(type, kidId);

            } else {
                JSONObject jsobj = timer.getJSONObject();
                jsobj.put("tid", type);
                jsobj.put("Kid", kidId);
                jsobj.put("diffsys", diffTimeWithServer);

                BCUtils.log(Level.INFO, "addTimerToSend: " + jsobj.toString());

                timersToSend.put("t-" + type + "-" + kidId, jsobj.toString());
                saveTimersToSend();
            }
        }
        catch (JSONException ex) {
            BCUtils.log(Level.SEVERE, "Exception when trying to synchronize timer", ex);
        }
    }

    /**
     * Dropping the unsent update first keeps an update and a deletion for the same timer out of
     * one request. The deletion is stored as ready-made JSON text with "tid" and "Kid", and its
     * key uses the "td-" prefix.
     */
    public void addTimerToDelete(int type, long kidId) {
        if (timersToSend.remove("t-" + type + "-" + kidId) != null) {
            saveTimersToSend();
        }

        timersToDelete.put("td-" + type + "-" + kidId, "{ \"tid\":" + type + ",\"Kid\":" + kidId + "}")		;
        saveTimersToDelete();

        synchronize();
    }

	/**
	 * The log call is wrapped in a catch-all so that a failure to build the JSON never stops the
	 * entry from being queued.
	 */
	public void addEntryToSend(BCStatus entry, boolean synch)
	{
        try {
            BCUtils.log(Level.INFO, "addEntryToSend: " + entry.getJSONObject().toString());
        } catch (Exception e) {
        }
	
	    entriesToSend.put(entry.localId, entry);
	    saveEntriesToSend();
	
	    if (synch)
	        synchronize();
	}
	
	/**
	 * Queues the entry without synchronizing and then records its kids. For kids {3, 7} the stored
	 * value is "3,7,", in the set's iteration order. This method does not call synchronize.
	 */
	public void addEntryForMultipleKids(BCStatus entry, Set<Long>kids) {
	    
	    addEntryToSend(entry, false);
	    
	    String val = "";
	    for (Long kidId : kids) {
	        val += kidId.toString() + ",";
	        
	    }
	    
	    entriesForMultipleKids.put(entry.localId, val);
        saveEntriesForMultipleKids();
	}

    public void addCustoEntryToSend(JSONObject customization) {
        try {
            long id = new Date().getTime();

            JSONObject entry = new JSONObject();
            entry.put("custo", customization);
            entry.put("cid", id);

            custosToSend.put("c-" + id, entry.toString());
            saveCustosToSend();

            synchronize();
        }
        catch (Exception ex)
        {
            BCUtils.log(Level.SEVERE, "Error to addCustoEntryToSend : ", ex);
        }
    }

    /**
     * Handles three cases: a shared entry loses one kid, a single-kid entry becomes a queued
     * deletion, or an entry known only by server id is queued under its negated id.
     */
    public void addEntryToDelete(long statusId, long localId, long kidId)
    {
        try {
            BCUtils.log(Level.INFO, "addEntryToDelete: " + statusId);
        } catch (Exception e) {
        }
        if (localId != 0) {
	        if (entriesForMultipleKids.containsKey(localId)) {
	            String skids = entriesForMultipleKids.get(localId);
	            String sToFind = Long.toString(kidId) + ",";
	            // Prefixing a comma lets the first id match as well. Example: skids "3,7,9," and
	            // kid 7 gives sToFind "7,", and ",7," is found in ",3,7,9," at index 2, which is
	            // where "7" starts in skids. The result is "3," + "9," = "3,9,". For kid 3 the
	            // index is 0, so only the tail "7,9," is kept.
	            int index = ("," + skids).indexOf("," + sToFind);
	            if (index >= 0) {
	                String new_skids = "";
	                if (index > 0) {
	                    new_skids = skids.substring(0, index);
	                }
	                
	                if (sToFind.length() + index < skids.length()) {
	                    new_skids += skids.substring(sToFind.length() + index);
	                }
	                
	                // Once no kid is left, the shared entry is dropped from both queues, and no
	                // server deletion is queued in this branch.
	                if (new_skids.length() == 0) {
	                    entriesForMultipleKids.remove(localId);
	                    entriesToSend.remove(localId); // no kid left, drop the unsent entry
	                    saveEntriesToSend();
	                }
	                else {
	                    entriesForMultipleKids.put(localId, new_skids);
	                }
	                
	                saveEntriesForMultipleKids();
	            }
	        }
	        else
	        {
	            // A single-kid entry is removed from the send queue and queued for deletion under
	            // its local id together with its server id.
	            entriesToSend.remove(localId); // we remove unsent entry
	    	    entriesToDelete.put(localId, statusId); // we add an entry to delete
	        }
    	    
    	    saveEntriesToSend();
        }
        else {
            // Negating the server id keeps it from colliding with positive local ids; a key of 0
            // matches neither branch in synchronizeNow.
            entriesToDelete.put(-statusId, statusId); // we add an entry to delete
        }    	

    	
	    saveEntriesToDelete();

	    // Update UI with new number of entries not sent and not deleted
    	ChildMenuAbstractActivity.onListChanged();

	    // Now synchronize
	    synchronize();
	}

    /**
     * Synchronizes at once when the active kid was never refreshed or the full interval has
     * passed; otherwise it waits only for the remainder. Example in automatic mode: the interval
     * is 300 s and the last refresh was 120 s ago, so the timer is set to 180 s.
     */
    public void synchronizeOrSetTimer() {

        Date now = new Date();
	
	    boolean syncAutomatic = BCPreferences.isSynchAutomatic();
	    final int timerIntervalDefault = syncAutomatic ? DEFAULT_REFRESH_INTERVAL : MAX_REFRESH_INTERVAL; // 5 mn for auto synch, 10 minute if manual synch
	    long timerInterval = timerIntervalDefault;
	
	    BCKid kid = BCKid.getActiveKid();
	    BCKidLocalInfo kinfo = kid == null ? null : kid.getLocalInfo();
	    if (kinfo != null && kinfo.statusLastRefreshDate != null) {
	        long sec = (now.getTime() - kinfo.statusLastRefreshDate.getTime()) / 1000;
	        if (sec >= timerIntervalDefault) {
	            synchronize();
	            return;
	        }
            timerInterval -= sec;
	    }
	    else {
	        // Never refreshed: synchronize now
	        synchronize();
	        return;
	    }
	
	    // Update timer
    	restartTimer((int)(timerInterval));
    }

    /**
     * In automatic mode this always sends. In manual mode it sends only if at least 600 s have
     * passed since the last sync, and always if there was none; otherwise it just refreshes the
     * list so the queued counts show. Example: a manual sync 4 minutes ago means nothing is sent.
     */
    public void synchronize()
	{
        if (BCPreferences.isSynchAutomatic()) {
            synchronizeNow();
        }
        else {
            Date lastSync = BCPreferences.getLastSynch();
            long now = new Date().getTime() / 1000;
            // Despite its name, this holds the last sync time in seconds, or 0 when there was
            // none.
            long timerInterval = lastSync == null ? 0 : lastSync.getTime() / 1000;
            if (now - timerInterval >= MAX_REFRESH_INTERVAL) {
                synchronizeNow();
            }
            else {
                ChildMenuAbstractActivity.onListChanged();
            }
        }
	}

    /**
     * Sorts a copy of the values by start date, oldest first, with null dates placed first; the
     * map itself is left unchanged.
     */
    public List<BCStatus> sortByStatusTime(Map<Long, BCStatus> unsortMap) {
        List<BCStatus> list = new LinkedList<BCStatus>(unsortMap.values());

        Collections.sort(list, new Comparator<BCStatus>() {
            public int compare(BCStatus o1, BCStatus o2) {

                Date d1 = o1.getStartTime().getDate();
                Date d2 = o2.getStartTime().getDate();

                if(d1 == null && d2 == null){
                    return 0;
                }
                if(d1 == null){
                    return -1;
                }
                if(d2 == null){
                    return 1;
                }
                return d1.compareTo(d2);
            }
        });

        return list;
    }

	/**
	 * Builds one batch and request; it returns early while a batch is in flight or when there is
	 * no active kid, and then no in-flight marker is set.
	 */
	public void synchronizeNow()
	{
	    if (isSynchronizing()) {
	        Log.i(BCPreferences.getAppName(), "synchronizeNow - isSynchronizing... Abort");
	        return;
	    }
	
	    boolean forMultipleKids = false;
	
	    // An open dashboard switches the request to the multi-kid form, carrying every enabled
	    // kid's server timestamp.
	    if (DashboardActivity.instance != null) {
	        forMultipleKids = true;
	    }
	
	    // Get active kid
	    BCKid kid = BCKid.getActiveKid();
	    if (kid == null) {
	        // No active kid, nothing to synchronize
	        Log.i(BCPreferences.getAppName(), "synchronizeNow - no kid... Abort");
	        return;
	    }
	
	    // Init variables
	    entriesSent = new HashMap<Long, JSONObject>(5);
	    entriesDeleted = new HashSet<JSONObject>(5);
	    custosSent = new HashMap<String, JSONObject>(5);
	    timersSent = new HashSet<String>(5);
        timeLastSent = System.currentTimeMillis();
	
	    // Get entries to send
	    Log.i(BCPreferences.getAppName(), "synchronizeNow");
	
	    // Sends up to 10 entries, oldest first. A shared or photo entry is taken only when it
	    // comes first, and then the loop stops, so such entries always travel alone. Skipped
	    // entries still count toward the 10. Example: for [A plain, B photo, C plain], A and C are
	    // sent and B waits.
	    Iterator<BCStatus> iter = sortByStatusTime(entriesToSend).iterator();
	
	    byte[] imageData = null;
        int i;
	
	    for (i = 0; i < 10 && iter.hasNext(); i++) {
	        BCStatus status = iter.next();

            BCUtils.log(Level.INFO, status.getStartTime().getDateTS() + "-" + status.getStartTime().getTimeTS() + "; " + status.text);

	        boolean forMultiple = entriesForMultipleKids.containsKey(status.localId);
	        if (forMultiple) {
	            if (i > 0) {
	                continue; // we only send one entry for multiple kids
	            }
	        }

	        if (status.hasPhoto()) {
	            if (i > 0)
	                continue; // only send one photo, so we skip entries with photo
	
	            String fileName = "img" + status.localId + ".jpg";
                imageData = BCUtils.getJpegImage(fileName, 500);
	        }
	        // Generate JSON object
	        try {
	            JSONObject jsstatus = status.getJSONObject();
	            if (forMultiple)
	            {
	                jsstatus.put("Kids", entriesForMultipleKids.get(status.localId));
	                jsstatus.remove("Kid");
	            }
	            entriesSent.put(status.localId, jsstatus);
	        } catch (JSONException e) {
	            BCUtils.log(Level.SEVERE, "Cannot send entry: " + status.text, e);
	        }
	        // imageData is non-null only when the first entry had a photo, so this also stops the
	        // batch after that entry.
	        if (forMultiple || imageData != null)
	            break;
	    }
	
	    Iterator<Long> iterInt;
	
	    // Get entries to delete
	    iterInt = entriesToDelete.keySet().iterator();
	    for(i=0; i < 5 && iterInt.hasNext(); i++) {
	        Long localId = iterInt.next();
	        try {
	            if (localId < 0) {
	                // Entry known only by its server id
	                entriesDeleted.add(new JSONObject().put("id", -localId));
	            } else if (localId > 0){
	                // Entry known by its local id
	                entriesDeleted.add(new JSONObject().put("lid", localId).put("id", entriesToDelete.get(localId)));
	            }
	        } catch (JSONException e) {
	            BCUtils.log(Level.SEVERE, "Cannot send deleted entry " + localId, e);
	        }
	    }
	
	    Iterator<String> itCusto = custosToSend.keySet().iterator();
	
	    // Customizations are only sent once no entry at all is left in the queue, so they follow
	    // every pending entry.
	    if (entriesToSend.size() == 0)
	    {
	        for(i=0; i < 5 && itCusto.hasNext(); i++) {
	            String key = itCusto.next();
	            JSONObject custo = null;
	            try {
	                custo = new JSONObject(custosToSend.get(key));
	            } catch (JSONException e) {
	                BCUtils.log(Level.SEVERE, "Error when parsing custo json object");
	            }
	
	            custosSent.put(key, custo);
	        }
	    }
	
	    // Send webservice so that it is stored
	    try {
	
	        long gKidId = kid.kidId;
	
	        Date now = new Date();
	        long nowTS = BCDateUtils.getTimeTimeStampFromDate(now);
	
	        // Process data
	        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(8);
	
	        if (forMultipleKids) {
	            // Send each active kid of the classroom (or user) with its last server timestamp
	            BCChildCareRoomInfo croomInfo = DashboardActivity.instance.getClassroomSelected();
	            // Kid list in pairs of kid id and server timestamp, the active kid first, for
	            // example "5,120,8,95,"; the other kids come from the selected classroom, or from
	            // the active user when none is selected.
	            String kids = "" + kid.kidId + "," + kid.getLocalInfo().statusServerTS + ",";
	
	            if (croomInfo != null) {
	                for (BCKid akid : croomInfo.getKids()) {
	                    if (akid.kidId != kid.kidId && ! akid.isDisable())
	                        kids += "" + akid.kidId + "," + akid.getLocalInfo().statusServerTS + ",";
	                }
	            }
	            else {
	                for (BCKid akid : BCUser.getActiveUser().kids) {
	                    if (akid.kidId != kid.kidId && ! akid.isDisable())
	                        kids += "" + akid.kidId + "," + akid.getLocalInfo().statusServerTS + ",";
	                }
	            }
	
	            nameValuePairs.add(new BasicNameValuePair("kids", kids));
	        }
	        else {
	            // For a single kid, only its id and its last server timestamp are sent.
	            nameValuePairs.add(new BasicNameValuePair("Kid",""+gKidId));
	            nameValuePairs.add(new BasicNameValuePair("tsn", ""+kid.getLocalInfo().statusServerTS));
	        }
	        nameValuePairs.add(new BasicNameValuePair("ptm", ""+nowTS));
            nameValuePairs.add(new BasicNameValuePair("pdt", "" + BCDateUtils.getDayTimeStampFromDate(new Date())));
	
	        // Every queued timer update is added to each request, however many entries there are;
	        // timersSent records their keys so success can remove them.
	        if (entriesSent.size() > 0 || timersToSend.size() > 0) {

                JSONArray jsarr = new JSONArray();
	            for (JSONObject jsentryobj : entriesSent.values())
	                jsarr.put(jsentryobj);

                for (Map.Entry<String, String> entry : timersToSend.entrySet()) {
                    timersSent.add(entry.getKey());
                    jsarr.put(new JSONObject(entry.getValue()));
                }

                nameValuePairs.add(new BasicNameValuePair("l", jsarr.toString()));
	        }
	        // Every queued timer deletion joins the entry deletions in the "d" array, and their
	        // keys also go into timersSent.
	        if (entriesDeleted.size() > 0 || timersToDelete.size() > 0) {

                JSONArray jsarr = new JSONArray();
	            for (JSONObject jsentryobj : entriesDeleted)
	                jsarr.put(jsentryobj);

                for (Map.Entry<String, String> entry : timersToDelete.entrySet()) {
                    timersSent.add(entry.getKey());
                    jsarr.put(new JSONObject(entry.getValue()));
                }

                nameValuePairs.add(new BasicNameValuePair("d", jsarr.toString()));
	        }
	        // This block must come after the "l" block: it takes out any existing "l" pair,
	        // re-parses it, appends the customizations and adds it back, so that only one "l"
	        // parameter is sent.
	        if (!custosSent.isEmpty()) {
	        	
	            JSONArray jsarr = new JSONArray();
	            // Custos share the "l" array with entries and timers already added above.
	            for (Iterator<NameValuePair> itPair = nameValuePairs.iterator(); itPair.hasNext();) {
	                NameValuePair pair = itPair.next();
	                if (pair.getName().equals("l")) {
	                    jsarr = new JSONArray(pair.getValue());
	                    itPair.remove();
	                }
	            }
	            for (JSONObject jsentryobj : custosSent.values())
	                jsarr.put(jsentryobj);
	
	            nameValuePairs.add(new BasicNameValuePair("l", jsarr.toString()));
	        }

	        // Adds the extra parameters on the first request and then once the success counter
	        // exceeds 5 again.
	        if(isFirstTimeCount > 5) {
                nameValuePairs.add(new BasicNameValuePair("waccount2", "1"));
                nameValuePairs.add(new BasicNameValuePair("withDisable", "true"));
                nameValuePairs.add(new BasicNameValuePair("v", "2"));
                isFirstTimeCount = 0;
            }

            nameValuePairs.add(new BasicNameValuePair("wtimers", "1"));

            long userId = BCUser.getActiveUser().userId;
	        if(BCPreferences.hasNewCustomizationEnable()) {
	            nameValuePairs.add(new BasicNameValuePair("lastCusto", String.valueOf(BCPreferences.getLastDateOfCustomization(userId))));
	        }
	
	        ChildMenuAbstractActivity.showSyncingMessage(true);
	
	        // Connect for synch'ing
	        BCConnectAsynchTask asynTask = null;
	        // Makes up to three attempts to construct the task, ignoring NoClassDefFoundError.
	        int nbTry = 3;
	        while (nbTry-- > 0 && asynTask == null)
	        {
	            try
	            {
	                asynTask = new BCConnectAsynchTask(this);
	            }
	            catch (NoClassDefFoundError ex)
	            {
	
	            }
	
	        }

            // "zh_CN" is shortened to "zh"; every other language setting is sent unchanged.
            String lg = BCPreferences.lg;
            if (lg.equals("zh_CN")) {
                lg = "zh";
            }
            nameValuePairs.add(new BasicNameValuePair("lg", lg));

	        // With nothing queued, only a list refresh is requested; otherwise the batch is
	        // posted, as an upload carrying the image bytes when the first entry had a photo. When
	        // XavIsDebugging is true, no request goes out and the markers stay until the 180 s
	        // timeout.
	        if(entriesToSend.isEmpty() && entriesToDelete.isEmpty() && custosToSend.isEmpty() && timersToSend.isEmpty() && timersToDelete.isEmpty())
	            asynTask.execute("CmdListA", "StatusList", nameValuePairs);
            else
            {
                if (!BCPreferences.XavIsDebugging)
                {
                    if (imageData == null)
                        asynTask.execute("CmdPostA", "StatusMPost", nameValuePairs, imageData);
                    else
                        asynTask.execute("Upload", "StatusMPost", nameValuePairs, imageData);

                    // Every key in entriesSent came from entriesToSend in this call, so each
                    // lookup finds its queued entry and marks it as already sent once.
                    for (Long localId : entriesSent.keySet()) {
                        BCStatus sentStatus = entriesToSend.get(localId);
                        sentStatus.notFirstSent = true;
                    }
                }
            }
        }
        catch (Exception ex) {
            BCUtils.log(Level.SEVERE, "Error in Synchronization", ex);
        }
    }

	/**
	 * In-flight state: the start time of the last request and the items it carries; non-null only
	 * between synchronizeNow and its callback.
	 */
	long timeLastSent;
    HashMap<Long, JSONObject>   entriesSent;
    HashSet<JSONObject>	        entriesDeleted;
    HashMap<String, JSONObject> custosSent;
    HashSet<String> timersSent;


    boolean lastQueryFailed;
    /**
     * The last retry delay in seconds, used by restartTimer to back off; it is reset to 0 after a
     * successful response.
     */
    int timerInterval;
	
	/**
	 * Applies the server response: the user, the customizations, then the statuses. Only if
	 * handling the statuses succeeds are the delivered items removed from the queues, followed by
	 * another batch or a fresh timer.
	 */
	public void synchQuerySuccess(JSONObject result)
	{
        try {

            Log.i(BCPreferences.getAppName(), result.toString(5));

            if (result.has("user")) {
                //update and save active User
            	BCUser.setAndSaveActiveUser(result.getJSONObject("user"));
                ChildMenuAbstractActivity.onKidChanged();
            }

            //keep lastSynch
            BCPreferences.setLastSynch(new Date());
        
	    try {
		// Errors from customization handling are logged and swallowed so they don't stop the
		// status handling below.
		if (result.has("newcusto")) {
		    JSONObject jsonCusto = result.getJSONObject("newcusto");
		    CustomizationHelper helper = new CustomizationHelper();
		    helper.updateNewCustomizarion(jsonCusto);
		}
		    
		//update last date of customization
 		if (result.has("lastCusto")) {
 			long userId= BCUser.getActiveUser().userId;
 			BCPreferences.setLastDateOfCustomization(userId, result.getLong("lastCusto"));
 		}

                if (result.has("newcusto")) {
                    ChildMenuAbstractActivity.onNewCustoChanged();
                }

	    } catch (Exception e) {
		BCUtils.log(Level.SEVERE, "Error when update new Customization", e);
	    }

            this.isFirstTimeCount += 1;

            // Keep id of kid (if multiple kids, id is 0)
            long activeKidId = result.optLong("kidId");

            // Handle webservice result (webservice is called with only a bits of entries)
            boolean status = false;
            BCKid kid = null;
            BCUser user = BCUser.getActiveUser();
            if (activeKidId > 0 && user != null)
                kid = user.getKid(activeKidId);
            if (kid == null) { // if more than one kid

                status = BCKidLocalInfo.handleStatusRefreshQueryForMultipleKids(result);

            } else {

                status = kid.getLocalInfo().handleStatusRefreshQuery(result);
            }
            // On failure, the server's "Error" text is shown with SYNCH_FAILED; without it, a
            // generic connection message is shown with a type taken from the connectivity state.
            if (!status) {

                String description = result.has("Error") ? result.getString("Error") : BCUtils.getLabel(R.string.connectionError);
                ChildMenuAbstractActivity.showSyncingMessage(false);
                synchQueryFailed(description, result.has("Error") ? SynchTypeError.SYNCH_FAILED : ConnectionDetectorUtils.getSynchTypeError(BCApplication.getContext()));

            } else {

                //parse timers
                BCKidLocalInfo.handleTimerRefreshQuery(result);

                // These sizes are taken before removal so that each file is rewritten only if its
                // map actually changed.
                int size_entriesToSend = entriesToSend.size(), size_entriesDeleted = entriesToDelete.size(), size_entriesForMultiple = entriesForMultipleKids.size();
                int size_custosToSend = custosToSend.size(), size_timersToSend = timersToSend.size(), size_timersToDelete = timersToDelete.size();

                // Remove entries done for the webservice
                if (entriesSent != null)
                    for (JSONObject statusJson : entriesSent.values()) {
                        long localId = statusJson.getLong("lId");
                        entriesToSend.remove(localId);
                        entriesForMultipleKids.remove(localId);
                    }
                if (entriesDeleted != null)
                    for (JSONObject statusJson : entriesDeleted) {
                        // Rebuilds the queue key the way addEntryToDelete made it: "lid" when
                        // present, otherwise the negated "id".
                        long localId = statusJson.optLong("lid");
                        if (localId == 0)
                            localId = -statusJson.optLong("id");

                        entriesToDelete.remove(localId);
                    }

                // Remove customs done for the webservice
                if (custosSent != null)
                    for (JSONObject custoJSON : custosSent.values()) {
                        Long id = custoJSON.getLong("cid");
                        String key = "c-" + id;
                        custosToSend.remove(key);
                    }
                
                if (timersSent != null)
                    for (String key : timersSent) {
                        // Timer update keys start with "t-", and deletion keys with "td-".
                        if (key.startsWith("t-")) timersToSend.remove(key);
                        else timersToDelete.remove(key);
                    }

                if (size_entriesToSend != entriesToSend.size())
                    saveEntriesToSend();
                if (size_entriesDeleted != entriesToDelete.size())
                    saveEntriesToDelete();
                if (size_entriesForMultiple != entriesForMultipleKids.size())
                    saveEntriesForMultipleKids();
                if (size_custosToSend != custosToSend.size())
                    saveCustosToSend();
                if (size_timersToSend != timersToSend.size())
                    saveTimersToSend();
                if (size_timersToDelete != timersToDelete.size())
                    saveTimersToDelete();

                // The markers must be cleared before the immediate synchronizeNow below, or
                // isSynchronizing would make it abort.
                entriesSent = null;
                entriesDeleted = null;
                custosSent = null;
                timersSent = null;

                // Synchronize again right away if the server has more or something is still queued
                boolean bHasMore = true;
                // Any "hasMore" key, whatever its value, or any item still queued, triggers
                // another batch right away instead of a timer.
                if (!result.has("hasMore")) {
                    if (entriesToSend.size() + entriesToDelete.size() + custosToSend.size() + timersToSend.size() + timersToDelete.size() <= 0)
                        bHasMore = false; // Nothing to send to web service. Reschedule timer now
                }

                BCUtils.log(Level.SEVERE, "To Send: " + entriesToSend.size() + " " + entriesToDelete.size() + " " + custosToSend.size() + " " + timersToSend.size() + " " + timersToDelete.size());

                // Update UI
                ChildMenuAbstractActivity.onListChanged();

                ChildMenuAbstractActivity.showSyncingMessage(false);
                ChildMenuAbstractActivity.showErrorMessage(false);
                this.lastQueryFailed = false;


                if (bHasMore) {
                    synchronizeNow(); // now!
                } else {

                    // The queues are empty here and lastQueryFailed is false, so this schedules
                    // the default interval.
                    restartTimer();
                }

                // Reset the retry interval
                timerInterval = 0;

                WidgetUtils.updateWidgets();
            }

        } catch (JSONException e) {
            BCUtils.log(Level.SEVERE, "Error in Synchronization Result", e);
            // Clearing the markers lets the next synchronizeNow proceed; no timer is scheduled on
            // this path.
            entriesSent = null;
            entriesDeleted = null;
            custosSent = null;
            timersSent = null;
	    }
	    
	}

	/**
	 * Setting lastQueryFailed makes restartTimer use the 60 s error interval until a later success
	 * resets it; the queues are left as they are, so the same items are sent again.
	 */
	public void synchQueryFailed(String description, SynchTypeError errorType) {
        BCUtils.log(Level.INFO, "synchQueryFailed " + description);
        this.lastQueryFailed = true;

        // Restart timer
        this.restartTimer();

        entriesSent = null;
        entriesDeleted = null;
        custosSent = null;
        timersSent = null;

        ChildMenuAbstractActivity.showSyncingMessage(false);
        ChildMenuAbstractActivity.showErrorMessage(true, errorType);
        ChildMenuAbstractActivity.onListChanged();

        this.restartTimer();
    }

	/**
	 * Drops the in-flight batch so nothing blocks later syncs, then asks the main activity, if
	 * there is one, to show the login screen.
	 */
	public void redirectToLogin() {
        this.entriesSent = null;
        this.entriesDeleted = null;
        this.custosSent = null;
        this.timersSent = null;
	
	    if (HomeActivity.gMainActivity != null) {
	        HomeActivity.gMainActivity.redirectToLogin();
	    }
	}

	/**
	 * All intervals are in seconds.
	 */
	static final int DEFAULT_REFRESH_INTERVAL = 5 * 60; // 5 mn. if AutomaticSynch
	static final int DEFAULT_REFRESH_INTERVAL_ERROR = 60;
    static final int MAX_REFRESH_INTERVAL = 10 * 60; // 10 mn. if ManualSynch
	/**
	 * The first retry delay in automatic mode while entries are pending.
	 */
	static final int POST_INTERVAL = 2;
	
	/**
	 * Picks the delay: 60 s after a failure; backoff while entries or deletions are pending;
	 * otherwise the default. Automatic mode doubles from 2 s: 2, 4, 8, 16, 32, 64, 128, then 256
	 * because 128 is below 150, then 300. Manual mode goes 4, then 300, then 600. Pending
	 * customizations and timers don't shorten the delay.
	 */
	public void restartTimer() {

        boolean syncAutomatic = BCPreferences.isSynchAutomatic();
        final int timerIntervalDefault = syncAutomatic ? DEFAULT_REFRESH_INTERVAL : MAX_REFRESH_INTERVAL; // 5 mn for auto synch, 10 minute if manual synch

		if (this.lastQueryFailed ) {
            this.timerInterval = DEFAULT_REFRESH_INTERVAL_ERROR;
        } else if (this.entriesToSend.size() > 0 || this.entriesToDelete.size() > 0) {
            // More to synch (do not wait 5 minute)
            if (syncAutomatic) {
                if (this.timerInterval == 0)
                    this.timerInterval = POST_INTERVAL;
                else if (this.timerInterval < (timerIntervalDefault/2))
                    this.timerInterval = this.timerInterval * 2;
                else
                    this.timerInterval = timerIntervalDefault;
            }
            else {
                if (this.timerInterval == 0)
                    this.timerInterval = 4;
                else if (this.timerInterval < timerIntervalDefault)
                    this.timerInterval = timerIntervalDefault / 2;
                else
                    this.timerInterval = timerIntervalDefault;
            }

		} else
			this.timerInterval = timerIntervalDefault;
		
		this.restartTimer(this.timerInterval);
	}

    /**
     * cancel(false) does not interrupt a task that is already running; it only prevents a pending
     * run.
     */
    public void stopTimer() {
		// Stop all schedules
		if (this.future != null) {
			this.future.cancel(false);
			this.future = null;
		}	
	}
	/**
	 * Replaces any pending schedule, so this instance keeps at most one pending sync. The executor
	 * is created on first use and reused after that.
	 */
	public void restartTimer(int interval) {
	    Runnable task = new Runnable() {
			public void run() {
				BCUtils.log(Level.INFO, "In Scheduled sync");
				// Runs on an executor thread, so the sync is posted to the main thread and goes
				// through the shared instance.
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					public void run() {
						getSynchronizer().synchronize();
					}
				});
			}
		};
		if (this.stpe == null)
			this.stpe = new ScheduledThreadPoolExecutor(3);	
	    stopTimer();
		// Schedule next sync after the given number of seconds
	    BCUtils.log(Level.INFO, "Schedule sync " + interval + "s");
		this.future = this.stpe.schedule(task, interval, TimeUnit.SECONDS);
	}

	/**
	 * The single pending scheduled sync, or null when none is scheduled.
	 */
	ScheduledFuture<?>  			future;
	ScheduledThreadPoolExecutor     stpe;
}
