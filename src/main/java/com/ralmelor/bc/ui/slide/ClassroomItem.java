/*
 * Row model for a list that mixes child care headers and classrooms; the constructor fixes the
 * kind, title and room, and only the selection flag changes afterwards.
 */
package com.ralmelor.bc.ui.slide;

import com.ralmelor.bc.core.BCChildCareRoomInfo;

/**
 * Represent a child care header or a classroom in list.
 */
public class ClassroomItem {
	/**
	 * True for a header row rather than a classroom.
	 */
	private boolean childCare;
	private String title;
	private BCChildCareRoomInfo classroom;
	/**
	 * Starts false and changes only through setSelected.
	 */
	private boolean selected;

	public ClassroomItem(boolean childCare, String title, BCChildCareRoomInfo classroom) {
		this.childCare = childCare;
		this.title = title;
		this.classroom = classroom;
	}

	public boolean isChildCare() {
		return childCare;
	}

	public String getTitle() {
		return title;
	}

	public BCChildCareRoomInfo getClassroom() {
		return classroom;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}
}
