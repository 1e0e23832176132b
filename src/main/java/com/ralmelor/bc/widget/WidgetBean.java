/*
 * Holds one widget's settings and converts them to and from JSON with Gson. toString writes every
 * field. fromJson returns null for null input, for JSON that fails to parse, and for any result
 * without a type, so callers must check for null.
 */
package com.ralmelor.bc.widget;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

/**
 * Configuration of one widget, saved as the JSON of toString() and read back with fromJson.
 */
public class WidgetBean {
	private int id;
	private int button1;
	private int button2;
	private int button3;
	private int button4;
	private long kidId;
	private TypeWidget type;
	private boolean photo;

	public static WidgetBean fromJson(String json) {
		if (json == null)
			return null;
		try {
			WidgetBean bean = new Gson().fromJson(json, WidgetBean.class);
			// A missing type counts as invalid, so "{}" or the JSON of another object reads as
			// null rather than as a bean full of defaults.
			return (bean == null || bean.type == null) ? null : bean;
		} catch (JsonParseException e) {
			return null;
		}
	}

	@Override
	public String toString() {
		return new Gson().toJson(this);
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getButton1() {
		return button1;
	}

	public void setButton1(int button1) {
		this.button1 = button1;
	}

	public int getButton2() {
		return button2;
	}

	public void setButton2(int button2) {
		this.button2 = button2;
	}

	public int getButton3() {
		return button3;
	}

	public void setButton3(int button3) {
		this.button3 = button3;
	}

	public int getButton4() {
		return button4;
	}

	public void setButton4(int button4) {
		this.button4 = button4;
	}

	public long getKidId() {
		return kidId;
	}

	public void setKidId(long kidId) {
		this.kidId = kidId;
	}

	public TypeWidget getType() {
		return type;
	}

	public void setType(TypeWidget type) {
		this.type = type;
	}

	public boolean isPhoto() {
		return photo;
	}

	public void setPhoto(boolean photo) {
		this.photo = photo;
	}
}
