// Stands in for Blockly for Android's Connection: one end of a link between two blocks.
package com.google.blockly.model;

public class Connection {
	public static final int CONNECTION_TYPE_PREVIOUS = 0;
	public static final int CONNECTION_TYPE_NEXT = 1;
	public static final int CONNECTION_TYPE_INPUT = 2;
	public static final int CONNECTION_TYPE_OUTPUT = 3;

	private final int mType;
	private final Block mBlock;
	private final Input mInput;
	private Connection mTarget;

	Connection(int type, Block block, Input input) {
		mType = type;
		mBlock = block;
		mInput = input;
	}

	public int getType() {
		return mType;
	}

	public Block getBlock() {
		return mBlock;
	}

	/** The input owning this connection, or null for previous/next/output connections. */
	public Input getInput() {
		return mInput;
	}

	public Connection getTargetConnection() {
		return mTarget;
	}

	public Block getTargetBlock() {
		return mTarget == null ? null : mTarget.mBlock;
	}

	public void connect(Connection other) {
		disconnect();
		other.disconnect();
		mTarget = other;
		other.mTarget = this;
	}

	public void disconnect() {
		if (mTarget != null) {
			mTarget.mTarget = null;
			mTarget = null;
		}
	}
}
