package com.google.blockly.model;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * A dropdown chosen through one of the ui.customInput dialogs. Read from a "field_dropdown_custom"
 * entry of a block definition: options as for field_dropdown, "images" (asset paths, one per
 * option) and "ui".
 */
public class FieldDropdownCustom extends FieldDropdown {
	private final String mUi;
	private final List<String> mImages = new ArrayList<>();

	public FieldDropdownCustom(JSONObject json) {
		super(json);
		mUi = FieldNumberCustom.text(json, "ui");
		JSONArray images = json.optJSONArray("images");
		for (int i = 0; i < getDisplayNames().size(); i++) {
			mImages.add(images == null || images.isNull(i) ? "" : images.optString(i));
		}
	}

	/** Dialog kind: TextImage, Scale or Melody. */
	public String getUi() {
		return mUi;
	}

	/** Asset paths of the options' images, "" for none; as long as getDisplayNames(). */
	public List<String> getImages() {
		return mImages;
	}
}
