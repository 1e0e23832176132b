// Stand-in for the colour picker library: a grid of colour swatches (hues across, shades down) with a preview bar.
package com.flask.colorpicker;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.LinearLayout;

public class ColorPickerView extends LinearLayout {
	public enum WHEEL_TYPE { FLOWER }

	private static final float[][] SHADES = { { 0.35f, 1f }, { 0.65f, 1f }, { 1f, 1f }, { 1f, 0.75f }, { 1f, 0.5f } };

	private final View preview;
	private final OnColorSelectedListener listener;
	private int selectedColor;

	public ColorPickerView(Context context, int density, int initialColor, OnColorSelectedListener listener) {
		super(context);
		this.listener = listener;
		setOrientation(VERTICAL);
		int pad = dp(8);
		setPadding(pad, pad, pad, pad);
		preview = new View(context);
		addView(preview, new LayoutParams(LayoutParams.MATCH_PARENT, dp(40)));
		int columns = Math.max(2, density);
		// Swatch rows stand in for the library's colour wheel: five shaded hue rows plus a grey
		// row. With the builder's default density 10, each row has ten swatches.
		for (int r = 0; r <= SHADES.length; r++) {
			LinearLayout row = new LinearLayout(context);
			for (int c = 0; c < columns; c++) {
				int color = r < SHADES.length
						? Color.HSVToColor(new float[] { 360f * c / columns, SHADES[r][0], SHADES[r][1] })
						: Color.HSVToColor(new float[] { 0, 0, (float) c / (columns - 1) });
				row.addView(swatch(context, color), new LayoutParams(0, dp(32), 1));
			}
			addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		}
		setSelectedColor(initialColor);
	}

	private View swatch(Context context, final int color) {
		View v = new View(context);
		v.setBackgroundColor(color);
		v.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				setSelectedColor(color);
				if (listener != null)
					listener.onColorSelected(color);
			}
		});
		return v;
	}

	private int dp(int v) {
		return (int) (v * getResources().getDisplayMetrics().density + 0.5f);
	}

	public void setSelectedColor(int color) {
		selectedColor = color;
		preview.setBackgroundColor(color);
	}

	public int getSelectedColor() {
		return selectedColor;
	}
}
