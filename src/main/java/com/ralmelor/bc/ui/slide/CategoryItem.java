/*
 * Holds an int image value and a title string, both set once by the constructor and only read back
 * through the two getters.
 */
package com.ralmelor.bc.ui.slide;

/**
 * Row with an icon and a title.
 */
public class CategoryItem {
	private int imageRessource;
	private String title;

	public CategoryItem(int imageRessource, String title) {
		this.imageRessource = imageRessource;
		this.title = title;
	}

	public int getImageRessource() {
		return imageRessource;
	}

	public String getTitle() {
		return title;
	}
}
