// Stand-in for achartengine (chart): point shapes of a series.
package org.achartengine.chart;

public enum PointStyle { SQUARE, RECT }
