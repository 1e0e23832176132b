/*
 * Holds a moment as a pair of day and time stamps, built and read back through BCDateUtils;
 * getDate and getTimeInMillis rebuild a Date on each call.
 */
package com.ralmelor.bc.utils;

import java.util.Date;

/**
 * A date and time to the minute, as a day stamp (yyMMdd from 2000) and a time stamp (hhmm).
 */
public class BCTimeStamp {
	private final long dateTS;
	private final long timeTS;

	public BCTimeStamp(long dateTS, long timeTS) {
		this.dateTS = dateTS;
		this.timeTS = timeTS;
	}

	public BCTimeStamp(Date date) {
		this(BCDateUtils.getDayTimeStampFromDate(date), BCDateUtils.getTimeTimeStampFromDate(date));
	}

	public long getDateTS() {
		return dateTS;
	}

	public long getTimeTS() {
		return timeTS;
	}

	public Date getDate() {
		return BCDateUtils.getDateWithDayTimeStamp(dateTS, timeTS);
	}

	public long getTimeInMillis() {
		return getDate().getTime();
	}

	public boolean after(BCTimeStamp other) {
		// Compares the day stamps first and the time stamps only on the same day; equal stamps are
		// not after each other.
		return dateTS > other.dateTS || (dateTS == other.dateTS && timeTS > other.timeTS);
	}
}
