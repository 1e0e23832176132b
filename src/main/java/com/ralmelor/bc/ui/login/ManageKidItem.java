/*
 * One row of the kid management list. Built with a kid, it is a kid row; built with a boolean, it
 * is a separator row with a null kid.
 */
package com.ralmelor.bc.ui.login;

import com.ralmelor.bc.core.BCKid;

/**
 * Row of ManageKids: a kid, or the header before the inactive kids.
 */
public class ManageKidItem {
	private BCKid kid;
	private boolean separator;

	public ManageKidItem(BCKid kid) {
		this.kid = kid;
	}

	public ManageKidItem(boolean separator) {
		this.separator = separator;
	}

	public BCKid getKid() {
		return kid;
	}

	public boolean isSeparator() {
		return separator;
	}
}
