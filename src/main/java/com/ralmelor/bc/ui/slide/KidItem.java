/*
 * Holds one row of the kid list, which is a kid, a header title or a room, depending on which
 * constructor built it. The childCare and classroom flags record the kind. ListKidAdapter tests
 * childCare first, then classroom, and otherwise reads the kid, so an item with both flags set is
 * drawn as a header.
 */
package com.ralmelor.bc.ui.slide;

import com.ralmelor.bc.core.BCKid;

/**
 * Represent a kid in list.
 */
public class KidItem {
	private BCKid kid;
	private boolean selected;
	private boolean childCare = false;
	private boolean classroom = false;
	private String title;
	private RoomItem room;

	/**
	 * Kid row: both flags stay false, so the adapter reads getKid(), which must be non-null.
	 */
	public KidItem(BCKid pKid) {
		this.kid = pKid;
	}

	/**
	 * Header row: only the title is set, and kid and room stay null.
	 */
	public KidItem(String pTitle) {
		this.childCare = true;
		this.title = pTitle;
	}

	/**
	 * Room row: the adapter shows the room's name.
	 */
	public KidItem(RoomItem pRoom) {
		this.classroom = true;
		this.room = pRoom;
	}

	public boolean isChildCare() {
		return childCare;
	}

	public void setChildCare(boolean childCare) {
		this.childCare = childCare;
	}

	public boolean isClassroom() {
		return classroom;
	}

	public void setClassroom(boolean classroom) {
		this.classroom = classroom;
	}

	public BCKid getKid() {
		return kid;
	}

	public void setKid(BCKid kid) {
		this.kid = kid;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	public RoomItem getRoom() {
		return room;
	}

	public void setRoom(RoomItem room) {
		this.room = room;
	}
}
