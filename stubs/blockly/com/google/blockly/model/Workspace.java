// Stands in for Blockly for Android's Workspace: the root blocks and the trash.
package com.google.blockly.model;

import android.content.Context;

import com.google.blockly.android.control.BlocklyController;

import java.util.ArrayList;
import java.util.List;

public class Workspace {
	private final Context mContext;
	private final BlocklyController mController;
	private final BlockFactory mFactory;
	private final List<Block> mRootBlocks = new ArrayList<>();
	private final List<Block> mTrash = new ArrayList<>();

	public Workspace(Context context, BlocklyController controller, BlockFactory factory) {
		mContext = context;
		mController = controller;
		mFactory = factory;
	}

	/** A snapshot list of the top blocks, in the order they were added. */
	public synchronized ArrayList<Block> getRootBlocks() {
		return new ArrayList<>(mRootBlocks);
	}

	public synchronized boolean hasBlocks() {
		return !mRootBlocks.isEmpty();
	}

	public synchronized void addRootBlock(Block block) {
		if (!mRootBlocks.contains(block)) mRootBlocks.add(block);
	}

	public synchronized boolean removeRootBlock(Block block) {
		return mRootBlocks.remove(block);
	}

	public synchronized void resetWorkspace() {
		mRootBlocks.clear();
	}

	public void addBlockToTrash(Block block) {
		mTrash.add(0, block);
	}

	public List<Block> getTrashContents() {
		return mTrash;
	}
}
