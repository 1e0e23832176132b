/*
 * Caches one month of a kid's per-day entry lists in memory and reads each day's file only when
 * that day is first asked for. It also keeps a per-day count map, so a caller can learn how many
 * entries a day has without reading that day's file. setForDay and saveForDay update counts only
 * in memory, and the count map reaches its file only through saveCount.
 */
package com.ralmelor.bc.core;

import com.ralmelor.bc.utils.BCUtils;

import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The entries of one kid for one month (key dayTimeStamp / 100), by day stamp. Each day is kept in
 * the file "History-kidId-dayTS" and loaded on first use; the entry count of every day of the
 * month is kept in "HistoryCount-kidId-monthYear". Month 0, day 0 holds the entries not tied to a
 * date.
 */
public class MonthEntriesLocalInfo {
	private final long kidId;
	private final long monthYear;
	/**
	 * ConcurrentHashMap allows reads and puts from several threads without external locking.
	 */
	private final Map<Long, ArrayList<BCStatus>> days = new ConcurrentHashMap<Long, ArrayList<BCStatus>>();
	/**
	 * Null until getCounts first loads it.
	 */
	private Map<Long, Integer> counts = null;

	public MonthEntriesLocalInfo(long kidId, long monthYear) {
		this.kidId = kidId;
		this.monthYear = monthYear;
	}

	public ArrayList<BCStatus> getForDay(long dayTS) {
		ArrayList<BCStatus> list = days.get(dayTS);
		// The first access to a day reads its file. A missing file gives an empty list, which is
		// cached too, so the file is not read again.
		if (list == null) {
			list = (ArrayList<BCStatus>) BCUtils.readFromFile("History-" + kidId + "-" + dayTS);
			if (list == null)
				list = new ArrayList<BCStatus>();
			days.put(dayTS, list);
		}
		return list;
	}

	public void setForDay(long dayTS, ArrayList<BCStatus> entries) {
		if (entries == null)
			entries = new ArrayList<BCStatus>();
		days.put(dayTS, entries);
		// Updates the count only in memory; saveCount must follow to persist it.
		getCounts().put(dayTS, entries.size());
	}

	public int countEntriesForDay(long dayTS) {
		// A loaded day answers from its list. Otherwise the saved count is used, and a day with no
		// count reports 0.
		ArrayList<BCStatus> list = days.get(dayTS);
		if (list != null)
			return list.size();
		Integer count = getCounts().get(dayTS);
		return count == null ? 0 : count;
	}

	public void saveForDay(long dayTS, boolean alsoSaveCount) {
		// Goes through getForDay, so a day that is not loaded yet is read before it is written
		// back.
		ArrayList<BCStatus> list = getForDay(dayTS);
		BCUtils.writeToFile("History-" + kidId + "-" + dayTS, list);
		getCounts().put(dayTS, list.size());
		if (alsoSaveCount)
			saveCount();
	}

	public void saveCount() {
		BCUtils.writeToFile("HistoryCount-" + kidId + "-" + monthYear, getCounts());
	}

	/**
	 * Synchronized so that two first callers cannot both load the file and replace counts.
	 */
	private synchronized Map<Long, Integer> getCounts() {
		if (counts == null) {
			Map<Long, Integer> saved = (Map<Long, Integer>) BCUtils.readFromFile("HistoryCount-" + kidId + "-" + monthYear);
			// The map read from the file is copied into a ConcurrentHashMap, whatever map type was
			// stored.
			counts = (saved == null) ? new ConcurrentHashMap<Long, Integer>() : new ConcurrentHashMap<Long, Integer>(saved);
		}
		return counts;
	}
}
