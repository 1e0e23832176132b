/*
 * Formats dates, times and durations for display, and encodes calendar days and clock times as
 * compact numeric stamps. A day stamp is (year - 2000)*10000 + month*100 + day, and a time stamp
 * is hours*100 + minutes. The getters split stamps back apart with division and remainder and
 * rebuild Date objects from them. Formatters and localized labels are created lazily in static
 * fields on first use, and changeLanguage and TimezoneChanged reset them so the next call rebuilds
 * them from current settings. Twelve-hour output depends on s_is24 and s_ampm, which
 * isTimeFormat24h fills once.
 */
package com.ralmelor.bc.utils;

import android.text.format.DateUtils;

import com.ralmelor.bc.BCApplication;
import com.ralmelor.bc.R;
import com.ralmelor.bc.app.BCPreferences;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;

import org.joda.time.DateTime;
import org.joda.time.Days;
import org.joda.time.Minutes;

public class BCDateUtils {
	
	/**
	 * -1 means not yet read from system settings, 1 means 24-hour and 0 means 12-hour; both
	 * formatTime overloads load it on their first call.
	 */
	static int s_is24 = -1;
	/**
	 * AM and PM strings at index 0 and 1; it stays null in 24-hour mode, and formatTime uses that
	 * null to choose its layout.
	 */
	static String[] s_ampm = null;
	
	private static String s_hourLabel;
	private static String s_mnLabel;
	private static String s_secondLabel;
	private static String s_lastEntryAgoLabel;
	/**
	 * Cache from day stamp to formatted short date; its null state also tells formatDateShort that
	 * dateFormatShort must be rebuilt.
	 */
	private static HashMap<Long,String> s_formattedDatesShort;
	private static DateFormat dateFormatShort , dateFormatMedium, dateFormatLong = null;
	
	/**
	 * Clears labels, cached dates and formatters so they reload in the new language; s_is24 and
	 * s_ampm are not reset.
	 */
	public static void changeLanguage()
	{
		s_hourLabel = null;
		s_mnLabel = null;
		s_secondLabel = null;
		s_lastEntryAgoLabel = null;
		s_formattedDatesShort = null;
		dateFormatShort = dateFormatMedium = dateFormatLong = null;
	}
	
	/**
	 * Labels are kept; only the formatters and cached date strings are dropped.
	 */
	public static void TimezoneChanged()
	{
		s_formattedDatesShort = null;
		dateFormatShort = dateFormatMedium = dateFormatLong = null;
	}
	
	private static String getHourLabel()
	{
		if (s_hourLabel == null)
			s_hourLabel = BCUtils.getLabel(R.string.hour);
		return s_hourLabel;
	}
	
	private static String getMnLabel()
	{
		if (s_mnLabel == null)
			s_mnLabel = BCUtils.getLabel(R.string.mn);
		return s_mnLabel;
	}
	
	private static String getSecondLabel()
	{
		if (s_secondLabel == null)
			s_secondLabel = BCUtils.getLabel(R.string.second);
		return s_secondLabel;
	}
	
	private static String getLastEntryAgoLabel()
	{
		if (s_lastEntryAgoLabel == null)
			s_lastEntryAgoLabel = BCUtils.getLabel(R.string.LastEntryAgo);
		return s_lastEntryAgoLabel;
	}

	/**
	 * When the cache is null it builds the map and the formatter first and skips the lookup, since
	 * the new map is empty. A cache miss formats midnight of that day and stores the result under
	 * the stamp.
	 */
	public static String formatDateShort(long dateStamp)
	{
		String result = null;
		if (s_formattedDatesShort == null){
			s_formattedDatesShort = new HashMap<Long,String>();
			// Japanese uses the long date format
			if(BCPreferences.lg.equalsIgnoreCase("ja")){
				dateFormatShort = android.text.format.DateFormat.getLongDateFormat(BCApplication.getContext());
			}
			else{
				dateFormatShort = android.text.format.DateFormat.getDateFormat(BCApplication.getContext());
			}
		}
		else
		{
			result = s_formattedDatesShort.get(dateStamp);
		}
		if (result == null)
		{
			result = dateFormatShort.format(getDateWithDayTimeStamp(dateStamp, 0).getTime());
			s_formattedDatesShort.put(dateStamp, result);
		}
		return result;
	}
	
	/**
	 * The time stamp packs hours*100 + minutes, so 1430 splits into hour 14 and minute 30.
	 */
	public static String formatDateTimeForCsvExport(long datestamp,long timestamp) {
		return formatDateShort(datestamp) + " " + formatTime((int) (timestamp / 100),(int) (timestamp % 100));
	}
	
	public static String formatDateTimeForCsvExport(BCTimeStamp dt) {
		return formatDateShort(dt.getDateTS()) + " " + formatTime(dt);
	}
	
	/**
	 * Shows the Today label instead of a date when dt falls on the current day stamp; compactFmt
	 * puts the time on a second line.
	 */
	public static String formatDateTimeForButton(final Date dt,boolean compactFmt, boolean showTime) {
		final long ts = getDayTimeStampFromDate(dt);
		final long now = getDayTimeStampFromDate(new Date());

		final String sdate = (ts == now?BCUtils.getLabel(R.string.Today):formatDateShort(ts));
		return sdate + (compactFmt?"\n":" ")  +  (showTime?formatTime(dt):""); 
	}
	
	public static String formatDateTimeForButton(final Date dt,boolean compactFmt) {
		return formatDateTimeForButton(dt, compactFmt,true);
	}
	
	public static String formatDate(Date dt) {
		if (dateFormatMedium == null) {
			// Japanese uses the long date format
			if(BCPreferences.lg.equalsIgnoreCase("ja")){
				dateFormatMedium = android.text.format.DateFormat.getLongDateFormat(BCApplication.getContext());
			}
			else{
				dateFormatMedium = android.text.format.DateFormat.getMediumDateFormat(BCApplication.getContext());
			}
		}
		return dateFormatMedium.format(dt);
	}
	
	/**
	 * Parses with the same medium (or Japanese long) format that formatDate uses, so formatDate
	 * output can be read back.
	 */
	public static Date parseDate(String dt) throws ParseException{
		
		if (dateFormatMedium == null) {
			// Japanese uses the long date format
			if(BCPreferences.lg.equalsIgnoreCase("ja")){
				dateFormatMedium = android.text.format.DateFormat.getLongDateFormat(BCApplication.getContext());
			}
			else{
				dateFormatMedium = android.text.format.DateFormat.getMediumDateFormat(BCApplication.getContext());
			}
		}
		return dateFormatMedium.parse(dt);
	}
	
	public static String formatDateLong(Date dt) {
		if (dateFormatLong == null) 
			dateFormatLong = android.text.format.DateFormat.getLongDateFormat(BCApplication.getContext());
		return dateFormatLong .format(dt);
	}
	
	public static String formatMonth(Date dt){
		// month and year only
		return DateUtils.formatDateTime(BCApplication.getContext(), dt.getTime(), DateUtils.FORMAT_SHOW_YEAR|DateUtils.FORMAT_NO_MONTH_DAY);
	}
	
	/**
	 * In 12-hour mode, hours above 12 are reduced modulo 12, and hours 12 to 23 get the PM string;
	 * for example, 14 and 5 give 02:05 followed by PM. Otherwise both parts are zero-padded, as in
	 * 09:05.
	 */
	public static String formatTime(int hours,int mn){
		if (s_is24 == -1) isTimeFormat24h();
		String s;
		if (s_ampm != null) {
			String ampm;
			if (hours >= 12 && hours < 24) {
				ampm = s_ampm[1];
			} else
				ampm = s_ampm[0];
			s = nn(hours > 12?hours % 12:hours) + ":" + nn(mn) + " " + ampm;
		} else
			s = nn(hours) + ":" + nn(mn);
		return s;
	}
	
	public static boolean isTimeFormat24h(){
		if (s_is24 == -1) {
			//Load preferences 24/12 hours
			s_is24 = (android.text.format.DateFormat.is24HourFormat(BCApplication.getContext())?1:0);
			if (s_is24 == 0) {
				s_ampm = new String[2];
				s_ampm[0] = DateUtils.getAMPMString(0);
				s_ampm[1] = DateUtils.getAMPMString(1);
			}
		}
		return s_is24 == 1;
	}
	
	/**
	 * Pads to two digits: 7 becomes 07, and 10 stays 10.
	 */
	public static String nn(int n) {
		return (n > 9 ? Integer.toString(n) : "0" + Integer.toString(n));
	}
	
	public static String formatTime(Date dt) {
		return formatTime(dt.getHours(),dt.getMinutes());
	}
	
	public static String formatTime(BCTimeStamp dt) {
		long ts = dt.getTimeTS();
		return formatTime((int) (ts / 100),(int) (ts % 100));
	}
	
	public static String formatDuration(long durationInMn) {
		return formatDuration(durationInMn, false);
	}
	
	public static String formatDuration(long durationInMn,boolean shortFmt) {
		return formatDuration(durationInMn, shortFmt,true);
	}
	
	/**
	 * Splits the minutes into hours and leftover minutes; with showDays and two or more whole
	 * days, only the day count is shown. For example, 125 gives 2 hours and 5 minutes, rendered as
	 * 2 with the hour label, then 05, with the minute label dropped when shortFmt is set. An input
	 * of zero yields an empty string.
	 */
	public static String formatDuration(long durationInMn,boolean shortFmt,boolean showDays) {
		final int hours = (int) (durationInMn / 60);
		final int mn =(int) (durationInMn % 60);
		final int days = hours / 24;
		String s = "";
		if (days > 1 && showDays){
			s += days + " " + BCUtils.getLabel( days > 1?R.string.days:R.string.day);
		} else {
			if (hours > 0)
				s += hours + getHourLabel();
			if (mn > 0)  {
				// Minutes are padded only when they follow an hour figure.
				s += (hours > 0 ? nn(mn):mn);
				if (!shortFmt || hours == 0)
					s += getMnLabel();
			}
		}
		return s;
	}
	
	/**
	 * Whole minutes go through formatDuration, then leftover seconds are appended; 125 s gives 2
	 * minutes and 5 seconds.
	 */
	public static String formatDurationInS(int durationInS) {
		String s = formatDuration(durationInS / 60, false);
		final int sec = durationInS % 60;
		if (sec > 0)
			s += sec + getSecondLabel();
		return s;
	}
	
	/**
	 * Returns two strings, each substituted for %1 in a label: index 0 is the elapsed time or the
	 * just-now label, and index 1 is the time of the last entry. Elapsed minutes are truncated
	 * toward zero. If lastDate is later than now, index 0 stays null.
	 */
	public static String[] formatLast(final BCTimeStamp lastDate) {
		final Date now = new Date();
		final long diffInMn = (now.getTime() - lastDate.getDate().getTime()) / 60000;
		
		final String[] result = new String[2];
		
		final String stime = formatTime(lastDate);
			if (diffInMn > 0) {
				final String sduration = formatDuration(diffInMn, true);
				result[0] = getLastEntryAgoLabel().replace("%1", sduration);
			} else if (diffInMn == 0)
				result[0] = BCUtils.getLabel( R.string.justNow);
		
		result[1] = BCUtils.getLabel( R.string.LastEntryAt).replace("%1", stime); 
		return result;
	}
	 
	public static long getDayTimeStampFromCalendar(Calendar date)
	{
		// Calendar months are zero-based, hence the +1.
		return (date.get(Calendar.YEAR) - 2000)*100*100 + (date.get(Calendar.MONTH) + 1)*100+  date.get(Calendar.DAY_OF_MONTH);
	}
	
	public static long getDayTimeStampFromDate(Date date)
	{
		// Date.getYear counts from 1900, so subtracting 100 gives the offset from 2000, the same
		// as in the Calendar version.
		return (date.getYear() - 100)*100*100 + (date.getMonth() + 1)*100+  date.getDate();
	}
	
	public static long getTimeTimeStampFromDate(Date date)
	{
		return date.getHours()*100 + date.getMinutes();
	}
	
	public static long getTimeTimeStampFromCalendar(Calendar date)
	{
		return date.get(Calendar.HOUR_OF_DAY)*100 + date.get(Calendar.MINUTE);
	}

	
	/**
	 * Reverses both stamps. The deprecated Date constructor takes years since 1900, so the offset
	 * from 2000 gets 100 added, and the month is made zero-based. A time stamp of 905 gives hour 9
	 * and minute 5.
	 */
	public static Date getDateWithDayTimeStamp(long dateStamp,long timeStamp)
	{
		long year = dateStamp / 10000;
		long month = (dateStamp / 100) % 100;
		long day = dateStamp % 100;

		long hour = (timeStamp / 100) % 100;
		long mn = timeStamp % 100;
		
		Date d =  new Date((int) year + 100, (int) month - 1, (int) day, (int) hour, (int) mn,0);
		
		
		return d;
	}
	

	
	public static Date getDateWithDayTimeStamp(long dateStamp)
	{
		long year = dateStamp / 10000;
		long month = (dateStamp / 100) % 100;
		long day = dateStamp % 100;
		
		return new Date((int) year + 100, (int) month - 1, (int) day, 0,0,0);
	}
	
	/**
	 * The month here is one-based, as in the stamps.
	 */
	public static long getDateTimeStamp(int year,int month,int day)
	{
		return (year - 2000) * 100 * 100 + month * 100  + day;
	}
	
	public static int MnFromTimeStamp(long timeStamp)
	{
		return (int) (timeStamp % 100);
	}
	
	public static int HourFromTimeStamp(long timeStamp)
	{
		return (int) (timeStamp / 100) % 100;
	}

	/**
	 * Input is month/day/year, so index 0 is the month and index 1 the day; 3/7/YYYY gives month 3
	 * and day 7. Fewer than three parts, or non-numeric parts, throw.
	 */
	public static long getDayTimeStampFromString(String date) {
		// format mm/dd/yyyy
		final String[] dts = date.split("/");
		return (Integer.valueOf(dts[2])-2000)*100*100 + Integer.valueOf(dts[0])*100+  Integer.valueOf(dts[1]);
	}
	
	public static Date getDateFromString(String date)
	{
		final String[] dts = date.split("/");
		// Subtracting 1900 matches the year base of the deprecated Date constructor.
		return new Date(Integer.valueOf(dts[2]) - 1900,Integer.valueOf(dts[0]) -1,Integer.valueOf(dts[1]));
	}
	
   /**
    * Changes toDate itself and returns that same object; day overflow rolls into the following
    * months.
    */
   public static Date addDays(int numDays, Date toDate) {
		toDate.setDate(toDate.getDate() + numDays);
		return toDate;
    }

	/**
	 * Counts calendar month boundaries and ignores days, so the last day of one month and the
	 * first day of the next differ by 1.
	 */
	public static int getNbMonthBetween2Date(Date dateBegin, Date dateEnd) {
		
		GregorianCalendar startCalendar = new GregorianCalendar();
		startCalendar.setTime(dateBegin);
		GregorianCalendar endCalendar = new GregorianCalendar();
		endCalendar.setTime(dateEnd);

		int diffYear = endCalendar.get(GregorianCalendar.YEAR) - startCalendar.get(GregorianCalendar.YEAR);
		int diffMonth = diffYear * 12+ endCalendar.get(GregorianCalendar.MONTH)- startCalendar.get(GregorianCalendar.MONTH);

		return diffMonth;

	}

	
    /**
     * Counts whole local days from date to today; the result is positive for a past date.
     */
    public static int getNbDaysBetween2Date(Date date) {
    	int nbDays = Days.daysBetween(new DateTime(date).toLocalDate(), new DateTime(new Date())
                .toLocalDate()).getDays();
            return nbDays;
    }

    /**
     * Counts from now to date, so a past date gives a negative count.
     */
    public static int getNbMinutesBetween2Date(Date date) {
    	int nbMinutes = Minutes.minutesBetween(new DateTime(new Date()), new DateTime(date))
    			.getMinutes();
    	return nbMinutes;
    }
    
    /**
     * Minutes become hundredths of an hour: 14:30 gives 14 and floor(30/60*100) = 50, returned as
     * 1450.
     */
    public static String formatHoursMinutes(Calendar calendar){
		
		int hourStart = calendar.get(Calendar.HOUR_OF_DAY);
		double minuteStart = calendar.get(Calendar.MINUTE);
		final String hoursString = String.format("%02d", hourStart);
	
		int minutesToGradient = (int)Math.floor((minuteStart/60)*100);
		final String minutesString = String.format("%02d", minutesToGradient);
		
		return hoursString + minutesString;
	}
	
	/**
	 * Hour-only variant of formatTime with no padding; in 12-hour mode, 15 gives 3 followed
	 * directly by the PM string, with no space.
	 */
	static public String formatTime(int hours) {
		if (s_is24 == -1) isTimeFormat24h();
		String s;
		if (s_ampm != null) {
			String ampm;
			if (hours >= 12 && hours < 24) {
				ampm = s_ampm[1];
			} else
				ampm = s_ampm[0];
			s = String.valueOf(hours > 12?hours % 12:hours) + ampm;
		} else
			s = String.valueOf(hours);
		return s;
	}
	
	/**
	 * Moves to the locale's first weekday within the same week; the cleared time fields do not
	 * reach the result, since the stamp keeps only the day.
	 */
	static public long getFirstDayTSOfWeek(Date date){
		
		final Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.clear(Calendar.MINUTE);
		calendar.clear(Calendar.SECOND);
		calendar.clear(Calendar.MILLISECOND);
		calendar.set(Calendar.DAY_OF_WEEK, calendar.getFirstDayOfWeek());
		
		return getDayTimeStampFromCalendar(calendar);

	}
	
	static public long getLastDayTSOfWeek(Date date){
	
		final Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		calendar.set(Calendar.DAY_OF_WEEK, calendar.getFirstDayOfWeek());
		// One week on, minus one day, gives the stamp six days after the first day of the week.
		calendar.add(Calendar.WEEK_OF_YEAR,1);
		calendar.add(Calendar.DAY_OF_YEAR, -1);
		
		return getDayTimeStampFromCalendar(calendar);
	}
	
}
