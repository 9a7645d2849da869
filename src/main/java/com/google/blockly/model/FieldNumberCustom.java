package com.google.blockly.model;

import org.json.JSONObject;

/**
 * A number field edited through one of the ui.customInput dialogs. Read from a
 * "field_number_custom" entry of a block definition (attributes: see the field views).
 */
public class FieldNumberCustom extends FieldNumber {
	private final String mUi, mTooltipText, mTooltipImage, mInputText, mInputAbout;

	public FieldNumberCustom(JSONObject json) {
		super(json);
		mUi = text(json, "ui");
		mTooltipText = text(json, "tooltip_text");
		mTooltipImage = text(json, "tooltip_image");
		mInputText = text(json, "input_text");
		mInputAbout = text(json, "input_about");
	}

	static String text(JSONObject json, String key) {
		return json.isNull(key) ? null : json.optString(key);
	}

	/** Dialog kind: NumberPad, Select10, TextImage or Text. */
	public String getUi() {
		return mUi;
	}

	public String getTooltipText() {
		return mTooltipText;
	}

	/** Asset path of the dialog's picture. */
	public String getTooltipImage() {
		return mTooltipImage;
	}

	public String getInputText() {
		return mInputText;
	}

	public String getInputAbout() {
		return mInputAbout;
	}
}
