/*
 * Maps button color names to numeric indices and back, with DEFAULT at -1. The numbering differs
 * from TypeBackgroundColor: BLUE is 1 here and 0 there, so the two indices are not
 * interchangeable.
 */
package com.ralmelor.bc.ui.settings;

public enum TypeButtonColor {

    DEFAULT(-1),
    BURGUNDY(0),
    BLUE(1),
    BROWN(2),
    DARK_BLUE(3),
    GREEN(4),
    ORANGE(5),
    PINK(6),
    VIOLET(7),
    RED(8),
    YELLOW(9),
    GREY(10),
    MULTICOLOR(11);

    public int colorIndex;

    TypeButtonColor(int pColorIndex) {
        colorIndex = pColorIndex;
    }

    /**
     * Stops at the first name match: "GREEN" gives 4, while an unknown, null or differently cased
     * name gives -1.
     */
    public static int getIndexForColor(String typeColor) {
        int index = -1;

        for (TypeButtonColor type : TypeButtonColor.values()) {
            if (type.name().equals(typeColor)) {
                index = type.colorIndex;
                break;
            }
        }

        return index;
    }

    /**
     * Any index outside -1 to 11, for example 12, falls back to DEFAULT.
     */
    public static TypeButtonColor getColorForIndex(int index) {
        TypeButtonColor color = DEFAULT;

        for (TypeButtonColor type : TypeButtonColor.values()) {
            if (type.colorIndex == index) {
                color = type;
                break;
            }
        }

        return color;
    }
}
