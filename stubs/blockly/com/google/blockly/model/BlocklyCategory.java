// Stands in for Blockly for Android's BlocklyCategory: a toolbox category and its blocks.
package com.google.blockly.model;

import java.util.ArrayList;
import java.util.List;

public class BlocklyCategory {
	private final String mName;
	private final int mColor;
	private final List<Block> mBlocks = new ArrayList<>();

	public BlocklyCategory(String name, int color) {
		mName = name;
		mColor = color;
	}

	public String getCategoryName() {
		return mName;
	}

	public int getColor() {
		return mColor;
	}

	public List<Block> getBlocks() {
		return mBlocks;
	}
}
