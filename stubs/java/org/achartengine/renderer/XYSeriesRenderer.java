// Stand-in for achartengine (renderer): how one series is drawn, kept for reading back.
package org.achartengine.renderer;

import android.graphics.Color;
import android.graphics.Paint;

import org.achartengine.chart.PointStyle;

public class XYSeriesRenderer {
	private int color = Color.BLUE;
	private PointStyle pointStyle;
	private boolean fillPoints;
	private float lineWidth = 1;
	private boolean displayChartValues;
	private Paint.Align chartValuesTextAlign = Paint.Align.CENTER;

	public void setColor(int color) { this.color = color; }
	public int getColor() { return color; }
	public void setPointStyle(PointStyle style) { pointStyle = style; }
	public PointStyle getPointStyle() { return pointStyle; }
	public void setFillPoints(boolean fill) { fillPoints = fill; }
	public boolean isFillPoints() { return fillPoints; }
	public void setLineWidth(float width) { lineWidth = width; }
	public float getLineWidth() { return lineWidth; }
	public void setDisplayChartValues(boolean display) { displayChartValues = display; }
	public boolean isDisplayChartValues() { return displayChartValues; }
	public void setChartValuesTextAlign(Paint.Align align) { chartValuesTextAlign = align; }
	public Paint.Align getChartValuesTextAlign() { return chartValuesTextAlign; }
}
