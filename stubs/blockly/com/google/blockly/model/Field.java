// Stands in for Blockly for Android's Field: a named value of a block, observable by its view.
package com.google.blockly.model;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public abstract class Field implements Cloneable {
	public interface Observer {
		void onValueChanged(Field field, String oldValue, String newValue);
	}

	private final String mName;
	private final String mType;
	private List<Observer> mObservers = new ArrayList<>();

	protected Field(JSONObject json) {
		mName = json.isNull("name") ? "" : json.optString("name");
		mType = json.optString("type");
	}

	/** Builds the field an args entry of a block definition describes. */
	public static Field fromJson(JSONObject json) {
		switch (json.optString("type")) {
			case "field_number_custom": return new FieldNumberCustom(json);
			case "field_dropdown_custom": return new FieldDropdownCustom(json);
			case "field_number": return new FieldNumber(json);
			case "field_dropdown": return new FieldDropdown(json);
			case "field_colour": return new FieldColor(json);
			default: return new FieldText(json);
		}
	}

	public String getName() {
		return mName;
	}

	/** The JSON type, e.g. "field_number". */
	public String getType() {
		return mType;
	}

	public abstract String getSerializedValue();

	/** Sets the value from its serialized form; false if the text is not a valid value. */
	public abstract boolean setFromString(String text);

	public void registerObserver(Observer observer) {
		if (!mObservers.contains(observer)) mObservers.add(observer);
	}

	public void unregisterObserver(Observer observer) {
		mObservers.remove(observer);
	}

	protected void fireValueChanged(String oldValue, String newValue) {
		if (oldValue.equals(newValue)) return;
		for (Observer o : new ArrayList<>(mObservers)) o.onValueChanged(this, oldValue, newValue);
	}

	public Field copy() {
		try {
			Field f = (Field) super.clone();
			f.mObservers = new ArrayList<>();
			return f;
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
	}
}
