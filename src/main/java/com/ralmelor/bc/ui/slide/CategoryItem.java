/*
 * Read-only pair of an image resource id and a title for one row.
 */
package com.ralmelor.bc.ui.slide;

/**
 * Row with an icon and a title.
 */
public class CategoryItem {
	private int imageRessource;
	private String title;

	public int getImageRessource() {
		return imageRessource;
	}

	public String getTitle() {
		return title;
	}
}
