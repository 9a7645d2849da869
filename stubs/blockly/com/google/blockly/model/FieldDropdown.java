// Stands in for Blockly for Android's FieldDropdown: options of [display name, value].
package com.google.blockly.model;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class FieldDropdown extends Field {
	private final List<String> mDisplayNames = new ArrayList<>();
	private final List<String> mValues = new ArrayList<>();
	private int mSelected;

	public FieldDropdown(JSONObject json) {
		super(json);
		JSONArray options = json.optJSONArray("options");
		for (int i = 0; options != null && i < options.length(); i++) {
			JSONArray o = options.optJSONArray(i);
			if (o == null) continue;
			JSONObject image = o.optJSONObject(0);
			mDisplayNames.add(image != null ? image.optString("alt") : o.optString(0));
			mValues.add(o.optString(1));
		}
	}

	public List<String> getDisplayNames() {
		return mDisplayNames;
	}

	public List<String> getValues() {
		return mValues;
	}

	public int getSelectedIndex() {
		return mSelected;
	}

	public void setSelectedIndex(int index) {
		// An index outside the options is silently ignored in this stub, whereas Blockly for
		// Android's FieldDropdown throws IllegalArgumentException.
		if (index < 0 || index >= mValues.size()) return;
		String old = getSerializedValue();
		mSelected = index;
		fireValueChanged(old, getSerializedValue());
	}

	public String getSelectedDisplayName() {
		return mDisplayNames.isEmpty() ? "" : mDisplayNames.get(mSelected);
	}

	@Override
	public String getSerializedValue() {
		return mValues.isEmpty() ? "" : mValues.get(mSelected);
	}

	@Override
	public boolean setFromString(String text) {
		int i = mValues.indexOf(text);
		if (i < 0) return false;
		setSelectedIndex(i);
		return true;
	}
}
