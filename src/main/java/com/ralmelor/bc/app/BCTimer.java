/*
 * Models one elapsed-time tracker with three states derived from two dates: cleared (no start),
 * running (start but no stop) and paused (both set). Elapsed seconds are measured from those dates
 * minus pausedSeconds. A second pair of counters, customLDuration and customRDuration, splits time
 * between two sides, and customParam chooses which side accumulates live time since customStart.
 * Static tables map category codes to the twelve timer ids and back. State persists through custom
 * Java serialization and through a compact JSON form whose dates are shifted on load by a clock
 * offset taken from BCSynchronizer.
 */
package com.ralmelor.bc.app;

import com.ralmelor.bc.core.BCStatus;
import com.ralmelor.bc.utils.BCUtils;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.Level;

import org.json.JSONException;
import org.json.JSONObject;

public class BCTimer implements Serializable
{
	/**
	 * Equals the highest timer id: ids run from 1 to 12, and 0 means no timer.
	 */
	public static final int 	TIMER_COUNT					= 12;
	
	public static final int		TIMERID_NURSING				= 1;
	public static final int		TIMERID_SLEEP 				= 2;
	public static final int		TIMERID_ACTIVITY			= 3;
	public static final int		TIMERID_MOOD				= 4;
	public static final int		TIMERID_MILESTONE			= 5;
	public static final int		TIMERID_DRINK				= 6;
	public static final int		TIMERID_FOOD				= 7;
	public static final int		TIMERID_PICKUP				= 8;
	public static final int		TIMERID_PUMP				= 9;
	public static final int		TIMERID_POTTY				= 10;
	public static final int		TIMERID_CUP					= 11;
	public static final int		TIMERID_INCIDENT			= 12;
	
	/**
	 * Maximum durations are in seconds. 3 * 3600 is 10800, three hours, and the pickup limit of 3
	 * * 24 * 3600 is 259200, three days.
	 */
	public static final int		FOODTIMER_MAXDURATION		= 3 * 3600;
	public static final int		DRINKTIMER_MAXDURATION		= 3 * 3600;
	public static final int		NURSINGTIMER_MAXDURATION	= 3 * 3600;
	public static final int		SLEEPTIMER_MAXDURATION		= 24 * 3600;
	public static final int		PICKUPTIMER_MAXDURATION		= 3 * 24 * 3600;
	public static final int		CUPTIMER_MAXDURATION		= 3 * 3600;
	public static final int		POTTYTIMER_MAXDURATION		= 3 * 3600;
	public static final int		PUMPTIMER_MAXDURATION		= 3 * 3600;
	public static final int		ACTIVITYTIMER_MAXDURATION	= 24 * 3600;
	public static final int		MILESTONETIMER_MAXDURATION	= 24 * 3600;
	public static final int		INCIDENTTIMER_MAXDURATION	= 24 * 3600;
	public static final int		MOODTIMER_MAXDURATION		= 24 * 3600;
	
	
	/**
	 * The category is normalized first, so codes that BCStatus folds into one value share a timer.
	 * Any code not listed after normalization yields 0, which matches no TIMERID constant.
	 */
	public static int getTimerIdForCategory(int type)
	{
		int timerId = 0;
		
		switch (BCStatus.normalizeCategory(type))
		{
            case 350:
                timerId = TIMERID_NURSING;
                break;
                
            case 300:
                timerId = TIMERID_DRINK;
                break;
                
			case 200:
				timerId = TIMERID_FOOD;
				break;

			case 500:
				timerId = TIMERID_SLEEP;
				break;
				
			case 102:
                timerId = TIMERID_PICKUP;
                break;

			case 1300:
				timerId = TIMERID_MILESTONE;
				break;

			case 700:
				timerId = TIMERID_ACTIVITY;
				break;

			case 600:
				timerId = TIMERID_MOOD;
				break;
				
			case 2700:
			    timerId = TIMERID_CUP;
			    break;
			    
			case 2900:
                timerId = TIMERID_INCIDENT;
                break;
                
			case 2500:
                timerId = TIMERID_POTTY;
                break;
                
			case 2200:
			    timerId = TIMERID_PUMP;
			    break;
			    
			default:
				timerId = 0;
				break;
		}
		return timerId;
	}
	
	/**
	 * This is not a strict inverse of getTimerIdForCategory. An unknown id such as 0 falls into
	 * the default case shared with nursing and returns 350.
	 */
	public static int getCategoryForTimerId(int timerId)
	{
		int category;
		switch (timerId)
		{
			default:
			case TIMERID_NURSING:
				// default value
                category = 350;
				break;

			case TIMERID_DRINK:
			    category = 300;
			    break;
			    
			case TIMERID_FOOD:
				category = 200;
				break;

			case TIMERID_SLEEP:
				category = 500;
				break;

			case TIMERID_PICKUP:
				category = 102;
				break;

			case TIMERID_MILESTONE:
				category = 1300;
				break;

			case TIMERID_ACTIVITY:
				category = 700;
				break;

			case TIMERID_MOOD:
				category = 600;
				break;
				
            case TIMERID_CUP:
                category = 2700;
                break;
                
            case TIMERID_POTTY:
                category = 2500;
                break;
                
            case TIMERID_PUMP:
                category = 2200;
                break;
                
            case TIMERID_INCIDENT:
                category = 2900;
                break;
		}
		return category;
	}
	
	private static final long serialVersionUID = 1L;

	/**
	 * Running means started and not stopped. A paused timer has both dates set.
	 */
	public boolean			isStarted()
	{
		return this.startDate != null && this.stopDate == null;
	}
	
	public boolean			isStartedOrPaused()
	{
		return this.startDate != null;
	}
	
	public boolean			isPaused()
	{
		return this.startDate != null && this.stopDate != null;
	}
	
	/**
	 * Returns the timer to the cleared state. customParam and maxDuration are left as they were.
	 */
	public void clear()
	{
		BCUtils.log(Level.FINE, "clear timer");
		this.stopDate = this.startDate = null;
		this.customStart = null;
		this.customLDuration = this.customRDuration = 0;
		this.pausedSeconds = 0;
		this.alarm = 0;
		this.checkAlarm = false;
	}
	
	/**
	 * Elapsed seconds run from startDate to stopDate when paused, or to now when running, minus
	 * pausedSeconds and clamped at 0. Example: start 10:00:00, stop 10:30:00 and pausedSeconds 300
	 * give 1800 - 300 = 1500.
	 */
	public int getDuration()
	{
		if (this.startDate == null)
		{
			return 0;
		}
		Date endDate;
		long duration;
		
		if (this.stopDate != null)
		{
			endDate = this.stopDate;
			duration = (endDate.getTime() - this.startDate.getTime()) / 1000;//in sec
		}
		else
		{
			endDate = new Date();
			// This equals (now - start) / 1000, because the unary minus applies before the
			// division.
			duration = - (this.startDate.getTime() - endDate.getTime()) / 1000;//in sec
		}
		if (this.pausedSeconds > 0)
		{
			duration -= this.pausedSeconds;
		}
		// A startDate later than the end, or a pausedSeconds larger than the span, would otherwise
		// give a negative result.
		if (duration < 0)
		{
			duration = 0;
		}
		
		return (int)duration;
	}
	
	/**
	 * Returns the stored L seconds plus the live seconds since customStart, but only while running
	 * with customParam true and customStart set. Example: customLDuration 120 with customStart 45
	 * s ago gives 165.
	 */
	public int getCustomLDuration()
	{
		int duration = 0;
		
		if (this.startDate == null)
		{
			return duration;
		}
		
		duration = this.customLDuration;
		if (this.customParam == true && this.customStart != null && this.stopDate == null)
		{
			duration += (new Date().getTime() - this.customStart.getTime()) / 1000;//in sec
		}
		return duration;
	}
	
	/**
	 * Mirror of getCustomLDuration: live time is added to the R side only when customParam is
	 * false.
	 */
	public int getCustomRDuration()
	{
		int duration = 0;
		
		if (this.startDate == null)
		{
			return duration;
		}
		
		duration = this.customRDuration;
		if (this.customParam == false && this.customStart != null && this.stopDate == null)
		{
			duration += (new Date().getTime() - this.customStart.getTime()) / 1000;//in sec
		}
		return duration;
	}
	
	/**
	 * Returns whichever side customParam currently selects, including its live part.
	 */
	public int getCustomDuration()
	{
		return this.customParam ? this.getCustomLDuration() : this.getCustomRDuration();
	}
	
	public Date				startDate;
	public Date				stopDate;
	public int				pausedSeconds;
	public int				alarm;
	public boolean			customParam;
	/**
	 * Carried by the serialized form but not by getJSONObject or init, so a JSON round trip leaves
	 * it unchanged, as it does alarm and checkAlarm.
	 */
	public int				maxDuration;
	public int				customLDuration;
	public int				customRDuration;
	public Date				customStart;
	public boolean			checkAlarm;		//Alarm has been set

	public BCTimer()
	{
	}
	
    /**
     * Writes serialVersionUID (1) as a leading version number, then the fields in a fixed order
     * that readObject must read back identically. checkAlarm is appended last.
     */
    private void writeObject(ObjectOutputStream out) throws IOException
    {
        out.writeLong(serialVersionUID);
        out.writeObject(this.startDate);
        out.writeObject(this.stopDate);
        out.writeInt(this.pausedSeconds);
        out.writeInt(this.alarm);
        out.writeBoolean(this.customParam);
        out.writeInt(this.maxDuration);
        out.writeInt(this.customLDuration);
        out.writeInt(this.customRDuration);
        out.writeObject(this.customStart);
		// alarm version
        out.writeBoolean(this.checkAlarm);
    }
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
    {
		// When the leading version is 0 or less, the trailing checkAlarm is not read and keeps its
		// default of false.
		long version = in.readLong();//version
        this.startDate = (Date)in.readObject();
        this.stopDate = (Date)in.readObject();
        this.pausedSeconds = in.readInt();
        this.alarm = in.readInt();
        this.customParam = in.readBoolean();
        this.maxDuration = in.readInt();
        this.customLDuration = in.readInt();
        this.customRDuration = in.readInt();
        this.customStart = (Date)in.readObject();
		// alarm version
        if (version > 0)
        {
        	this.checkAlarm = in.readBoolean();
        }
    }
	
	/**
	 * Shared, lazily created formatter. Its pattern has second precision, so milliseconds are lost
	 * in the JSON form, and it uses the default time zone.
	 */
	static SimpleDateFormat _dateFormat;
	
    static SimpleDateFormat getDateFormat()
    {
        if (_dateFormat == null)
        {
            _dateFormat = new SimpleDateFormat("M/d/yyyy HH:mm:ss");
        }
        return _dateFormat;
    }
	
	/**
	 * Emits only set or positive values, under the short keys s, ps, cp, cl, cr, cs and e. Absent
	 * keys read back in init as null dates and zeros.
	 */
	public JSONObject getJSONObject() throws JSONException
	{
		JSONObject jsobj = new JSONObject();
        if (this.startDate != null)
        {
            jsobj.putOpt("s", getDateFormat().format(this.startDate));
        }
        if (this.pausedSeconds > 0)
        {
            jsobj.putOpt("ps", this.pausedSeconds);
        }
        if (this.customParam)
        {
            // Stored as the string "1". init reads it with optInt, which converts that string to
            // the number 1.
            jsobj.putOpt("cp", "1");
        }
        if (this.customLDuration > 0)
        {
            jsobj.putOpt("cl", this.customLDuration);
        }
        if (this.customRDuration > 0)
        {
            jsobj.putOpt("cr", this.customRDuration);
        }
        if (this.customStart != null)
        {
            jsobj.putOpt("cs", getDateFormat().format(this.customStart));
        }
        if (this.stopDate != null)
        {
            jsobj.putOpt("e", getDateFormat().format(this.stopDate));
        }
    	return jsobj;
	}
	
    /**
     * Returns null for a null or empty string and, after logging, for an unparsable one. Otherwise
     * returns the parsed time shifted by timeDiff milliseconds.
     */
    private Date scanDateTimeFromDico(String str, long timeDiff)
    {
        try
        {
            Date date = null;
            
            if (str != null && str.length() != 0)
            {
                date = getDateFormat().parse(str);
                date = new Date(date.getTime() + timeDiff);
            }
            return date;
        }
        catch (ParseException ex)
        {
            BCUtils.log(Level.SEVERE, "Exception when parsing date", ex);
        }
        return null;
    }

    public void init(JSONObject jsobj)
    {
    	// The applied offset is the local diffTimeWithServer minus the diffsys stored in the JSON
    	// (0 if absent). Example: 5000 locally and 2000 stored shift every date forward by 3000
    	// ms.
    	long diffsys = BCSynchronizer.getSynchronizer().diffTimeWithServer;
    	
    	diffsys -= jsobj.optLong("diffsys");
    	
        // Overwrites every JSON-carried field, so a missing key clears its value. alarm,
        // maxDuration and checkAlarm are untouched.
        this.startDate = scanDateTimeFromDico(jsobj.optString("s"), diffsys);
        this.pausedSeconds = jsobj.optInt("ps");
        this.customParam = jsobj.optInt("cp") == 1;
        this.customLDuration = jsobj.optInt("cl");
        this.customRDuration = jsobj.optInt("cr");
        this.customStart = scanDateTimeFromDico(jsobj.optString("cs"), diffsys);
        this.stopDate = scanDateTimeFromDico(jsobj.optString("e"), diffsys);
    }
	
}
