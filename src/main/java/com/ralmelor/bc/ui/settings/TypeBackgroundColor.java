/*
 * Maps background color names to the numeric indices stored in settings and back again; DEFAULT
 * holds -1.
 */
package com.ralmelor.bc.ui.settings;

public enum TypeBackgroundColor {

	DEFAULT (-1),
	BLUE(0),
	PINK(1),
	BURGUNDY(2),
	VIOLET(3),
	RED(4),
	YELLOW(5),
	GRAY(6),
	GREEN(7),
	ORANGE(8),
	LIGHT_RED(9),
	TEAL_BLUE(10);

	private int colorIndex;

	private TypeBackgroundColor(int pColorIndex) {
		colorIndex = pColorIndex;
	}

	/**
	 * Matching is case-sensitive on the constant name: "PINK" gives 1, and an unknown or null name
	 * gives -1, the same as DEFAULT.
	 */
	static public int getIndexForColor(String typeColor) {
		int index = -1;

		for (TypeBackgroundColor type : TypeBackgroundColor.values()) {
			if (type.name().equals(typeColor)) {
				index = type.colorIndex;
			}
		}

		return index;
	}

	/**
	 * An index with no constant, for example 11, returns DEFAULT.
	 */
	static public TypeBackgroundColor getColorForIndex(int index) {
		TypeBackgroundColor color = TypeBackgroundColor.DEFAULT;

		for (TypeBackgroundColor type : TypeBackgroundColor.values()) {
			if (type.colorIndex == index) {
				color = type;
			}
		}

		return color;
	}
}
