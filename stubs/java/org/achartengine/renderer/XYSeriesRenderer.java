// Stand-in for achartengine (renderer): how one series is drawn; the stand-in draws no series, so nothing is kept.
package org.achartengine.renderer;

import android.graphics.Paint;

import org.achartengine.chart.PointStyle;

public class XYSeriesRenderer {
	public void setColor(int color) { }
	public void setPointStyle(PointStyle style) { }
	public void setFillPoints(boolean fill) { }
	public void setLineWidth(float width) { }
	public void setDisplayChartValues(boolean display) { }
	public void setChartValuesTextAlign(Paint.Align align) { }
}
