/*
 * Chooses which list AssessementAdapter shows: ages, areas or topics.
 */
package com.ralmelor.bc.utils;

public enum AssesmentStatus {
	AGE,
	AREA,
	TOPIC
}
