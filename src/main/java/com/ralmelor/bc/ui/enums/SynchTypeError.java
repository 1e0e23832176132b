/*
 * Lists the kinds of synchronization failure the interface can report.
 */
package com.ralmelor.bc.ui.enums;

public enum SynchTypeError { 
	NO_CONNECTION,
	SYNCH_FAILED,
	AIRPLANE_MODE,
	ERROR_GENERAL;
}
