package com.ralmelor.bc.app;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class ReminderAlarmData implements Serializable
{
    private static final long serialVersionUID = 7894935342186622168L;

    static final int version = 1;
    
    /** Kid who created the reminder */
    public String kidName;
    public long kidId;
    
    /** category of reminder */
    public int category;
    
    /** reminder sound keeps playing until stopped */
    public boolean nonStopSound;
    
    /** time in ms when reminder will be launch */
    public long timeInMs;
    
    /** alarm screen should be launched instead of a notification */
    public boolean isAlarm;
    
    /** if isAlarm is true, this value will be used to know how many time the alarm will be displayed */
    public int displayDuration;

    /**
     * Neither constructor sets this; it stays 0 until assigned.
     */
    public int requestCode;
    
    /**
     * Plain reminder: isAlarm is false and displayDuration is 0.
     */
    public ReminderAlarmData(String kidname, long kidId, int cat, long TimeInMilliseconds, boolean play)
    {
        this.kidName = kidname;
        this.kidId = kidId;
        this.category = cat;
        this.nonStopSound = play;
        this.timeInMs = TimeInMilliseconds;
        this.isAlarm = false;
        this.displayDuration = 0;
    }
    
    public ReminderAlarmData(String kidname, long kidId, int cat, long TimeInMilliseconds, int pDuration, boolean pIsAlarm, boolean play)
    {
        this.kidName = kidname;
        this.kidId = kidId;
        this.category = cat;
        this.nonStopSound = play;
        this.timeInMs = TimeInMilliseconds;
        this.isAlarm = pIsAlarm;
        this.displayDuration = pDuration;
    }
    
    /**
     * Hand-written format that starts with version; readObject must read the fields in this same
     * order.
     */
    private void writeObject(ObjectOutputStream out) throws IOException
    {
        out.writeInt(version);
        out.writeObject(this.kidName);
        out.writeLong(this.kidId);
        out.writeInt(this.category);
        out.writeBoolean(this.nonStopSound);
        out.writeLong(this.timeInMs);
        
        // alarm fields
        out.writeBoolean(this.isAlarm);
        out.writeInt(this.displayDuration);
        out.writeInt(this.requestCode);
    }
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
    {
        int tmpVersion = in.readInt(); // version
        this.kidName = (String)in.readObject();
        this.kidId = in.readLong();
        this.category = in.readInt();
        this.nonStopSound = in.readBoolean();
        this.timeInMs = in.readLong();
        
        // Alarm fields exist only in streams with a version above 0. Older streams leave isAlarm
        // false and displayDuration and requestCode at 0.
        if (tmpVersion > 0)
        {
            this.isAlarm = in.readBoolean();
            this.displayDuration = in.readInt();
            this.requestCode = in.readInt();
        }
    }
}
