// Stands in for Blockly for Android's Dragger: here only the switch that allows editing blocks.
package com.google.blockly.android.ui;

public class Dragger {
	/** While false (a program runs) no block can be added, selected or long-pressed. */
	public boolean mIsDragable = true;
}
