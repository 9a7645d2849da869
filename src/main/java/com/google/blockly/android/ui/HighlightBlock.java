package com.google.blockly.android.ui;

import com.google.blockly.model.Block;
import com.google.blockly.model.Input;

/**
 * Block colours: a running (or failing) block is painted red and later restored, and a block is
 * repainted from its disabled state. The block's view follows the colour of the model.
 */
public class HighlightBlock {
	public static final int DISABLED_COLOR = 0xFFBBBBBB;

	/**
	 * Paints the block grey when it is disabled, else in its defined colour. With withChildren the
	 * blocks in its inputs (grey too under a disabled block) and the blocks following it are
	 * repainted as well.
	 */
	public static void activateBlock(Block block, boolean withChildren) {
		paint(block, false, withChildren);
	}

	private static void paint(Block block, boolean parentDisabled, boolean deep) {
		boolean off = parentDisabled || block.isDisabled();
		block.setColor(off ? DISABLED_COLOR : block.getDefinedColor());
		if (!deep) return;
		for (Input in : block.getInputs()) {
			if (in.getConnectedBlock() != null) paint(in.getConnectedBlock(), off, true);
		}
		if (block.getNextBlock() != null) paint(block.getNextBlock(), parentDisabled, true);
	}

	public static int getBlockColor(Block block) {
		return block.getColor();
	}

	/**
	 * Sets the colour of the block and, with withChildren, of the blocks in its inputs. A null
	 * block (a running block id not found) is ignored.
	 */
	public static void setBlockColor(Block block, int color, boolean withChildren) {
		if (block == null) return;
		block.setColor(color);
		if (!withChildren) return;
		for (Input in : block.getInputs()) {
			for (Block b = in.getConnectedBlock(); b != null; b = b.getNextBlock()) setBlockColor(b, color, true);
		}
	}
}
