package com.ralmelor.bc.core;

import com.ralmelor.bc.R;
import com.ralmelor.bc.app.BCPreferences;
import com.ralmelor.bc.app.BCSynchronizer;
import com.ralmelor.bc.app.BCTimer;
import com.ralmelor.bc.ui.BCActivity;
import com.ralmelor.bc.ui.ChildMenuAbstractActivity;
import com.ralmelor.bc.ui.DashboardActivity;
import com.ralmelor.bc.ui.post.PostGenericWithTimerLayout;
import com.ralmelor.bc.utils.BCDateUtils;
import com.ralmelor.bc.utils.BCTimeStamp;
import com.ralmelor.bc.utils.BCUtils;

import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// BCKidLocalInfo
// local data regarding a kid
// is serialized
// need to update version at any change
public class BCKidLocalInfo implements Serializable {

    private static final long serialVersionUID = 6L;
    /**
     * Raise this, not serialVersionUID, when writeObject changes; readObject branches on it to
     * read older files. Changing serialVersionUID instead would make every saved file fail to
     * deserialize.
     */
    private static final long version = 3L; // version of the object being created/saved (NOT the serialVersionUID)

    public long kidId;
    public String image;
    public String imageThumb;

    public long firstEntryTimeStamp = 0;

    /**
     * Null until getTimers reads the SCKidTimers file; timers are not part of this object's
     * stream.
     */
    private Map<Long, BCTimer> timers = null;

    public long statusServerTS; // last TS received from the server

    public Date statusLastRefreshDate; // when the list of status was last refreshed

    // entries by month (key: dayTimeStamp / 100)
    Map<Long, MonthEntriesLocalInfo> allEntries;

    // list of status for every category
    BCStatusListWrapper listWrapper;

    // cached summaries by day, month and week
    Map<Long, BCKidSummary> summaryByDay;
    Map<Long, BCKidSummary> summaryByMonth;
    Map<Long, BCKidSummary> summaryByWeek;

    /**
     * Set when a cache changes; saveSummaryIfNeeded writes that file and clears the flag.
     */
    boolean summaryByDayIsDirty;
    boolean summaryByMonthIsDirty;
    boolean summaryByWeekIsDirty;

    boolean listsAreDirty;

    /**
     * Non-null only between beginBatchSave and endBatchSave.
     */
    HashSet<Long> monthYearToSave = null;

    /**
     * firstEntryTimeStamp starts at today; loadForKid then searches back for older history.
     */
    BCKidLocalInfo(long kidId) {
        this.kidId = kidId;
        firstEntryTimeStamp = BCDateUtils.getDayTimeStampFromDate(new Date());
        summaryByDayIsDirty = false;
        summaryByMonthIsDirty = false;
        summaryByWeekIsDirty = false;
        listsAreDirty = false;
        init();
    }

    public void init() {
        allEntries = new ConcurrentHashMap<Long, MonthEntriesLocalInfo>();
    }

    // load the local info for this kid
    public static BCKidLocalInfo loadForKid(long kidId) {
        BCKidLocalInfo cache;

        BCUtils.log(Level.FINE, "Load BCKidLocalInfo-" + kidId);
        cache = (BCKidLocalInfo) BCUtils.readFromFile("SCKidLocalInfo-" + kidId);
        if (cache == null) {
            cache = new BCKidLocalInfo(kidId);
            cache.findFirstDayTimeStamp(); // only done if no saved info exists
        } else {
            // The id read from the file is replaced by the one in the file name, so the two always
            // agree.
            cache.kidId = kidId;
        }
        BCUtils.log(Level.FINE, "BCKidLocalInfo loaded");
        return cache;
    }

    // find the first day time stamp (used to know how far back to look when searching for an entry)
    // walks back month by month from the given date and uses the oldest month that has a HistoryCount file
    public void findFirstDayTimeStamp() {
        findFirstDayTimeStamp(new Date());
    }

    // same as above, starting at the given date
    public void findFirstDayTimeStamp(Date dt) {
        long dayTimeStamp;

        // Each pass checks the HistoryCount file for dt's month and then moves dt back. The Date
        // is changed in place, so a caller's Date is modified.
        do {
            dayTimeStamp = BCDateUtils.getDayTimeStampFromDate(dt);
            String monthyear = dayTimeStamp / 100 + "";
            String filePath = "HistoryCount-" + kidId + "-" + monthyear;
            boolean fileExists = BCUtils.fileExist(filePath);

            if (dt.getMonth() > 0) {
                dt.setMonth(dt.getMonth() - 1);
            } else {
                dt.setYear(dt.getYear() - 1);
            }
            // dt has already been moved back past the month whose file was found, so the stamp
            // lands before that month's first day and the whole month stays in range. Later passes
            // overwrite it, so the oldest month with a file wins.
            if (fileExists) {
                firstEntryTimeStamp = BCDateUtils.getDayTimeStampFromDate(dt);
            }
        } while (dayTimeStamp > 80101); // January 1st
    }

    // save a kid info
    public void save() {
        BCUtils.log(Level.INFO, "Save KidLocalInfo-" + kidId);
        BCUtils.writeToFile("SCKidLocalInfo-" + kidId, this);
        saveSummaryIfNeeded();
        if (listsAreDirty) {
            BCUtils.writeToFile("ListWrapper-" + kidId, listWrapper);
            listsAreDirty = false;
        }
        BCUtils.log(Level.INFO, "Save KidLocalInfo done");
    }

    // save the summaries if needed
    public void saveSummaryIfNeeded() {
        // The null checks cover maps that were never loaded, which have nothing to write.
        if (summaryByDayIsDirty && summaryByDay != null) {
            BCUtils.writeToFile("SummaryByDay-" + kidId, summaryByDay);
            summaryByDayIsDirty = false;
        }
        if (summaryByMonthIsDirty && summaryByMonth != null) {
            BCUtils.writeToFile("SummaryByMonth-" + kidId, summaryByMonth);
            summaryByMonthIsDirty = false;
        }
        if (summaryByWeekIsDirty && summaryByWeek != null) {
            BCUtils.writeToFile("SummaryByWeek-" + kidId, summaryByWeek);
            summaryByWeekIsDirty = false;
        }
    }

    // serialize the object
    private void writeObject(ObjectOutputStream out) throws IOException {
        // The stream holds only these five values, in this order, and readObject must read them
        // back in the same order. Timers, summaries, special lists and day entries are kept in
        // their own files and are not part of it. Adding or reordering a value means raising
        // version and teaching readObject to read the older layout.
        out.writeLong(version);
        out.writeLong(kidId);
        out.writeLong(statusServerTS);
        out.writeObject(statusLastRefreshDate);
        out.writeLong(firstEntryTimeStamp);
    }

    // load the object
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {

        // Deserialization does not run the constructor, so without this call allEntries would stay
        // null after loading.
        init();

        long tmpVersion = in.readLong();

        kidId = in.readLong();
        statusServerTS = in.readLong();
        statusLastRefreshDate = (Date) in.readObject();
        // Streams written before version 2 carry the timer map between the refresh date and
        // firstEntryTimeStamp. It must be read here so the next readLong lines up with the right
        // value.
        if (tmpVersion < 2) {
            Map<Long, BCTimer> tmp = (Map<Long, BCTimer>) in.readObject();
            timers = (tmp == null) ? new ConcurrentHashMap<Long, BCTimer>() : new ConcurrentHashMap<Long, BCTimer>(tmp);
        }
        firstEntryTimeStamp = in.readLong();
        // Before version 3 the stored value was not derived from the HistoryCount files, so the
        // search is rerun starting from it.
        if (tmpVersion < 3) {
            findFirstDayTimeStamp(BCDateUtils.getDateWithDayTimeStamp(firstEntryTimeStamp));
        }
        if (tmpVersion == 0) {
            this.statusServerTS = 0; // version 0 server time stamps are not reused
        }

        summaryByDayIsDirty = false;
        summaryByMonthIsDirty = false;
        summaryByWeekIsDirty = false;

        listsAreDirty = false;
    }

    // load the info for a month
    public MonthEntriesLocalInfo getEntriesForMonthYear(long dayTimeStamp) {
        // The month key drops the two day digits, e.g. 80115 / 100 = 801.
        Long monthyear = dayTimeStamp / 100;

        MonthEntriesLocalInfo entries = allEntries.get(monthyear);
        if (entries == null) {
            // A month not yet in memory gets a new holder that stays cached in allEntries, so
            // reading any day caches its month.
            entries = new MonthEntriesLocalInfo(kidId, dayTimeStamp / 100);
            allEntries.put(monthyear, entries);
        }
        return entries;
    }

    // load the info for a day
    public ArrayList<BCStatus> getEntriesForDay(long dayTimeStamp) {
        MonthEntriesLocalInfo entries = getEntriesForMonthYear(dayTimeStamp);
        return entries.getForDay(dayTimeStamp);
    }

    public void setEntriesForDay(long dayTimeStamp, ArrayList<BCStatus> entries) {
        MonthEntriesLocalInfo m = getEntriesForMonthYear(dayTimeStamp);
        m.setForDay(dayTimeStamp, entries);
    }

    public void beginBatchSave() {
        // While monthYearToSave is non-null, saveEntriesForDay writes only the day files and
        // collects their months. endBatchSave then saves each month's count once.
        monthYearToSave = new HashSet<Long>();
    }

    public void saveEntriesForDay(long dayTimeStamp) {
        if (monthYearToSave != null) {
            monthYearToSave.add(dayTimeStamp / 100);
        }
        MonthEntriesLocalInfo entries = getEntriesForMonthYear(dayTimeStamp);
        // The second argument is true only outside a batch. Inside a batch the count is saved
        // later by endBatchSave.
        entries.saveForDay(dayTimeStamp, (monthYearToSave == null));
    }

    public void endBatchSave() {
        // Must be preceded by beginBatchSave. monthYearToSave is null otherwise and this loop
        // throws NullPointerException.
        for (Long my : monthYearToSave) {
            // my * 100 turns the month key back into a day stamp of that month, e.g. 801 * 100 =
            // 80100.
            MonthEntriesLocalInfo entries = getEntriesForMonthYear(my * 100);
            entries.saveCount();
        }

        monthYearToSave = null;
    }

    public void loadSummaryByDay() {
        Map<Long, BCKidSummary> tmp;
        // Each of the three maps is read from file only while it is still null. Callers that need
        // the month or week map also call this method.
        if (summaryByDay == null) {
            tmp = (Map<Long, BCKidSummary>) BCUtils.readFromFile("SummaryByDay-" + kidId);
            if (tmp == null) {
                summaryByDay = new ConcurrentHashMap<Long, BCKidSummary>();
            } else if (tmp.size() > 180) {
                // more than 180 entries: keep only the days of the last 5 months up to today
                Calendar cal = Calendar.getInstance();
                long todayDT = BCDateUtils.getDayTimeStampFromCalendar(cal);
                cal.add(Calendar.MONTH, -5);
                long limitDT = BCDateUtils.getDayTimeStampFromCalendar(cal);

                summaryByDay = new ConcurrentHashMap<Long, BCKidSummary>(180);
                long dt;
                for (Map.Entry<Long, BCKidSummary> entry : tmp.entrySet()) {
                    dt = entry.getKey();
                    // limitDT is excluded and todayDT included, so only the five months up to
                    // today are kept and days after today are dropped.
                    if (dt > limitDT && dt <= todayDT) {
                        summaryByDay.put(entry.getKey(), entry.getValue());
                    }
                }
            } else {
                // The content is copied into a ConcurrentHashMap, whatever map type the file held.
                summaryByDay = new ConcurrentHashMap<Long, BCKidSummary>(tmp);
            }
        }

        if (summaryByMonth == null) {
            tmp = (Map<Long, BCKidSummary>) BCUtils.readFromFile("SummaryByMonth-" + kidId);
            if (tmp == null) {
                summaryByMonth = new ConcurrentHashMap<Long, BCKidSummary>();
            } else {
                summaryByMonth = new ConcurrentHashMap<Long, BCKidSummary>(tmp);
            }
        }

        if (summaryByWeek == null) {
            tmp = (Map<Long, BCKidSummary>) BCUtils.readFromFile("SummaryByWeek-" + kidId);
            if (tmp == null) {
                summaryByWeek = new ConcurrentHashMap<Long, BCKidSummary>();
            } else {
                summaryByWeek = new ConcurrentHashMap<Long, BCKidSummary>(tmp);
            }
        }
    }

    // load the summary for a given day
    public BCKidSummary getSummaryForDay(Date day, boolean addToCacheIfNew) {

        long dayTS = BCDateUtils.getDayTimeStampFromDate(day);

        BCKidSummary summary;
        // Days before the first entry have no summary, so callers get null.
        if (dayTS < firstEntryTimeStamp) {
            // before the first entry
            summary = null;
        } else {

            loadSummaryByDay();

            summary = summaryByDay.get(dayTS);
            if (summary == null || summary.needsRecalc()) {
                // we need to recalculate the data for this date
                summary = new BCKidSummary(this, dayTS, 0);
                // A rebuilt summary is cached and marked for saving only when addToCacheIfNew is
                // set; otherwise it is rebuilt on every call.
                if (addToCacheIfNew) {
                    summaryByDay.put(dayTS, summary);
                    summaryByDayIsDirty = true;
                }
            } else {
                // the summary already exists, make sure we set the kid and day properly
                summary.kid = this;
                summary.dayTS = dayTS;
            }

        }

        return summary;
    }

    // return the summary for the given month
    // the date provided is just a date in the month (we use the first day)
    public BCKidSummary getSummaryForMonth(Date day) {

        long monthTS = BCDateUtils.getDayTimeStampFromDate(day) / 100;

        BCKidSummary summary;
        if (monthTS < firstEntryTimeStamp / 100) {
            // before the first entry
            summary = null;
        } else {
            loadSummaryByDay();

            summary = summaryByMonth.get(monthTS);
            // Summaries saved with savedVersion 5 or lower are always rebuilt.
            if (summary == null || summary.needsRecalc() || summary.savedVersion <= 5) {
                // we don't have a summary for this month or we want it recalculated
                summary = new BCKidSummary(this);
                summary.recalcForMonth(monthTS);
                summaryByMonth.put(monthTS, summary);
                summaryByMonthIsDirty = true;
            } else {
                // the summary already exists, make sure we set the kid and day properly
                summary.kid = this;
                // Month summaries are keyed by month, and the day stamp becomes the first of the
                // month, e.g. 801 * 100 + 1 = 80101.
                summary.dayTS = monthTS * 100 + 1;

                summary.isForMonth = true;
            }

        }

        return summary;
    }

    public BCKidSummary getSummaryForWeek(Date day) {

        long weekTS = BCDateUtils.getFirstDayTSOfWeek(day);

        BCKidSummary summary;
        // Weeks are compared by their first day, so the week of the first entry is kept.
        if (weekTS < BCDateUtils.getFirstDayTSOfWeek(BCDateUtils.getDateWithDayTimeStamp(firstEntryTimeStamp))) {
            // before the first entry
            summary = null;
        } else {
            loadSummaryByDay();

            summary = summaryByWeek.get(weekTS);
            if (summary == null || summary.needsRecalc()) {
                // we don't have a summary for this week or we want it recalculated
                summary = new BCKidSummary(this);
                summary.recalcForWeek(weekTS);
                summaryByWeek.put(weekTS, summary);
                summaryByWeekIsDirty = true;
            } else {
                // the summary already exists, make sure we set the kid and day properly
                summary.kid = this;
                summary.dayTS = weekTS;

                summary.isForWeek = true;
            }

        }

        return summary;
    }

    // clear a summary for a day
    public void clearSummaryForDay(long dayTimeStamp, boolean save) {
        loadSummaryByDay();
        // Removing the day, its month and its week forces all three to be rebuilt on next access.
        summaryByDay.remove(dayTimeStamp);
        summaryByMonth.remove(dayTimeStamp / 100);
        summaryByWeek.remove(BCDateUtils.getFirstDayTSOfWeek(BCDateUtils.getDateWithDayTimeStamp(dayTimeStamp)));

        // move the first entry time stamp back if this day is earlier
        if ((firstEntryTimeStamp == 0 || dayTimeStamp < firstEntryTimeStamp) && dayTimeStamp > 0) {
            firstEntryTimeStamp = dayTimeStamp;
        }
        // All three flags are set even if nothing was cached, so the next save rewrites all three
        // files.
        summaryByDayIsDirty = true;
        summaryByMonthIsDirty = true;
        summaryByWeekIsDirty = true;

        if (save) {
            save();
        }
    }

    // save the timers
    public void saveTimers() {
        BCUtils.log(Level.INFO, "Save SCKidTimers-" + kidId);
        // Timers have their own file and are saved only through this call.
        BCUtils.writeToFile("SCKidTimers-" + kidId, timers);
    }

    // get all the timers
    public Map<Long, BCTimer> getTimers() {
        // Loaded lazily; a missing file gives an empty map, so callers never get null.
        if (timers == null) {
            BCUtils.log(Level.INFO, "Load SCKidTimers-" + kidId);
            Map<Long, BCTimer> tmp = (Map<Long, BCTimer>) BCUtils.readFromFile("SCKidTimers-" + kidId);
            if (tmp == null) {
                BCUtils.log(Level.INFO, "SCKidTimers-" + kidId + " does not exist, init a new map");
            }

            timers = (tmp == null) ? new ConcurrentHashMap<Long, BCTimer>() : new ConcurrentHashMap<Long, BCTimer>(tmp);
        }
        return timers;
    }

    // get a timer
    public BCTimer getTimer(long timerId) {
        return getTimers().get(timerId);
    }

    // check to see if a timer has started
    public boolean isTimerStarted(long timerId) {
        BCTimer timer = getTimer(timerId);
        // A timer counts as started only while its startDate is set.
        return (timer != null && timer.startDate != null);
    }

    // set a timer
    public void setTimer(BCTimer timer, long timerId) {
        if (timer == null) {
            getTimers().remove(timerId);
        } else {
            getTimers().put(timerId, timer);
        }
        BCUtils.log(Level.INFO, timer == null ? "Clear Timer " + timerId : "New Timer " + timerId);
    }

    // return the number of active timers
    public int getActiveTimerCount() {
        int count = 0;
        Set<Long> keySet = getTimers().keySet();
        for (Long timerId : keySet) {
            if (isTimerStarted(timerId)) {
                count++;
            }
        }
        return count;
    }

    // delete an entry locally, then send it to the server to be removed
    public void addEntryToDelete(BCStatus status) {
        boolean reportOnStartTime = BCPreferences.reportOnStartTime(status.category);
        long startTS = status.getStartTime().getDateTS();
        long endTS = status.getEndTime().getDateTS();
        // The entry is filed under its reported day; the other end's day is passed as a fallback
        // in case it is not found there.
        deleteEntry(status.statusId, status.localId, (reportOnStartTime) ? startTS : endTS, (reportOnStartTime) ? endTS : startTS, true);

        BCSynchronizer.getSynchronizer().addEntryToDelete(status.statusId, status.localId, status.kidId);
        ChildMenuAbstractActivity.onListChanged();
    }

    // store an entry locally before it is sent
    public void preAddEntryToSend(BCStatus status, long oldEndDate, long oldStartDate) {

        // Both old dates 0 means a brand-new entry, with nothing to move.
        if (oldEndDate != 0 || oldStartDate != 0) {
            if (oldEndDate != status.getEndTime().getDateTS() || oldStartDate != status.startDate) {
                // dates have changed... so delete from the original position
                deleteEntry(status.statusId, status.localId, oldStartDate, oldEndDate, true);

                // and delete the old entry on the server too
                BCSynchronizer.getSynchronizer().addEntryToDelete(status.statusId, status.localId, status.kidId);

                // we create a new local ID so the previous version will not be kept
                long oldLocalId = status.localId;
                // The delete calls above matched on the old ids, so the new localId must be
                // assigned only after them.
                status.localId = BCStatus.generateNewLocalId();
                if (status.hasPhoto()) {
                    // rename the old file with the new localId
                    File oldFile = BCUtils.getFile(null, "img" + oldLocalId + ".jpg");
                    File newFile = BCUtils.getFile(null, "img" + status.localId + ".jpg");
                    // A failed rename is only logged; the photo file keeps the old localId name.
                    if (!oldFile.renameTo(newFile)) {
                        BCUtils.log(Level.SEVERE, "Error when renaming file from " + oldFile.getAbsolutePath() + " to " + newFile.getAbsolutePath());
                    }
                }
                // it will be sent as a new entry
                status.statusId = 0;
            }
        }

        // category 3000 entries with a start date also have a copy stored under day 0
        if (status.category == 3000) {
            if (oldStartDate == 0 && status.startDate != 0) {
                // we just entered a startDate
                deleteEntriesForSpecialCategories(status);
                // Day 0 is saved here because the code below saves only the reported day.
                saveEntriesForDay(0);
            } else if (oldStartDate != 0 && status.startDate == 0) {
                // we just erased the startDate
                deleteEntry(status.statusId, status.localId, oldStartDate, 0, true);
            }
        }

        // An entry reaching this point without a local id gets one, so insert and later matching
        // can use localId.
        if (status.localId == 0) {
            status.localId = BCStatus.generateNewLocalId();
        }
        insert(status);

        BCTimeStamp ts = status.getReportedDate();
        // The day file holds the entries, while save() writes this object, the dirty summaries and
        // the special lists.
        saveEntriesForDay(ts.getDateTS());
        save();
    }

    // add an entry to send
    public void addEntryToSend(BCStatus status, long oldEndDate, long oldStartDate) {
        addEntryToSend(status, oldEndDate, oldStartDate, true);
    }

    public void addEntryToSend(BCStatus status, long oldEndDate, long oldStartDate, boolean andSync) {
        // Stores locally first, then queues for the server, then notifies the UI.
        preAddEntryToSend(status, oldEndDate, oldStartDate);
        BCSynchronizer.getSynchronizer().addEntryToSend(status, andSync);
        onPostAddEntryToSend();
    }

    public static void onPostAddEntryToSend() {
        ChildMenuAbstractActivity.onListChanged();
        DashboardActivity.onNewStatusEvent();
    }

    // add an entry in the proper special list (by decreasing order: most recent on top)
    public void addEntryToSpecialList(BCStatus entry, ArrayList<BCStatus> list) {
        if (list != null) {

            listsAreDirty = true;

            BCTimeStamp newEntryDate = entry.getReportedDate();
            BCStatus oldEntry;
            long entryId = entry.statusId;
            long localId = entry.localId;
            int ii = 0;
            BCTimeStamp entryDate;
            // The list is kept newest first. Scanning continues after the insert so that an older
            // copy of the same entry further down is removed; entry is null by then, so the method
            // returns.
            while (ii < list.size()) {
                oldEntry = list.get(ii);
                if (oldEntry == null) {
                    list.remove(ii--); // drop a null entry
                    break;
                }
                // Matches on statusId when the entry has one and on localId otherwise. An id of 0
                // never matches.
                if ((entryId != 0 && oldEntry.statusId == entryId) || (localId != 0 && oldEntry.localId == localId)) {
                    // item exists, remove it (will be added at its proper place)
                    list.remove(ii--);
                    if (entry == null) {
                        // already added
                        return;
                    }
                } else if (entry != null) {
                    entryDate = oldEntry.getReportedDate();

                    // should we add it before the entry ?
                    if (newEntryDate.after(entryDate)) {
                        // ii++ steps past the entry just added so it is not compared with itself.
                        list.add(ii++, entry); // add and move on
                        entry = null; // put to null so it's added only one time
                    }
                }
                ii++;
            }

            if (entry != null) {
                // not yet added: it's the oldest => add it at the end
                list.add(entry);
            }
        }
    }

    // remove a particular entry from its original list
    public void removeEntry(BCStatus entry, ArrayList<BCStatus> fromList) {
        if (fromList != null) {
            listsAreDirty = true;

            BCStatus oldEntry;
            long entryId = entry.statusId;
            long localId = entry.localId;
            // Only the first match is removed.
            for (int ii = 0; ii < fromList.size(); ii++) {
                oldEntry = fromList.get(ii);
                if ((entryId != 0 && oldEntry.statusId == entryId) || (localId != 0 && oldEntry.localId == localId)) {
                    // item exists, remove it
                    fromList.remove(ii--);
                    return;
                }
            }
        }
    }

    // whenever we remove an entry
    public void onRemoveEntry(BCStatus entry) {
        removeEntry(entry, getListForCategory(entry.category, false));
        if (entry.category == 2600 && entry.hasPhoto()) {
            // entries of category 2600 with a photo are also in the photo list
            removeEntry(entry, getListForCategory(1000, false));
        }
    }

    // a new entry was added in the db
    public void onAddEntry(BCStatus entry) {

        // Entries of category 800 or 801 without text get the tempStatus label, with %1 replaced
        // by params, or by nothing when params is null.
        if ((entry.category == 800 || entry.category == 801) && entry.text == null) {
            // set a default text
            entry.text = BCStatus.replaceTextForKid(BCUtils.getLabel(R.string.tempStatus), BCUser.getActiveUser().getKid(kidId));
            entry.text = entry.text.replace("%1", ((entry.params == null) ? "" : entry.params));
        }

        // put it in the proper lists, for quick access
        addEntryToSpecialList(entry, getListForCategory(entry.category, true));
        // Kept in step with onRemoveEntry, so a 2600 entry with a photo is in both lists.
        if (entry.category == 2600 && entry.hasPhoto()) {
            addEntryToSpecialList(entry, getListForCategory(1000, true));
        }

        // sleep timer
        if ((entry.category == 502 || entry.category == 500) && isTimerStarted(2L)) {
            // Timer 2 is stopped only by a 500 or 502 entry that ends after the timer started;
            // older entries leave it running.
            BCTimeStamp dt = entry.getEndTime();
            BCTimer timer = getTimer(BCTimer.TIMERID_SLEEP);
            if (dt.getDate().after(timer.startDate)) {
                setTimer(null, 2L);
                saveTimers();
            }
        } else if (entry.category == 501 && !isTimerStarted(2L)) {
            // Looks back up to three days for the latest entry. A 501 found there gives no end
            // time, so the timer starts.
            BCStatus lastStatus = lastStatusOfCategory(500, 3);
            BCTimeStamp endTime = null;
            if (lastStatus != null && lastStatus.category != 501) {
                endTime = lastStatus.getEndTime();
            }
            BCTimeStamp dtCurrent = entry.getReportedDate();
            if (endTime == null || dtCurrent.getDate().after(endTime.getDate())) {
                // entry must be set later than the previous one (or there are no previous ones)
                BCTimer timer = getTimer(BCTimer.TIMERID_SLEEP);
                if (timer == null) {
                    timer = new BCTimer();
                    // 60 * 60 * 24 = 86400, one day in seconds.
                    timer.maxDuration = 60 * 60 * 24;
                    setTimer(timer, 2L);
                }
                // An existing timer is reused and restarted at the entry's reported date with no
                // paused time.
                timer.startDate = dtCurrent.getDate();
                timer.pausedSeconds = 0; // base as new sleep, no paused date
                saveTimers();
            }
        }
    }

    // build the full list of entries of a category, from today back to the first entry day
    ArrayList<BCStatus> createFullListForCategory(long category) {
        // Reads every day from today back to firstEntryTimeStamp, so the cost grows with the
        // length of the history. Each read also caches its month in allEntries.
        ArrayList<BCStatus> result = new ArrayList<BCStatus>();
        ArrayList<BCStatus> entriesForDay;

        Date date = new Date();
        long dayTimeStamp = BCDateUtils.getDayTimeStampFromDate(date);
        while (dayTimeStamp >= firstEntryTimeStamp) {
            entriesForDay = getEntriesForDay(dayTimeStamp);
            if (entriesForDay != null) {
                for (BCStatus stat : entriesForDay) {
                    if (stat != null && stat.category == category) {
                        result.add(stat);
                    }
                }
            }
            date.setDate(date.getDate() - 1); // go to previous day

            dayTimeStamp = BCDateUtils.getDayTimeStampFromDate(date);
        }
        save();

        return result;
    }

    // delete an entry
    public void deleteEntry(long statusId, long localId, long forDay, long orDay, boolean save) {
        ArrayList<BCStatus> statusList = getEntriesForDay(forDay);
        boolean bFound = false;

        // Only the first match is removed. The break right after the remove keeps the for-each
        // from continuing over a modified list, which would throw ConcurrentModificationException.
        for (BCStatus status : statusList) {
            if ((statusId != 0 && status.statusId == statusId) || (localId != 0 && status.localId == localId)) {
                onRemoveEntry(status);
                statusList.remove(status);
                if (save) {
                    saveEntriesForDay(forDay);
                }
                bFound = true;
                break;
            }
        }
        // Not found on forDay: retry once on orDay. Passing 0 as the fallback stops the retry from
        // recursing again, and the retry clears the summary for orDay.
        if (!bFound && forDay != orDay && orDay > 0) {
            deleteEntry(statusId, localId, orDay, 0, save);
        } else {
            // Reached when the entry was found, or when it was not found and there is no other day
            // to try. The summary of forDay is cleared in both cases.
            clearSummaryForDay(forDay, save);
        }
        // The day list is stored back even when the retry above handled another day.
        setEntriesForDay(forDay, statusList);
    }

    // insert a new entry or update an existing one
    public void insert(BCStatus status) {

        BCTimeStamp reportDate = status.getReportedDate();
        long dayTimeStamp = reportDate.getDateTS();
        ArrayList<BCStatus> statusList = getEntriesForDay(dayTimeStamp);

        // Runs before placement, so the special lists and the sleep timer are updated even when
        // this replaces an existing copy.
        onAddEntry(status);

        // place it where it belongs
        BCStatus obj;
        long time = reportDate.getTimeTS();
        int ii = 0;
        long statusId = status.statusId;
        long localId = status.localId;
        // Day lists are newest first by time. The new entry goes before the first entry with an
        // equal or earlier time. The scan keeps going so that an older copy of the same entry is
        // removed.
        while (ii < statusList.size()) {
            obj = statusList.get(ii);

            // if the object to be edited is this one, remove the old version
            if ((statusId != 0 && obj.statusId == statusId) || (localId != 0 && obj.localId == localId)) {
                statusList.remove(ii--);
                // status is null once it has been placed, so finding the old copy after that ends
                // the scan.
                if (status == null) {
                    setEntriesForDay(dayTimeStamp, statusList);
                    clearSummaryForDay(dayTimeStamp, false);
                    return;
                }
            } // if we have a status and it belongs in this position
            else if (status != null && obj.getReportedDate().getTimeTS() <= time) {
                statusList.add(ii++, status);
                status = null;
            }
            ii++;
        }
        if (status != null) {
            statusList.add(status);
        }
        setEntriesForDay(dayTimeStamp, statusList);

        // false: the caller decides when to save.
        clearSummaryForDay(dayTimeStamp, false);
    }

    public void deleteEntriesForSpecialCategories(BCStatus status) {

        // remove it from the entries stored under day 0, if present
        ArrayList<BCStatus> statusList = getEntriesForDay(0);
        BCStatus obj;
        int ii = 0;
        long statusId = status.statusId;
        long localId = status.localId;
        while (ii < statusList.size()) {
            obj = statusList.get(ii);

            // match by statusId, or by localId when there is no statusId
            if ((statusId != 0 && obj.statusId == statusId)
                    || (statusId == 0 && (localId != 0 && obj.localId == localId))) {
                // All matches are removed, not only the first.
                statusList.remove(ii--);
            }
            ii++;
        }
        setEntriesForDay(0, statusList);
    }

    // this should only be called by the BCSynchronizer to avoid threads clash while editing files
    public static boolean handleStatusRefreshQueryForMultipleKids(JSONObject jsonResult) {
        JSONArray newList;
        BCStatus status;
        long newKidId;
        BCKid oldKid = null, newKid = null;
        long oldDay = -1, dayTimeStamp = 0;

        if (jsonResult == null || jsonResult.has("Error")) {
            return false;
        }

        BCStatus.addUsers(jsonResult.optJSONArray("users"));
        BCStatus.addStaff(jsonResult.optJSONArray("staff"));

        newList = jsonResult.optJSONArray("list");
        if (newList == null) {
            return true;
        }

        BCUser user = BCUser.getActiveUser();
        if (user == null) {
            BCUtils.log(Level.SEVERE, "No active user!!");
            return false;
        }

        // Saves are grouped by kid and day. A day is saved when the next entry moves to another
        // day or kid, and the last one after both loops. Entries arriving out of that grouping
        // cause extra saves.
        int count = newList.length(), ii;
        for (ii = 0; ii < count; ii++) {
            try {
                JSONObject js = newList.getJSONObject(ii);
                newKidId = js.getLong("Kid");
                newKid = user.getKid(newKidId);
                if (oldKid == null) {
                    oldKid = newKid;
                }
                if (newKid == null) {
                    // no longer in our kid list
                    continue;
                }
                if (newKid.getLocalInfo() == null) {
                    // no local info
                    continue;
                }

                status = new BCStatus(newKidId);
                status.setFromJSON(js);
                // A category 3000 entry with a start date has its day 0 copy removed, and day 0 is
                // saved at once.
                if (status.category == 3000 && status.startDate > 0) {
                    newKid.getLocalInfo().deleteEntriesForSpecialCategories(status);
                    newKid.getLocalInfo().saveEntriesForDay(0);
                } else if (status.category == 3000 && status.startDate == 0) {
                    // select both today and yesterday to be deleted, just in case
                    Calendar today = Calendar.getInstance();
                    long todayTS = BCDateUtils.getDayTimeStampFromCalendar(today);
                    today.add(Calendar.DATE, -1);
                    long ydayTS = BCDateUtils.getDayTimeStampFromCalendar(today);
                    newKid.getLocalInfo().deleteEntry(status.statusId, status.localId, todayTS, ydayTS, true);
                }
                // insert replaces any existing copy with the same statusId or localId.
                newKid.getLocalInfo().insert(status);

                dayTimeStamp = status.getReportedDate().getDateTS();
                if (oldKid.kidId != newKidId) {
                    // new kid id, save the old kid
                    oldKid.getLocalInfo().save();
                    if (oldDay >= 0) {
                        oldKid.getLocalInfo().saveEntriesForDay(oldDay);
                    }
                    oldKid = newKid;
                }
                if (oldDay >= 0 && dayTimeStamp != oldDay) {
                    // save the day
                    oldKid.getLocalInfo().saveEntriesForDay(oldDay);
                }
                oldDay = dayTimeStamp;

                long ms = js.optLong("ms");
                // The server stamp only moves forward; an older or missing "ms" leaves it
                // unchanged.
                if (ms > newKid.getLocalInfo().statusServerTS) {
                    newKid.getLocalInfo().statusServerTS = ms;
                    newKid.getLocalInfo().statusLastRefreshDate = new Date();
                }
            } catch (ParseException e) {
                BCUtils.log(Level.SEVERE, "Exception when parsing entry", e);
            } catch (JSONException e) {
                BCUtils.log(Level.SEVERE, "Exception when parsing entry", e);
            }
        }

        JSONArray deletedList = jsonResult.optJSONArray("deleted");
        if (deletedList == null) {
            deletedList = new JSONArray();
        }
        count = deletedList.length();
        for (ii = 0; ii < count; ii++) {
            try {
                JSONObject obj = deletedList.getJSONObject(ii);
                long entryId = obj.getLong("Id");
                int cat = obj.getInt("Cat");

                long startDT = obj.optLong("Pdt"); // may be 0

                String endS = obj.optString("e", null);
                Date end = (endS == null) ? null
                        : (new SimpleDateFormat("M/d/yyyy HH:mm")).parse(endS);
                long endDT = end != null ? BCDateUtils.getDayTimeStampFromDate(end) : 0;

                // reportOnStartTime chooses which end's day the entry is filed under; the other
                // day is the fallback for deleteEntry.
                dayTimeStamp = BCPreferences.reportOnStartTime(cat) ? startDT : endDT;
                long oldTS = BCPreferences.reportOnStartTime(cat) ? endDT : startDT;

                newKidId = obj.getLong("Kid");
                newKid = user.getKid(newKidId);
                if (oldKid == null) {
                    oldKid = newKid;
                }

                if (newKid == null) {
                    // no longer in our kid list
                    continue;
                }
                if (newKid.getLocalInfo() == null) {
                    // no local info
                    continue;
                }
                long ms = obj.optLong("ms");
                if (ms > newKid.getLocalInfo().statusServerTS) {
                    newKid.getLocalInfo().statusServerTS = ms;
                    newKid.getLocalInfo().statusLastRefreshDate = new Date();
                }
                // localId 0 makes server deletions match by statusId only. save is false because
                // the grouping logic below saves the days.
                newKid.getLocalInfo().deleteEntry(entryId, 0, dayTimeStamp, oldTS, false);
                if (oldKid.kidId != newKidId) {
                    // new kid id, save the old kid
                    oldKid.getLocalInfo().save();
                    if (oldDay >= 0) {
                        oldKid.getLocalInfo().saveEntriesForDay(oldDay);
                    }
                    oldKid = newKid;
                }
                if (oldDay >= 0 && dayTimeStamp != oldDay) {
                    // save the day
                    oldKid.getLocalInfo().saveEntriesForDay(oldDay);
                }
                oldDay = dayTimeStamp;
            } catch (JSONException e) {
                BCUtils.log(Level.SEVERE, "Exception when parsing deleted list", e);
            } catch (ParseException e) {
                BCUtils.log(Level.SEVERE, "Exception when parsing deleted list", e);
            }
        }

        // save for the last one
        if (newKid != null) {
            newKid.getLocalInfo().save();
            if (dayTimeStamp != 0) {
                newKid.getLocalInfo().saveEntriesForDay(dayTimeStamp);
            }
        }

        return true;
    }

    // this should only be called by the BCSynchronizer to avoid threads clash while editing files
    public boolean handleStatusRefreshQuery(JSONObject jsonResult) {
        JSONArray newList;
        BCStatus status;
        long newServerTS;
        long newKidId;

        if (jsonResult == null || jsonResult.has("Error")) {
            return false;
        }
        try {
            newKidId = jsonResult.getLong("kidId");
        } catch (JSONException e) {
            BCUtils.log(Level.SEVERE, "Exception when getting kidId", e);
            return false;
        }

        // see if it was the response for an entry addition
        if (jsonResult.has("changedEntry")) {
            BCStatus changedStatus = new BCStatus(newKidId);
            try {
                changedStatus.setFromJSON(jsonResult.getJSONObject("changedEntry"));
            } catch (ParseException e) {
                BCUtils.log(Level.SEVERE, "Exception when parsing ChangedEntry", e);
                return false;
            } catch (JSONException e) {
                BCUtils.log(Level.SEVERE, "Exception when parsing ChangedEntry", e);
                return false;
            }
            // The changed entry is stored, and its day and this object are saved at once.
            insert(changedStatus);
            saveEntriesForDay(changedStatus.getReportedDayTS());

            save();

            return true;

        } // END changed entry response

        // A response with neither "tsn" nor "ts" carries no refresh.
        newServerTS = jsonResult.optLong("tsn", 0);
        if (newServerTS == 0 && !jsonResult.has("ts")) {
            // no time stamp returned: nothing to refresh
            return true;
        }

        BCStatus.addUsers(jsonResult.optJSONArray("users"));
        BCStatus.addStaff(jsonResult.optJSONArray("staff"));

        newList = jsonResult.optJSONArray("list");
        if (newList == null) {
            // With no list only the refresh stamps move, and a zero "tsn" keeps the old server
            // stamp.
            if (newServerTS != 0) {
                statusServerTS = newServerTS;
            }
            statusLastRefreshDate = new Date();

            save();

            return true;
        }
        // A set, so each day is saved once however many entries fall on it.
        HashSet<Long> daysToSave = new HashSet<Long>();
        int count = newList.length(), ii;
        for (ii = 0; ii < count; ii++) {
            status = new BCStatus(newKidId);
            try {
                status.setFromJSON(newList.getJSONObject(ii));
            } catch (ParseException e) {
                BCUtils.log(Level.SEVERE, "Exception when parsing entry", e);
            } catch (JSONException e) {
                BCUtils.log(Level.SEVERE, "Exception when parsing entry", e);
            }
            insert(status);
            if (status.category == 3000 && status.startDate > 0) {
                deleteEntriesForSpecialCategories(status);
                // Day 0 holds the category 3000 copies and must be saved as well.
                daysToSave.add(new Long(0));
            } else if (status.category == 3000 && status.startDate == 0) {
                // select both today and yesterday to be deleted, just in case
                Calendar today = Calendar.getInstance();
                long todayTS = BCDateUtils.getDayTimeStampFromCalendar(today);
                today.add(Calendar.DATE, -1);
                long ydayTS = BCDateUtils.getDayTimeStampFromCalendar(today);
                deleteEntry(status.statusId, status.localId, todayTS, ydayTS, true);
            }

            daysToSave.add(status.getReportedDate().getDateTS());
        }

        JSONArray deletedList = jsonResult.optJSONArray("deleted");
        if (deletedList == null) {
            deletedList = new JSONArray();
        }
        count = deletedList.length();
        long dayTimeStamp;
        for (ii = 0; ii < count; ii++) {
            try {
                JSONObject obj = deletedList.getJSONObject(ii);
                long entryId = obj.getLong("Id");
                int cat = obj.getInt("Cat");

                long startDT = obj.optLong("Pdt"); // may be 0

                String endS = obj.optString("e", null);
                Date end = (endS == null) ? null
                        : (new SimpleDateFormat("M/d/yyyy HH:mm")).parse(endS);
                long endDT = end != null ? BCDateUtils.getDayTimeStampFromDate(end) : 0;
                dayTimeStamp = BCPreferences.reportOnStartTime(cat) ? startDT : endDT;

                // localId 0 and save false: the days are saved together in the batch below.
                deleteEntry(entryId, 0, dayTimeStamp, BCPreferences.reportOnStartTime(cat) ? endDT : startDT, false);
                daysToSave.add(dayTimeStamp);
            } catch (JSONException e) {
                BCUtils.log(Level.SEVERE, "Exception when parsing deleted list", e);
            } catch (ParseException e) {
                BCUtils.log(Level.SEVERE, "Exception when parsing deleted list", e);
            }
        }
        if (newServerTS > 0) {
            statusServerTS = newServerTS;
        }
        statusLastRefreshDate = new Date();

        // Day files are written now, and each month's count once in endBatchSave.
        beginBatchSave();
        for (Long l : daysToSave) {
            saveEntriesForDay(l.longValue());
        }
        endBatchSave();

        if (deletedList.length() + count > 0 || newServerTS > 0) {
            save();
        }
        return true;
    }

    // refresh the timers from the server response
    // this is called by the BCSynchronizer thread
    public static void handleTimerRefreshQuery(JSONObject jsonResult) throws JSONException {
        long activeKidId, newKidId;
        BCUser user;
        BCKidLocalInfo currentKidInfo = null;

        JSONArray timerList = jsonResult.optJSONArray("timers");
        // A missing "timers" array counts as empty.
        int count = (timerList == null) ? 0 : timerList.length();

        // no timers, don't do anything
        if (count == 0) {
            return;
        }

        activeKidId = BCKid.getActiveKid() == null ? 0 : BCKid.getActiveKid().kidId;
        user = BCUser.getActiveUser();

        String deviceUUID = BCPreferences.getDeviceUUID();
        BCUtils.log(Level.INFO, "uuid: " + deviceUUID);

        for (int ii = 0; ii < count; ii++) {
            JSONObject jsobj = timerList.getJSONObject(ii);
            String uuid = jsobj.optString("uuid", "");
            // Timers sent from this device are skipped, so only other devices' changes are
            // applied.
            if (!deviceUUID.equals(uuid)) {
                newKidId = jsobj.getLong("kid");
                int timerCat = jsobj.getInt("tid");

                if (BCPreferences.isSynchronizeTimers(timerCat)) {
                    // Entries are handled in runs per kid, and the previous kid is saved when the
                    // kid changes.
                    if (currentKidInfo == null || newKidId != currentKidInfo.kidId) {
                        // change of kidInfo
                        if (currentKidInfo != null) {
                            currentKidInfo.save();
                        }

                        // load the new kid
                        BCKid kid = user.getKid(newKidId);
                        if (kid == null) {
                            // Timers for a kid that is not in the user's list are dropped.
                            currentKidInfo = null;
                        } else {
                            currentKidInfo = kid.getLocalInfo();
                        }
                    }

                    int timerId = BCTimer.getTimerIdForCategory(timerCat);
                    String startTime = jsobj.optString("s", null);
                    if (currentKidInfo != null) {
                        if (startTime == null) { // not a proper timer if no start time...
                            currentKidInfo.setTimer(null, timerId);
                        } else {
                            BCTimer timer = new BCTimer();
                            timer.init(jsobj);
                            currentKidInfo.setTimer(timer, timerId);
                        }
                    }

                    // Notify the Post activity (if it's the case) of the new timer received
                    // Notify if the post timer's kid is the activeKid
                    if (newKidId == activeKidId && BCActivity.topMostActivity instanceof PostGenericWithTimerLayout) {
                        ((PostGenericWithTimerLayout) BCActivity.topMostActivity).onTimerChangedNotification(timerId);
                    }
                }
            }
        }
        if (currentKidInfo != null) {
            currentKidInfo.save();
        }
    }

    // get the special list for a given category
    public ArrayList<BCStatus> getListForCategory(int category, boolean createifNeeded) {
        // The wrapper is read once from ListWrapper-kidId, or created when no file exists.
        if (listWrapper == null) {
            listWrapper = (BCStatusListWrapper) BCUtils.readFromFile("ListWrapper-" + kidId);
            if (listWrapper == null) {
                listWrapper = new BCStatusListWrapper();
            }
        }

        ArrayList<BCStatus> categoryList = null;
        // Lists are chosen by normalized category, so categories that normalize alike share one
        // list.
        int normalizeCategory = BCStatus.normalizeCategory(category);

        if (normalizeCategory == 1600) {
            if (listWrapper.vaccineList == null && createifNeeded) {
                listWrapper.vaccineList = new ArrayList<BCStatus>();
            }
            categoryList = listWrapper.vaccineList;
        } else if (normalizeCategory == 1800) {
            if (listWrapper.heightList == null && createifNeeded) {
                listWrapper.heightList = new ArrayList<BCStatus>();
            }
            categoryList = listWrapper.heightList;
        } else if (normalizeCategory == 1700) {
            if (listWrapper.weightList == null && createifNeeded) {
                listWrapper.weightList = new ArrayList<BCStatus>();
            }
            categoryList = listWrapper.weightList;
        } else if (normalizeCategory == 1900) {
            if (listWrapper.headSizeList == null && createifNeeded) {
                listWrapper.headSizeList = new ArrayList<BCStatus>();
            }
            categoryList = listWrapper.headSizeList;
        } else if (normalizeCategory == 1300) {
            if (listWrapper.milestoneList == null && createifNeeded) {
                listWrapper.milestoneList = new ArrayList<BCStatus>();
            }
            categoryList = listWrapper.milestoneList;
        } else if (normalizeCategory == 800) {
            if (listWrapper.temperatureList == null && createifNeeded) {
                listWrapper.temperatureList = new ArrayList<BCStatus>();
            }
            categoryList = listWrapper.temperatureList;
        } else if (normalizeCategory == 1400) {
            if (listWrapper.healthList == null && createifNeeded) {
                listWrapper.healthList = new ArrayList<BCStatus>();
            }
            categoryList = listWrapper.healthList;
        } else if (normalizeCategory == 1500) {
            // the medicine list is built from all the stored entries the first time it is needed
            if (listWrapper.medicineList == null) {
                listWrapper.medicineList = createFullListForCategory(1500L);
            }
            // For every other category, a missing list stays null unless createifNeeded is set.
            if (listWrapper.medicineList == null && createifNeeded) {
                listWrapper.medicineList = new ArrayList<BCStatus>();
            }
            categoryList = listWrapper.medicineList;
        } else if (normalizeCategory == 1000) {
            if (listWrapper.photoList == null && createifNeeded) {
                listWrapper.photoList = new ArrayList<BCStatus>();
            }
            categoryList = listWrapper.photoList;
        } else if (normalizeCategory == 2600) {
            if (listWrapper.diaryList == null && createifNeeded) {
                listWrapper.diaryList = new ArrayList<BCStatus>();
            }
            categoryList = listWrapper.diaryList;
        } else if (normalizeCategory == 2900) {
            if (listWrapper.incidentList == null && createifNeeded) {
                listWrapper.incidentList = new ArrayList<BCStatus>();
            }
            categoryList = listWrapper.incidentList;
        } else if (normalizeCategory == 2000) {
            if (listWrapper.doctorVisitList == null && createifNeeded) {
                listWrapper.doctorVisitList = new ArrayList<BCStatus>();
            }
            categoryList = listWrapper.doctorVisitList;
        }

        // Null for categories without a special list, or when the list does not exist and
        // createifNeeded is false.
        return categoryList;
    }

    // find the last (most recent) status of a category
    public BCStatus lastStatusOfCategory(int category, Calendar forDay) {
        long dayTimeStamp = BCDateUtils.getDayTimeStampFromCalendar(forDay);
        ArrayList<BCStatus> entries = getEntriesForDay(dayTimeStamp);
        int normalizeCategory = BCStatus.normalizeCategory(category);

        // Day lists are newest first, so the first match is the most recent.
        for (BCStatus status : entries) {
            if (BCStatus.normalizeCategory(status.category) == normalizeCategory) {
                return status;
            }
        }
        return null;
    }

    /**
     * Get all statuses of a specific category for today and the given number of previous days
     * (We compare the field 'category', not the normalized category)
     *
     * @param category
     * @param nbDays
     * @return
     */
    public List<BCStatus> getAllStatusOfCategory(int category, int nbDays) {
        List<BCStatus> result = new ArrayList<BCStatus>();

        Calendar calendar = Calendar.getInstance();

        // i runs from 0 to nbDays, so nbDays + 1 days are read; 0 reads today only.
        for (int i = 0; i <= nbDays; i++) {
            List<BCStatus> listStatusForDay = getEntriesForDay(BCDateUtils.getDayTimeStampFromCalendar(calendar));
            if (listStatusForDay != null && !listStatusForDay.isEmpty()) {
                for (BCStatus status : listStatusForDay) {
                    // same category, category 400 which also matches 401 and 402, or 502 which also
                    // matches the sleeps of 500
                    if (status.category == category ||
                            (category == 400 && (status.category == 401 || status.category == 402)) ||
                            (category == 502 && status.category == 500)) {
                        result.add(status);
                    }
                }
            }
            // we go back of one day
            calendar.add(Calendar.DAY_OF_YEAR, -1);
        }
        return result;
    }

    // find the last sleep status of the given day, excluding category 501
    public BCStatus lastSleepStatus(Date date) {
        long dayTimeStamp = BCDateUtils.getDayTimeStampFromDate(date);
        ArrayList<BCStatus> entries = getEntriesForDay(dayTimeStamp);

        for (BCStatus status : entries) {
            // Category 501 is skipped even when it normalizes to 500.
            if (status.category != 501L && BCStatus.normalizeCategory(status.category) == 500) {
                return status;
            }
        }
        return null;
    }

    // find the last (most recent) status of a category
    public BCStatus lastStatusOfCategory(int category, int nrOfDays) {
        // use the special list if there is one, else search day by day
        ArrayList<BCStatus> lst = getListForCategory(category, false);
        BCStatus status;
        // The special list is newest first, so its first element is the latest; nrOfDays is not
        // used in that case.
        if (lst != null && lst.size() > 0) {
            status = lst.get(0);
        } else {
            Calendar date = Calendar.getInstance();
            status = lastStatusOfCategory(category, date);
            if (status == null) {
                // no entry was found the given day... try the previous days
                do {
                    // Today plus at most nrOfDays earlier days are searched; 0 checks only today.
                    if (nrOfDays-- <= 0) {
                        return null;
                    }
                    date.add(Calendar.DATE, -1);
                    status = lastStatusOfCategory(category, date);
                } while (status == null);

            }
        }
        return status;
    }

    // recalc whether the kid is checked in today
    public boolean recalcCheckedIn() {
        boolean bCheckedIn = false;

        List<BCStatus> listStatus = getEntriesForDay(BCDateUtils.getDayTimeStampFromDate(new Date()));
        if (listStatus != null && listStatus.size() > 0) {
            for (BCStatus status : listStatus) {
                // the most recent 101 or 102 status decides
                if (status.category == 101) {
                    bCheckedIn = true;
                    break;
                } else if (status.category == 102) {
                    bCheckedIn = false;
                    break;
                }
            }
        }
        return bCheckedIn;
    }

    // find the last (most recent) status of category 101 for the given day
    public BCStatus lastDropOffStatusForSummary(long timeStampDate) {
        // Newest first, so the first 101 found is the latest.
        ArrayList<BCStatus> entries = getEntriesForDay(timeStampDate);
        for (BCStatus status : entries) {
            if (status.category == 101) {
                return status;
            }
        }
        return null;
    }

    // find the most recent status of category 101 or 106 today, null if a 102 status comes first
    public BCStatus lastInOutStatusToday() {
        ArrayList<BCStatus> entries = getEntriesForDay(BCDateUtils.getDayTimeStampFromDate(new Date()));
        for (BCStatus status : entries) {
            // Scanning newest first, a 102 met before any 101 or 106 gives null.
            switch (status.category) {
                case 101:
                case 106:
                    return status;
                case 102:
                    return null;
            }
        }
        return null;
    }

    // find the most recent status of category 101 today
    public BCStatus lastDropOffStatusToday() {
        ArrayList<BCStatus> entries = getEntriesForDay(BCDateUtils.getDayTimeStampFromDate(new Date()));
        for (BCStatus status : entries) {
            switch (status.category) {
                case 101:
                    return status;
            }
        }
        return null;
    }
}
