/*
 * Maps a synchronisation error type to a localized message fetched through BCUtils.getLabel,
 * falling back to the general error text.
 */
package com.ralmelor.bc.utils;

import com.ralmelor.bc.R;
import com.ralmelor.bc.ui.enums.SynchTypeError;

public class ErrorMessageUtils {
	
	
	/**
	 * Gets the message error.
	 *
	 * @param errorType the error type
	 * @return the message error
	 */
	public static String getMessageError(SynchTypeError errorType){
		String message;
		// A null errorType throws NullPointerException at this switch.
		switch (errorType) {
			case NO_CONNECTION: {
				message = BCUtils.getLabel(R.string.no_internet_connection);
				break;
			}
			case SYNCH_FAILED: {
				message = BCUtils.getLabel(R.string.synch_failed);
				break;
			}
			case AIRPLANE_MODE: {
				message = BCUtils.getLabel(R.string.air_plane_mode);
				break;
			}
			case ERROR_GENERAL: {
				message = BCUtils.getLabel(R.string.error_general);
				break;
			}
			// Any enum constant without its own case gets the same message as ERROR_GENERAL.
			default: {
				message = BCUtils.getLabel(R.string.error_general);
				break;
			}
		}

		return message;
	
	}
}
