// Stand-in for achartengine (renderer): chart-wide settings; keeps the x axis start and the background colour, which are read back, and draws nothing else.
package org.achartengine.renderer;

import android.graphics.Paint;

public class XYMultipleSeriesRenderer extends DefaultRenderer {
	/** Width in pixels of one timeline square (written by the timeline screen). */
	public int widthForTimeline;

	private double xMin = Double.MAX_VALUE;
	private int marginsColor;

	/**
	 * The renderer is dropped here; achartengine keeps one per series to draw it.
	 */
	public void addSeriesRenderer(XYSeriesRenderer r) { }

	public void addXTextLabel(double x, String text) { }
	public void clearXTextLabels() { }
	public void addYTextLabel(double y, String text) { }

	public int getScalesCount() { return 1; }
	public void initAxesRange(int scales) { xMin = Double.MAX_VALUE; }
	public void setXAxisMin(double v) { xMin = v; }
	public double getXAxisMin() { return xMin; }
	/**
	 * Ignored here, with no getter; achartengine stores the maximum per scale.
	 */
	public void setXAxisMax(double v) { }
	public void setYAxisMin(double v) { }
	public void setYAxisMax(double v) { }
	public void setPanLimits(double[] limits) { }
	public void setXLabels(int count) { }

	public void setLabelFormatter(ILabelFormatter f) { }
	public void setLabelsColor(int c) { }
	public void setMarginsColor(int c) { marginsColor = c; }
	public int getMarginsColor() { return marginsColor; }
	public void setLabelsTextSize(float s) { }
	public void setLegendTextSize(float s) { }
	public void setPointSize(float s) { }
	public void setMargins(int[] m) { }
	public void setBarSpacing(double s) { }
	public void setAntialiasing(boolean b) { }
	public void setShowLegend(boolean b) { }
	public void setShowLabels(boolean b) { }
	public void setShowAxes(boolean b) { }
	public void setShowCustomTextGrid(boolean b) { }
	public void setPanEnabled(boolean x, boolean y) { }
	public void setZoomEnabled(boolean b) { }
	public void setZoomEnabled(boolean x, boolean y) { }
	public void setYAxisTime(boolean b) { }
	public void setYAxisMl(boolean b) { }
	public void setYLabelsAlign(Paint.Align a) { }
}
