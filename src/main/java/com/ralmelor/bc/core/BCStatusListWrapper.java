/*
 * Holds a kid's status entries split into one list per category and serializes them with a leading
 * format version. readObject reads lists in the order writeObject writes them, reading later lists
 * only when the stream's version includes them, so lists absent from older streams stay null.
 * Streams from version 0 have the first eight lists reversed after reading.
 */
package com.ralmelor.bc.core;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;

public class BCStatusListWrapper implements Serializable
{
	/**
	 * Kept fixed; format changes are tracked by version instead.
	 */
	private static final long serialVersionUID = 0L;

	public ArrayList<BCStatus> vaccineList;
	public ArrayList<BCStatus> heightList;
	public ArrayList<BCStatus> weightList;
	public ArrayList<BCStatus> headSizeList;
	public ArrayList<BCStatus> milestoneList;
	public ArrayList<BCStatus> temperatureList;
	public ArrayList<BCStatus> healthList;
	public ArrayList<BCStatus> photoList;
	public ArrayList<BCStatus> medicineList;
	public ArrayList<BCStatus> diaryList;
	public ArrayList<BCStatus> doctorVisitList;
	public ArrayList<BCStatus> incidentList;
	
	/**
	 * Versions 2, 3 and 4 added the medicine list, the diary and doctor-visit lists, and the
	 * incident list in turn; bump this and add a guarded read when appending a list.
	 */
	private static final long version = 4L;

    /**
     * New lists must be written after the existing ones so older streams still line up in
     * readObject.
     */
    private void writeObject(java.io.ObjectOutputStream out) throws IOException {
    	out.writeLong(version);
    	out.writeObject(vaccineList);
    	out.writeObject(heightList);
    	out.writeObject(weightList);
    	out.writeObject(headSizeList);
    	out.writeObject(milestoneList);
    	out.writeObject(temperatureList);
    	out.writeObject(healthList);
    	out.writeObject(photoList);
    	out.writeObject(medicineList);
    	out.writeObject(diaryList);
    	out.writeObject(doctorVisitList);
        out.writeObject(incidentList);
    }

    private void readObject(java.io.ObjectInputStream in) throws IOException, ClassNotFoundException {
    	long tmpVersion = in.readLong();
    	vaccineList = (ArrayList<BCStatus>) in.readObject();
    	heightList = (ArrayList<BCStatus>) in.readObject();
    	weightList = (ArrayList<BCStatus>) in.readObject();
    	headSizeList = (ArrayList<BCStatus>) in.readObject();
    	milestoneList = (ArrayList<BCStatus>) in.readObject();
    	temperatureList = (ArrayList<BCStatus>) in.readObject();
    	healthList = (ArrayList<BCStatus>) in.readObject();
    	photoList = (ArrayList<BCStatus>) in.readObject();
    	if (tmpVersion >= 2) medicineList = (ArrayList<BCStatus>) in.readObject();
    	if (tmpVersion >= 3) {
    		diaryList = (ArrayList<BCStatus>) in.readObject();
    		doctorVisitList = (ArrayList<BCStatus>) in.readObject();
    	}
    	if (tmpVersion >= 4) {
			incidentList = (ArrayList<BCStatus>) in.readObject();
		}
    	// Version 0 streams stored these eight lists in the opposite order, so they are flipped to
    	// match newer data; later lists never appear in such streams.
    	if (tmpVersion == 0L) {
			if (vaccineList != null) Collections.reverse(vaccineList);
	    	if (heightList != null) Collections.reverse(heightList);
	    	if (weightList != null) Collections.reverse(weightList);
	    	if (headSizeList != null) Collections.reverse(headSizeList);
	    	if (milestoneList != null) Collections.reverse(milestoneList);
	    	if (temperatureList != null) Collections.reverse(temperatureList);
	    	if (healthList != null) Collections.reverse(healthList);
	    	if (photoList != null) Collections.reverse(photoList);
    	}
    }
}
