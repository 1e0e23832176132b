// Stand-in for achartengine (chart): bar chart kinds.
package org.achartengine.chart;

public class BarChart {
	public enum Type { DEFAULT, STACKED }
}
