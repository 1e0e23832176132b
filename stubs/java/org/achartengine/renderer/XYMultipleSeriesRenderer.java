// Stand-in for achartengine (renderer): chart-wide settings and series renderers, kept for reading back.
package org.achartengine.renderer;

import android.graphics.Color;
import android.graphics.Paint;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class XYMultipleSeriesRenderer extends DefaultRenderer {
	/** Value of an axis bound that has not been set. */
	public static final double UNSET = Double.MAX_VALUE;

	/** Width in pixels of one timeline square (written by the timeline screen). */
	public int widthForTimeline;

	private final List<XYSeriesRenderer> seriesRenderers = new ArrayList<XYSeriesRenderer>();
	private final Map<Double, String> xTextLabels = new TreeMap<Double, String>();
	private final Map<Double, String> yTextLabels = new TreeMap<Double, String>();
	private double xMin = UNSET, xMax = UNSET, yMin = UNSET, yMax = UNSET;
	private double[] panLimits;
	private int xLabels = 5;
	private ILabelFormatter labelFormatter;
	private int labelsColor = Color.LTGRAY, marginsColor;
	private float labelsTextSize = 10, legendTextSize = 12, pointSize = 3;
	private int[] margins = { 20, 30, 10, 20 };
	private double barSpacing;
	private boolean antialiasing = true, showLegend = true, showLabels = true, showAxes = true, showCustomTextGrid;
	private boolean panXEnabled = true, panYEnabled = true, zoomXEnabled = true, zoomYEnabled = true;
	private boolean yAxisTime, yAxisMl;
	private Paint.Align yLabelsAlign = Paint.Align.CENTER;

	public void addSeriesRenderer(XYSeriesRenderer r) { seriesRenderers.add(r); }
	public XYSeriesRenderer[] getSeriesRenderers() { return seriesRenderers.toArray(new XYSeriesRenderer[seriesRenderers.size()]); }

	public void addXTextLabel(double x, String text) { xTextLabels.put(x, text); }
	public String getXTextLabel(double x) { return xTextLabels.get(x); }
	public void clearXTextLabels() { xTextLabels.clear(); }
	public void addYTextLabel(double y, String text) { yTextLabels.put(y, text); }
	public String getYTextLabel(double y) { return yTextLabels.get(y); }

	public int getScalesCount() { return 1; }
	public void initAxesRange(int scales) { xMin = xMax = yMin = yMax = UNSET; }
	public void setXAxisMin(double v) { xMin = v; }
	public double getXAxisMin() { return xMin; }
	public void setXAxisMax(double v) { xMax = v; }
	public double getXAxisMax() { return xMax; }
	public void setYAxisMin(double v) { yMin = v; }
	public double getYAxisMin() { return yMin; }
	public void setYAxisMax(double v) { yMax = v; }
	public double getYAxisMax() { return yMax; }
	public void setPanLimits(double[] limits) { panLimits = limits; }
	public double[] getPanLimits() { return panLimits; }
	public void setXLabels(int count) { xLabels = count; }
	public int getXLabels() { return xLabels; }

	public void setLabelFormatter(ILabelFormatter f) { labelFormatter = f; }
	public ILabelFormatter getLabelFormatter() { return labelFormatter; }
	public void setLabelsColor(int c) { labelsColor = c; }
	public int getLabelsColor() { return labelsColor; }
	public void setMarginsColor(int c) { marginsColor = c; }
	public int getMarginsColor() { return marginsColor; }
	public void setLabelsTextSize(float s) { labelsTextSize = s; }
	public void setLegendTextSize(float s) { legendTextSize = s; }
	public void setPointSize(float s) { pointSize = s; }
	public float getPointSize() { return pointSize; }
	public void setMargins(int[] m) { margins = m; }
	public int[] getMargins() { return margins; }
	public void setBarSpacing(double s) { barSpacing = s; }
	public void setAntialiasing(boolean b) { antialiasing = b; }
	public void setShowLegend(boolean b) { showLegend = b; }
	public boolean isShowLegend() { return showLegend; }
	public void setShowLabels(boolean b) { showLabels = b; }
	public void setShowAxes(boolean b) { showAxes = b; }
	public void setShowCustomTextGrid(boolean b) { showCustomTextGrid = b; }
	public void setPanEnabled(boolean x, boolean y) { panXEnabled = x; panYEnabled = y; }
	public void setZoomEnabled(boolean b) { zoomXEnabled = zoomYEnabled = b; }
	public void setZoomEnabled(boolean x, boolean y) { zoomXEnabled = x; zoomYEnabled = y; }
	public void setYAxisTime(boolean b) { yAxisTime = b; }
	public boolean isYAxisTime() { return yAxisTime; }
	public void setYAxisMl(boolean b) { yAxisMl = b; }
	public boolean isYAxisMl() { return yAxisMl; }
	public void setYLabelsAlign(Paint.Align a) { yLabelsAlign = a; }
}
