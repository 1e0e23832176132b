// Stand-in for achartengine: the chart View; holds its dataset and renderer and draws only a plain background.
package org.achartengine;

import android.content.Context;
import android.graphics.Canvas;
import android.view.View;

import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.XYMultipleSeriesRenderer;

public class GraphicalView extends View {
	private final XYMultipleSeriesDataset dataset;
	private final XYMultipleSeriesRenderer renderer;

	GraphicalView(Context context, XYMultipleSeriesDataset dataset, XYMultipleSeriesRenderer renderer) {
		super(context);
		this.dataset = dataset;
		this.renderer = renderer;
	}

	public XYMultipleSeriesDataset getDataset() { return dataset; }
	public XYMultipleSeriesRenderer getRenderer() { return renderer; }

	public void repaint() {
		postInvalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Paints the margins colour everywhere; achartengine draws axes, labels and series here.
		canvas.drawColor(renderer.getMarginsColor());
	}
}
