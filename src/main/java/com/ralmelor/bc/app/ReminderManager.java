/*
 * Keeps a map of scheduled reminders and repeating alarms keyed by request code, saves it to a
 * file, and registers each entry with AlarmManager as a PendingIntent that starts ReminderService.
 * The setAlarm overloads store an entry through addAlarmDataToMap and then schedule it.
 * cancelAlarm finds entries by kid, category and alarm flag, unschedules them and removes them.
 * load fills the shared static map and reschedules its future entries. Per-kid, per-category
 * reminder settings live separately in BCPreferences.
 */
package com.ralmelor.bc.app;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.ralmelor.bc.R;
import com.ralmelor.bc.core.BCKid;
import com.ralmelor.bc.core.BCStatus;
import com.ralmelor.bc.utils.BCUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;

public class ReminderManager {
	
	/**
	 * Null until load finds saved data or addAlarmDataToMap creates it. Each key is also the
	 * PendingIntent request code, so one key identifies one scheduled system alarm.
	 */
	static HashMap<Integer, ReminderAlarmData> mapAlarms;
	
	public static void save() {
		BCUtils.writeToFile("SCReminderAlarms",mapAlarms);
	}
	
	public static void load(Context context) {
		BCUtils.log(Level.INFO, "Loading ReminderManager data");
		// A null result leaves the map null, and the other methods treat that as having no alarms.
		mapAlarms = (HashMap<Integer, ReminderAlarmData>) BCUtils.readFromFile("SCReminderAlarms");
        if (mapAlarms != null) {
    		long now = System.currentTimeMillis();
        	Iterator<Map.Entry<Integer, ReminderAlarmData>> iter = mapAlarms.entrySet().iterator();
        	// Removing through the iterator avoids a ConcurrentModificationException. Future
        	// entries are re-registered under their saved code. Past ones are dropped from the map
        	// only; the file is not rewritten here.
        	while (iter.hasNext()) {
        		Map.Entry<Integer, ReminderAlarmData> entry = iter.next();
    			ReminderAlarmData alarmData = entry.getValue();
    			if (alarmData.timeInMs > now) {
    				BCUtils.log(Level.INFO, "Add Alarm for "+alarmData.kidName+" - "+alarmData.category+" ("+alarmData.timeInMs+")");
        			setAlarm(context, alarmData, entry.getKey());
                } else {
    				BCUtils.log(Level.INFO, "Cancel expired Alarm for "+alarmData.kidName+" - "+alarmData.category+" ("+alarmData.timeInMs+")");
        			iter.remove();
    			}
        	}
        }
	}
	
	public static void setUseReminderAlarm(boolean useReminder, long kidId, int category) {
		// Keys embed kid id and category, so kid 5 and category 300 give "ReminderUser-5-300".
		// Each getter below reads the key its setter writes.
		BCPreferences.setBooleanSettings("ReminderUser-" + kidId + "-" + category, useReminder);
	}
	
	public static boolean useReminderAlarm(long kidId, int category) {
		return BCPreferences.getBooleanSettings("ReminderUser-" + kidId + "-" + category, false);
	}
	
	public static void setUseDefaultInAt(long kidId, int selection, int category) {
		BCPreferences.setLongSettings("ReminderInAt-"+kidId+"-"+category, selection);
	}
	
	/**
	 * Values are stored as longs and narrowed to int. When nothing is stored, the defaults are
	 * false for use, 0 here, 120 for the value, 1 for from-now and true for non-stop sound.
	 */
	public static int useDefaultInAt(long kidId, int category) {
		return (int)BCPreferences.getLongSettings("ReminderInAt-"+kidId+"-"+category, 0);
	}
	
	public static void setDefaultValue(long kidId, int value, int category) {
		BCPreferences.setLongSettings("ReminderValue-"+kidId+"-"+category, value);
	}
	
	public static int defaultValue(long kidId, int category) {
		return (int)BCPreferences.getLongSettings("ReminderValue-"+kidId+"-"+category, 120);
	}
	
	public static void setUseFromNow(long kidId, int selection, int category) {
		BCPreferences.setLongSettings("ReminderFromNow-"+kidId+"-"+category, selection);
	}
	
	public static int useFromNow(long kidId, int category) {
		return (int)BCPreferences.getLongSettings("ReminderFromNow-"+kidId+"-"+category, 1);
	}
	
	public static void setNonStopSound(long kidId, boolean value, int category) {
		BCPreferences.setBooleanSettings("ReminderNonStopSound-"+kidId+"-"+category, value);
	}
	
	public static boolean nonStopSound(long kidId, int category) {
		return BCPreferences.getBooleanSettings("ReminderNonStopSound-"+kidId+"-"+category, true);
	}
	
	/**
	 * Returns the smallest unused code from 1 to 999, so keys 1, 2 and 4 give 3. Zero is never
	 * handed out. With no map, or with all 999 codes taken, it returns 1.
	 */
	public static int newAvailableRequestCode() {
		if (mapAlarms != null) {
			for (int i=1; i<1000; i++) {
				if (mapAlarms.get(i) == null) {
					return i;
				}
			}
		}
		return 1;
	}
	
	/**
	 * Scans every entry and returns an empty list, never null, when nothing matches.
	 */
	public static List<Integer> getRequestCodeForAlarm(long kidId, int category, boolean isAlarm) {
		List<Integer> listRequestCode = new ArrayList<Integer>();
		if (mapAlarms != null) {
			Set<Integer> setRequestCode = mapAlarms.keySet();
			for (Integer i : setRequestCode) {
				ReminderAlarmData data = mapAlarms.get(i);
				if (data.kidId == kidId && data.category == category && data.isAlarm == isAlarm) {
					listRequestCode.add(i);
				}
			}
		}
		return listRequestCode;
	}
	
	/**
	 * Unlike getRequestCodeForAlarm, this returns null instead of an empty list, so callers must
	 * check for null.
	 */
	public static List<ReminderAlarmData> getAlarmData(long kidId, int category, boolean isAlarm) {
		List<ReminderAlarmData> listAlarms = new ArrayList<ReminderAlarmData>();
		List<Integer> listRequestCode = getRequestCodeForAlarm(kidId, category, isAlarm);
		if (listRequestCode != null && mapAlarms != null) {
			for (Integer requestCode : listRequestCode) {
				if (mapAlarms.get(requestCode) != null) {
					listAlarms.add(mapAlarms.get(requestCode));
				}
			}
		}
		if (listAlarms.isEmpty()) {
			listAlarms = null;
		}
		return listAlarms;
	}
	
	/**
	 * A non-alarm reminder reuses the first code already held by the same kid and category, which
	 * replaces the earlier reminder and, through FLAG_UPDATE_CURRENT in setAlarm, its pending
	 * intent. Alarms, and any entry added while the map is null, get a fresh code. The code is
	 * written into the data and the map is saved.
	 */
	public static int addAlarmDataToMap(ReminderAlarmData alarmData) {
		int requestCode;
		if (mapAlarms == null) {
			mapAlarms = new HashMap<Integer, ReminderAlarmData>();
		} else if (!alarmData.isAlarm) {
			List<Integer> listRequestCode = getRequestCodeForAlarm(alarmData.kidId, alarmData.category, alarmData.isAlarm);
			if (listRequestCode != null && !listRequestCode.isEmpty()) {
				requestCode = listRequestCode.get(0);
				alarmData.requestCode = requestCode;
				mapAlarms.put(requestCode, alarmData);
				save();
				return requestCode;
			}
		}
		requestCode = newAvailableRequestCode();
		alarmData.requestCode = requestCode;
		mapAlarms.put(requestCode, alarmData);
		save();

		return requestCode;
	}
	
	public static void setAlarm(Context context, Calendar time, BCKid kid, int category, boolean nonStopSound, boolean isAlarm, int displayDuration) {
		ReminderAlarmData alarmData = new ReminderAlarmData(kid.name, kid.kidId, category, time.getTimeInMillis(), displayDuration, isAlarm, nonStopSound);
		
		int requestCode = addAlarmDataToMap(alarmData);
		
		setAlarm(context, alarmData, requestCode);
	}
	 /**
	  * Time left is the alarm interval in minutes, converted to seconds, minus elapsed timer
	  * seconds. For example, alarm 30 with 600 seconds elapsed gives 1800 - 600 = 1200 seconds
	  * from now. Category 350 measures elapsed time with the custom duration.
	  */
	 public static void setAlarm(Context context, BCTimer timer, BCKid kid, int category) {
		long actualDuration;
	    if (category == 350)
	    	actualDuration = timer.getCustomDuration();
	    else
	    	actualDuration = timer.getDuration();
	   
	    long timeLeftSeconds = (timer.alarm * 60 - actualDuration); 
		
		// With no time left and no repeat requested, existing alarms for this kid and category are
		// cancelled instead of one being set in the past.
		if (timeLeftSeconds <= 0 && !timer.checkAlarm) {
			if (timer != null) {
				cancelAlarm(context, kid.kidId, category, true);
			}
		} else {
			Calendar calendar = Calendar.getInstance();
			calendar.add(Calendar.SECOND, (int) timeLeftSeconds);
			setAlarm(context, calendar, kid, category, false, true, timer.alarm); 
			// repeat the alarm over the next 12 hours, at most 30 times
			if (timer.checkAlarm) {
				// This also removes the alarm set just above, so the loop owns every repeat and
				// re-adds the first at the original offset.
				cancelAlarm(context,kid.kidId, category, true );
				// Repeats that fit in 43200 seconds, capped at 30. Alarm 30 gives 43200 / 1800 =
				// 24, and alarm 10 gives 72, cut to 30. Each step after the first adds one
				// interval, and offsets at or below zero are skipped.
				long nbAlarmMax = 43200 / (timer.alarm * 60); 
				if (nbAlarmMax > 30) nbAlarmMax = 30; 
				if (nbAlarmMax > 0) {
					for ( int i = 0; i < nbAlarmMax; i++){
						 if ( i> 0 ) timeLeftSeconds += (long)(timer.alarm * 60);
					     if (timeLeftSeconds > 0) {
					    	calendar = Calendar.getInstance();
					    	calendar.add(Calendar.SECOND, (int) timeLeftSeconds);
					    	setAlarm(context, calendar, kid, category, false, true, timer.alarm); 
					    	BCUtils.log(Level.SEVERE, "next alarm : " + calendar.toString());  						
					    } 
				    }
			   }
			}
		}
	}

	
	public static void setAlarm(Context context, ReminderAlarmData alarmData, int requestCode) {
		Intent intent = new Intent(context, ReminderService.class);
	    intent.putExtra(ReminderService.INTENT_NOTIFY, true);
	    intent.putExtra("com.ralmelor.reminder.data", BCUtils.serialize(alarmData));
		// FLAG_UPDATE_CURRENT swaps in the new serialized data when a PendingIntent with this code
		// already exists, and AlarmManager.set with that same PendingIntent replaces its earlier
		// trigger time.
		PendingIntent pendingIntent = PendingIntent.getService(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	    AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
	    // RTC_WAKEUP wakes a sleeping device, so the reminder is shown at its time.
	    am.set(AlarmManager.RTC_WAKEUP, alarmData.timeInMs, pendingIntent);
	}
	
	public static void cancelAlarm(Context context, long kidId, int category, boolean isAlarm) {
		List<Integer> listRequestCode = getRequestCodeForAlarm(kidId, category, isAlarm);
		if (listRequestCode != null && !listRequestCode.isEmpty()) {
			for (Integer requestCode : listRequestCode) {
				// PendingIntent matching ignores extras, so this intent without the data extra
				// still finds the scheduled one by code. FLAG_NO_CREATE returns null when none
				// exists, and the map entry is removed either way.
				Intent intent = new Intent(context, ReminderService.class);
			    intent.putExtra(ReminderService.INTENT_NOTIFY, true);
				PendingIntent pendingIntent = PendingIntent.getService(context, requestCode, intent, PendingIntent.FLAG_NO_CREATE);
				if(pendingIntent != null){
				    AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
				    am.cancel(pendingIntent);
				}
				mapAlarms.remove(requestCode);
			}
			save();
		}
	}
	
	public static void notificationRaised(ReminderAlarmData data) {
		int requestCode = data.requestCode;
		// Zero is never assigned by newAvailableRequestCode, so there is no entry to remove. The
		// map is not saved here.
		if (requestCode != 0) {
			mapAlarms.remove(requestCode);
		}
	}

	public static String getReminderTextForKey(int category, boolean forSetDialog) {
		// The dedicated reminder labels are used only for the set dialog when the language is
		// Russian. Every other case, and any unlisted category, falls to the second switch, where
		// only 200 gets a reminder label.
		category = BCStatus.normalizeCategory(category);
		if (forSetDialog && BCPreferences.lg.equals("ru")) {
			switch (category) {
				case 100:
					return BCUtils.getLabel(R.string.ReminderPickup);
				case 200:
					return BCUtils.getLabel(R.string.ReminderSolidFood);
				case 300:
					return BCUtils.getLabel(R.string.ReminderBootle);
				case 350:
					return BCUtils.getLabel(R.string.ReminderNursing);
				case 400:
					return BCUtils.getLabel(R.string.ReminderDiapers);
				case 500:
					return BCUtils.getLabel(R.string.ReminderSleep);
				case 700:
					return BCUtils.getLabel(R.string.ReminderActivities);
				case 800:
					return BCUtils.getLabel(R.string.ReminderTemperature);
				case 2200:
					return BCUtils.getLabel(R.string.ReminderPumping);
				case 1100:
					return BCUtils.getLabel(R.string.ReminderMessage);
				case 2500:
					return BCUtils.getLabel(R.string.ReminderPotty);
				case 1500:
					return BCUtils.getLabel(R.string.ReminderMedicine);
				case 1400:
					return BCUtils.getLabel(R.string.ReminderSickness);
				case 2700:
					return BCUtils.getLabel(R.string.ReminderCup);
			}
		}
		
		switch (category) {
			case 200:
				return BCUtils.getLabel(R.string.ReminderSolidFood);	
			default:
				return BCStatus.getCategoryLabel(category);
		}
	}
}
