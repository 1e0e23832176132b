/*
 * Declares the three periods a graph can group its values by.
 */
package com.ralmelor.bc.ui.enums;

/**
 * Aggregation period of the graphs.
 */
public enum GraphChartType {
	DAILY,
	WEEKLY,
	MONTHLY;
}
