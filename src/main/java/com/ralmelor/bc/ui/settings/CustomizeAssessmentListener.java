/*
 * Callbacks for a row tap and for removing a row by index.
 */
package com.ralmelor.bc.ui.settings;

/**
 * Row actions of PreferencesAssessementAdapter.
 */
public interface CustomizeAssessmentListener {
	void onClick(int row);

	void onRemove(int which);
}
