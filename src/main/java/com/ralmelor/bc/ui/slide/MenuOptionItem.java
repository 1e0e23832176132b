/*
 * Immutable menu row: the id tells which option was picked, and the image resource id and title
 * are for display.
 */
package com.ralmelor.bc.ui.slide;

/**
 * Entry of the slide menu: menu id, icon and label.
 */
public class MenuOptionItem {
	private int id;
	private int imageRessource;
	private String title;

	public MenuOptionItem(int id, int imageRessource, String title) {
		this.id = id;
		this.imageRessource = imageRessource;
		this.title = title;
	}

	public int getId() {
		return id;
	}

	public int getImageRessource() {
		return imageRessource;
	}

	public String getTitle() {
		return title;
	}
}
