// Stands in for Blockly for Android's FieldColor: an RGB colour, serialized as "#rrggbb".
package com.google.blockly.model;

import org.json.JSONObject;

public class FieldColor extends Field {
	private int mColor;

	public FieldColor(JSONObject json) {
		super(json);
		if (!setFromString(json.optString("colour", "#ff0000"))) mColor = 0xff0000;
	}

	public int getColor() {
		return mColor;
	}

	public void setColor(int color) {
		String old = getSerializedValue();
		mColor = color & 0xFFFFFF;
		fireValueChanged(old, getSerializedValue());
	}

	@Override
	public String getSerializedValue() {
		return String.format("#%06x", mColor);
	}

	@Override
	public boolean setFromString(String text) {
		if (text == null || !text.matches("#[0-9a-fA-F]{6}")) return false;
		setColor(Integer.parseInt(text.substring(1), 16));
		return true;
	}
}
