/*
 * Wraps one staff member for a selectable list; the member is fixed, and only the selected flag,
 * false at first, changes.
 */
package com.ralmelor.bc.ui.slide;

import com.ralmelor.bc.core.BCChildCareStaff;

/**
 * Represent a staff member in list.
 */
public class StaffItem {
	private BCChildCareStaff staff;
	private boolean selected;

	public StaffItem(BCChildCareStaff staff) {
		this.staff = staff;
	}

	public BCChildCareStaff getStaff() {
		return staff;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}
}
