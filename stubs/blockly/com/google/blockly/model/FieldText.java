// Stands in for Blockly for Android's FieldLabel, FieldInput and FieldVariable: a text value.
package com.google.blockly.model;

import org.json.JSONObject;

public class FieldText extends Field {
	private String mText;

	public FieldText(JSONObject json) {
		super(json);
		String key = "field_variable".equals(getType()) ? "variable" : "text";
		mText = json.isNull(key) ? ("variable".equals(key) ? "item" : "") : json.optString(key);
	}

	public boolean isEditable() {
		return !"field_label".equals(getType()) && getName().length() > 0;
	}

	@Override
	public String getSerializedValue() {
		return mText;
	}

	@Override
	public boolean setFromString(String text) {
		String old = mText;
		mText = text == null ? "" : text;
		fireValueChanged(old, mText);
		return true;
	}
}
